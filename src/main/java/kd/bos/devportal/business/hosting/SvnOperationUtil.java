/*
 * Handles SVN actions that a portal page starts on an app. beforeSvnOperate works out the SVN
 * login, first from the page cache and otherwise from the session. Only for the "svnrevert" key
 * does it go on to call revertAppInfo and report the outcome on the page. revertAppInfo reads the
 * app's JSON file at the repository head, takes the menus and function groups out of the file's
 * row.fdata, and saves them onto the app's metadata. The page cache's login is removed once read,
 * so a page login serves one call unless it is kept in the session.
 */
package kd.bos.devportal.business.hosting;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * SVN operations on an app started from the portal's pages. "svnrevert" puts the app's info (its
 * menus and function groups) back as the repository's head has them in the app's file
 * (app/<number>.json under the app's SVN path, as SVNManageUtil.checkIn writes it).
 */
public class SvnOperationUtil {
    private static final String PROJECT = "bos-devportal-plugin";

    /**
     * Runs an SVN operation on the app (id) with the login the page cache holds (username, password),
     * else the one the session (sessionId) remembers for the app's SVN path; isNeedSaveSvnMsg keeps
     * the page's login in the session.
     */
    public static void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg,
            AbstractFormPlugin plugin) {
        // A blank SVN path stops here with a tip before the page cache is touched, so a login the
        // page cached stays there.
        String svnPath = AppUtils.getSVNPathByAppId(id);
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置SVN路径。", "SvnOperationUtil_1", PROJECT));
            return;
        }
        IPageCache cache = plugin.getPageCache();
        String userName = cache.get("username");
        String passWord = cache.get("password");
        // The login is removed right after reading so the page's credentials do not carry over to
        // later calls.
        cache.remove("username");
        cache.remove("password");
        SessionDAO session = SessionDAOFactory.getSessionDAO(sessionId);
        String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
        // The session's login is used only when the page gave no user name. With a page user name
        // and isNeedSaveSvnMsg, the page's login replaces the stored one. Passwords are stored as
        // given and decoded only just before connecting.
        if (StringUtils.isBlank(userName) && StringUtils.isNotBlank(session.getAttribute(sessionKey))) {
            JSONObject login = JSON.parseObject(session.getAttribute(sessionKey));
            userName = login.getString("username");
            passWord = login.getString("password");
        } else if (isNeedSaveSvnMsg && StringUtils.isNotBlank(userName)) {
            JSONObject login = new JSONObject();
            login.put("username", userName);
            login.put("password", passWord);
            session.setAttribute(sessionKey, login.toJSONString());
        }
        // Keys other than svnrevert stop here, once the login has been worked out.
        if (!"svnrevert".equals(key)) {
            return;
        }
        try {
            // A missing password becomes an empty string, because toCharArray in revertAppInfo
            // needs a non-null value.
            long revision = revertAppInfo(id, svnPath, userName, passWord == null ? "" : Encrypters.decode(passWord));
            if (revision < 0) {
                plugin.getView().showTipNotification(ResManager.loadKDString("SVN中还没有该应用的应用信息，请先签入。", "SvnOperationUtil_2", PROJECT));
            } else {
                plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("应用信息已恢复到SVN最新版本（r%s）。",
                        "SvnOperationUtil_3", PROJECT), revision));
            }
        } catch (SVNException | RuntimeException e) {
            // Any SVN or runtime failure, such as an app file without the expected row object, is
            // shown with its message instead of being thrown.
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("恢复应用信息失败：%s", "SvnOperationUtil_4", PROJECT),
                    e.getMessage()));
        }
    }

    /** Puts the app's menus and groups back from the head's app file; the head's revision, or -1 when it has no such file. */
    private static long revertAppInfo(String appId, String svnPath, String userName, String passWord) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnPath));
        try {
            repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(userName, passWord.toCharArray()));
            // testConnection fails on a bad URL or login before any metadata is loaded.
            repository.testConnection();
            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            // The path is relative to svnPath. For example, an app numbered demo is read from
            // app/demo.json.
            String file = "app/" + meta.getNumber() + ".json";
            // The head revision is read once and used for both the check and the read, so both see
            // the same revision even if commits land in between.
            long head = repository.getLatestRevision();
            if (repository.checkPath(file, head) != SVNNodeKind.FILE) {
                // -1 tells the caller the app has no file yet, and nothing is saved.
                return -1;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            repository.getFile(file, head, null, content);
            // The app info is stored as a JSON string inside row.fdata, so the content is parsed
            // twice.
            String data = JSON.parseObject(content.toString(StandardCharsets.UTF_8)).getJSONObject("row").getString("fdata");
            // Blank fdata gives empty info, which clears both lists below.
            JSONObject info = StringUtils.isBlank(data) ? new JSONObject() : JSON.parseObject(data);
            // A missing array becomes an empty list, so the saved app then has no function groups
            // (or, on the next step, no menus).
            meta.setAppFunctionPackets(info.getJSONArray("appFunctionPackets") == null ? new ArrayList<>()
                    : new ArrayList<>(info.getJSONArray("appFunctionPackets").toJavaList(AppFunctionPacketElement.class)));
            meta.setAppMenus(info.getJSONArray("appMenus") == null ? new ArrayList<>()
                    : new ArrayList<>(info.getJSONArray("appMenus").toJavaList(AppMenuElement.class)));
            AppMetaServiceHelper.save(meta);
            return head;
        } finally {
            // Closing in finally releases the connection on both returns and on any exception.
            repository.closeSession();
        }
    }
}
