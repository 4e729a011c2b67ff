package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.GitOperateUtil;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN for the app list: the SVN settings of an app, the login and check-in dialogs of an app and of
 * a business cloud, and the check-in itself (SVNKit). The dialogs close into the app list's callbacks
 * (svnmanagecallback, svnlogincallback, svncheckincallback, svnlogincloudcallback); the page-cache
 * keys they read are put here. A login the session remembers (AppUtils.getSessionKey) skips the login.
 */
public class SVNManageUtil {
    private static final String BIZAPPID = "bizappid";
    private static final String SVN_LOGIN = "bos_devp_svnlogin";
    private static final String PROJECT = "bos-devportal-plugin";

    /** Opens the app's SVN settings; they close into "svnmanagecallback". */
    public static void svnManage(String bizAppId, String bizAppNumber, String svnMsg, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_svnmanage");
        parameter.setCaption(ResManager.loadKDString("SVN管理", "SVNManageUtil_0", PROJECT));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("bizappnumber", bizAppNumber);
        parameter.setCustomParam("svnmsg", svnMsg);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "svnmanagecallback"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Starts an app's check-in: with the app's SVN path set, the login the session remembers goes
     * straight to the check-in dialog, else the SVN login opens (closing into "svnlogincallback").
     */
    public static void checkInApp(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = arg.getString(BIZAPPID);
        String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置SVN路径。", "SVNManageUtil_1", PROJECT));
            return;
        }
        String uuid = sessionId(arg.getString("svnmsg"));
        plugin.getPageCache().put(BIZAPPID, bizAppId);
        plugin.getPageCache().put("checkintype", "app");
        plugin.getPageCache().put("jsessionid", uuid);
        JSONObject user = rememberedLogin(svnPath, uuid);
        if (user != null) {
            plugin.getPageCache().put("username", user.getString("username"));
            plugin.getPageCache().put("password", user.getString("password"));
            svnLoginCallBackView(bizAppId, "", "app", plugin.getView(), plugin);
            return;
        }
        openLogin(bizAppId, "svnlogincallback", plugin);
    }

