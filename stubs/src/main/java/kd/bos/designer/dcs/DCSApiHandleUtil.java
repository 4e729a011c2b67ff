/*
 * Stands in for the designer's DCS (the source-control service of metadata). Off unless the setting
 * "dcs.enable" is true. The logged-in DCS user is the setting "dcs.user" (none: the login form opens);
 * the linked projects are the setting "dcs.projects" (comma-separated project numbers), those of them
 * with changes to pull the setting "dcs.update". A check-in is a row of t_dcs_checkin.
 */
package kd.bos.designer.dcs;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.Database;

public final class DCSApiHandleUtil {
    private DCSApiHandleUtil() {
    }

    public static boolean checkDcsEnable() {
        return Boolean.getBoolean("dcs.enable");
    }

    /** Whether the old developer portal takes part in DCS (with DCS on). */
    public static boolean enableOldDevportalDcs() {
        return Boolean.getBoolean("dcs.enable");
    }

    public static boolean isDcsSupportedForm(String formId) {
        return formId != null && checkDcsEnable();
    }

    /** The DCS login {userName}, or null after opening the DCS login form. */
    public static Map<String, Object> getLoginInfoOrShow(AbstractFormPlugin plugin) {
        String user = System.getProperty("dcs.user", "");
        if (user.isEmpty()) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("dcs_login");
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCloseCallBack(new CloseCallBack(plugin, "dcsGitLoginCallback"));
            plugin.getView().showForm(p);
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("userName", user);
        return info;
    }

    /** The linked projects: [{projectNumber, needUpdate}]. */
    public static CustomApiResult<List<Map<String, Object>>> getLinkProjectInfo() {
        List<Map<String, Object>> projects = new ArrayList<>();
        for (String p : System.getProperty("dcs.projects", "").split(",")) {
            if (!p.trim().isEmpty()) {
                Map<String, Object> m = new HashMap<>();
                m.put("projectNumber", p.trim());
                m.put("needUpdate", ("," + System.getProperty("dcs.update", "") + ",").replace(" ", "").contains("," + p.trim() + ","));
                projects.add(m);
            }
        }
        return CustomApiResult.success(projects);
    }

    /** The project of a resource: the first linked project, or null. */
    public static Map<String, Object> getProjectInfo(String number, String type, String cloudNumber) {
        List<Map<String, Object>> projects = getLinkProjectInfo().getData();
        return projects.isEmpty() ? null : projects.get(0);
    }

    /** Checks in the files (JSON) of a resource: {success, message}. */
    public static Map<String, Object> checkIn(String files, String number, String type, String cloudNumber, String message, String mode) {
        Map<String, Object> result = new HashMap<>();
        if (!checkDcsEnable()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "DCS is not enabled");
            return result;
        }
        Database.execute("insert into t_dcs_checkin (fid, fnumber, ftype, fcloudnumber, fcontent, fmode, ftime) values (?,?,?,?,?,?,?)",
                Database.newId(), number, type, cloudNumber, files, mode, new Timestamp(System.currentTimeMillis()));
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        return result;
    }
}
