/*
 * Drives the developer portal's business application list page. Clicks on the custom list control
 * arrive in itemClick, which applies environment and permission gates and then opens modal forms
 * or pushes client actions for clouds and apps. The results of those forms come back through
 * closedCallBack and confirmCallBack, which route on callback ids to private handlers. Many flows
 * put ids, session ids and SVN or Git credentials into the page cache before opening a form, and
 * the matching handler reads them and usually removes them, so the opening call must come before
 * its callback. App lists sent to the client are built by listAppData, which lets extension
 * plugins rewrite the list before a fixed system app is filtered out, and part of the static
 * helper calls go through instance fields that hold anonymous implementations of small nested
 * interfaces.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSIconOperatePluginProxy;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.extplugin.IAppListExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.ListAppEvent;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.BeforeExtendAppEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitTestServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitOperateUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.CollectionUtils;

/**
 * 业务应用列表页面插件。
 */
public class BizAppListPlugin extends AbstractFormPlugin implements IConfirmCallBack {

    private static Log log = LogFactory.getLog(BizAppListPlugin.class);

    private static final String CLOUD = "cloud";
    private static final String SVNSESSIONID = "svnsessionid";
    private static final String APP_TYPE = "APP_TYPE";
    private static final String EXTEND_APP_TYPE = "EXTEND_APP";
    private static final String FORMNAME = "BOS_DEVPORTAL_BIZPAGELIST";
    private static final String EXTFORMNAME = "BOS_DEVP_DEVPMANAGER";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Local metadata root, computed once at class load from the user.home system property. It ends
     * with a separator so an app number can be appended directly: for a home of /home/dev and app
     * number demo, check-in works in /home/dev/metadata/demo.
     */
    private static final String LOCALPATH = System.getProperty("user.home") + File.separator + "metadata" + File.separator;
    private static final String KEY_BIZCLOUDID = "bizcloudid";
    private static final String OP_KEY_CLEANAPPCACHE = "cleanappcache";
    private static final String SVNAUTHCALLBACK = "svnAuthCallBack";
    private static final String BIZAPPID = "bizappid";
    private static final String JSESSIONID = "jsessionid";
    private static final String BOS_DEVP_SVNLOGIN = "bos_devp_svnlogin";

    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String GITOPERATEKEY = "gitoperatekey";

    private static final String APPWINDOWCLOSE = "appWindowClose";
    private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
    private static final String SYNCHRONIZEDSVNLOGINCALLBACK = "synchrnoizedsvnlogincallback";

    private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";

    private static final String SOURCESELECTCALLBACK = "sourceselectcallback";

    private static final String GIT_CHOOSEFILE_CALLBACK = "gitChooseFileCallBack";

    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";

    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";

    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";

    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";

    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";

    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";

    private static final String GITURL = "giturl";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String PROJECTURL = "projecturl";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String SVNMSG = "svnmsg";
    private static final String BOS_DEVP_GITMANAGE = "bos_devp_gitmanage";
    /**
     * Name of the client action that hands a session id to the browser under the svnmsg key. It is
     * sent after a user asks to remember SVN credentials, or after SVN management saves a session.
     */
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String SVNPATH = "svnpath";

    private static final String ISCHECKED = "ischecked";
    private static final String INSTALLMSG = "installmsg";
    private static final String PAGEID = "pageId";
    private static final String INDEX = "index";
    private static final String APPDATA = "appdata";
    private static final String ASYNC_LIST = "ASYNC_LIST";
    private static final String ANNOTATION = "annotation";
    private static final String CHECKINAPPFLAG = "checkinappflag";
    private static final String PAGEIDS = "pageids";
    private static final String SCRIPTIDS = "scriptids";
    private static final String KEY_ERROR = "ERROR";
    private static final String COMMIT = "commit";
    private static final String GITMSG = "gitmsg";


    private static final String ADDNEW = "ADDNEW";
    private static final String APPID = "appid";

    private static final String SYNCHRONIZED_APP = "synchronized_app";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String BIZAPPNAME = "bizappname";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
    private static final String BIZCLOUDNUMBER = "bizcloudnumber";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String ISCOLLECTED = "isCollected";

    /**
     * Operation keys that change metadata. itemClick blocks any key in this list when the
     * environment is production or the tenant is being deployed. Keys not listed, such as viewapp
     * or listapp, pass those two gates. The list is filled once in the static block and read only
     * with contains, so order has no effect.
     */
    private static List<String> editOp = new ArrayList<>(15);

