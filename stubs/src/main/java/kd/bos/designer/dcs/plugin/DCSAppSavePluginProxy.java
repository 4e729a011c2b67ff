/* Stands in for the designer's DCS proxy of the app editor (off unless the setting dcs.enable is true). */
package kd.bos.designer.dcs.plugin;

import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DCSAppSavePluginProxy extends DCSPluginProxyBase {
    private DCSAppSavePluginProxy(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public static DCSAppSavePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSAppSavePluginProxy(plugin);
    }

    private String appId() {
        Object id = plugin.getModel().getDataEntity().getPkValue();
        return id == null ? null : id.toString();
    }

    /** Puts the page cache "dcsMode": DCS on for this page. */
    public void initDcsMode() {
        plugin.getPageCache().put("dcsMode", String.valueOf(DCSApiHandleUtil.isDcsSupportedForm(view().getFormId())));
    }

    public void diffAndCheckIn() {
        checkInApp(appId());
    }

    public void dcsCheckInMainForm() {
        checkInApp(appId());
    }

    public void checkInAppWithCloud() {
        checkInApp(appId());
    }

    public void handleDcsSaveAppPullCallback(MessageBoxClosedEvent e) {
        pullAnswered(e);
    }
}
