/*
 * Exports the cloud record named by the custom param id into a temporary folder and compares its
 * file with the head revision at the custom param svnpath, writing one line such as "cloud/x:
 * <label>" into changes. Any failure during that comparison becomes an error notification. OK runs
 * the check-in through SVNManageUtil with the parent page's cached username and password. Only a
 * success returns data and closes the dialog; the other outcomes leave it open.
 */
package kd.bos.devportal.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.util.GitOperateUtil;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * bos_devp_svndiff (scene cloud): shows how the cloud's file differs from the head of the SVN
 * path; OK checks it in with the login the opener's page holds (username, password) through the
 * base app's working copy (user.home/metadata/<base app number>).
 */
public class SvnDiffPlugin extends AbstractSvnDialogPlugin {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // A fresh temporary folder for each opening; the finally block below deletes it
            // whether the export or the SVN calls succeed or throw.
            Path local = Files.createTempDirectory("svndiff");
            try {
                GitOperateUtil.exportCloudFile((String) param("id"), local.toString());
                File[] files = local.resolve("cloud").toFile().listFiles();
                // Only the first entry of the exported cloud folder is compared, and its name is
                // taken relative to the svnpath root.
                String name = "cloud/" + files[0].getName();
                SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded((String) param("svnpath")));
                try {
                    // The label stays "added" unless the head revision holds a file at that name.
                    String change = ResManager.loadKDString("新增", "SvnDiffPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    // Revision -1 means the head. The head content, decoded as UTF-8, must equal
                    // the local file exactly, as read by Files.readString in UTF-8, to count as
                    // unchanged; any difference counts as modified.
                    if (repository.checkPath(name, -1) == SVNNodeKind.FILE) {
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        repository.getFile(name, -1, null, head);
                        change = head.toString(StandardCharsets.UTF_8).equals(Files.readString(files[0].toPath()))
                                ? ResManager.loadKDString("无变化", "SvnDiffPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0])
                                : ResManager.loadKDString("修改", "SvnDiffPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    }
                    getModel().setValue("changes", name + ": " + change);
                } finally {
                    // Closes the session even when reading or comparing throws.
                    repository.closeSession();
                }
            } finally {
                AppUtils.deleteKd(local.toFile());
            }
        } catch (Exception ex) {
            // String.valueOf shows the text "null" for an exception without a message instead of
            // passing null.
            getView().showErrorNotification(String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public void click(EventObject e) {
        // The parent page caches the password encoded; it is decoded only when present, and an
        // empty string is passed otherwise.
        String password = getView().getParentView().getPageCache().get("password");
        // Reads fnumber from the first matching row; this base app number names the working-copy
        // folder.
        String number = DB.query(DBRoute.meta, "select fnumber from t_meta_bizapp where fid = ?", new Object[]{param("bizappid")}, rs -> {
            rs.next();
            return String.valueOf(rs.getObject("fnumber"));
        });
        // For example, user.home /home/u and number abc give /home/u/metadata/abc.
        String localPath = System.getProperty("user.home") + File.separator + "metadata" + File.separator + number;
        JSONObject answer = SVNManageUtil.checkIn((String) param("id"), "cloud", (String) param("svnpath"), localPath,
                getView().getParentView().getPageCache().get("username"), password == null ? "" : Encrypters.decode(password),
                text("annotation"), false, new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
        // The answer's keys are checked in this order. SUCCESS holds the value shown as the second
        // %s and returned to the opener.
        if (answer.containsKey("SUCCESS")) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("业务云已签入%s（%s）。", "SvnDiffPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                    param("svnpath"), answer.getString("SUCCESS")));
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
