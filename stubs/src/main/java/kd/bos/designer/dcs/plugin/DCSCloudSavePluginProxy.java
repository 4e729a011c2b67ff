/* Stands in for the designer's DCS proxy of the cloud editor (off unless the setting dcs.enable is true). */
package kd.bos.designer.dcs.plugin;

import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DCSCloudSavePluginProxy extends DCSPluginProxyBase {
    private DCSCloudSavePluginProxy(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public static DCSCloudSavePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSCloudSavePluginProxy(plugin);
    }

    public void diffAndCheckIn() {
        checkInCloud();
    }

    public void checkInCloud() {
        if (DCSApiHandleUtil.checkDcsEnable()) {
            Object number = plugin.getModel().getValue("number");
            DCSApiHandleUtil.checkIn("[]", number == null ? null : number.toString(), "cloud", number == null ? null : number.toString(), null, "auto");
        }
    }

    public void handleDcsSaveCloudPullConfirmCallback(MessageBoxClosedEvent e) {
        pullAnswered(e);
    }
}
