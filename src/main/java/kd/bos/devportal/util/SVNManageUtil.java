package kd.bos.devportal.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.session.SessionDAOFactory;

/**
 * SVN for the app list: the SVN settings of an app, the login and check-in dialogs of an app and of
 * a business cloud. The dialogs close into the app list's callbacks (svnmanagecallback,
 * svnlogincallback, svncheckincallback, svnlogincloudcallback); the page-cache keys they read are put
 * here.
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
        String uuid = arg.getString("svnmsg");
        if (StringUtils.isBlank(uuid) || "undefined".equals(uuid) || "null".equals(uuid)) {
            uuid = java.util.UUID.randomUUID().toString();
        }
        plugin.getPageCache().put(BIZAPPID, bizAppId);
        plugin.getPageCache().put("checkintype", "app");
        plugin.getPageCache().put("jsessionid", uuid);
        String login = SessionDAOFactory.getSessionDAO(uuid).getAttribute(AppUtils.getSessionKey(svnPath, uuid));
        JSONObject user = StringUtils.isBlank(login) ? null : JSONObject.parseObject(login);
        if (user != null && StringUtils.isNotBlank(user.getString("username"))) {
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
     * Checks the app's metadata in to SVN. The answer holds one of CONFLICT, ERROR, EMPTY COMMIT or
     * SUCCESS with its text. The SVN work itself is not written yet: the answer is an ERROR saying so.
     */
    public static JSONObject checkIn(String id, String type, String svnPath, String localPath, String userName, String passWord,
            String annotation, boolean checkinAppFlag, List<String> pageIds, List<String> scriptIds, Map<String, String> pageUnits) {
        JSONObject answer = new JSONObject();
        answer.put("ERROR", ResManager.loadKDString("SVN签入尚未提供。", "SVNManageUtil_3", PROJECT));
        return answer;
    }

    /** Starts a cloud's check-in into its base app's SVN path: the SVN login opens, closing into "svnlogincloudcallback". */
    public static void checkinCloud(JSONObject arg, AbstractFormPlugin plugin, String baseAppId) {
        plugin.getPageCache().put("svnsessionid", arg.getString("svnsessionid"));
        plugin.getPageCache().put(BIZAPPID, baseAppId);
        plugin.getPageCache().put("cloudnumber", arg.getString("bizcloudnumber"));
        plugin.getPageCache().put("cloudid", arg.getString("bizcloudid"));
        openLogin(baseAppId, "svnlogincloudcallback", plugin);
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
