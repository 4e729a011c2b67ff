/*
 * Host stand-in: the portal's SVN dialogs that the app list opens, each a plug-in of its form
 * (forms/bos_devp_svnmanage, bos_devp_svnlogin, bos_devp_svncheckin, bos_devp_svndiff). They return
 * what the list's close callbacks read. A password leaves the login encoded (Encrypters).
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitOperateUtil;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public final class SvnForms {
    private SvnForms() {
    }

    /** The app's SVN setting (its svnmanage row of type svn), or null. */
    static DynamicObject setting(Object bizAppId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("svnmanage", "id,bizappid,managetype,svnpath",
                new QFilter[]{new QFilter("bizappid", "=", bizAppId), new QFilter("managetype", "=", "svn")});
        return rows.length == 0 ? null : rows[0];
    }

    abstract static class Dialog extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btnok");
        }

        Object param(String key) {
            return getView().getFormShowParameter().getCustomParam(key);
        }

        String text(String field) {
            Object v = getModel().getValue(field);
            return v == null ? "" : v.toString().trim();
        }

        void done(Object data) {
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    /** bos_devp_svnmanage: the app's SVN path; OK saves it and returns {result: "success", svnmsg}. */
    public static class Settings extends Dialog {
        @Override
        public void afterCreateNewData(EventObject e) {
            DynamicObject row = setting(param("bizappid"));
            if (row != null) {
                getModel().setValue("svnpath", row.getString("svnpath"));
            }
        }

        @Override
        public void click(EventObject e) {
            if (text("svnpath").isEmpty()) {
                getView().showTipNotification("请填写SVN路径。");
                return;
            }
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
            done(result);
        }
    }

    /**
     * bos_devp_svnlogin: OK checks the account against the app's SVN path and returns JSON text
     * {username, password (encoded), svnpath, ischecked, ERROR when SVN refuses it}.
     */
    public static class Login extends Dialog {
        @Override
        public void click(EventObject e) {
            DynamicObject row = setting(param("bizappid"));
            String svnPath = row == null ? null : row.getString("svnpath");
            JSONObject result = new JSONObject(new LinkedHashMap<>());
            result.put("username", text("username"));
            result.put("password", Encrypters.encode(text("password")));
            result.put("svnpath", svnPath);
            result.put("ischecked", Boolean.TRUE.equals(getModel().getValue("ischecked")));
            try {
                SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(String.valueOf(svnPath)));
                repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(text("username"), text("password").toCharArray()));
                try {
                    repository.testConnection();
                } finally {
                    repository.closeSession();
                }
            } catch (SVNException ex) {
                result.put("ERROR", ex.getMessage());
            }
            done(result.toJSONString());
        }
    }

    /**
     * bos_devp_svncheckin: the annotation, whether the app's info goes in, and the app's pages and
     * scripts (ids, comma-separated; all of them at first). OK returns the JSON text the list reads.
     */
    public static class CheckIn extends Dialog {
        @Override
        public void afterCreateNewData(EventObject e) {
            getModel().setValue("pages", ids("select fid from t_meta_formdesign where fbizappid = ? order by fnumber"));
            getModel().setValue("scripts", ids("select fid from " + Entities.table("ide_pluginscript") + " where fbizappid = ? order by fid"));
        }

        private String ids(String sql) {
            List<String> ids = new ArrayList<>();
            Database.rows(sql, param("bizappid")).forEach(r -> ids.add(String.valueOf(r.get("fid"))));
            return String.join(",", ids);
        }

        private static List<String> list(String text) {
            List<String> ids = new ArrayList<>();
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
            return ids;
        }

        @Override
        public void click(EventObject e) {
            Map<String, String> units = new LinkedHashMap<>();
            Database.rows("select fformid, fbizunitid from t_meta_bizunitrelform where fbizappid = ?", param("bizappid"))
                    .forEach(r -> units.put(String.valueOf(r.get("fformid")), String.valueOf(r.get("fbizunitid"))));
            List<String> pages = list(text("pages"));
            units.keySet().retainAll(pages);
            JSONObject result = new JSONObject(new LinkedHashMap<>());
            result.put("annotation", text("annotation"));
            result.put("checkinappflag", !Boolean.FALSE.equals(getModel().getValue("checkinappflag")));
            result.put("pageids", JSON.toJSONString(pages));
            result.put("scriptids", JSON.toJSONString(list(text("scripts"))));
            result.put("pageUnits", JSON.toJSONString(units));
            done(result.toJSONString());
        }
    }

    /**
     * bos_devp_svndiff (scene cloud): shows how the cloud's file differs from the head of the SVN
     * path; OK checks it in with the login the opener's page holds (username, password) through the
     * base app's working copy (user.home/metadata/<base app number>).
     */
    public static class CloudDiff extends Dialog {
        @Override
        public void afterCreateNewData(EventObject e) {
            try {
                Path local = Files.createTempDirectory("svndiff");
                try {
                    GitOperateUtil.exportCloudFile((String) param("id"), local.toString());
                    File[] files = local.resolve("cloud").toFile().listFiles();
                    String name = "cloud/" + files[0].getName();
                    SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded((String) param("svnpath")));
                    try {
                        String change = "新增";
                        if (repository.checkPath(name, -1) == SVNNodeKind.FILE) {
                            ByteArrayOutputStream head = new ByteArrayOutputStream();
                            repository.getFile(name, -1, null, head);
                            change = head.toString(StandardCharsets.UTF_8).equals(Files.readString(files[0].toPath())) ? "无变化" : "修改";
                        }
                        getModel().setValue("changes", name + ": " + change);
                    } finally {
                        repository.closeSession();
                    }
                } finally {
                    LocalGit.remove(local.toString());
                }
            } catch (Exception ex) {
                getView().showErrorNotification(String.valueOf(ex.getMessage()));
            }
        }

        @Override
        public void click(EventObject e) {
            String password = getView().getParentView().getPageCache().get("password");
            List<Map<String, Object>> app = Database.rows("select fnumber from t_meta_bizapp where fid = ?", param("bizappid"));
            String localPath = System.getProperty("user.home") + File.separator + "metadata" + File.separator + app.get(0).get("fnumber");
            JSONObject answer = SVNManageUtil.checkIn((String) param("id"), "cloud", (String) param("svnpath"), localPath,
                    getView().getParentView().getPageCache().get("username"), password == null ? "" : Encrypters.decode(password),
                    text("annotation"), false, new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
            if (answer.containsKey("SUCCESS")) {
                getView().showSuccessNotification("业务云已签入" + param("svnpath") + "（" + answer.getString("SUCCESS") + "）。");
                done(answer.getString("SUCCESS"));
            } else if (answer.containsKey("EMPTY COMMIT")) {
                getView().showTipNotification(answer.getString("EMPTY COMMIT"));
            } else if (answer.containsKey("CONFLICT")) {
                getView().showTipNotification(answer.getString("CONFLICT"));
            } else {
                getView().showErrorNotification(answer.getString("ERROR"));
            }
        }
    }
}
