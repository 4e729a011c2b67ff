/* Stands in for the designer's DCS proxy of page creation (off unless the setting dcs.enable is true). */
package kd.bos.designer.dcs.plugin;

import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DCSFormCreatePluginProxy extends DCSPluginProxyBase {
    private DCSFormCreatePluginProxy(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public static DCSFormCreatePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSFormCreatePluginProxy(plugin);
    }

    public boolean canCheckInDcsAndShowTips(String number, String appId) {
        return canCheckInDcsAndShowTips();
    }

    public void checkInNewForm(String formId, String number, String appId) {
        if (DCSApiHandleUtil.checkDcsEnable()) {
            DCSApiHandleUtil.checkIn("[\"" + number + ".dym\"]", number, "form", null, null, "auto");
        }
    }

    public void handlePullFormConfirmCallback(MessageBoxClosedEvent e) {
        pullAnswered(e);
    }
}