    /**
     * Each IAppUtils method forwards straight to the static method of the same name on AppUtils.
     * Calls made through this field and direct AppUtils calls elsewhere in the class therefore
     * reach the same code.
     */
    private IAppUtils appUtils = new IAppUtils() {
        @Override
        public void addLog(String id, String opName, String opDescription) {
            AppUtils.addLog(id, opName, opDescription);
        }

        @Override
        public String getSessionKey(String svnPath, String uuid) {
            return AppUtils.getSessionKey(svnPath, uuid);
        }

        @Override
        public boolean checkPagePermission(String pageNumber, String permissionItemId) {
            return AppUtils.checkPagePermission(pageNumber, permissionItemId);
        }

        @Override
        public String getSVNPathByAppId(String appId) {
            return AppUtils.getSVNPathByAppId(appId);
        }

        @Override
        public boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId) {
            return AppUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId);
        }

        @Override
        public String getIsvByAppId(String bizAppId) {
            return AppUtils.getIsvByAppId(bizAppId);
        }

        @Override
        public boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
            return AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        }
    };

    /**
     * Forwards to DevportalUtil; deleteAppConfirm, deleteAppSource and getCloudsInfo receive this
     * page's view.
     */
    iDevportalUtil devportalUtil = new iDevportalUtil() {
        @Override
        public Boolean isFirstLogin(Long userId, String formId) {
            return DevportalUtil.isFirstLogin(userId, formId);
        }

        @Override
        public void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid, IFormView view) {
            DevportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, index, bizcloudid, view);
        }

        @Override
        public void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId, IFormView view, AbstractFormPlugin plugin) {
            DevportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, view, plugin);
        }

        @Override
        public boolean isGitManageType() {
            return DevportalUtil.isGitManageType();
        }

        @Override
        public JSONArray getCloudsInfo(IFormView view) {
            return DevportalUtil.getCloudsInfo(view);
        }
    };

    /**
     * Both methods forward to AppMetaServiceHelper, and the boolean selects runtime metadata.
     * previewApp is the only method here that passes true.
     */
    IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }

        @Override
        public AppMetadata loadAppMetadataById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataById(bizAppId, runtime);
        }
    };

    /**
     * Forwards to MetadataDao.cleanAppCache. It is used after an app deletion, with the master id
     * that was looked up by app number.
     */
    IMetadataDao metadataDao = new IMetadataDao() {
        @Override
        public void cleanAppCache(String appId, String appMasterId) {
            MetadataDao.cleanAppCache(appId, appMasterId);
        }
    };

    /**
     * Forwards the three loaders to BusinessDataServiceHelper. The cached variants serve reads
     * such as a cloud's ISV and an app's deploy status, while checkinCloud uses the non-cached
     * loadSingle to read the base app reference.
     */
    IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        }
    };

    /**
     * Forwards to GitOperationUtil; callers in this class pass this plugin as the plugin argument.
     */
    IGitOperationUtil gitOperationUtil = new IGitOperationUtil() {
        @Override
        public void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
            GitOperationUtil.gitConfirmOperate(id, type, operateKey, sessionId, plugin);
        }

        @Override
        public void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
            GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, plugin);
        }

        @Override
        public Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch, String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord) {
            return GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, plugin, userName, passWord);
        }
    };

    /**
     * Forwards to GitOperateUtil. getPath gives the export folder for an app, and exportAppMeta
     * treats a null path as not configured. isHaveFile tells whether importable files exist.
     */
    IGitOperateUtil gitOperateUtil = new IGitOperateUtil() {
        @Override
        public String getPath(String bizAppId) {
            return GitOperateUtil.getPath(bizAppId);
        }

        @Override
        public boolean isHaveFile(String bizAppId) {
            return GitOperateUtil.isHaveFile(bizAppId);
        }
    };

    /**
     * Forwards the unit-test gate. canCheckIn returns a JSON string with code and msg fields, and
     * handleAppCheckInWithSVN accepts only code 0.
     */
    IUnitTestServiceHelper unitTestServiceHelper = new IUnitTestServiceHelper() {
        @Override
        public String canCheckIn(String formId) {
            return UnitTestServiceHelper.canCheckIn(formId);
        }
    };

    /**
     * Forwards to SvnOperationUtil.beforeSvnOperate. The boolean says whether the SVN message
     * should be saved, and the one caller here passes false.
     */
    ISvnOperationUtil svnOperationUtil = new ISvnOperationUtil() {
        @Override
        public void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin) {
            SvnOperationUtil.beforeSvnOperate(key, id, type, sessionId, isNeedSaveSvnMsg, plugin);
        }
    };

    /**
     * Creates proxies over registered IAppListExtPlugin extensions. listAppData and extend_app
     * each create a fresh proxy on every call.
     */
    private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    static {
        // Sixteen keys are registered. Each must match the operation key the client sends for its
        // button exactly, since contains compares case-sensitively.
        editOp.add("addnewapp");
        editOp.add("modifyapp");
        editOp.add("deleteapp");
        editOp.add("importapp");
        editOp.add("checkinapp");
        editOp.add("extendapp");
        editOp.add("addnewcloud");
        editOp.add("modifycloud");
        editOp.add("deletecloud");
        editOp.add("checkincloud");
        editOp.add("gitoperate");
        editOp.add("codemanage");
        editOp.add("uploadapp");
        editOp.add("quickExtendApp");
        editOp.add("quickExtendObject");
        editOp.add("quickInheritObject");
    }

    /**
     * Subscribes this plugin to the custom list control bizcustomlistap; without this registration
     * itemClick would not be called for clicks on that control.
     */
    @Override
    public void registerListener(EventObject e) {
        BizCustomList appList = getView().getControl("bizcustomlistap");
        appList.addCustomListListener(this);
    }

    /**
     * Runs once the page data exists. It shows the user-guide modal only on the first login to
     * this list form, then checks the DCS project link in every case, so both dialogs can appear
     * on a first visit.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The request context holds the user id as a string; it is parsed because isFirstLogin
        // takes a Long.
        long userId = Long.parseLong(RequestContext.get().getUserId());

        Boolean isFirstLogin = devportalUtil.isFirstLogin(userId, BOS_DEVPORTAL_BIZAPPLIST);
        if(isFirstLogin){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_useguide");
            //自定义参数，区分新手引导打开的场景
            parameter.setCustomParam("scene",BOS_DEVPORTAL_BIZAPPLIST);
            //获取当前页面的页面id
            parameter.setCustomParam("dompageid",this.getView().getPageId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
        checkDcsProjectInfo();
    }

    /**
     * Returns quietly unless both DCS switches are on and the linked-project query succeeds; only
     * a null or empty project list leads to the notice. The notice's single button uses callback
     * dcsprojectmgr, which confirmCallBack turns into the project manager form without looking at
     * the result. Closing that form runs this check again, so the notice repeats until a project
     * is linked.
     */
    private void checkDcsProjectInfo() {
        if(!DCSApiHandleUtil.enableOldDevportalDcs() || !DCSApiHandleUtil.checkDcsEnable()){
            return;
        }
        CustomApiResult result = DCSApiHandleUtil.getLinkProjectInfo();
        if(result == null || !result.isStatus()){
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>)result.getData();
        if(data == null || data.size() == 0){
            // Key 0 relabels the single button of the OK-style box.
            Map<Integer, String> buttonName = new HashMap<>();
            buttonName.put(0, ResManager.loadKDString("知道了","BizAppListPlugin_88",BOS_DEVPORTAL_PLUGIN, new Object[0]));
            getView().showConfirm(ResManager.loadKDString("检测到当前未关联项目，即将跳转到项目管理界面","BizAppListPlugin_89",BOS_DEVPORTAL_PLUGIN, new Object[0]),
                    "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("dcsprojectmgr"), buttonName);
        }
    }

    /**
     * Dispatches closed message boxes by callback id. Most branches act only on Yes. The SVN auth
     * and Git conflict branches handle both answers themselves, and dcsprojectmgr ignores the
     * answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        if ("cloudDeleteCallBack".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // The cloud id was cached by deleteCloudConfirm. It is removed before the delete
                // so a later confirm cannot reuse it.
                String bizCloudId = getPageCache().get(KEY_BIZCLOUDID);
                getPageCache().remove(KEY_BIZCLOUDID);
                deleteCloud(bizCloudId);
            }
        } else if (OP_KEY_CLEANAPPCACHE.equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // Clears the metadata cache of every app, not only the selected one.
                MetadataDao.cleanAllAppMetadataCache();
            }
        } else if (SVNAUTHCALLBACK.equals(e.getCallBackId())) {
            handleSvnAuthConfirmCallBack(e);
        } else if ("svnUpdateCallBack".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                handleSvnUpdateConfirmCallBack();
            }
        } else if ("gitOperateCallBack".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                handleGitOperateConfirmCallBack();
            }
        } else if ("confirmCallBack".equals(e.getCallBackId())) {
            handleGitConflictConfirmCallBack(e);
        } else if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                handleGitCommitAndPushConfirmBack();
            }
        } else if ("dcsprojectmgr".equals(e.getCallBackId())){
            showDcsProjectMgr();
        }
    }

    private void showDcsProjectMgr() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("dcsplat_projectmgr");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        fsp.setCloseCallBack(new CloseCallBack(this, "dcsprojectmgrclosecallback"));
        getView().showForm(fsp);
    }

    /**
     * Runs the SVN revert for the app chosen in updateAppWithSVN. Both cached keys are read and
     * then removed, and the operation runs for type app without saving the SVN message.
     */
    private void handleSvnUpdateConfirmCallBack() {
        String bizAppId = getPageCache().get(BIZAPPID);
        String sessionId = getPageCache().get(JSESSIONID);
        getPageCache().remove(BIZAPPID);
        getPageCache().remove(JSESSIONID);
        svnOperationUtil.beforeSvnOperate("svnrevert", bizAppId, "app", sessionId, false, this);
    }

    /**
     * Yes opens the SVN login form for the app whose check-in failed on rights, keeping bizappid
     * cached so handleSvnLoginCallback can read it. No drops the cached id and ends the flow.
     */
    private void handleSvnAuthConfirmCallBack(MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            String bizAppId = getPageCache().get(BIZAPPID);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "svnlogincallback");
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        } else {
            getPageCache().remove(BIZAPPID);
        }
    }

    /**
     * Hands the confirmed Git operation to the Git plugin proxy under the same callback name, with
     * an empty argument.
     */
    private void handleGitOperateConfirmCallBack() {
        GitAppPluginProxy.getProxy(this).invoke("gitOperateCallBack", "");
    }

    /**
     * Forwards to GitOperationUtil.beforeGitOperate, always with this plugin as the plugin
     * argument.
     */
    protected void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }

    /**
     * Yes opens the conflict-resolve form, filled from Git context an earlier step cached (URLs,
     * branch, root path, file array, credentials). After the form is shown, the URL, repository,
     * personal repository, file array and credential entries are removed. Any other answer shows
     * an error whose prefix depends on the cached operation key.
     */
    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            String projectURL = getPageCache().get(PROJECTURL);
            String gitUrl = getPageCache().get(GITURL);
            String gitRepository = getPageCache().get(GITREPOSITORY);
            String gitbranch = getPageCache().get("gitbranch");
            String gitrootpath = getPageCache().get("gitrootpath");
            String bizAppId = getPageCache().get(BIZAPPID);
            String personalGitRepository = getPageCache().get(PERSONALGITREPOSITORY);
            String arr = getPageCache().get("arr");
            String userName = getPageCache().get(USERNAME);
            String passWord = getPageCache().get(PASSWORD);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_gitresolve");
            parameter.setCloseCallBack(new CloseCallBack(this, "gitpushcallback"));
            parameter.setCustomParam(GITURL, gitUrl);
            parameter.setCustomParam(GITREPOSITORY, gitRepository);
            parameter.setCustomParam("gitbranch", gitbranch);
            parameter.setCustomParam("gitrootpath", gitrootpath);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
            parameter.setCustomParam(PROJECTURL, projectURL);
            parameter.setCustomParam("filearr", arr);
            parameter.setCustomParam(USERNAME, userName);
            parameter.setCustomParam(PASSWORD, passWord);
            getView().showForm(parameter);
            getPageCache().remove(PROJECTURL);
            getPageCache().remove("giturl");
            getPageCache().remove("gitrepository");
            getPageCache().remove(PERSONALGITREPOSITORY);
            getPageCache().remove("arr");
            getPageCache().remove(USERNAME);
            getPageCache().remove(PASSWORD);
        } else {
            // The prefix is chosen by the cached Git operation: commit, push and update get their
            // own failure text, while revert gets none. For example, push yields the push-failed
            // text followed by the repository-conflict sentence, and a revert conflict shows only
            // the conflict sentence.
            String errorMsg = null;
            String operateKey = getPageCache().get(GITOPERATEKEY);
            switch (operateKey) {
                case COMMIT:
                    errorMsg = ResManager.loadKDString("提交失败", "BizAppListPlugin_77", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "push":
                    errorMsg = ResManager.loadKDString("推送失败", "BizAppListPlugin_78", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "update":
                    errorMsg = ResManager.loadKDString("更新失败", "BizAppListPlugin_79", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "revert":
                    errorMsg = "";
                    break;
                default:
                    break;
            }
            errorMsg = errorMsg + ResManager.loadKDString("仓库存在冲突。", "BizPageListPlugin_74", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            getView().showErrorNotification(errorMsg);
        }
    }

    private void handleGitCommitAndPushConfirmBack() {
        GitAppPluginProxy.getProxy(this).invoke("gitCommitAndPushConfirmBack", "");
    }

    /**
     * Routes closed child forms by action id to handlers, and the first matching branch runs. Many
     * ids also require non-null return data, so closing those forms without a result does nothing.
     * Ids such as appWindowClose, svnlogincallback or installappCallBack are handled even when
     * nothing was returned.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("cloudWindowClose".equals(e.getActionId())) {
            // The cloud edit form has closed, so the cloud list is rebuilt and pushed under
            // clouddata.
            refreshCloudList("clouddata", listCloudData(), "ASYNC_CLOUD_LIST");
        } else if (APPWINDOWCLOSE.equals(e.getActionId())) {
            handleAppWindowClose(e);
        } else if ("viewcallback".equals(e.getActionId())) {
            handleViewCallback(e);
        } else if (REFRESHAPPLISTCALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            afterChangeStatusRefreshApplist();
        } else if ("deleteAllAPPCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            handleDeleteAllAppCallBack(e);
        } else if ("installappCallBack".equals(e.getActionId())) {
            handleInstallAppCallBack(e);
        } else if ("appinstallcallback".equals(e.getActionId())) {
            handleAppInstallCallback();
        } else if ("svnlogincallback".equals(e.getActionId())) {
            handleSvnLoginCallback(e);
        } else if ("svncheckincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppCheckInWithSVN(e);
        } else if ("svnlogincloudcallback".equals(e.getActionId())) {
            handleSvnLoginCloudCallback(e);
        } else if (SYNCHRONIZEDSVNLOGINCALLBACK.equals(e.getActionId())) {
            handleSynchronizedSvnLoginCallback(e);
        } else if ("synchronizedcallback".equals(e.getActionId())) {
            handleSynchronizedCallback(e);
        } else if ("madeappdeploycallback".equals(e.getActionId())) {
            handleMadeAppDeployCallback(e);
        } else if ("svnmanagecallback".equals(e.getActionId())) {
            handleSvnManageCallback(e);
        } else if ("codemanagecallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleCodeManageCallback(e);
        } else if (GITMANAGECLOSECALLBACK.equals(e.getActionId())) {
            handleGitManageCloseCallback(e);
        } else if (SOURCESELECTCALLBACK.equals(e.getActionId())) {
            handleSourceSelectCallback(e);
        } else if ("callback_app_git_login".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppGitLoginCallback(e);
        } else if ("callback_app_git_check_in".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppCheckInWithGit(e);
        } else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitCommitCallback(e);
        } else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitLoginCallback(e);
        } else if ("git_export".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitExportCallBack(e);
        } else if ("git_import".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitImportCallBack(e);
        } else if (GIT_CHOOSEFILE_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitChooseFileCallBack(e);
        } else if (GIT_COMMIT_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitCommitNewCallBack(e);
        } else if ("gitPullUpdateMetaCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitPullUpdateMetaCallBack(e);
        } else if (GIT_PUSH_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // Push results are passed unchanged to the Git plugin proxy.
            GitAppPluginProxy.getProxy(this).invoke(GIT_PUSH_NEW_CALLBACK, e);
        } else if (GIT_RESTORE_CALL_BACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitRestoreCallBack(e);
        } else if (GIT_PULL_CONFLICT_CALLBACK.equals(e.getActionId())) {
            handleGitPullConflictCallBack(e);
        } else if (GIT_LOGIN_INFO_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitLoginInfoCallBack(e);
        } else if ("dcsAppPullCallback".equals(e.getActionId())){
            handleDcsAppPullCallback(e);
        } else if ("dcsProjectPullCallback".equals(e.getActionId())){
            handleDcsProjectPullCallback(e);
        } else if("dcsprojectmgrclosecallback".equals(e.getActionId())){
            checkDcsProjectInfo();
        } else if("dcsGitLoginCallback".equals(e.getActionId())){
            // The DCS Git login form returns a map; a true success flag shows the DCS update tip.
            if(e.getReturnData() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
                if ((Boolean) ret.get("success")) {
                    dcsShowTip();
                }
            }
        }else if("selectExtendAppListClose".equals(e.getActionId())) {
            // Second step of quick extension. The app picked in the single-select list opened by
            // quickExtendApp becomes the source of a new extension app, and only the first
            // selected row is used.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if(rows != null && !rows.isEmpty()) {
                ListSelectedRow row = rows.get(0);
                String bizAppId = (String) row.getPrimaryKeyValue();

                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                if(appMeta != null) {
                    String bizCloudId = appMeta.getBizCloudID();
                    // Stays empty if the cloud is not found in the cache, and is passed on that
                    // way to the app form.
                    String bizCloudNumber = "";
                    DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "number");
                    if(cloud != null) {
                        bizCloudNumber = cloud.getString("number");
                    }

                    // Tells handleAppWindowClose, which runs when the extension form closes, to
                    // open a tab for the new app.
                    getPageCache().put("quickExtendAppFlag", "true");
                    JSONObject extArg = new JSONObject();
                    extArg.put(KEY_BIZCLOUDID, bizCloudId);
                    extArg.put(BIZCLOUDNUMBER, bizCloudNumber);
                    extArg.put("bizappid", bizAppId);
                    // Takes the same path as the extendapp button, with the selected app and its
                    // cloud as the argument.
                    extend_app("ADDNEW", extArg);
                }
            }
        }else if("quickExtendObjectClose".equals(e.getActionId())) {
            // The extend-object and inherit-object wizards return the same map shape, so one
            // handler serves both.
            handleQuickExtendOrInheritClose(e);
        }else if("quickInheritObjectClose".equals(e.getActionId())) {
            handleQuickExtendOrInheritClose(e);
        }
    }

    /**
     * After a DCS project pull, the cloud list and the app list of the cloud cached by dcsOperate
     * are both rebuilt; the cache entry is removed once read.
     */
    private void handleDcsProjectPullCallback(ClosedCallBackEvent e) {
        refreshCloudList("clouddata", listCloudData(), "ASYNC_CLOUD_LIST");
        String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
        getPageCache().remove(KEY_BIZCLOUDID);
        refreshCloudList(APPDATA, listAppData(bizcloudid), ASYNC_LIST);
        dcsShowTip();
    }

    /**
     * After a DCS app pull, the DCS proxy handles the event first. Then the app list of the cloud
     * cached by dcsOperate is reloaded through listApp, which also schedules the DCS tip.
     */
    private void handleDcsAppPullCallback(ClosedCallBackEvent e) {
        String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
        getPageCache().remove(KEY_BIZCLOUDID);
        DCSIconOperatePluginProxy.proxy(this).handlePullCallback(e);
        JSONObject arg = new JSONObject();
        arg.put(KEY_BIZCLOUDID, bizcloudid);
        listApp(arg);
    }

    /**
     * Imports the selected metadata from the Git folder. The return data is a JSON string whose
     * pageids and scriptids fields are themselves JSON strings of maps, plus bizappid and a
     * checkinappflag boolean. With nothing selected and no app flag, a tip is shown and nothing is
     * imported; otherwise the app, pages and scripts are imported in that order.
     */
    private void handleGitImportCallBack(ClosedCallBackEvent event) {
        JSONObject returnMsg = JSONObject.parseObject((String) event.getReturnData());
        Map<String, String> pageIds = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), Map.class);
        Map<String, String> scripts = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), Map.class);
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        // Caches the app id for later handlers such as refreshAppList.
        getPageCache().put(BIZAPPID, bizAppId);
        boolean checkAppFlag = (boolean) returnMsg.get(CHECKINAPPFLAG);
        if ((pageIds == null || pageIds.size() <= 0) && (scripts == null || scripts.size() <= 0) && !checkAppFlag) {
            getView().showTipNotification(ResManager.loadKDString("未选中文件。", "BizAppListPlugin_72", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        try {
            if (checkAppFlag) {
                GitOperateUtil.importAppMetadata(bizAppId);
            }
            if (null != pageIds && pageIds.size() > 0) {
                GitOperateUtil.importPageMetadata(pageIds, bizAppId, this);
            }
            if (null != scripts && scripts.size() > 0) {
                GitOperateUtil.importScriptMetadata(scripts, bizAppId);
            }
            // Runs only after every selected import has finished. Any exception skips this call
            // and the success notice, logs the error and shows its message; imports that already
            // completed are not undone here.
            DevportalCache.clearLock(true);
            getView().showSuccessNotification(ResManager.loadKDString("导入成功", "BizAppListPlugin_68", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败: %s", "BizAppListPlugin_69", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage()));
        }
    }

    /**
     * Exports the app, the selected forms and the selected scripts into the folder given by
     * GitOperateUtil.getPath; pageids and scriptids arrive as JSON strings of lists. Each form and
     * script is exported by its own call, so an exception stops at the failing item and earlier
     * exports are not reverted here.
     */
    private void handleGitExportCallBack(ClosedCallBackEvent event) {
        JSONObject returnMsg = JSONObject.parseObject((String) event.getReturnData());
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        List<String> scriptIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        String path = GitOperateUtil.getPath(bizAppId);
        boolean checkAppFlag = (boolean) returnMsg.get(CHECKINAPPFLAG);
        if (((pageIds == null || pageIds.isEmpty()) && (scriptIds == null || scriptIds.isEmpty())) && !checkAppFlag) {
            getView().showTipNotification(ResManager.loadKDString("未选中文件。", "BizAppListPlugin_72", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        try {
            if (checkAppFlag) {
                GitOperateUtil.exportAppFile(bizAppId, path);
            }
            if (null != pageIds && !pageIds.isEmpty()) {
                for (String formId : pageIds) {
                    GitOperateUtil.exportFormMetadata(formId, path);
                }
            }
            if (null != scriptIds && !scriptIds.isEmpty()) {
                for (String scriptId : scriptIds) {
                    GitOperateUtil.exportScriptMetadata(scriptId, path);
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("导出成功", "BizAppListPlugin_70", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } catch (Exception e) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败，%s。", "BizAppListPlugin_71", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage()));
            log.error(e);
        }
    }
    /**
     * Interprets the result string from the commit form. The two nochange values show a notice,
     * success shows a message, success_commitandpush continues with a push, and any other value is
     * shown as the failure reason.
     */
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        if (("nochange".equals(result)) || ("nochange_commitandpush".equals(result))) {
            getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success".equals(result)) {
            getView().showMessage(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success_commitandpush".equals(result)) {
            // Starts empty and is handed first to beforePush and then to push, with the repository
            // settings read from the result.
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString("giturl");
            String personalGitRepository = returnResult.getString("personalgitrepository");
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString("username");
            String passWord = returnResult.getString("password");
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString("bizappid");
            Boolean flag = gitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
            // The push runs only when beforePush returns true.
            if (flag) {
                String gitRepository = returnResult.getString("gitrepository");
                String projectURL = returnResult.getString("projecturl");
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, this, fileArray);
            }
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s。", "BizPageListPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), result));
        }
    }

    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_COMMIT_NEW_CALLBACK, e);
    }

    /**
     * Applies a Git pull. The return data is a serialized GitContext. Metadata is updated first
     * when pullUpdate is set, then files are saved locally when exportToLocal is set; both, either
     * or neither may run.
     */
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        GitContext context = SerializationUtils.fromJsonString((String) e.getReturnData(), GitContext.class);
        if (context.getPullUpdate()) {
            GitOperationUtils.updateMetadata(context, this);
        }
        if (context.isExportToLocal()) {
            GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
            saveFileHandler.handler(context, this);
        }
    }

    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_RESTORE_CALL_BACK, e);
    }

    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_PULL_CONFLICT_CALLBACK, e);
    }

    /**
     * The Git login info form returns a string, which is forwarded as is.
     */
    private void handleGitLoginInfoCallBack(ClosedCallBackEvent e) {
        String arg = (String) e.getReturnData();
        GitAppPluginProxy.getProxy(this).invoke(GIT_LOGIN_INFO_CALLBACK, arg);
    }

    /**
     * Handles the choice of what to update from SVN. appmeta asks whether to restore app info
     * (menus, function groups) to the latest SVN version, and Yes reaches
     * handleSvnUpdateConfirmCallBack. formmeta opens a list of updated form metadata, using the
     * id, number and credentials cached by updateAppWithSVN or the sync login handler. Other
     * values and null are ignored.
     */
    private void handleSourceSelectCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String type = e.getReturnData().toString();
            if ("appmeta".equals(type)) {
                getView().showConfirm(ResManager.loadKDString("确认要恢复应用信息（菜单、功能分组）到SVN最新版本吗？",
                        "BizAppListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnUpdateCallBack"));
            } else if ("formmeta".equals(type)) {
                String bizAppId = getPageCache().get(BIZAPPID);
                String bizAppNumber = getPageCache().get(BIZAPPNUMBER);
                String password = getPageCache().get(PASSWORD);
                String userName = getPageCache().get(USERNAME);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_formmetadisplay");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCustomParam(PASSWORD, password);
                parameter.setCustomParam(USERNAME, userName);
                parameter.setCaption(ResManager.loadKDString("表单元数据已更新。", "BizAppListPlugin_65", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                CloseCallBack callBack = new CloseCallBack(this, "formmetadisplaycalllback");
                parameter.setCloseCallBack(callBack);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);

            }

        }
    }

    /**
     * The Git manage form returns one of two things. The string gitmanage only refreshes the app
     * list. A JSON object carrying the app id, number and message switches to SVN management for
     * that app.
     */
    private void handleGitManageCloseCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            if ("gitmanage".equals(e.getReturnData().toString())) {
                refreshAppList();
            } else {
                JSONObject ret = (JSONObject) e.getReturnData();
                String bizAppId = ret.getString(BIZAPPID);
                String bizAppNumber = ret.getString(BIZAPPNUMBER);
                String svnMsg = ret.getString(SVNMSG);
                SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnMsg, this);
            }
        }
    }

    /**
     * Opens the manager picked in the code-manage form, using the id, number and svnmsg that
     * codeManage cached. Types other than svn and git do nothing.
     */
    private void handleCodeManageCallback(ClosedCallBackEvent e) {
        String codeManageType = e.getReturnData().toString();
        String bizAppNumber = getPageCache().get(BIZAPPNUMBER);
        String svnmsg = getPageCache().get(SVNMSG);
        String bizAppId = getPageCache().get(BIZAPPID);
        if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_GITMANAGE);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    /**
     * A JSON object with a non-blank bizappid means the user switched to Git, so the Git manage
     * form opens for that app. Otherwise the object is treated as the save result, and on success
     * a non-blank svnmsg is sent to the client as the saved session. The refresh at the end runs
     * in every case, but refreshAppList returns early when no bizappid is cached.
     */
    private void handleSvnManageCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject ret = (JSONObject) e.getReturnData();
            if (ret != null && (ret.getString(BIZAPPID) != null) && (ret.getString(BIZAPPID).trim().length() > 0)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, ret.getString(BIZAPPID));
                parameter.setCustomParam(BIZAPPNUMBER, ret.getString(BIZAPPNUMBER));
                parameter.setCustomParam(SVNMSG, ret.getString(SVNMSG));
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
            } else {
                // The same object as ret, read here as the save result.
                JSONObject map = (JSONObject) e.getReturnData();
                if (SUCCESS.equals(map.getString("result"))) {
                    String svnmsg = map.getString(SVNMSG);
                    if (StringUtils.isNotBlank(svnmsg)) {
                        JSONObject session = new JSONObject();
                        session.put(SVNMSG, svnmsg);
                        getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, session);
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("SVN管理保存成功。", "BizAppListPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            }
        }
        refreshAppList();
    }

    /**
     * The app-pack wizard returns either exactly success or an error reason, which is placed
     * inside the failure text. A null return shows nothing.
     */
    private void handleMadeAppDeployCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String returnMsg = (String) e.getReturnData();
            if (SUCCESS.equals(returnMsg)) {
                getView().showSuccessNotification(ResManager.loadKDString("应用工具包制作成功。", "BizAppListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                getView().showErrorNotification(String.format(ResManager.loadKDString("导出应用失败，错误原因：%s。", "BizAppListPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]), returnMsg));
            }
        }
    }

    /**
     * Cleans local files after an SVN sync. The trace path is cut before its first metadata
     * segment, so /a/b/metadata/c becomes /a/b/. If that path exists it is passed to
     * AppUtils.deleteKd, and the app folder is then deleted when no files are left in it. A null
     * or empty result returns at once.
     */
    private void handleSynchronizedCallback(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        if (returnMsg == null || returnMsg.size() <= 0) {
            return;
        }
        String appPath = returnMsg.getString("apppath");
        String traceIdPath = returnMsg.getString("traceidpath");
        traceIdPath = traceIdPath.split("metadata")[0];
        File traceIdFile = new File(traceIdPath);
        if (traceIdFile.exists()) {
            AppUtils.deleteKd(traceIdFile);
            File appNumberFile = new File(appPath);
            if (appNumberFile.listFiles().length == 0) {
                boolean appDelete = appNumberFile.delete();
                if (appDelete) {
                    log.debug(appNumberFile + "delete:" + appDelete);
                }
            }
        }
    }

    /**
     * Completes the SVN login started by updateAppWithSVN. The credentials go into the page cache.
     * If the user asked to be remembered, they are saved as JSON in the session store under a key
     * built from the SVN path and the cached jsessionid, and that id is sent to the client. An
     * ERROR entry is shown; otherwise the source-select form opens, and its answer reaches
     * handleSourceSelectCallback.
     */
    private void handleSynchronizedSvnLoginCallback(ClosedCallBackEvent e) {
        JSONObject loginMsg = JSONObject.parseObject((String) e.getReturnData());
        if (loginMsg != null) {
            String bizAppId = getPageCache().get(BIZAPPID);
            String userName = loginMsg.getString("username");
            String passWord = loginMsg.getString("password");
            String svnPath = loginMsg.getString(SVNPATH);
            Boolean ischecked = loginMsg.getBoolean(ISCHECKED);
            getPageCache().put("username", userName);
            getPageCache().put("password", passWord);
            if (ischecked) {
                String uuid = getPageCache().get(JSESSIONID);
                String sessionKey = AppUtils.getSessionKey(svnPath, uuid);
                // The session store is picked by the same id that builds the key, so
                // updateAppWithSVN can later find the saved login with that id.
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                JSONObject userObj = new JSONObject();
                userObj.put("username", userName);
                userObj.put("password", passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                JSONObject session = new JSONObject();
                session.put(SVNMSG, uuid);
                getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, session);
            }
            if (StringUtils.isNotBlank(loginMsg.get(KEY_ERROR))) {
                getView().showErrorNotification((String) loginMsg.get(KEY_ERROR));
            } else {
                // Repeats the puts above so the source-select handler finds the id and the
                // credentials together.
                getPageCache().put(BIZAPPID, bizAppId);
                getPageCache().put("username", userName);
                getPageCache().put("password", passWord);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_sourceselect");
                parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                parameter.setCloseCallBack(callBack);
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Completes the SVN login for a cloud check-in. Credentials are cached and, if requested,
     * saved in the session under the svnsessionid key. On success the SVN diff form opens at 1200
     * by 760, comparing the local copy with head. The cloud and session entries are removed
     * whether or not an error came back, but the credentials stay cached.
     */
    private void handleSvnLoginCloudCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = getPageCache().get(BIZAPPID);
            String userName = sourceMsg.getString("username");
            String passWord = sourceMsg.getString("password");
            String svnPath = sourceMsg.getString(SVNPATH);
            String sessionId = getPageCache().get(SVNSESSIONID);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            getPageCache().put(USERNAME, userName);
            getPageCache().put(PASSWORD, passWord);
            if (ischecked) {
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
                String sessionKey = appUtils.getSessionKey(svnPath, sessionId);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(PASSWORD, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                JSONObject session = new JSONObject();
                session.put(SVNMSG, sessionId);
                getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, session);
            }
            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                getView().showErrorNotification((String) sourceMsg.get(KEY_ERROR));
            } else {
                String bizCloudNumber = getPageCache().get("cloudnumber");
                String bizCloudId = getPageCache().get("cloudid");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCaption(String.format(ResManager.loadKDString("签入业务云\"%s\"", "BizAppListPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizCloudNumber));

                parameter.setFormId("bos_devp_svndiff");
                // A random page id makes each diff open as a new page rather than reuse an earlier
                // one.
                parameter.setPageId(UUID.randomUUID().toString());
                Map<String, Object> customMap = new HashMap<String, Object>();
                customMap.put(BIZAPPID, bizAppId);
                customMap.put("id", bizCloudId);
                customMap.put("type", CLOUD);
                customMap.put(SVNPATH, svnPath);
                customMap.put("oldversion", "locale");
                customMap.put("newversion", "head");
                customMap.put("scene", CLOUD);
                parameter.setCustomParams(customMap);
                OpenStyle style = new OpenStyle();
                StyleCss cssStyle = new StyleCss();
                cssStyle.setHeight("760");
                cssStyle.setWidth("1200");
                style.setInlineStyleCss(cssStyle);
                style.setShowType(ShowType.Modal);
                parameter.setOpenStyle(style);
                getView().showForm(parameter);
            }
            getPageCache().remove(SVNSESSIONID);
            getPageCache().remove(BIZAPPID);
            getPageCache().remove("cloudnumber");
            getPageCache().remove("cloudid");
        }
    }

    /**
     * Completes an SVN login for an app check-in. Credentials are cached and optionally
     * remembered, as in the other login handlers. SVNManageUtil.svnLoginCallBackView then
     * continues with the cached app id and check-in type and an empty second argument.
     */
    private void handleSvnLoginCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = getPageCache().get(BIZAPPID);
            String checkinType = getPageCache().get("checkintype");
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(PASSWORD);
            String svnPath = sourceMsg.getString(SVNPATH);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            getPageCache().put(USERNAME, userName);
            getPageCache().put(PASSWORD, passWord);
            if (ischecked) {
                String uuid = getPageCache().get(JSESSIONID);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                String sessionKey = appUtils.getSessionKey(svnPath, uuid);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(PASSWORD, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                JSONObject session = new JSONObject();
                session.put(SVNMSG, uuid);
                getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, session);
            }
            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                getView().showErrorNotification((String) sourceMsg.get(KEY_ERROR));
            } else {
                SVNManageUtil.svnLoginCallBackView(bizAppId, "", checkinType, getView(), this);
            }
        }
    }

    /**
     * Runs when the install result tab closes. It consumes the cloud id cached by importApp and
     * refreshes that cloud's apps.
     */
    private void handleAppInstallCallback() {
        String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
        getPageCache().remove(KEY_BIZCLOUDID);
        importAppCallBack(bizcloudid);
    }

    /**
     * Handles the install form result. A result flagged oldMode goes to the legacy handler.
     * Otherwise a false success shows the detail as an error, and true opens the result list in a
     * main tab whose close runs handleAppInstallCallback. The app list is refreshed at the end
     * either way: with a non-null message the cloud id stays cached for the later tab close, and
     * with null it is removed.
     */
    private void handleInstallAppCallBack(ClosedCallBackEvent e) {
        JSONObject message = (JSONObject) e.getReturnData();
        String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
        if (message != null) {
            if (Boolean.parseBoolean(String.valueOf(message.get("oldMode")))) {
                // 兼容上一版本
                handleInstallAppCallBackBak(e);
                return;
            }
            // The success value is read as a string, so true in any letter case counts as success,
            // and anything else, including null, as failure.
            if (!Boolean.parseBoolean((String) message.get(SUCCESS))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("应用导入失败。错误原因：%s。",
                        "BizAppListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), message.getString("detail")));
            } else {
                @SuppressWarnings("unchecked")
                List<String> installMsg = (List<String>) message.get("detail");
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("bos_devp_installappms_inh");
                parameter.setCaption(ResManager.loadKDString("应用安装结果", "BizAppListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setCustomParam(INSTALLMSG, installMsg);
                CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
                parameter.setCloseCallBack(callBack);
                getView().showForm(parameter);
            }
        } else {
            getPageCache().remove(KEY_BIZCLOUDID);
        }
        importAppCallBack(bizcloudid);
    }

    /**
     * Handles the legacy install result format. An ERROR entry is shown, an installmsg map opens a
     * modal result form flagged oldMode, and a message with neither refreshes at once. On null or
     * error the cached cloud id is consumed and the apps refreshed; the installmsg case keeps the
     * id for appinstallcallback.
     */
    @Deprecated
    private void handleInstallAppCallBackBak(ClosedCallBackEvent e) {
        JSONObject message = (JSONObject) e.getReturnData();
        if (message != null) {
            if (message.get(KEY_ERROR) != null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("应用导入失败。错误原因：%s。", "BizAppListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), message.getString(KEY_ERROR)));
            } else if (message.get(INSTALLMSG) != null) {
                Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) message.get(INSTALLMSG);
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("bos_devp_installappmsg");
                parameter.setCaption(ResManager.loadKDString("应用安装结果", "BizAppListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setCustomParam(INSTALLMSG, installMsg);
                // 兼容旧版本
                parameter.setCustomParam("oldMode", "true");
                CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
                parameter.setCloseCallBack(callBack);
                getView().showForm(parameter);
            } else {
                String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
                getPageCache().remove(KEY_BIZCLOUDID);
                importAppCallBack(bizcloudid);
            }
        }
        if (message == null || message.get(KEY_ERROR) != null) {
            String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
            getPageCache().remove(KEY_BIZCLOUDID);
            importAppCallBack(bizcloudid);
        }

    }

    /**
     * Finishes an app deletion once the delete dialog returns a non-blank delapp. It consumes the
     * context cached by deleteAppConfirm and finds the master id by app number. When the
     * dev_permission parameter is true it clears the creator's cached permissions. It then removes
     * the app's resources, cleans its metadata cache, tells the client to drop the app page, and
     * sends the rebuilt list to the page named by devpageid.
     */
    private void handleDeleteAllAppCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
            String delapp = returnMsg.getString("delapp");
            if (StringUtils.isNotBlank(delapp)) {
                String bizAppId = getPageCache().get(BIZAPPID);
                String bizAppNum = getPageCache().get(BIZAPPNUMBER);
                String pageId = getPageCache().get(PAGEID);
                String index = getPageCache().get(INDEX);
                String bizcloudid = getPageCache().get(KEY_BIZCLOUDID);
                getPageCache().remove(BIZAPPNUMBER);
                getPageCache().remove(BIZAPPID);
                getPageCache().remove(PAGEID);
                getPageCache().remove(INDEX);
                getPageCache().remove(KEY_BIZCLOUDID);
                String appMasterId = null;
                // The query is parameterized by app number. Its handler returns an empty string
                // when no row matches, so cleanAppCache receives an empty value rather than null.
                String sql = "select fmasterid from t_meta_bizapp where fnumber = ?";
                appMasterId = DB.query(DBRoute.meta, sql, new Object[]{bizAppNum}, rs -> {
                    String id = "";
                    if (rs.next()) {
                        id = rs.getString(1);
                    }
                    return id;
                });
                Object devPermission = DevportalVerify.getParameter("dev_permission");
                if (devPermission != null && (boolean) devPermission) {
                    // The creator is looked up by app id before deleteAppSource runs.
                    Long userId = DevportalUtil.getUserByAppId(bizAppId);
                    if (userId != null) {
                        DevportalCache.clearPermissionUser(userId);
                    }
                }
                devportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, index, bizcloudid, getView());
                metadataDao.cleanAppCache(bizAppId, appMasterId);
                JSONObject data = new JSONObject();
                data.put(PAGEID, pageId);
                // The index is optional; when present it must be numeric, and "3" becomes 3 in the
                // client data.
                if (StringUtils.isNotBlank(index)) {
                    data.put(INDEX, Integer.valueOf(index));
                }
                getView().getService(IClientViewProxy.class).addAction("DELETE_APP", data);
                JSONObject devData = new JSONObject();
                devData.put(PAGEID, getView().getFormShowParameter().getCustomParam("devpageid"));
                devData.put(APPDATA, listAppData(bizcloudid));
                getView().getService(IClientViewProxy.class).addAction(ASYNC_LIST, devData);
            }
        }
    }

    /**
     * The extension view returns the cloud and app to jump to, and both are passed to
     * markTargetAPP.
     */
    private void handleViewCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject positionMsg = (JSONObject) e.getReturnData();
            String bizCloudId = positionMsg.getString(KEY_BIZCLOUDID);
            String bizAppId = positionMsg.getString(BIZAPPID);
            markTargetAPP(bizCloudId, bizAppId);
        }
    }

    /**
     * Runs when the app edit or extension form closes. The cloud list is rebuilt only when
     * freshCloudList is true in the page cache, while the app list of the cloud cached at open
     * time is always rebuilt. If the close ends a quick extension, the new app id from the page
     * cache is selected in the list and opened in its own tab.
     */
    private void handleAppWindowClose(ClosedCallBackEvent e) {
        if (Boolean.parseBoolean(getPageCache().get("freshCloudList"))) {
            refreshCloudList("clouddata", listCloudData(), "ASYNC_CLOUD_LIST");
            getPageCache().remove("freshCloudList");
        }
        String bizCloudId = getPageCache().get(KEY_BIZCLOUDID);
        getPageCache().remove(KEY_BIZCLOUDID);
        refreshCloudList(APPDATA, listAppData(bizCloudId), "ASYNC_LIST");

        String quickExtendAppFlag = getPageCache().get("quickExtendAppFlag");
        if("true".equals(quickExtendAppFlag)) {
            getPageCache().remove("quickExtendAppFlag");
            String newBizAppId = getPageCache().get("quickExtendNewAppId");
            getPageCache().remove("quickExtendNewAppId");
            if(StringUtils.isNotBlank(newBizAppId)) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(newBizAppId, false);
                if (appMeta != null) {
                    String appCloudId = appMeta.getBizCloudID();
                    markTargetAPP(appCloudId, newBizAppId);
                    String bizAppNumber = appMeta.getNumber();
                    String bizAppName = appMeta.getName().getLocaleValue();
                    String bizAppType = appMeta.getDevType();
                    IFormView parentView = getView().getParentView();
                    if(StringUtils.isNotBlank(parentView)) {
                        // The tab page id is the app number followed by the parent page id, so
                        // number demo and parent page p1 give demop1. changeTabToDev builds the
                        // same id, which lets an open tab be found again.
                        String appPageID = bizAppNumber + parentView.getPageId();
                        // Apps of dev type 2 open in the extension manager form; all others open
                        // in the page list form.
                        String formNumber = "2".equals(bizAppType) ? EXTFORMNAME : FORMNAME;
                        OpenAppTab(appPageID, newBizAppId, bizAppName, formNumber, appCloudId);
                    }
                }
            }
        }
    }

    /**
     * Wraps the array under dataKey and queues it as a client action. Despite its name, it is used
     * for both clouds and apps.
     */
    private void refreshCloudList(String dataKey, JSONArray objects, String actionName) {
        JSONObject data = new JSONObject();
        data.put(dataKey, objects);
        getView().getService(IClientViewProxy.class).addAction(actionName, data);
    }

    /**
     * Checks the selected app metadata in to SVN, using credentials cached by a login handler.
     * Every selected page must first pass the unit-test gate. The result map is examined in the
     * order CONFLICT, ERROR, EMPTY COMMIT, SUCCESS, and only the first non-blank key is handled.
     */
    private void handleAppCheckInWithSVN(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = getPageCache().get(BIZAPPID);
        String userName = getPageCache().get(USERNAME);
        String passWord = getPageCache().get(PASSWORD);
        String annotation = returnMsg.getString(ANNOTATION);
        boolean checkinappFlag = (boolean) returnMsg.get(CHECKINAPPFLAG);
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String svnpath = AppUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        String localPath = LOCALPATH + number;
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        List<String> scriptIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        Map<String, String> pageUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("pageUnits"), Map.class);
        // The cached password is decoded here; a decode failure is logged and shown but does not
        // end the method.
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception passwordException) {
            log.error(passwordException);
            getView().showErrorNotification(passwordException.getMessage());
        }
        // 单元测试卡口校验
        for (String formId : pageIds) {
            String message = unitTestServiceHelper.canCheckIn(formId);
            JSONObject jsonMsg = (JSONObject) JSONObject.parse(message);
            String msg = jsonMsg.getString("msg");
            String code = jsonMsg.getString("code");
            if (!"0".equals(code)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("签入失败，失败原因：%s。", "BizAppListPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), msg));
                return;
            }
        }
        // Receives the app type constant, the SVN path, the local folder under LOCALPATH and the
        // page, script and unit selections; the map it returns is read by key below.
        JSONObject checkinReturnMsg = SVNManageUtil.checkIn(bizAppId, APP_TYPE, svnpath, localPath, userName, passWord, annotation, checkinappFlag, pageIds, scriptIds, pageUnits);
        // Credentials are dropped after every attempt, so a retry needs a new login.
        getPageCache().remove(USERNAME);
        getPageCache().remove(PASSWORD);
        if (StringUtils.isNotBlank(checkinReturnMsg.get("CONFLICT"))) {
            getView().showTipNotification((String) checkinReturnMsg.get("CONFLICT"));
            getPageCache().remove(BIZAPPID);
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get(KEY_ERROR))) {
            String authenticationError = (String) checkinReturnMsg.get(KEY_ERROR);
            // A read-only account error keeps bizappid cached, so the svnAuthCallBack confirm can
            // reopen the login form for the same app. A missing-comment error also keeps it.
            if (authenticationError.contains("Authentication required")) {
                getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                        "BizAppListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnAuthCallBack"));
            } else if (authenticationError.contains("403 Forbidden")) {
                getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                        "BizAppListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnAuthCallBack"));
            } else if (authenticationError.contains("Commit must be written comments")) {
                getView().showTipNotification(ResManager.loadKDString("请填写SVN注释。", "BizAppListPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                getPageCache().remove(BIZAPPID);
                getView().showErrorNotification((String) checkinReturnMsg.get(KEY_ERROR));
            }
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("EMPTY COMMIT"))) {
            getPageCache().remove(BIZAPPID);
            getView().showTipNotification(ResManager.loadKDString("未成功签入，可能原因：元数据无变化。", "BizAppListPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("SUCCESS"))) {
            getPageCache().remove(BIZAPPID);
            // The success notice stays for 3000 milliseconds.
            getView().showSuccessNotification(String.format(ResManager.loadKDString("元数据已签入%s。", "BizAppListPlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), svnpath), 3000);
        }
    }

    /**
     * Prepares a Git commit of the selected app metadata. The app id comes from the page cache, or
     * from the return data when the cache is blank. Credentials are cached, and the selections are
     * re-serialized as JSON strings into commitParams in the page cache. Then beforeGitOperate
     * starts the operation named in the return data.
     */
    private void handleAppCheckInWithGit(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = getPageCache().get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            bizAppId = (String) returnMsg.get(BIZAPPID);
        }
        String userName = (String) returnMsg.get(USERNAME);
        String passWord = (String) returnMsg.get(PASSWORD);
        getPageCache().put(USERNAME, userName);
        getPageCache().put(PASSWORD, passWord);
        String annotation = returnMsg.getString(ANNOTATION);
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        appUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        String localPath = LOCALPATH + number;
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        Map<String, String> pageUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("pageUnits"), Map.class);
        Map<String, String> scriptUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("scriptUnits"), Map.class);
        JSONObject commitParams = new JSONObject();
        commitParams.put("gitoperatekey", COMMIT);
        commitParams.put("bizappid", bizAppId);
        commitParams.put("type", "app");
        commitParams.put("annotation", annotation);
        commitParams.put(PAGEIDS, SerializationUtils.toJsonString(pageIds));
        List<String> scriptIds = SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        commitParams.put(SCRIPTIDS, SerializationUtils.toJsonString(scriptIds));
        List<String> unitTestIds = SerializationUtils.fromJsonString((String) returnMsg.get("unittestids"), List.class);
        commitParams.put("unittestids", SerializationUtils.toJsonString(unitTestIds));
        commitParams.put(CHECKINAPPFLAG, returnMsg.get(CHECKINAPPFLAG));
        commitParams.put("pageUnits", SerializationUtils.toJsonString(pageUnits));
        commitParams.put("scriptUnits", SerializationUtils.toJsonString(scriptUnits));
        // Stored under commitParams for the later Git steps; each new commit overwrites the
        // earlier value.
        getPageCache().put("commitParams", commitParams.toJSONString());
        String type = (String) returnMsg.get("type");
        String gitOperateKey = (String) returnMsg.get("gitoperatekey");
        String sessionId = (String) returnMsg.get(GITMSG);
        // The operation key, type and session id come from the check-in form, not from the cache.
        gitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
    }

    /**
     * Same as the Git check-in path but without comment, unit selections or credentials, and the
     * app id comes only from the return data.
     */
    private void handleGitChooseFileCallBack(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        JSONObject commitParams = new JSONObject();
        commitParams.put("gitoperatekey", COMMIT);
        commitParams.put("bizappid", bizAppId);
        commitParams.put("type", "app");
        List<String> pageIds = SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        commitParams.put(PAGEIDS, SerializationUtils.toJsonString(pageIds));
        List<String> scriptIds = SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        commitParams.put(SCRIPTIDS, SerializationUtils.toJsonString(scriptIds));
        commitParams.put(CHECKINAPPFLAG, returnMsg.get(CHECKINAPPFLAG));
        getPageCache().put("commitParams", commitParams.toJSONString());
        String type = (String) returnMsg.get("type");
        String gitOperateKey = (String) returnMsg.get("gitoperatekey");
        String sessionId = (String) returnMsg.get(GITMSG);
        gitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
    }

    /**
     * Runs the Git operation chosen before login, with the repository details the login form
     * returns. The session id is sent to the client to be kept only when remember is checked, and
     * only after the operation call returns.
     */
    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(PASSWORD);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);
        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
    }

    /**
     * For the app Git login, the session id is sent first, and then the app commit runs with the
     * returned repository, branch and credentials.
     */
    private void handleAppGitLoginCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);
        String username = sourceMsg.getString(USERNAME);
        String password = sourceMsg.getString(PASSWORD);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitbranch = sourceMsg.getString("gitbranch");
        String gitrootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
        GitOperationUtil.commitByApp(bizAppId, gitUrl, gitRepository, gitbranch, gitrootpath, sessionId, this, username, password);
    }

    /**
     * Refreshes the app list of the cloud that owns the app cached under bizappid. It does nothing
     * when no id is cached, and it leaves the cached id in place.
     */
    public void refreshAppList() {
        String bizAppId = getPageCache().get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        AppMetadata appMetadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appMetadata.getBizCloudID();
        refreshCloudList(APPDATA, listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Entry point for every list button. The operation key names the action and the item key
     * carries a JSON object argument, and both are required. Gates run in this order: production
     * environment, tenant deployment, then portal view permission; after that the key selects the
     * action. Unknown keys pass the gates and do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String id = evt.getOperationKey();
        // A null item key gives a null argument, which the check below rejects.
        JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSON.parse(evt.getItemKey());
        if (StringUtils.isNotBlank(id) && (arg != null)) {
            if (editOp.contains(id) && EnvTypeHelper.isProductEnv()) {
                // In production, the two extend keys open the secondary-development patch guide
                // instead of the error.
                if(("extendapp".equals(id)) || ("quickExtendApp".equals(id))) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ide_secdev_patch_guide");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(parameter);
                    return;
                }
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。","PageListLayoutPlugin_20",BOS_DEVPORTAL_PLUGIN,new Object[0]);
                getView().showErrorNotification(errorMsg);
                return;
            }
            if (editOp.contains(id) && EnvTypeHelper.isCurrentTenantDeploying()) {
                String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。","FormDesignerPlugin_31","bos-designer-plugin",new Object[0]);
                //平台正在进行系统升级，暂不允许进行此操作，请稍后再试。
                getView().showErrorNotification(errorMsg);
                return;
            }
            // 前端传下来的按钮点击，都需要校验开发平台查看权限
            boolean isHasPermission = DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
            if(!isHasPermission){
                getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "BizAppListPlugin_80", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            switch (id) {
                case "addnewapp":
                    // ADDNEW, EDIT and VIEW are the status strings that openAppEditWindow and
                    // openCloudEditWindow compare against.
                    openAppEditWindow(ADDNEW, arg);
                    break;
                case "modifyapp":
                    openAppEditWindow("EDIT", arg);
                    break;
                case "viewapp":
                    openAppEditWindow("VIEW", arg);
                    break;
                case "deleteapp":
                    deleteAppConfirm(arg);
                    break;
                case "listapp":
                    listApp(arg);
                    break;
                case "goto_checking":
                    goto_checkingPlugin(arg);
                    break;
                case "goto_menumanager":
                    goto_menuManager(arg);
                    break;
                case "goto_scriptmanager":
                    goto_scriptManage(arg);
                    break;
                case "importapp":
                    importApp(arg);
                    break;
                case "exportapp":
                    exportApp(arg);
                    break;
                case "uploadapp":
                    publishApp(arg);
                    break;
                case "checkinapp":
                    checkInApp(arg);
                    break;
                case "extendapp":
                    extend_app(ADDNEW, arg);
                    break;
                case "previewapp":
                    previewApp(arg);
                    break;
                case "view":
                    view_app(arg);
                    break;
                case "detailsapp":
                    details_app(arg);
                    break;
                case "collect_app":
                    collect_app(arg);
                    break;
                case "addnewcloud":
                    openCloudEditWindow(ADDNEW, arg);
                    break;
                case "modifycloud":
                    openCloudEditWindow("EDIT", arg);
                    break;
                case "viewcloud":
                    openCloudEditWindow("VIEW", arg);
                    break;
                case "deletecloud":
                    deleteCloudConfirm(arg);
                    break;
                case "listcloud":
                    listCloud();
                    break;
                case "showdeletetip":
                    getView().showMessage(ResManager.loadKDString("无法删除当前的业务云。", "BizAppListPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    break;
                case "showchangecloudtip":
                    getView().showMessage(ResManager.loadKDString("请选择业务云。", "BizAppListPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    break;
                case "changeTab_app":
                    changeTabToDev(arg);
                    break;
                case "update_app":
                    synchronizedApp(arg);
                    break;
                case "codemanage":
                    codeManage(arg);
                    break;
                case OP_KEY_CLEANAPPCACHE:
                    cleanAppCache();
                    break;
                case "checkincloud":
                    checkinCloud(arg);
                    break;
                case "gitoperate":
                    gitOperate(arg);
                    break;
                case "dcsoperate":
                    dcsOperate(arg);
                    break;
                case "dcsshowtip":
                    dcsShowTip();
                    break;
                case "quickExtendApp":
                    quickExtendApp(arg);
                    break;
                case "quickExtendObject":
                    quickExtendObject(arg);
                    break;
                case "quickInheritObject":
                    quickInheritObject(arg);
                    break;
                default:
                    break;
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("传入参数为空。", "BizAppListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the inherit-object wizard after a page permission check. The argument's id is the
     * cloud to focus and is passed only when non-blank. Closing the wizard routes to
     * handleQuickExtendOrInheritClose.
     */
    private void quickInheritObject(JSONObject arg) {
        String cloudId = arg.getString("id");

        boolean isHasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_85", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cdp_inheritobj");
        parameter.setCaption(ResManager.loadKDString("继承对象","BizAppListPlugin_92", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        if(StringUtils.isNotBlank(cloudId)) {
            parameter.setCustomParam("focusCloudId", cloudId);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "quickInheritObjectClose"));
        getView().showForm(parameter);
    }

    /**
     * Opens the extend-business-object wizard with pageType 0, after a permission check on the app
     * list page. The cloud focus works as in quickInheritObject.
     */
    private void quickExtendObject(JSONObject arg) {
        String cloudId = arg.getString("id");

        boolean isHasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_85", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cusdev_extguide");
        parameter.setCaption(ResManager.loadKDString("扩展业务对象","BizAppListPlugin_93", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pageType", "0");
        if(StringUtils.isNotBlank(cloudId)) {
            parameter.setCustomParam("focusCloudId", cloudId);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "quickExtendObjectClose"));
        getView().showForm(parameter);
    }

    /**
     * Opens a single-select app tree list for choosing the app to extend. Apps that are the master
     * of another app are excluded. When permission verification is on, the list is limited to
     * clouds the user may use, and it stops with a tip if there are none. Fixed and run-mode
     * exclusions are appended last, and the choice returns through selectExtendAppListClose.
     */
    private void quickExtendApp(JSONObject arg) {
        // Permission is checked against the app id of this page's show parameter, not against the
        // focused cloud.
        boolean isHasPermission = hasBizAppViewPermission(getView().getFormShowParameter().getAppId(),
                "4715a0df000000ac");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("没有修改权限，请先添加修改权限后再试。",
                    "MyAppListOperatePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_cdp_bizapp");
        parameter.setShowTitle(false);

        // 排除作为其他应用 masterid 的应用
        parameter.getListFilterParameter().setQFilters(buildQFilter());

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setFormId("bos_cdp_apptreelistf7");
        parameter.setLookUp(true);
        parameter.setF7Style(0);
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);

        parameter.setCaption(ResManager.loadKDString("扩展应用","BizAppListPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam("focusCloudId", arg.getString("id"));

        if (DevportalUtil.isVerifyPermission()) {
            Set<String> cloudIds = getPermissionCloudIds();
            if (cloudIds == null || cloudIds.isEmpty()) {
                String notification = ResManager.loadKDString("没有符合条件的结果，请检查过滤条件设置。", "AppTreeListPlugin_0",
                        BOS_DEVPORTAL_PLUGIN, new Object[0]);
                getView().showTipNotification(notification);
                return;
            }
            parameter.setCustomParam("bizcloudids", cloudIds);
        }

        List<QFilter> hideFilters = buildHideFilters();
        if (hideFilters != null) {
            // The hidden filters are appended to the list read back from the filter parameter,
            // after the master-id filter set above.
            List<QFilter> listQFilter = parameter.getListFilterParameter().getQFilters();
            listQFilter.addAll(hideFilters);
        }

        parameter.setCloseCallBack(new CloseCallBack(this, "selectExtendAppListClose"));
        getView().showForm(parameter);
    }

    /**
     * The wizard returns a map with bizAppId and bizPageId, and the cloud list is always rebuilt.
     * A non-blank app id refreshes its cloud's apps, selects the app and opens its tab. A
     * non-blank page id opens the page designer. Both can happen on a single close.
     */
    private void handleQuickExtendOrInheritClose(ClosedCallBackEvent e) {
        if(e.getReturnData() != null) {
            Map<String,Object> map = (Map<String,Object>) e.getReturnData();
            String bizAppId = (String) map.get("bizAppId");
            String bizPageId = (String) map.get("bizPageId");

            refreshCloudList("clouddata", listCloudData(), "ASYNC_CLOUD_LIST");

            if(StringUtils.isNotBlank(bizAppId)) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                if (appMeta != null) {
                    String bizCloudId = appMeta.getBizCloudID();
                    refreshCloudList(APPDATA, listAppData(bizCloudId), "ASYNC_LIST");
                    markTargetAPP(bizCloudId, bizAppId);

                    String bizAppNumber = appMeta.getNumber();
                    String bizAppName = appMeta.getName().getLocaleValue();
                    String bizAppType = appMeta.getDevType();
                    IFormView parentView = getView().getParentView();
                    if(StringUtils.isNotBlank(parentView)) {
                        String appPageID = bizAppNumber + parentView.getPageId();
                        String formNumber = "2".equals(bizAppType) ? EXTFORMNAME : FORMNAME;
                        OpenAppTab(appPageID, bizAppId, bizAppName, formNumber, bizCloudId);
                    }
                }
            }
            if(StringUtils.isNotBlank(bizPageId)) {
                DevportalUtil.gotoPageDesinger(getView(), bizPageId, "bos_devportal_bizpagelist");
            }
        }
    }

    /**
     * checkPermission returns an int, and only 1 counts as granted; organization 0 is passed.
     */
    private static boolean hasBizAppViewPermission(String appId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId,
                "bos_devportal_bizapplist", permItem);
        return flag == 1;
    }

    /**
     * Builds a not-in filter on the master ids of all apps, so an app that serves as another app's
     * master cannot be picked. With no apps an empty list is returned and nothing is filtered.
     */
    private List<QFilter> buildQFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        if (allApps == null || allApps.isEmpty()) {
            return qFilters;
        }

        Set<String> masterIds = new HashSet<>(10);
        for (DynamicObject app : allApps) {
            String masterId = app.getString("masterid");
            if (StringUtils.isNotBlank(masterId)) {
                masterIds.add(masterId);
            }
        }

        qFilters.add(new QFilter("id", "not in", masterIds));
        return qFilters;
    }

    /**
     * Returns the union of clouds granted directly and clouds that own apps granted to the current
     * user. A null result from either query is skipped, so the set may be empty but is never null.
     */
    private static Set<String> getPermissionCloudIds() {
        Set<String> cloudIds = new HashSet<>(8);

        Set<String> permissionCloudByUser = DevVerifyServiceHelper.getPermissionCloudByUser(
                RequestContext.get().getCurrUserId());
        if (permissionCloudByUser != null) {
            cloudIds.addAll(permissionCloudByUser);
        }
        Set<String> permissionAppByUser = DevVerifyServiceHelper.getPermissionAppByUser(
                RequestContext.get().getCurrUserId());
        if (permissionAppByUser != null) {
            // Loads only the bizcloud field of the permitted apps; entries with no app or no cloud
            // key are skipped.
            Map<Object, DynamicObject> permissionApp = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "bizcloud",
                    new QFilter[]{new QFilter("id", "in", permissionAppByUser)});
            if (permissionApp != null) {
                for (Map.Entry<Object, DynamicObject> entry : permissionApp.entrySet()) {
                    DynamicObject app = entry.getValue();
                    if (app == null) {
                        continue;
                    }
                    DynamicObject bizCloud = (DynamicObject) app.get("bizcloud");
                    if (bizCloud != null && bizCloud.getPkValue() != null) {
                        cloudIds.add(String.valueOf(bizCloud.getPkValue()));
                    }
                }
            }
        }

        return cloudIds;
    }

    /**
     * Builds two fixed exclusions by id, plus the run-mode blacklist filters on id after they pass
     * through DevportalUtil.getPermissionListFilter. A null blacklist becomes an empty array
     * first, and a null result from the permission step adds nothing.
     */
    private static List<QFilter> buildHideFilters() {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
        // The same app id is removed from listAppData output by removeNoCodeSysApp.
        filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));

        // 应用模式过滤
        QFilter[] runMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
        if(runMFilters == null) {
            runMFilters = new QFilter[0];
        }
        runMFilters = DevportalUtil.getPermissionListFilter(runMFilters);
        if (runMFilters != null) {
            filters.addAll(Arrays.asList(runMFilters));
        }

        return filters;
    }

    /**
     * Queues the DCS tip state for the client; the map from dcsTipShowInfo decides whether the tip
     * is shown.
     */
    private void dcsShowTip() {
        getView().getService(IClientViewProxy.class).addAction("dcsshowtip", dcsTipShowInfo());
    }

    /**
     * Starts with show false and ptype app, and returns that default when DCS is off, no login
     * info is available, or the project query fails or is empty. The first project with needUpdate
     * true sets show true, its project number and type project; later projects are not checked.
     */
    private Map<String, Object> dcsTipShowInfo() {
        Map<String, Object> showInfo = new HashMap<>(3);
        showInfo.put("show", false);
        showInfo.put("ptype", "app");
        boolean dcsEnable = DCSApiHandleUtil.enableOldDevportalDcs() && DCSApiHandleUtil.checkDcsEnable();
        if(!dcsEnable){
            return showInfo;
        }
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
        if(loginInfo == null){
            return  showInfo;
        }
        CustomApiResult result = DCSApiHandleUtil.getLinkProjectInfo();
        if(result == null || !result.isStatus() || result.getData() == null){
            return showInfo;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>)result.getData();
        if(CollectionUtils.isEmpty(data)){
            return showInfo;
        }
        for(Map<String, Object> projectInfoMap : data){
            if(projectInfoMap != null && (boolean)projectInfoMap.get("needUpdate")) {
                showInfo.put("show", true);
                showInfo.put("projectNumber", projectInfoMap.get("projectNumber"));
                showInfo.put("type", "project");
                break;
            }
        }
        return showInfo;
    }

    /**
     * After the permission check, opens the Git import choice for an app, or shows a tip when
     * GitOperateUtil finds nothing to import. The session id under gitmsg is passed on.
     */
    private void importAppMeta(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String gitmsg = arg.getString(GITMSG);
        boolean flag = gitOperateUtil.isHaveFile(bizAppId);
        if (flag) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_import");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("GIT导入选择", "BizAppListPlugin_73", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(GITMSG, gitmsg);
            parameter.setCloseCallBack(new CloseCallBack(this, "git_import"));
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请确认文件路径是否正确，或者是否有可导入的文件。", "BizAppListPlugin_75", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the Git export choice, or shows a tip when the export path is null. The path is looked
     * up again when the choice returns.
     */
    private void exportAppMeta(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String path = gitOperateUtil.getPath(bizAppId);
        if (path == null) {
            getView().showTipNotification(ResManager.loadKDString("请先配置导出路径。", "BizAppListPlugin_76", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_export");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("GIT导出选择", "BizAppListPlugin_74", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, "git_export"));
        getView().showForm(parameter);
    }

    /**
     * Starts a DCS pull. Type project pulls the whole project. Type app first requires that the
     * app belongs to the current developer and passes the permission check, then pulls that app.
     * The cloud id is cached for the pull callbacks, and other types are ignored.
     */
    private void dcsOperate(JSONObject arg) {
        if("project".equals(arg.getString("type"))){
            arg.put("dcsoperatekey", "dcsprojectpull");
            getPageCache().put(KEY_BIZCLOUDID, arg.getString(KEY_BIZCLOUDID));
            DCSIconOperatePluginProxy.proxy(this).formIconOperate(arg);
        }else if("app".equals(arg.getString("type"))){
            String bizAppId = arg.getString(BIZAPPID);
            if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
                getView().showTipNotification(DevportalUtil.getNoPermissionTip());
                return;
            }
            if (!verifyPermission(arg, null)) {
                return;
            }
            getPageCache().put(KEY_BIZCLOUDID, arg.getString(KEY_BIZCLOUDID));
            JSONObject object = new JSONObject();
            object.put("id", bizAppId);
            object.put("dcsoperatekey", "dcsapppull");
            DCSIconOperatePluginProxy.proxy(this).formIconOperate(object);
        }
    }

    /**
     * Ownership and permission are checked first. Export and import are handled here, and every
     * other Git operation key is handed to the Git plugin proxy with the full argument.
     */
    private void gitOperate(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        if (!verifyPermission(arg, null)) {
            return;
        }
        String operateKey = arg.getString(GITOPERATEKEY);
        if ("export".equals(operateKey)) {
            exportAppMeta(arg);
            return;
        } else if("import".equals(operateKey)){
            importAppMeta(arg);
            return;
        }
        GitAppPluginProxy.getProxy(this).invoke("gitOperate", arg);
    }

    /**
     * Checks a cloud in to version control. With DCS on, a valid login opens the warehouse form
     * filtered by cloud number and the method ends. Otherwise the cloud must belong to the current
     * developer and have an existing base app, because it is checked in under that app's
     * repository path. Git then runs through the proxy with the argument rewritten for a cloud,
     * and SVN runs through SVNManageUtil.
     */
    private void checkinCloud(JSONObject arg) {
        if (!verifyCloudPermission(arg, "")) {
            return;
        }

        boolean isGit = DevportalUtil.isGitManageType();
        String respType = "svn";
        if(isGit){
            respType = "git";
        }
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        String bizCloudNumber = arg.getString(BIZCLOUDNUMBER);
        boolean dcsEnable = DCSApiHandleUtil.enableOldDevportalDcs() && DCSApiHandleUtil.checkDcsEnable();
        if(dcsEnable){
            Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
            if(loginInfo == null){
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            fsp.setOpenStyle(openStyle);
            Map<String, Object> filterVersion = new HashMap<>(2);
            filterVersion.put("cloudNumber", bizCloudNumber);
            fsp.setCustomParam("filterVersion", SerializationUtils.toJsonString(filterVersion));
            Map<String, Object> projectInfo = DCSApiHandleUtil.getProjectInfo(bizCloudNumber, CLOUD,
                    bizCloudNumber);
            // An empty project number is passed when no DCS project is linked to the cloud.
            fsp.setCustomParam("projectNumber", projectInfo == null ? "" : projectInfo.get("projectNumber"));
            fsp.setFormId("dcsplat_warehousemanage");
            this.getView().showForm(fsp);
            return;
        }
        String sessionId = arg.getString(SVNSESSIONID);
        if (!appUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        // The hint names the repository type, svn or git, picked above.
        String hint = String.format(ResManager.loadKDString("业务云会签入到当前云的基础应用%s路径下，请先在业务云中绑定基础应用。",
                "SVNManageUtil_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), respType);
        DynamicObject cloudObject = businessDataServiceHelper.loadSingle(bizCloudId, BOS_DEVPORTAL_BIZCLOUD,
                "baseapp");
        // Reads the id of the base app reference loaded above.
        String bizAppId = cloudObject.getString("baseapp_id");
        if (StringUtils.isBlank(bizAppId)) {
            getView().showTipNotification(hint);
            return;
        }
        boolean appExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, bizAppId);
        if (!appExist) {
            getView().showTipNotification(hint);
            return;
        }
        if(isGit){
            String operateKey = arg.getString("operatekey");
            arg.put(GITOPERATEKEY, operateKey);
            // The Git path expects the id of the object being operated on under bizappid, so the
            // cloud id goes there, with type cloud and the base app id under baseappid.
            arg.put(BIZAPPID, bizCloudId);
            arg.put(GITMSG, sessionId);
            arg.put("type", CLOUD);
            arg.put("baseappid", bizAppId);
            GitAppPluginProxy.getProxy(this).invoke("gitOperate", arg);
        }else{
            SVNManageUtil.checkinCloud(arg, this, bizAppId);
        }
    }

    /**
     * Shows the app details modal, passing the app id under appid.
     */
    private void details_app(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_bizappdetails");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(APPID, bizAppId);
        getView().showForm(parameter);
    }

    /**
     * After the permission check, opens the script manager in a new window for the app, with the
     * cloud id taken from its metadata.
     */
    private void goto_scriptManage(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        AppMetadata appmeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appmeta.getBizCloudID();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        getView().showForm(parameter);
    }

    /**
     * Previews an app from its runtime metadata. Only deploy status 2 together with visible 1 is
     * previewable. An extension app (dev type 2) opens under its master app's number. If there is
     * a main form, it opens in a new window. Without one, open type 1 opens the home URL, except
     * for one value that gets a not-supported tip, and any other open type asks for a home page to
     * be configured.
     */
    private void previewApp(JSONObject arg) {
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String bizappid = arg.getString("bizappid");
        AppMetadata appMetadata = appMetaServiceHelper.loadAppMetadataById(bizappid, true);
        // Both values are compared as strings; deploy status 1 with visible 1, for example, gets
        // the not-previewable tip.
        if ("2".equals(appMetadata.getAppElement().getDeployStatus()) && "1".equals(appMetadata.getAppElement().getVisible())) {
            if ("2".equals(appMetadata.getDevType())) {
                AppMetadata oriAppMetadata = appMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
                bizAppNumber = oriAppMetadata.getNumber();
            }
            String mainFormId = appMetadata.getAppElement().getMainFormID();
            if (StringUtils.isNotBlank(mainFormId)) {
                DynamicObject mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
                if (mainFormObject != null) {
                    String formNumber = mainFormObject.getString("number");
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setAppId(bizAppNumber);
                    fsp.setFormId(formNumber);
                    fsp.setCustomParam(APPID, bizAppNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    getView().showForm(fsp);
                }
            } else {
                String openType = appMetadata.getAppElement().getOpenType();
                if ("1".equals(openType)) {
                    String homeURL = appMetadata.getAppElement().getHomeURL();
                    if ("yzj".equals(homeURL)) {
                        getView().showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。", "BizAppListPlugin_66", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    } else {
                        getView().openUrl(homeURL);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请配置应用首页。", "BizAppListPlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("应用不可预览，可能是因为应用未启用或不可见。", "BizAppListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Entry for update_app. It runs the permission check, then a blank-argument check, then
     * ownership, then the SVN update flow.
     */
    private void synchronizedApp(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        if (StringUtils.isBlank(arg)) {
            getView().showErrorNotification(ResManager.loadKDString("synchronized_app方法接收参数为null。", "BizAppListPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        updateAppWithSVN(arg, bizAppId);

    }

    /**
     * Picks the form for an SVN update. A missing session id gets a fresh random id and the login
     * form, and so does a session with no stored login or with a blank name or password. Saved
     * credentials skip login and open the source-select form directly. In every case the id,
     * number, SVN path and session id are cached before the form opens, for the login and
     * source-select handlers.
     */
    private void updateAppWithSVN(JSONObject arg, String bizAppId) {
        String svnPath = appUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置SVN路径。", "BizAppListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String jsessionId = arg.getString(SVNMSG);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = null;
        // The strings undefined and null are treated the same as a missing session id.
        if (StringUtils.isBlank(jsessionId) || "undefined".equals(jsessionId) || "null".equals(jsessionId)) {
            jsessionId = UUID.randomUUID().toString();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            callBack = new CloseCallBack(this, SYNCHRONIZEDSVNLOGINCALLBACK);
        } else {
            String sessionKey = appUtils.getSessionKey(svnPath, jsessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);
            String loginInfo = sessionDao.getAttribute(sessionKey);
            if (StringUtils.isBlank(loginInfo)) {
                parameter.setFormId(BOS_DEVP_SVNLOGIN);
                parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                callBack = new CloseCallBack(this, SYNCHRONIZEDSVNLOGINCALLBACK);
            } else {
                JSONObject userLogin = JSONObject.parseObject(loginInfo);
                String userName = userLogin.getString(USERNAME);
                String passWord = userLogin.getString(PASSWORD);
                if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                    parameter.setFormId(BOS_DEVP_SVNLOGIN);
                    parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                    parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SYNCHRONIZEDSVNLOGINCALLBACK);
                } else {
                    getPageCache().put(BIZAPPID, bizAppId);
                    getPageCache().put(BIZAPPNUMBER, bizAppNumber);
                    getPageCache().put(USERNAME, userName);
                    getPageCache().put(PASSWORD, passWord);
                    parameter.setFormId("bos_devp_sourceselect");
                    parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                }
            }
        }
        getPageCache().put(BIZAPPID, bizAppId);
        getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        getPageCache().put(SVNPATH, svnPath);
        getPageCache().put(JSESSIONID, jsessionId);
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Caches the id, number and svnmsg for handleCodeManageCallback, then picks svn or git from
     * the portal's management type. SVN opens SVN management. Git goes to the proxy when the new
     * Git feature is on, and otherwise opens the Git manage form.
     */
    private void codeManage(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String svnmsg = arg.getString(SVNMSG);
        String bizAppId = arg.getString(BIZAPPID);
        getPageCache().put(BIZAPPID, bizAppId);
        getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        getPageCache().put(SVNMSG, svnmsg);
        boolean flag = devportalUtil.isGitManageType();
        String codeManageType = "svn";
        if(flag){
            codeManageType = "git";
        }
        if ("code".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);//传入业务应用id
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);//传入业务应用编码
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            CloseCallBack callBack = new CloseCallBack(this, "codemanagecallback");
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        } else if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            // 判断是否启用新版git功能
            if(DevportalCommonUtil.isEnableNewGit()){
                GitAppPluginProxy.getProxy(this).invoke("gitManagerNew", arg);
                return;
            }else{
                // Falls back to the session id under gitmsg when svnmsg is blank.
                if(StringUtils.isBlank(svnmsg)) {
                    svnmsg = arg.getString(GITMSG);
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(SVNMSG, svnmsg);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Only asks for confirmation; the cache is cleared in confirmCallBack on Yes.
     */
    private void cleanAppCache() {
        getView().showConfirm(ResManager.loadKDString("确认要清理应用元数据缓存吗？", "BizAppListPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(OP_KEY_CLEANAPPCACHE));
    }

    /**
     * Opens or activates the app's development tab. When the argument has no type, the number,
     * name, type and ISV all come from metadata instead. With no parent view, a session-timeout
     * message is shown. A tab with the same id that is already open is activated; otherwise a new
     * one opens with the form chosen by dev type.
     */
    private void changeTabToDev(JSONObject arg) {
        if (arg == null) {
            getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String bizAppName = arg.getString(BIZAPPNAME);
        String bizAppIsv = arg.getString("isv");
        String bizAppType = arg.getString("type");
        if (StringUtils.isBlank(bizAppType)) {
            AppMetadata metadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            bizAppType = metadata.getDevType();
            bizAppNumber = metadata.getNumber();
            bizAppName = metadata.getName().getLocaleValue();
            bizAppIsv = metadata.getIsv();
        }
        IFormView parentView = getView().getParentView();
        if (StringUtils.isBlank(parentView)) {
            getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String appPageID = bizAppNumber + parentView.getPageId();
        IFormView childView = getView().getView(appPageID);
        if (childView == null) {
            if ("2".equals(bizAppType)) {
                OpenAppTab(appPageID, bizAppId, bizAppName, EXTFORMNAME, bizCloudId);
            } else {
                OpenAppTab(appPageID, bizAppId, bizAppName, FORMNAME, bizCloudId);
            }
        } else {
            childView.activate();
            getView().sendFormAction(childView);
        }
    }

    /**
     * Delegates to DevportalUtil.OpenAppTab with this page's view and Boolean.TRUE as the last
     * argument.
     */
    private void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId) {
        IFormView view = getView();
        DevportalUtil.OpenAppTab(appPageID, bizAppId, bizAppName, bizFormNumber, bizCloudId ,view, Boolean.TRUE);
    }

    /**
     * Opens the cloud form in ADDNEW, EDIT or VIEW status. EDIT needs cloud permission and VIEW
     * needs none. New and edit write their operation log when the form opens, not when it is
     * saved. Closing the form always rebuilds the cloud list.
     */
    private void openCloudEditWindow(String status, JSONObject arg) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devp_bizcloud_layout");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (ADDNEW.equals(status)) {
            parameter.setCaption(ResManager.loadKDString("新建业务云", "BizAppListPlugin_26", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.ADDNEW);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizAppListPlugin_27", "bos-devportal-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增业务云", "BizAppListPlugin_28", "bos-devportal-plugin");
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "save", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);
        } else if ("EDIT".equals(status)) {
            if (!verifyCloudPermission(arg, "")) {
                return;
            }
            parameter.setCaption(ResManager.loadKDString("修改业务云", "BizAppListPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(arg.get(KEY_BIZCLOUDID));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizAppListPlugin_27", "bos-devportal-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修改业务云", "BizAppListPlugin_29", "bos-devportal-plugin");
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "save", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);
        } else if ("VIEW".equals(status)) {
            parameter.setCaption(ResManager.loadKDString("查看业务云", "BizAppListPlugin_30", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setPkId(arg.get(KEY_BIZCLOUDID));
        }
        CloseCallBack callBack = new CloseCallBack(this, "cloudWindowClose");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * A cloud may be deleted only with cloud permission, when its ISV matches the current
     * account's ISV, and when it holds no apps. If all checks pass, the id is cached and a confirm
     * asks about the cloud by name.
     */
    private void deleteCloudConfirm(JSONObject arg) {
        if (!verifyCloudPermission(arg, "")) {
            return;
        }
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        DynamicObject cloud = businessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv");
        String cloudIsv = cloud == null ? "" : cloud.getString("isv");
        String acctIsv = ISVService.getISVInfo().getId();
        if (!StringUtils.equals(acctIsv, cloudIsv)) {
            getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalUtil_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (isHaveApp(bizCloudId)) {
            getView().showMessage(ResManager.loadKDString("当前业务云已存在应用，不允许删除。", "BizAppListPlugin_32", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String cloudName = arg.getString("name");
        getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "BizAppListPlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]), cloudName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cloudDeleteCallBack"));
    }

    /**
     * The creator is looked up before the delete so that its cached cloud permissions can be
     * cleared afterwards. The success notice, list refresh and operation log follow.
     */
    private void deleteCloud(String bizCloudId) {
        Long creatorId = DevportalUtil.getUserByCloudId(bizCloudId);
        Object[] ids = { bizCloudId };
        IDataEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZCLOUD);
        DeleteServiceHelper.delete(type, ids);

        if(creatorId != null) {
            DevportalCache.clearPermissionCloudUser(creatorId);
        }
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizAppListPlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        refreshCloudList("clouddata", listCloudData(), "ASYNC_CLOUD_LIST");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BizAppListPlugin_35", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除业务云", "BizAppListPlugin_36", BOS_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "delete", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);
    }

    /**
     * True when any app references the cloud.
     */
    private boolean isHaveApp(String bizCloudId) {
        QFilter[] filters = { new QFilter("bizcloud", "=", bizCloudId) };
        return QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
    }

    public JSONArray listCloudData() {
        return devportalUtil.getCloudsInfo(getView());
    }

    /**
     * Sends the clouds together with the default cloud id chosen from them and the current
     * account's ISV id.
     */
    private void listCloud() {
        JSONObject cloudData = new JSONObject();
        JSONArray bizCloudItemArray = listCloudData();
        cloudData.put("clouds", bizCloudItemArray);
        cloudData.put("defaultcloudid", DevportalUtil.getDefalutCloudId(bizCloudItemArray));
        cloudData.put("acctisv", ISVService.getISVInfo().getId());
        getView().getService(IClientViewProxy.class).addAction("bizCloudItemsList", cloudData);
    }

    /**
     * Opens the app form after two checks. The first is verifyPermission with the status as the
     * item. The second is a page permission per status: new and edit each have an item, and view
     * is always allowed. An unrecognized status fails the second check with an empty permission
     * name. The cloud id is cached for handleAppWindowClose.
     */
    private void openAppEditWindow(String status, JSONObject arg) {
        if (!verifyPermission(arg, status)) {
            return;
        }
        boolean isHasPermission = false;
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        String permissionName = "";
        if (ADDNEW.equals(status)) {
            isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
            permissionName = ResManager.loadKDString("新建应用", "BizAppListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]);
        } else if ("EDIT".equals(status)) {
            isHasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
            permissionName = ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]);
        } else if ("VIEW".equals(status)) {
            isHasPermission = true;
            permissionName = ResManager.loadKDString("查看应用", "BizAppListPlugin_40", BOS_DEVPORTAL_PLUGIN, new Object[0]);
        }
        if (!isHasPermission) {
            getView().showMessage(String.format(ResManager.loadKDString("您没有“%s”的权限，请添加权限后再试。", "BizAppListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]), permissionName));
            return;
        }
        String bizAppID = arg.getString(BIZAPPID);
        String bizCloudNumber = arg.getString(BIZCLOUDNUMBER);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devportal_app_layout");
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam(BIZAPPID, bizAppID);
        parameter.setCustomParam(BIZCLOUDNUMBER, bizCloudNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (ADDNEW.equals(status)) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCaption(ResManager.loadKDString("新建应用", "BizAppListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("EDIT".equals(status)) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setPkId(bizAppID);
        } else if ("VIEW".equals(status)) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCaption(ResManager.loadKDString("查看应用", "BizAppListPlugin_40", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setPkId(bizAppID);
        }
        CloseCallBack callBack = new CloseCallBack(this, "appWindowClose");
        parameter.setCloseCallBack(callBack);
        getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        getView().showForm(parameter);
    }

    /**
     * Caches the app's id, number, client page id, list index, cloud and session id, which
     * handleDeleteAllAppCallBack reads back and removes. It then hands over to
     * DevportalUtil.deleteAppConfirm.
     */
    private void deleteAppConfirm(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        boolean isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715e1f1000000ac");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String index = arg.getString(INDEX);
        String pageId = arg.getString(PAGEID);
        String bizcloudid = arg.getString(KEY_BIZCLOUDID);
        String bizAppName = arg.getString("name");
        String jSessionId = arg.getString(SVNMSG);

        getPageCache().put(BIZAPPID, bizAppId);
        getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        getPageCache().put(PAGEID, pageId);
        getPageCache().put(INDEX, index);
        getPageCache().put(KEY_BIZCLOUDID, bizcloudid);
        getPageCache().put(JSESSIONID, jSessionId);
        devportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, getView(), this);
    }

    /**
     * Builds the app list of a cloud. The extension plugins reached through the proxy share one
     * ListAppEvent and may replace its list. The event's final list, minus the fixed system app,
     * is returned.
     */
    public JSONArray listAppData(String bizCloudId) {
        JSONArray bizAppItemArray = DevportalUtil.getAppsInfoByCloudId(bizCloudId, getView());
        PluginProxy<IAppListExtPlugin> plugins = pluginProxyUtil.create(null, IAppListExtPlugin.class);

        ListAppEvent event = new ListAppEvent(bizAppItemArray);
        plugins.callReplace(plugin -> {
            plugin.afterListApp(event);
            return null;
        });

        JSONArray bizAppList = event.getBizAppList();
        removeNoCodeSysApp(bizAppList);
        return bizAppList;
    }

    /**
     * When the system property env.type.ncp is true the app is kept; the default is false.
     * Otherwise any entry whose id matches the fixed id, ignoring case, is removed in place.
     */
    private void removeNoCodeSysApp(JSONArray bizAppList) {
        String ncp = System.getProperty("env.type.ncp", "false");
        if (Boolean.parseBoolean(ncp)) {
            return;
        }
        bizAppList.removeIf(app -> "2HGKTA7HH43C".equalsIgnoreCase((String) ((JSONObject) app).get("id")));
    }

    /**
     * Sends the apps of the cloud named in the argument, then asks the client to call back
     * dcsShowTip after 100 ms. Load time is logged in seconds, so 1530 ms is logged as 1.53s.
     */
    private void listApp(JSONObject arg) {
        long start = System.currentTimeMillis();
        String bizCloudId = (String)arg.get(KEY_BIZCLOUDID);
        JSONArray bizAppItemArray = listAppData(bizCloudId);
        getView().getService(IClientViewProxy.class).addAction("bizAppItemsList", bizAppItemArray);
        getView().addClientCallBack("dcsShowTip", 100);
        log.debug("listApp load time:" + (System.currentTimeMillis() - start) / 1000.0 + "s");
    }

    /**
     * Handles the client callback scheduled in listApp.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (Objects.equals("dcsShowTip", e.getName())){
            dcsShowTip();
        }
    }

    /**
     * Opens the menu manager. An app that does not belong to the current developer opens
     * read-only, in VIEW status.
     */
    private void goto_menuManager(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = (String) arg.get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            getView().showTipNotification(ResManager.loadKDString("应用ID不能为空。",
                    "BizAppListPlugin_41", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
            parameter.setStatus(OperationStatus.VIEW);
        }
        parameter.setFormId("bos_devp_appmenu");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNAME, arg.get(BIZAPPNAME));
        getView().showForm(parameter);
    }

    /**
     * Toggles the app as a favourite. If this user already has a shortcut for the app with no
     * page, it is deleted and isCollected 0 is sent. Otherwise a shortcut is saved and isCollected
     * 1 is sent. The app id is read from appid, not bizappid.
     */
    private void collect_app(JSONObject arg) {
        String bizAppId = arg.get(APPID).toString();
        String userid = RequestContext.get().getUserId();
        JSONObject data = new JSONObject();
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", " ");
        QFilter[] filters = { q1, q2, q3 };
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = { pkId };
            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            BusinessDataServiceHelper.delete(met, pkIds);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消收藏", "BizAppListPlugin_42", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消应用的收藏", "BizAppListPlugin_43", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZAPP, "cancel", BOS_DEVPORTAL_BIZAPP, "1", opName, opDesc);
            data.put(ISCOLLECTED, Integer.valueOf(0));
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            obj.set("user", userid);
            obj.set("bizapp", bizAppId);
            obj.set("bizpage", "");
            DynamicObject[] objs = { obj };
            SaveServiceHelper.save(objs);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("收藏", "BizAppListPlugin_44", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("添加应用的收藏", "BizAppListPlugin_45", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZAPP, "collect", BOS_DEVPORTAL_BIZAPP, "1", opName, opDesc);
            data.put(ISCOLLECTED, Integer.valueOf(1));
        }
        getView().getService(IClientViewProxy.class).addAction(ISCOLLECTED, data);
    }

    /**
     * Opens the enable or disable dialog according to the current deploy status: 1 leads to
     * enable, anything else to disable. Visible accepts 1 or true, and an invisible app gets a
     * message instead. The app id is cached for afterChangeStatusRefreshApplist.
     */
    private void publishApp(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = (String) arg.get(BIZAPPID);
        getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = businessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String deployStatus = appObj.getString("deploystatus");
        boolean visible = ("1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible")));
        if (!visible) {
            String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。", "BizAppListPlugin_46", BOS_DEVPORTAL_PLUGIN, new Object[0])
                    : ResManager.loadKDString("应用不可见，无法禁用。", "BizAppListPlugin_67", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            getView().showMessage(msg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("deploystatus", deployStatus);
        parameter.setCustomParam(APPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_uploadapp");
        String appName = appObj.getLocaleString("name").getLocaleValue();
        if ("1".equals(deployStatus)) {
            parameter.setCaption(ResManager.loadKDString("启用应用", "BizAppListPlugin_47", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(MESSAGE, String.format(ResManager.loadKDString("是否确认启用“%s”？", "BizAppListPlugin_48", BOS_DEVPORTAL_PLUGIN, new Object[0]), appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            getView().showForm(parameter);
        } else {
            parameter.setCaption(ResManager.loadKDString("禁用应用", "BizAppListPlugin_49", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(MESSAGE, String.format(ResManager.loadKDString("确认要禁用“%s”吗？", "BizAppListPlugin_50", BOS_DEVPORTAL_PLUGIN, new Object[0]), appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            getView().showForm(parameter);
        }
    }

    /**
     * Consumes the app id cached by publishApp and rebuilds the app list of its cloud.
     */
    private void afterChangeStatusRefreshApplist() {
        String bizAppId = getPageCache().get(BIZAPPID);
        getPageCache().remove(BIZAPPID);
        String bizCloudId = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
        refreshCloudList(APPDATA, listAppData(bizCloudId), "ASYNC_LIST");
    }

    /**
     * Permission and ownership are checked before SVNManageUtil.checkInApp receives the whole
     * argument.
     */
    private void checkInApp(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        if (!verifyPermission(arg, null)) {
            return;
        }
        if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        SVNManageUtil.checkInApp(arg, this);
    }

    /**
     * Starts an extension of an app. The app must have no parallel extension for this ISV, which
     * getParallelExtCountByIsv reports as the string 0. Extension plugins can then cancel with a
     * message. A status-specific permission check follows. The app form opens with apptype
     * EXTEND_APP, and the cloud id is cached for appWindowClose.
     */
    private void extend_app(String status, JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizCloudId = (String) arg.get(KEY_BIZCLOUDID);
        String bizAppId = (String) arg.get(BIZAPPID);
        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, BOS_DEVPORTAL_BIZAPP,
                "parentid");
        // Compared as a string, so any other count, such as 1, blocks the extension with the
        // extend-only-once tip.
        if ("0".equals(countNumber)) {

            BeforeExtendAppEvent event = new BeforeExtendAppEvent();
            // Plugins see an unmodifiable copy of the argument plus status, so they cannot change
            // the values this method goes on to use.
            Map<String, Object> args = new HashMap<>(arg.getInnerMap());
            args.put("status", status);
            event.setArgs(Collections.unmodifiableMap(args));

            PluginProxy<IAppListExtPlugin> pluginsProxy = pluginProxyUtil.create(null, IAppListExtPlugin.class);
            pluginsProxy.callReplace(plugin -> {
                plugin.beforeExtendApp(event);
                return null;
            });

            if (event.isCancel()) {
                getView().showTipNotification(event.getCancelMessage());
                return;
            }

            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devportal_app_layout");
            parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
            parameter.setCustomParam(BIZCLOUDNUMBER, arg.getString(BIZCLOUDNUMBER));
            parameter.setCustomParam("apptype", EXTEND_APP_TYPE);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean isHasPermission = false;
            String permissionName = "";
            if (ADDNEW.equals(status)) {
                isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
                // For a new extension the source app is passed as a custom parameter; for edit it
                // is the primary key.
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setCaption(ResManager.loadKDString("扩展应用", "BizAppListPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                permissionName = ResManager.loadKDString("扩展应用", "BizAppListPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            } else if ("EDIT".equals(status)) {
                isHasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setPkId(bizAppId);
                permissionName = ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            }
            if (!isHasPermission) {
                getView().showMessage(String.format(ResManager.loadKDString("您没有“%s”的权限，请添加权限后再试。", "BizAppListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]), permissionName));
                return;
            }
            CloseCallBack callBack = new CloseCallBack(this, APPWINDOWCLOSE);
            parameter.setCloseCallBack(callBack);
            getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("该应用仅允许扩展1次。", "BizAppListPlugin_52", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the extension view only when the app has a parent or is the parent of some app;
     * otherwise it reports that the app has no extensions.
     */
    private void view_app(JSONObject arg) {
        String bizAppId = (String) arg.get(BIZAPPID);
        String parentid = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getParentId();
        QFilter[] filters = { new QFilter("parentid", "=", bizAppId) };
        boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
        if (StringUtils.isBlank(parentid) && !flag) {
            getView().showMessage(ResManager.loadKDString("当前应用无扩展应用。", "BizAppListPlugin_53", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_bizappview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        }
    }

    /**
     * Sends everything the client needs to reselect an app in one RESET_APPPAGE action: the cloud
     * list, the target cloud's apps and name, and both ids.
     */
    private void markTargetAPP(String bizCloudId, String bizAppId) {
        JSONArray cloudItems = listCloudData();
        JSONArray appItems = listAppData(bizCloudId);
        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        JSONObject data = new JSONObject();
        data.put(BIZAPPID, bizAppId);
        data.put(KEY_BIZCLOUDID, bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", appItems);
        data.put("bizcloudname", bizCloudName);
        getView().getService(IClientViewProxy.class).addAction("RESET_APPPAGE", data);
    }

    /**
     * Requires the import permission item. The cloud id is cached for installappCallBack, and the
     * import is logged when the form opens.
     */
    private void importApp(JSONObject arg) {
        boolean isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4730fc9f000003ae");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("请添加导入权限后再试。", "BizAppListPlugin_54", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizCloudId = arg.get(KEY_BIZCLOUDID).toString();
        getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);

        parameter.setFormId("bos_devp_installapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "installappCallBack");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "BizAppListPlugin_55", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入业务应用", "BizAppListPlugin_56", BOS_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog(BOS_DEVPORTAL_BIZAPP, "import", BOS_DEVPORTAL_BIZAPP, "1", opName,
                opDesc);
    }

    /**
     * Rebuilds the app list of the given cloud.
     */
    private void importAppCallBack(String bizCloudId) {
        refreshCloudList(APPDATA, listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Requires, in this order, the export permission item, ownership of the app and
     * verifyPermission. The wizard result comes back through madeappdeploycallback.
     */
    private void exportApp(JSONObject arg) {
        boolean isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4730fc9f000004ae");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("请添加导出权限后再试。", "BizAppListPlugin_57", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = (String) arg.get(BIZAPPID);
        if(!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        if (!verifyPermission(arg, null)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_madeapppack_inh1");
        parameter.setCaption(ResManager.loadKDString("应用导出向导", "BizAppListPlugin_58", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        CloseCallBack callBack = new CloseCallBack(this, "madeappdeploycallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "BizAppListPlugin_59", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出业务应用", "BizAppListPlugin_60", BOS_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog(BOS_DEVPORTAL_BIZAPP, "export", BOS_DEVPORTAL_BIZAPP, "1", opName,
                opDesc);
    }

    /**
     * The app id is taken from the argument by DevportalVerify.getBizAppId. The item is null for
     * most callers, while openAppEditWindow passes its status.
     */
    private boolean verifyPermission(JSONObject arg, String item) {
        String bizAppId = DevportalVerify.getBizAppId(arg);
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(item, bizAppId);
        if (!isPermission) {
            getView().showTipNotification(DevportalVerify.getNoPermissionTip());
            return false;
        }
        return true;
    }

    /**
     * Same pattern for clouds, in verifyCloud mode. The tip is shown here, so callers only need to
     * return.
     */
    private boolean verifyCloudPermission(JSONObject arg, String item) {
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        boolean hasPermission = DevVerifyServiceHelper.verifyPermission(item, bizCloudId, "verifyCloud");
        if(!hasPermission) {
            getView().showTipNotification(DevportalVerify.getNoCloudPermissionTip());
        }
        return hasPermission;
    }
    /**
     * Opens the development check for a cloud. Edit permission is required, and the cloud must
     * hold at least one app. One check tab is kept per parent page: a new one opens in the
     * parent's tabap container, and an existing one receives the new cloud id and is refreshed.
     */
    private void goto_checkingPlugin(JSONObject arg) {
        boolean isHasPermission = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
        if (!isHasPermission) {
            getView().showMessage(ResManager.loadKDString("无法修改“业务应用”，请先添加修改权限。", "BizAppListPlugin_61", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String cloudId = arg.getString(KEY_BIZCLOUDID);
        QFilter[] filters = { new QFilter("bizcloud", "=", cloudId) };
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("当前业务云下没有应用，请更换业务云进行体检。", "BizAppListPlugin_62", BOS_DEVPORTAL_PLUGIN, new Object[0]), 3000);
        } else {
            // Parent page p1, for example, gives checkpluginp1.
            String checkPluginId = "checkplugin" + getView().getParentView().getPageId();
            IFormView checkPluginView = getView().getView(checkPluginId);
            if (checkPluginView == null) {
                IFormView view = getView();
                IFormView parentView = view.getParentView();
                FormShowParameter parameter = new FormShowParameter();
                // 新开标签页显示表单。
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.setFormId("bos_devp_metadatacheck");
                parameter.setCaption(ResManager.loadKDString("开发体检", "BizAppListPlugin_63", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setPageId(checkPluginId);
                parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
                parentView.showForm(parameter);
                parentView.activate();
                view.sendFormAction(parentView);
            } else {
                FormShowParameter parameter = checkPluginView.getFormShowParameter();
                parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
                //parameter其实和checkPluginForm的parameter是同一个，前面取出来赋值，就是往checkPluginForm上赋;
                checkPluginView.activate();
                checkPluginView.updateView();
                getView().sendFormAction(checkPluginView);
            }
        }
    }
    /**
     * Contract for the SVN pre-operation step used through svnOperationUtil.
     */
    interface ISvnOperationUtil {
        void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin);
    }
    /**
     * Contract for the unit-test check-in gate.
     */
    interface IUnitTestServiceHelper {
        String canCheckIn(String formId);
    }
    /**
     * Contract for the Git folder lookups used by export and import.
     */
    interface IGitOperateUtil {
        String getPath(String bizAppId);

        boolean isHaveFile(String bizAppId);
    }
    /**
     * Contract for Git operation steps; the field's implementation forwards each method to
     * GitOperationUtil.
     */
    interface IGitOperationUtil {
        void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin);

        void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin);

        Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch, String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord);
    }
    /**
     * Contract for single-record loads; the two loadSingleFromCache overloads differ only in
     * whether a field list is given.
     */
    interface IBusinessDataServiceHelper {
        DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingle(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingleFromCache(Object pk, String entityName);
    }
    /**
     * Contract for cleaning an app's metadata cache.
     */
    interface IMetadataDao {
        void cleanAppCache(String appId, String appMasterId);
    }
    /**
     * Contract for loading app metadata in design or runtime form.
     */
    interface IAppMetaServiceHelper {
        AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime);

        AppMetadata loadAppMetadataById(String bizAppId, boolean runtime);
    }
    /**
     * Contract for the DevportalUtil calls this page makes.
     */
    interface iDevportalUtil {
        Boolean isFirstLogin(Long userId,String formId);
        void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index,
                             String bizcloudid, final IFormView view);

        void deleteAppConfirm(final String bizAppId, String bizAppNumber, String bizAppName, String jSessionId, final IFormView view, final AbstractFormPlugin plugin);

        boolean isGitManageType();

        JSONArray getCloudsInfo(IFormView view);
    }
    /**
     * Contract for AppUtils calls: logging, session keys, and permission and ownership checks.
     */
    interface IAppUtils {
        void addLog(String id, String opName, String opDescription);

        String getSessionKey(String svnPath, String uuid);

        String getIsvByAppId(String bizAppId);

        boolean checkResourceBelongsToCurDeveloper(String bizAppId);

        boolean checkPagePermission(String pageNumber, String permissionItemId);

        String getSVNPathByAppId(String appId);

        boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId);
    }
}