    /** After the login: opens the check-in dialog of the app, which closes into "svncheckincallback". */
    public static void svnLoginCallBackView(String bizAppId, String unitId, String checkinType, IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_svncheckin");
        parameter.setCaption(ResManager.loadKDString("签入", "SVNManageUtil_2", PROJECT));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("bizunitid", unitId);
        parameter.setCustomParam("checkintype", checkinType);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "svncheckincallback"));
        view.showForm(parameter);
    }

    /**
     * Checks metadata in to SVN at svnPath through the working copy at localPath (checked out anew
     * when missing or of another repository): the app's file (checkinAppFlag), its pages and scripts
     * chosen, or for type "cloud" the cloud's file, are written into the working copy, new files are
     * added, the copy is brought up to the repository's head and committed with the annotation. The
     * answer holds one key with its text: CONFLICT (a file changed in the repository where it changed
     * here; the copy then keeps the repository's version), ERROR (SVN's message), EMPTY COMMIT (no
     * change) or SUCCESS (the new revision).
     */
    public static JSONObject checkIn(String id, String type, String svnPath, String localPath, String userName, String passWord,
            String annotation, boolean checkinAppFlag, List<String> pageIds, List<String> scriptIds, Map<String, String> pageUnits) {
        JSONObject answer = new JSONObject();
        SVNClientManager svn = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                BasicAuthenticationManager.newInstance(userName, passWord == null ? new char[0] : passWord.toCharArray()));
        try {
            File wc = new File(localPath);
            workingCopy(svn, SVNURL.parseURIEncoded(svnPath), wc);
            if ("cloud".equals(type)) {
                GitOperateUtil.exportCloudFile(id, localPath);
            } else {
                if (checkinAppFlag) {
                    GitOperateUtil.exportAppFile(id, localPath);
                }
                for (String pageId : pageIds) {
                    GitOperateUtil.exportFormMetadata(pageId, localPath);
                }
                for (String scriptId : scriptIds) {
                    GitOperateUtil.exportScriptMetadata(scriptId, localPath);
                }
            }
            svn.getWCClient().doAdd(new File[]{wc}, true, false, false, SVNDepth.INFINITY, false, false, true);
            svn.getUpdateClient().doUpdate(wc, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
            List<File> conflicted = new ArrayList<>();
            svn.getStatusClient().doStatus(wc, SVNRevision.WORKING, SVNDepth.INFINITY, false, false, false, false, status -> {
                if (status.isConflicted()) {
                    conflicted.add(status.getFile());
                }
            }, null);
            List<String> conflicts = new ArrayList<>();
            for (File file : conflicted) {
                svn.getWCClient().doResolve(file, SVNDepth.EMPTY, SVNConflictChoice.THEIRS_FULL);
                conflicts.add(wc.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
            }
            if (!conflicts.isEmpty()) {
                answer.put("CONFLICT", String.format(ResManager.loadKDString("签入冲突：%s 已在SVN中被修改，本地已取SVN最新版本，请核对后重新签入。",
                        "SVNManageUtil_5", PROJECT), String.join("、", conflicts)));
                return answer;
            }
            SVNCommitInfo info = svn.getCommitClient().doCommit(new File[]{wc}, false, annotation, null, null, false, false, SVNDepth.INFINITY);
            if (info.getNewRevision() < 0) {
                answer.put("EMPTY COMMIT", ResManager.loadKDString("没有需要签入的变化。", "SVNManageUtil_6", PROJECT));
            } else {
                answer.put("SUCCESS", "r" + info.getNewRevision());
            }
        } catch (SVNException | IOException e) {
            answer.put("ERROR", e.getMessage());
        } finally {
            svn.dispose();
        }
        return answer;
    }

    /** Keeps the working copy at wc when it is one of url in the same repository, else checks url out there anew. */
    private static void workingCopy(SVNClientManager svn, SVNURL url, File wc) throws SVNException {
        if (new File(wc, ".svn").isDirectory()) {
            try {
                SVNInfo info = svn.getWCClient().doInfo(wc, SVNRevision.WORKING);
                if (url.equals(info.getURL())
                        && svn.createRepository(url, true).getRepositoryUUID(true).equals(info.getRepositoryUUID())) {
                    return;
                }
            } catch (SVNException notACopy) {
                // checked out anew below
            }
        }
        AppUtils.deleteKd(wc);
        svn.getUpdateClient().doCheckout(url, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
    }

    /**
     * Starts a cloud's check-in into its base app's SVN path. With the login the session remembers
     * the cloud's check-in (bos_devp_svndiff) opens straight away, else the SVN login opens, closing
     * into "svnlogincloudcallback" (which reads the page-cache keys put here).
     */
    public static void checkinCloud(JSONObject arg, AbstractFormPlugin plugin, String baseAppId) {
        String svnPath = AppUtils.getSVNPathByAppId(baseAppId);
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置SVN路径。", "SVNManageUtil_1", PROJECT));
            return;
        }
        String uuid = sessionId(arg.getString("svnsessionid"));
        JSONObject user = rememberedLogin(svnPath, uuid);
        if (user != null) {
            plugin.getPageCache().put("username", user.getString("username"));
            plugin.getPageCache().put("password", user.getString("password"));
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_svndiff");
            parameter.setCaption(String.format(ResManager.loadKDString("签入业务云\"%s\"", "SVNManageUtil_7", PROJECT),
                    arg.getString("bizcloudnumber")));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, baseAppId);
            parameter.setCustomParam("id", arg.getString("bizcloudid"));
            parameter.setCustomParam("type", "cloud");
            parameter.setCustomParam("svnpath", svnPath);
            parameter.setCustomParam("oldversion", "locale");
            parameter.setCustomParam("newversion", "head");
            parameter.setCustomParam("scene", "cloud");
            plugin.getView().showForm(parameter);
            return;
        }
        plugin.getPageCache().put("svnsessionid", uuid);
        plugin.getPageCache().put(BIZAPPID, baseAppId);
        plugin.getPageCache().put("cloudnumber", arg.getString("bizcloudnumber"));
        plugin.getPageCache().put("cloudid", arg.getString("bizcloudid"));
        openLogin(baseAppId, "svnlogincloudcallback", plugin);
    }

    /** The browser's session id; a new one when it has none. */
    private static String sessionId(String uuid) {
        return StringUtils.isBlank(uuid) || "undefined".equals(uuid) || "null".equals(uuid) ? UUID.randomUUID().toString() : uuid;
    }

    /** The login ({username, password}) the session keeps for the SVN path, or null. */
    private static JSONObject rememberedLogin(String svnPath, String uuid) {
        String login = SessionDAOFactory.getSessionDAO(uuid).getAttribute(AppUtils.getSessionKey(svnPath, uuid));
        JSONObject user = StringUtils.isBlank(login) ? null : JSONObject.parseObject(login);
        return user != null && StringUtils.isNotBlank(user.getString("username")) ? user : null;
    }

    private static void openLogin(String bizAppId, String callBack, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SVN_LOGIN);
        parameter.setCaption(ResManager.loadKDString("登录SVN", "SVNManageUtil_4", PROJECT));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        plugin.getView().showForm(parameter);
    }
}
