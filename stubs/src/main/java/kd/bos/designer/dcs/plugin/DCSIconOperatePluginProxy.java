/* Stands in for the designer's DCS proxy of the app list's DCS icon (off unless the setting dcs.enable is true). */
package kd.bos.designer.dcs.plugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DCSIconOperatePluginProxy extends DCSPluginProxyBase {
    private DCSIconOperatePluginProxy(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public static DCSIconOperatePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSIconOperatePluginProxy(plugin);
    }

    /** Opens the DCS pull dialog of a project or app ({dcsoperatekey, id | bizcloudid}). */
    public void formIconOperate(JSONObject arg) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dcs_pull");
        p.setCustomParams(new java.util.HashMap<>(arg));
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(plugin,
                "dcsprojectpull".equals(arg.getString("dcsoperatekey")) ? "dcsProjectPullCallback" : "dcsAppPullCallback"));
        view().showForm(p);
    }

    public void handlePullCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            view().showSuccessNotification("DCS: " + e.getReturnData());
        }
    }
}
