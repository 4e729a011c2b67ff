/*
 * Opens the script editor on its script. Opened on the opener's plug-in row (custom param plugin, whose
 * FPK is the script id), the stored script fills the fields, the code editor and the editor's state,
 * and the editor's lock is taken; when another user holds it, the lock's message is shown and the page
 * only views. Opened without one, the editor starts a new script for the page (custom param
 * bizpagenumber). The lock is given back when the page closes.
 */
package kd.bos.devportal.script.npm;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.script.npm.helper.KingScriptMutexViewHelper;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.util.Tuple;

public class KingScriptEditorInitPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object plugin = getView().getFormShowParameter().getCustomParam("plugin");
        Object scriptId = plugin instanceof Map ? ((Map<?, ?>) plugin).get("FPK") : null;
        if (StringUtils.isBlank(scriptId)) {
            return;
        }
        DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
        if (script == null) {
            return;
        }
        getModel().setValue("scriptnumber", script.getString("txt_scriptnumber"));
        getModel().setValue("scriptname", script.getString("txt_scriptname"));
        getModel().setValue("description", script.getString("description"));
        KingScriptEdit edit = getControl("kingscripteditap");
        edit.setText(script.getString("txt_scriptcontext"));
        KingScriptConfig.open(getPageCache(), script);
        Tuple<Boolean, String> lock = KingScriptMutexViewHelper.doMutex(getView(), script.getString("id"));
        if (!lock.getKey()) {
            getView().showErrorNotification(lock.getValue());
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String scriptId = KingScriptConfig.getScriptId(getPageCache());
        if (StringUtils.isNotBlank(scriptId)) {
            KingScriptMutexViewHelper.release(getView(), scriptId);
        }
    }
}
