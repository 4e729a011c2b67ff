/*
 * Shows and saves the app's SVN path, held in its svnmanage row with managetype svn. Opening the
 * dialog fills the field from that row, and OK updates the row or creates one for the custom param
 * bizappid. The custom param svnmsg is passed back unchanged.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** bos_devp_svnmanage: the app's SVN path; OK saves it and returns {result: "success", svnmsg}. */
public class SvnManagePlugin extends AbstractSvnDialogPlugin {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /** The app's SVN setting (its svnmanage row of type svn), or null. */
    private static DynamicObject setting(Object bizAppId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("svnmanage", "id,bizappid,managetype,svnpath",
                new QFilter[]{new QFilter("bizappid", "=", bizAppId), new QFilter("managetype", "=", "svn")});
        // When several rows match, only the first is read or updated.
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject row = setting(param("bizappid"));
        if (row != null) {
            getModel().setValue("svnpath", row.getString("svnpath"));
        }
    }

    @Override
    public void click(EventObject e) {
        // An empty or whitespace-only path stops here with a tip: nothing is saved and the dialog
        // stays open.
        if (text("svnpath").isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写SVN路径。", "SvnManagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // The row is loaded again at save time, so a row created after the dialog opened is
        // updated rather than duplicated.
        DynamicObject row = setting(param("bizappid"));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("svnmanage");
            row.set("bizappid", param("bizappid"));
            row.set("managetype", "svn");
        }
        row.set("svnpath", text("svnpath"));
        SaveServiceHelper.save(new DynamicObject[]{row});
        JSONObject result = new JSONObject();
        result.put("result", "success");
        result.put("svnmsg", param("svnmsg"));
        // Unlike the other SVN dialogs, this one returns the JSONObject itself, not its JSON text.
        done(result);
    }
}
