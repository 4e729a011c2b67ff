/*
 * Backs a form where a user configures Git source management for one application: the remote
 * address, branch, metadata root path and local repository path, saved as a git record of
 * svnmanage. On open it fills defaults from common configuration and the stored data-model
 * version. It then overlays any saved record that matches the app, the optional unit and, in
 * multi-parallel mode, the Git user decoded from the session id. Confirming runs a fixed chain:
 * field checks, login through cached credentials or a login popup, remote account and branch
 * checks, local branch checkout, save, and finally rewriting the local repository's origin URL
 * before returning to the parent. The session id, the decoded credentials and the login result
 * pass between steps through the page cache, and popup results come back through closedCallBack
 * keyed by action id.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.git.GitRepositoryHelper;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.config.DevportalPluginProperty;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class GITManagePlugin extends AbstractFormPlugin {

    public static final Log logger = LogFactory.getLog(GITManagePlugin.class);
    /**
     * Action id for the login popup; closedCallBack matches on it to read the check result and the
     * new session id.
     */
    private static final String LOGINCALLBACK = "LoginCallBack";
    private static final String KEY_GITBRANCH = "gitbranch";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_SVNMSG = "svnmsg";
    private static final String GIT_MSG = "gitmsg";
    private static final String KEY_GITURL = "giturl";
    private static final String KEY_GITROOTPATH = "gitrootpath";
    private static final String KEY_MANAGE_TYPE = "managetype";
    private static final String KEY_GITREPOSITORY = "gitrepository";
    private static final String KEY_GITUSERNAME = "gitusername";
    /**
     * Page-cache key set to "1" when the form opens without a usable session, and also the
     * custom-parameter name under which the setting form receives the session id.
     */
    private static final String SESSION_ID = "sessionId";
    /**
     * Page-cache key for the login popup's check result; checkAccount skips the remote check when
     * it equals "success".
     */
    private static final String CHECK_RESULT = "checkResult";
    /**
     * Page-cache key for the Git user name decoded by popLoginView; the same literal is also
     * passed as a custom parameter to the data-model form.
     */
    private static final String USERNAME = "userName";
    /**
     * Page-cache key for the decoded Git password stored by popLoginView and read by
     * validateBranch and checkAccount.
     */
    private static final String PD = "passWord";
    private static final String BTN_OK = "btnok";
    private static final String SETTING = "setting";
    private static final String DATA_MODEL = "datamodel";
    /**
     * Action id for the data-model popup, whose return data carries the new version and an
     * optional commit result.
     */
    private static final String BUILD_DATAMODEL_CALLBACK = "buildDataModelCallBack";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Each key here is compared in click against the control key after lower-casing, so these
        // constants must be lower case to be reached.
        addClickListeners(BTN_OK, "changsvnmanage", KEY_GITBRANCH, KEY_GITREPOSITORY, SETTING, DATA_MODEL);
    }

    /**
     * Fields are first filled with defaults from common configuration and then overwritten by a
     * saved record when one is found, so saved values take precedence over the defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String sessionId = getSessionId();
        if (!isDev()) {
            setTextEditStyle();
        }
        setIconVisible();
        fillInfo();
        // Without a session id no user can be decoded, so only the shared record is looked up; in
        // multi-parallel mode getSetting returns null for a blank user.
        if (StringUtils.isBlank(sessionId)) {
            fillInfo(getSetting(null));
            getPageCache().put(SESSION_ID, "1");
            return;
        }
        String userName = null;
        try {
            // A decode failure is logged and leaves userName null, so the blank-user branch below
            // runs instead of form creation aborting.
            userName = Encrypters.decode(sessionId);
        } catch (Exception exception) {
            getPageCache().put(SESSION_ID, "1");
            logger.error("userName decode error", exception);
        }
        if (StringUtils.isBlank(userName)) {
            fillInfo(getSetting(userName));
            return;
        }
        String gitMsg = getPageCache().get(GIT_MSG);
        // Cached only when no entry exists yet; getSessionId reads this entry as its last fallback
        // on later clicks.
        if (StringUtils.isBlank(gitMsg)) {
            getPageCache().put(GIT_MSG, sessionId);
        }
        DynamicObject dynamicObject = getSetting(userName);
        // When no saved record matches, the setting and data-model buttons are hidden; both
        // otherwise open forms that work on the user's local repository.
        if (null == dynamicObject) {
            getView().setVisible(false, SETTING, DATA_MODEL);
            return;
        }
        fillInfo(dynamicObject);
    }

    /**
     * The data-model button stays visible only for the ISV whose id equals the literal compared
     * here; every other ISV id hides it.
     */
    private void setIconVisible() {
        String id = ISVService.getISVInfo().getId();
        if (!"kingdee".equals(id)) {
            getView().setVisible(false, DATA_MODEL);
        }
    }

    // sessionId依次从以下位置获取：
    // 1、formShowParameter的svnmsg自定义参数
    // 2、formShowParameter的gitmsg自定义参数，type以botp开头时取gitSessionId自定义参数
    // 3、pageCache的gitmsg缓存参数
    private String getSessionId() {
        // Blank values fall through to the next source, so an empty svnmsg still lets gitmsg win.
        // The page-cache fallback lets a session obtained from the login popup be used on a form
        // that was opened without one.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sessionId = formShowParameter.getCustomParam(KEY_SVNMSG);
        if (StringUtils.isBlank(sessionId)) {
            sessionId = formShowParameter.getCustomParam(GIT_MSG);
            if (StringUtils.isBlank(sessionId)) {
                FormShowParameter parameter = getView().getFormShowParameter();
                String type = parameter.getCustomParam("type");
                // A null type is guarded before startsWith; only types beginning with "botp" read
                // gitSessionId, the same key the confirm handler writes into the parent view's
                // page cache.
                if (type != null && type.startsWith("botp")) {
                    sessionId = parameter.getCustomParam("gitSessionId");
                }
            }
        }
        if (StringUtils.isBlank(sessionId)) {
            sessionId = this.getPageCache().get(GIT_MSG);
        }
        return sessionId;
    }

    @Override
    public void click(EventObject e) {
        // The key is lower-cased before matching, so a control whose key differs only in case from
        // a registered constant is still dispatched.
        Control control = (Control) e.getSource();
        String key = control.getKey().toLowerCase();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = formShowParameter.getCustomParam(KEY_BIZUNITID);
        // All four text fields are read and trimmed up front, so every branch below works on the
        // same values; blank values are left as they are for checkParameter to report.
        String gitUrl = (String) this.getModel().getValue(KEY_GITURL);
        if (StringUtils.isNotBlank(gitUrl)) {
            gitUrl = gitUrl.trim();
        }
        String gitBranch = (String) this.getModel().getValue(KEY_GITBRANCH);
        if (StringUtils.isNotBlank(gitBranch)) {
            gitBranch = gitBranch.trim();
        }

        String gitRootPath = (String) this.getModel().getValue(KEY_GITROOTPATH);
        if (StringUtils.isNotBlank(gitRootPath)) {
            gitRootPath = gitRootPath.trim();
        }

        String gitRepository = (String) this.getModel().getValue(KEY_GITREPOSITORY);
        if (StringUtils.isNotBlank(gitRepository)) {
            gitRepository = gitRepository.trim();
        }

        // 路径去掉结尾的文件分隔符
        if (StringUtils.isNotBlank(gitRepository)) {
            // checkPath runs only on non-blank text because it reads the last character, which an
            // empty string does not have.
            gitRepository = checkPath(gitRepository);
        }

        // Confirm runs its checks in a fixed order, and each failing step returns before anything
        // is saved. A record is written only after the fields, credentials, remote branch and
        // local checkout have all passed.
        if (BTN_OK.equals(key)) {
            // 校验参数，如果有一个参数不合法直接return
            if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)) {
                return;
            }

            // 先登录校验
            if (this.popLoginView()) {
                // The login result is handled in closedCallBack; because this handler returns
                // here, the user has to press confirm again after logging in.
                showGitLoginPage(gitUrl, gitBranch, bizAppId);
                return;
            }

            // 校验账号
            if (!checkAccount(gitUrl, gitBranch)) {
                return;
            }
            // 切换分支
            if (!checkBranch(gitRepository, gitBranch)) {
                // checkAccount raised the loading mask and leaves it up on success, so a failed
                // checkout has to hide it here.
                getView().hideLoading();
                return;
            }

            // Saving happens before the origin URL update, and setRepositoryPullUrl only logs its
            // failures, so a repository that cannot be opened never undoes the saved record.
            this.doSave(bizAppId, bizunitid, gitUrl, gitRepository, gitBranch, gitRootPath);

            // 保存配置信息后，将sessionId传递给上一层节点
            String sessionId = getSessionId();
            // The parent view receives the session id under gitSessionId, the key getSessionId
            // also reads for forms opened with a type starting with botp.
            if (StringUtils.isNotBlank(sessionId)) {
                getView().getParentView().getPageCache().put("gitSessionId", sessionId);
            }

            // 设置远程地址为保存的远程仓库地址
            setRepositoryPullUrl(gitRepository, gitUrl);

            // The parent is refreshed and receives "gitmanage" as return data, and only then is
            // this form closed.
            getView().sendFormAction(getView().getParentView());
            getView().returnDataToParent("gitmanage");
            getView().close();
        } else if (KEY_GITBRANCH.equals(key)) {
            // 校验参数，如果有一个参数不合法直接return
            if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)) {
                return;
            }

            // Branch validation needs the same field checks as confirm, but it saves nothing and
            // only reports whether the branch exists remotely.
            this.validateBranch(gitUrl, gitBranch, bizAppId);
        } else if (SETTING.equals(key)) {
            showGitSetting(gitRepository);
        } else if (KEY_GITREPOSITORY.equals(key)) {
            // 本地开发环境下弹出本地仓库路径选择页面
            if (isDev()) {
                // The folder picker opens only on a local development client; elsewhere the path
                // has to be typed, and setTextEditStyle has already hidden the control's edit
                // button.
                showGitChoosePath();
            }
        } else if (DATA_MODEL.equals(key)) {
            showBuildDataModel(gitRepository);
        }
    }

    // 路径去掉结尾的文件分隔符
    private String checkPath(String gitRepositoryPath) {
        // Only one trailing separator is removed, and only the platform separator: with '/' as
        // separator, "/work/repo/" becomes "/work/repo", while "/work/repo//" becomes
        // "/work/repo/".
        if (File.separatorChar == gitRepositoryPath.charAt(gitRepositoryPath.length() - 1)) {
            return gitRepositoryPath.substring(0, gitRepositoryPath.length() - 1);
        }
        return gitRepositoryPath;
    }

    private boolean checkParameter(String gitUrl, String gitBranch, String gitRootPath, String gitRepository) {
        // Checks stop at the first failure, each showing its own tip. The remote address must end
        // in ".git", so team/app.git passes while team/app is rejected.
        if (StringUtils.isBlank(gitUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("Git远程地址不能为空。", "GITManagePlugin_9", BOS_DEVPORTAL_PLUGIN));
            return false;
        }

        if (StringUtils.isNotBlank(gitUrl) && !gitUrl.endsWith(".git")) {
            this.getView().showTipNotification(ResManager.loadKDString("Git远程地址不正确。", "GITManagePlugin_21", BOS_DEVPORTAL_PLUGIN));
            return false;
        }

        if (StringUtils.isBlank(gitBranch)) {
            this.getView().showTipNotification(ResManager.loadKDString("Git远程分支不能为空。", "GITManagePlugin_10", BOS_DEVPORTAL_PLUGIN));
            return false;
        }

        if (StringUtils.isBlank(gitRootPath)) {
            this.getView().showTipNotification(ResManager.loadKDString("元数据目录不能为空。", "GITManagePlugin_11", BOS_DEVPORTAL_PLUGIN));
            return false;
        }
        // 元数据目录中的版本号占位符需要替换为实际版本号
        if (gitRootPath.contains(ResManager.loadKDString("版本号", "GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN))) {
            // The placeholder text is loaded through ResManager, so the check matches the
            // placeholder as written in the current language.
            this.getView().showTipNotification(ResManager.loadKDString("Git元数据目录中，版本号需要指定。", "GITManagePlugin_7", BOS_DEVPORTAL_PLUGIN));
            return false;
        }

        if (StringUtils.isBlank(gitRepository)) {
            this.getView().showTipNotification(ResManager.loadKDString("本地仓库地址不能为空。", "GITManagePlugin_12", BOS_DEVPORTAL_PLUGIN));
            return false;
        }
        return true;
    }

    /**
     * Called only when the client is not a local development one, so on such clients the
     * repository path control shows no edit button.
     */
    private void setTextEditStyle() {
        // 本地仓库路径控件隐藏编辑按钮
        Map<String, Object> editor = new LinkedHashMap<>(2);
        editor.put("eb", true);
        editor.put("showEditButton", false);
        Map<String, Object> ctl = new LinkedHashMap<>(1);
        ctl.put("item", editor);
        getView().updateControlMetadata(KEY_GITREPOSITORY, ctl);
    }

    /**
     * 设置分支远程地址到配置地址上
     * <p>如果用户已删除本地仓库，此时会找不到.git目录。不再执行后续操作</p>
     *
     * @param gitRepository 本地仓库地址
     * @param gitUrl 远程仓库地址
     */
    private void setRepositoryPullUrl(String gitRepository, String gitUrl) {
        // 获取SessionId
        String sessionId = getSessionId();
        // The personal repository path is derived from the configured path and the decoded user.
        // checkBranch, showGitSetting and showBuildDataModel use the same derivation, so all of
        // them work on one directory.
        String userName = Encrypters.decode(sessionId);
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
        // 拼装.Git地址
        String gitPath = personalGitRepository + File.separator + ".git";
        File file = new File(gitPath);
        // A missing .git directory, for instance before anything was pulled, is not treated as an
        // error; the remote URL is simply not written.
        if (!file.exists()) {
            return;
        }
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository)) {
            StoredConfig config = repository.getConfig();
            String gitPullUrl = config.getString("remote", "origin", "url");
            // The config is written only when origin's URL differs, e.g. after the remote address
            // was changed on this form; failures to open or save are only logged, so the confirm
            // flow still closes the form.
            if (!gitUrl.equals(gitPullUrl)) {
                config.setString("remote", "origin", "url", gitUrl);
                config.save();
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Reuses the credentials that popLoginView put in the page cache; the lookup is an exact,
     * case-sensitive match against the branch names returned by getBranchs.
     */
    private void validateBranch(String gitUrl, String gitBranch, String bizAppId) {
        // 未获取到保存的账号时弹出登录页
        if (this.popLoginView()) {
            this.showGitLoginPage(gitUrl, gitBranch, bizAppId);
            return;
        }
        try {
            String userName = this.getPageCache().get(USERNAME);
            String passWord = this.getPageCache().get(PD);
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(gitBranch));
            if (!existBranch) {
                logger.debug(ResManager.loadKDString("Git远程分支不存在或没有权限查看。", "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));
                // A missing branch may be a permission problem, as the logged message says, so the
                // login page is offered to retry with other credentials.
                this.showGitLoginPage(gitUrl, gitBranch, bizAppId);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("Git远程分支验证成功。", "GITManagePlugin_6", BOS_DEVPORTAL_PLUGIN));
            }
        } catch (GitAPIException e) {
            String msg = String.format(ResManager.loadKDString("Git远程分支验证失败，%s。", "GITManagePlugin_4", BOS_DEVPORTAL_PLUGIN), e.getMessage());
            this.getView().showTipNotification(msg);
            logger.error(e);
        }
    }

    /**
     * Opens the setting form only when the personal repository has a .git directory; the session
     * id and the personal path are passed on, and the result is handled in closedCallBack under
     * gitSetting.
     */
    private void showGitSetting(String gitRepository) {
        // 获取SessionId
        String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        // 用户名\仓库
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
        // 用户名\仓库\.git
        String path = personalGitRepository + File.separator + ".git";
        File file = new File(path);
        if (!file.exists()) {
            this.getView().showTipNotification(ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。",
                    "GitUtil_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devp_gitsetting");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(SESSION_ID, sessionId);
        formShowParameter.setCustomParam("personalRepository", personalGitRepository);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "gitSetting"));
        this.getView().showForm(formShowParameter);
    }

    private void showGitChoosePath() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devp_gitfile");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "gitChooseFilePath"));
        this.getView().showForm(formShowParameter);
    }

    // 构建最新版的元数据目录
    private void showBuildDataModel(String gitRepository) {
        // 获取SessionId
        String sessionId = getSessionId();
        // Decoding the session id gives the user whose personal repository the data-model form
        // works on; that user name is passed along with the path.
        String userName = Encrypters.decode(sessionId);
        // 用户名\仓库
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
        // 用户名\仓库\.git
        String path = personalGitRepository + File.separator + ".git";
        File file = new File(path);
        if (!file.exists()) {
            this.getView().showTipNotification(ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。",
                    "GitUtil_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devp_builddatamodel");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("personalRepository", personalGitRepository);
        formShowParameter.setCustomParam(USERNAME, userName);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BUILD_DATAMODEL_CALLBACK));
        this.getView().showForm(formShowParameter);
    }

    // 判断当前是否为本地开发IDE
    private boolean isDev() {
        // A null context path counts as not local; otherwise a path containing "localhost", or the
        // address configured under loopback_address, marks the client as local.
        String clientFullContextPath = RequestContext.get().getClientFullContextPath();
        if (clientFullContextPath != null && (clientFullContextPath.contains("localhost")
                || clientFullContextPath.contains(DevportalPluginProperty.get("loopback_address")))) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the checkout itself fails, after showing why. A missing local
     * repository, an already matching branch, or a failure opening, cleaning or listing the
     * repository all return true, so confirm goes on to save.
     */
    private boolean checkBranch(String gitRepository, String branch) {
        // 获取SessionId
        String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        // 用户名\仓库
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
        // 用户名\仓库\.git
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        File gitFile = new File(checkProjectURL);
        // Without a .git directory there is nothing to switch yet, so the configured branch is
        // accepted as it is.
        if (!gitFile.exists()) {
            return true;
        }
        try (Git git = Git.open(gitFile)) {
            Repository repository = git.getRepository();
            String currentBranchName = repository.getBranch();
            // 不是当前分支才进行后续操作
            if (StringUtils.isNotBlank(branch) && !branch.equalsIgnoreCase(currentBranchName)) {
                // 切换分支前先清理未跟踪的文件和目录
                Set<String> cleanedFiles = git.clean().setCleanDirectories(true).setDryRun(false).call();
                // The comparison with the current branch ignores case, so "Dev" against a
                // checked-out "dev" triggers no clean and no checkout. Because dry run is off, the
                // clean above really deletes untracked files and directories.
                logger.debug("clean file {}", cleanedFiles);

                // When no local branch exists, the new one starts at remotes/origin/<branch>, so
                // that remote-tracking ref must already be present locally; for branch dev the
                // start point is remotes/origin/dev.
                if (!branchLocalExist(git, branch)) {
                    // 本地分支不存在时，基于远程分支创建并检出本地分支
                    try {
                        git.checkout().setCreateBranch(true).setName(branch).setStartPoint("remotes/origin/" + branch)
                                .call();
                    } catch (GitAPIException e) {
                        logger.error(e);
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。",
                                        "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN), currentBranchName, branch));
                        // Two tips are shown: first the localized summary naming both branches,
                        // then the raw Git message.
                        this.getView().showTipNotification(e.getMessage());
                        return false;
                    }
                } else {
                    try {
                        // 检出已有的本地分支，出错时抛异常
                        git.checkout().setCreateBranch(false).setName(branch).call();
                    } catch (GitAPIException e) {
                        logger.error(e);
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。",
                                        "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN), currentBranchName, branch));
                        this.getView().showTipNotification(e.getMessage());
                        return false;
                    }
                }

            }
        } catch (GitAPIException | IOException e) {
            // Errors from opening the repository, from the clean, or from listing branches end up
            // here and do not block the save.
            logger.error(e);
            return true;
        }

        return true;
    }

    /**
     * Lists local branches, which is JGit's default list mode, and reports a match when a ref is
     * refs/heads/ plus the given name, so dev is found through refs/heads/dev but not through
     * refs/heads/develop.
     */
    private boolean branchLocalExist(Git git, String branchName) throws GitAPIException {
        List<Ref> refs = git.branchList().call();
        for (Ref ref : refs) {
            if (ref.getName().equals("refs/heads/" + branchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upserts the git record of svnmanage for this app, the optional unit and, in multi-parallel
     * mode, the session user. The filters mirror getSetting, so the record saved here is the one
     * loaded the next time the form opens.
     */
    private void doSave(String bizAppId, String bizUnitId, String gitUrl, String repository, String gitBranch,
            String gitRootPath) {
        // 先判断有没有相同的应用信息，有的话更新，没有的话，新增一个记录
        String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        QFilter filter1 = new QFilter(KEY_BIZAPPID, "=", bizAppId);
        // In single mode both an empty and a single-space gitusername count as the shared record,
        // as in getSetting.
        if (DevportalCommonUtil.isGitMultiParallel()) {
            // 多人并行开发，配置本人git账号下的信息
            QFilter filter2 = new QFilter(KEY_GITUSERNAME, "=", userName);
            filter1.and(filter2);
        } else {
            // 单人模式，所有人共用一套配置，获取gitusername为空的记录
            QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", "")
                    .or(new QFilter(KEY_GITUSERNAME, "=", " "));
            filter1.and(userFilter);
        }
        // bizunitid不为空则添加bizunitid为查询条件
        if (StringUtils.isNotBlank(bizUnitId)) {
            QFilter filter3 = new QFilter(KEY_BIZUNITID, "=", bizUnitId);
            filter1.and(filter3);
        }
        // 查询Git信息
        QFilter filter3 = new QFilter(KEY_MANAGE_TYPE, "=", "git");
        filter1.and(filter3);
        QFilter[] filters = {filter1};
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("svnmanage", filters);
        // An existing record keeps its id and app id; only the Git fields, the unit and, in
        // multi-parallel mode, the user are replaced.
        if (object != null) {
            // 更新git地址，分支
            object.set(KEY_GITURL, gitUrl.trim());
            object.set(KEY_GITREPOSITORY, repository.trim());
            object.set(KEY_GITBRANCH, gitBranch.trim());
            object.set(KEY_GITROOTPATH, gitRootPath.trim());
            object.set("bizunitid", bizUnitId);
            if (DevportalCommonUtil.isGitMultiParallel()) {
                object.set(KEY_GITUSERNAME, userName);
            }
            SaveServiceHelper.update(new DynamicObject[]{object});
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("svnmanage");
            // A new record gets a string id generated for t_meta_svnmanage and is marked
            // managetype git so the git filter finds it later; in single mode gitusername is not
            // set.
            dynamicObject.set("id", DB.genStringId("t_meta_svnmanage"));
            dynamicObject.set(KEY_BIZAPPID, bizAppId);
            dynamicObject.set(KEY_GITURL, gitUrl.trim());
            dynamicObject.set(KEY_GITREPOSITORY, repository.trim());
            dynamicObject.set(KEY_GITBRANCH, gitBranch.trim());
            dynamicObject.set(KEY_GITROOTPATH, gitRootPath.trim());
            dynamicObject.set(KEY_MANAGE_TYPE, "git");
            dynamicObject.set("bizunitid", bizUnitId);
            if (DevportalCommonUtil.isGitMultiParallel()) {
                dynamicObject.set(KEY_GITUSERNAME, userName);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // 操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("确定", "GITManagePlugin_16", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("配置Git信息", "GITManagePlugin_17", BOS_DEVPORTAL_PLUGIN);
        // The operation log is written on both the update and the insert path.
        AppUtils.addOpLog("bos_devp_gitmanager_new", "save", "bos_devp_gitmanager_new", "1", opName, opDescription);
    }

    /**
     * Returns true when the login page must be shown: no session id, no cached user info with a
     * password, or a decode failure. On success it puts the decoded user and password into the
     * page cache under the keys that USERNAME and PD name.
     */
    private boolean popLoginView() {
        // 获取SessionId
        String sessionId = getSessionId();
        if (StringUtils.isBlank(sessionId)) {
            return true;
        }
        UserCacheInfo cacheInfo = new UserCacheInfo();
        JSONObject userInfo = cacheInfo.getUserInfo(sessionId);
        if (userInfo != null && userInfo.get("password") != null) {
            try {
                String userName = Encrypters.decode(sessionId);
                String pd = (String) userInfo.get("password");
                String passWord = Encrypters.decode(pd);

                this.getPageCache().put("userName", userName);
                this.getPageCache().put("passWord", passWord);
                return false;
            } catch (Exception e) {
                logger.error(e);
                return true;
            }
        }
        return true;
    }

    private boolean checkAccount(String gitUrl, String gitBranch) {
        // The loading mask goes up before any check, and this method hides it only on the failure
        // path.
        getView().showLoading(new LocaleString(""));
        String isLogin = this.getPageCache().get(CHECK_RESULT);
        // A "success" stored by the login callback skips the remote check, so the account is not
        // checked a second time right after a successful login popup.
        if (isLogin != null && StringUtils.equals("success", isLogin)) {
            return true;
        }

        String userName = this.getPageCache().get(USERNAME);
        String passWord = this.getPageCache().get(PD);
        String bizAppId = this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        Map<String, String> res = this.checkAccount(gitUrl, gitBranch, userName, passWord);
        String result = res.get("result");
        if (StringUtils.equals("false", result)) {
            this.getView().hideLoading();
            String checkLogin = res.get("checkLogin");
            // Only authorization and timeout failures reopen the login page; a missing branch or
            // any other connection error just leaves the tip shown by the overload.
            if (StringUtils.equals("true", checkLogin)) {
                this.showGitLoginPage(gitUrl, gitBranch, bizAppId);
                return false;
            }
            return false;
        } else {
            return true;
        }
    }

    // 描述：弹出页面关闭后处理返回数据
    // 返回值：无
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Any popup that closes without return data is ignored, whichever action id it carries.
        if (e.getReturnData() == null) {
            return;
        }

        if (LOGINCALLBACK.equals(e.getActionId())) {
            JSONObject res = JSONObject.parseObject((String) e.getReturnData());
            String checkResult = res.getString(CHECK_RESULT);
            // The result is stored even when it is not "success", which replaces an earlier
            // success and makes checkAccount run the remote check again.
            this.getPageCache().put(CHECK_RESULT, checkResult);
            if (StringUtils.equals("success", checkResult)) {
                String sessionId = res.getString(GIT_MSG);
                // The new session id goes into the gitmsg cache entry, which getSessionId reads
                // only when the form's custom parameters carry none.
                this.getPageCache().put(GIT_MSG, sessionId);
            }
        } else if ("gitChooseFilePath".equals(e.getActionId()) && e.getReturnData() != null) {
            String path = (String) e.getReturnData();
            this.getModel().setValue(KEY_GITREPOSITORY, path);
        } else if ("gitSetting".equals(e.getActionId()) && e.getReturnData() != null) {
            Map<String, String> res = (Map<String, String>) e.getReturnData();
            String url = res.get("url");
            String result = res.get("result");
            String pushUrl = res.get("pushUrl");
            String disableSSL = res.get("sslVerify");
            // A success tip appears only when the setting form reports success and returned a push
            // URL or an SSL setting; a changed URL on its own just updates the field without a
            // tip.
            if ("success".equals(result) && (StringUtils.isNotBlank(pushUrl) || StringUtils.isNotBlank(disableSSL))) {
                getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "GITManagePlugin_22", BOS_DEVPORTAL_PLUGIN));
            }
            if (StringUtils.isNotBlank(url)) {
                this.getModel().setValue(KEY_GITURL, url);
            }
        } else if (BUILD_DATAMODEL_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            Map<String, Object> res = (Map<String, Object>) e.getReturnData();
            // The version is saved and the root path rewritten before the commit result is
            // examined, so both happen even when committing to the local repository failed.
            String version = (String) res.get("version");
            Object gitRes = res.get("gitRes");
            // 保存新版本号，并修改元数据目录中的版本号
            this.saveVersion(version);
            resetGitRootPath(version);
            if (gitRes != null) {
                Map<String, Object> gitResult = (Map<String, Object>) gitRes;
                // A false success still reports the directory as created; the tip only adds the
                // message taken from the result map.
                boolean success = (Boolean) gitResult.get("success");
                if (!success) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("创建%1$s版本元数据目录成功，提交元数据文件至本地Git仓库出现异常:%2$s。",
                                    "GITManagePlugin_24", BOS_DEVPORTAL_PLUGIN), version, gitResult.get("message")));
                } else {
                    getView()
                            .showSuccessNotification(String.format(ResManager.loadKDString("创建%s版本元数据目录成功。",
                                    "GITManagePlugin_23", BOS_DEVPORTAL_PLUGIN), version));
                }
            } else {
                getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("创建%s版本元数据目录成功。", "GITManagePlugin_23",
                        BOS_DEVPORTAL_PLUGIN),
                                version));
            }
        }
    }

    /**
     * Finds the first path segment that parses as a number or ends in ".x" and replaces that
     * segment alone with the new version. For example, datamodel/abc/1.5/main/xyz/metadata with
     * version 2.0 becomes datamodel/abc/2.0/main/xyz/metadata; a path with no such segment is left
     * unchanged.
     */
    private void resetGitRootPath(String version) {
        String rootPath = (String) this.getModel().getValue(KEY_GITROOTPATH);
        if (StringUtils.isNotBlank(rootPath)) {
            String[] split = rootPath.split("/", -1);
            String oldVersion = null;
            for (int i = 0; i < split.length; i++) {
                String p = split[i];
                if (NumberUtils.isParsable(p) || p.endsWith(".x")) {
                    oldVersion = p;
                    split[i] = version;
                    break;
                }
            }
            if (oldVersion == null) {
                return;
            }
            String newRootPath = String.join("/", split);
            this.getModel().setValue(KEY_GITROOTPATH, newRootPath);
        }
    }

    /**
     * Replaces the kd_datamodelversion custom parameter by deleting every row with that number and
     * inserting one new row, both in one required transaction. On any failure the transaction is
     * marked for rollback, so a failed insert does not leave the old row deleted.
     */
    private void saveVersion(String version) {
        try (TXHandle tx = TX.required()) {
            try {
                String sql = "DELETE FROM T_SVC_CUSTOMPARAM WHERE FNUMBER = ?";
                DB.execute(DBRoute.base, sql, new Object[]{"kd_datamodelversion"});
                String sql2 = "INSERT INTO T_SVC_CUSTOMPARAM(FID, FNUMBER, FSTATUS, FCREATORID, FENABLE, FCREATETIME, FVALUE) values(?,?,?,?,?,?,?)";
                Object[] params = new Object[7];
                // FID comes from DB.genLongId; FSTATUS and FENABLE are written as the fixed values
                // shown, and FCREATORID is the current user.
                params[0] = DB.genLongId("T_SVC_CUSTOMPARAM");
                params[1] = "kd_datamodelversion";
                params[2] = "C";
                params[3] = RequestContext.get().getCurrUserId();
                params[4] = "1";
                params[5] = new Date();
                params[6] = version;
                DB.execute(DBRoute.base, sql2, params);
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
            }
        }
    }

    /**
     * The login form receives the remote address, branch and app id, and its result comes back
     * under LoginCallBack.
     */
    private void showGitLoginPage(String gitUrl, String gitBranch, String bizAppId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bos_devp_gitinfo");
        formShowParameter.setCustomParam(KEY_GITURL, gitUrl);
        formShowParameter.setCustomParam(KEY_GITBRANCH, gitBranch);
        formShowParameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, LOGINCALLBACK));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the same app, unit, user and git filters as doSave and returns the first loaded
     * record, or null. In multi-parallel mode a blank user returns null without querying; only the
     * listed fields are loaded.
     */
    private DynamicObject getSetting(String gitUserName) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = formShowParameter.getCustomParam(KEY_BIZUNITID);
        QFilter filter = new QFilter(KEY_BIZAPPID, "=", bizAppId);
        QFilter[] filters = {filter};
        if (!StringUtils.isBlank(bizunitid)) {
            QFilter unitFilter = new QFilter(KEY_BIZUNITID, "=", bizunitid);
            filters = ArrayUtils.add(filters, unitFilter);
        }
        if (DevportalCommonUtil.isGitMultiParallel()) {
            if (!StringUtils.isNotBlank(gitUserName)) {
                return null;
            }
            QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", gitUserName);
            filters = ArrayUtils.add(filters, userFilter);
        } else {
            // 兼容原来空git账号数据
            QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", "")
                    .or(new QFilter(KEY_GITUSERNAME, "=", " "));
            filters = ArrayUtils.add(filters, userFilter);
        }
        QFilter gitFilter = new QFilter(KEY_MANAGE_TYPE, "=", "git");
        filters = ArrayUtils.add(filters, gitFilter);
        String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";
        DynamicObject[] gitSettings = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
        if (gitSettings.length > 0) {
            return gitSettings[0];
        } else {
            return null;
        }
    }

    /**
     * When StringUtils.isBlank reports the setting blank, only the setting button is hidden, and
     * the fields keep the defaults written by fillInfo().
     */
    private void fillInfo(DynamicObject setting) {
        if (StringUtils.isBlank(setting)) {
            getView().setVisible(false, "setting");
            return;
        }
        this.getModel().setValue(KEY_GITURL, setting.getString(KEY_GITURL));
        this.getModel().setValue(KEY_GITREPOSITORY, setting.getString(KEY_GITREPOSITORY));
        this.getModel().setValue(KEY_GITBRANCH, setting.getString(KEY_GITBRANCH));
        this.getModel().setValue(KEY_GITROOTPATH, setting.getString(KEY_GITROOTPATH));
    }

    /**
     * Writes defaults for a new configuration: the shared remote and branch from common config,
     * and a root path built from the app's cloud, the stored data-model version and the app
     * number. For example, cloud ABC, version 1.5 and app xyz give
     * datamodel/abc/1.5/main/xyz/metadata.
     */
    private void fillInfo() {
        // 从公共配置中获取默认远程地址，填入giturl
        String gitCommonRemoteUrl = DevportalCommonUtil.getGitCommonRemoteUrl();
        if (StringUtils.isNotBlank(gitCommonRemoteUrl)) {
            this.getModel().setValue(KEY_GITURL, gitCommonRemoteUrl);
        }
        // 从公共配置中获取默认分支，填入gitbranch
        String gitBranch = DevportalCommonUtil.getGitBranch();
        if (StringUtils.isNotBlank(gitBranch)) {
            this.getModel().setValue(KEY_GITBRANCH, gitBranch);
        }
        // 填充的默认发布目录为datamodel/云名/版本号/main/应用编码/metadata
        String bizAppId = this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        // Without an app id no root path can be built, so only the remote and branch defaults
        // apply.
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        String bizCloudNumber = bizCloud.getString("number");
        if (StringUtils.isNotBlank(bizCloudNumber)) {
            // Only the cloud number is lower-cased; the app number is used as returned.
            bizCloudNumber = bizCloudNumber.toLowerCase();
        }
        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        String gitRootPath = String.format("datamodel/%s/%s/main/%s/metadata", bizCloudNumber, getVer(), bizAppNumber);
        this.getModel().setValue(KEY_GITROOTPATH, gitRootPath);
    }

    private String buildErrorInfo(String userName) {
        return String.format(ResManager.loadKDString("请确认当前账号：%s是否正确，或者检查账号是否具有相应的权限。", "GITManagePlugin_19", BOS_DEVPORTAL_PLUGIN)
                , userName);
    }

    /**
     * Falls back to 1.5 when the parameter row is absent or its value is blank; saveVersion writes
     * the row this reads.
     */
    private String getVer() {
        return DB.query(DBRoute.base, "select fvalue from t_svc_customparam where fnumber = 'kd_datamodelversion'",
                rs -> {
                    if (rs.next()) {
                        String val = rs.getString(1);
                        if (StringUtils.isNotBlank(val)) {
                            return val;
                        }
                    }
                    return "1.5";
                });
    }

    /**
     * 校验代码托管仓库账号
     *
     * @param gitUrl 仓库地址
     * @param gitBranch 分支
     * @param userName 账号
     * @param passWord 密码
     * @return 验证结果
     */
    private Map<String, String> checkAccount(String gitUrl, String gitBranch, String userName,
            String passWord) {
        // Starts as success and turns to false on the first failure. checkLogin tells the caller
        // whether to reopen the login page: true for authorization and timeout errors, false for a
        // missing branch or any other error.
        Map<String, String> res = new HashMap<>(2);
        res.put("result", "true");
        try {
            GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, userName, passWord);
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
            // A null branch is compared as an empty string, so it matches only an empty remote
            // name.
            String branch = gitBranch == null ? "" : gitBranch;
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(branch));
            if (!existBranch) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("Git远程分支不存在或没有权限查看。",
                                "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));
                res.put("result", "false");
                res.put("checkLogin", "false");
                return res;
            }
            return res;
        } catch (GitAPIException e) {
            // Failures are classified by substrings of the exception message, so any message
            // without "not authorized" or "timed out" falls through to the generic connection tip.
            if (e.getMessage().contains("not authorized")) {
                res.put("result", "false");
                res.put("checkLogin", "true");
                this.getView().showTipNotification(buildErrorInfo(userName));
            } else if (e.getMessage().contains("timed out")) {
                res.put("result", "false");
                res.put("checkLogin", "true");
                this.getView().showTipNotification(
                        ResManager.loadKDString("连接超时，请检查账号是否正确或者网络是否正常后重试。",
                                "GITManagePlugin_15", BOS_DEVPORTAL_PLUGIN));
            } else {
                res.put("result", "false");
                res.put("checkLogin", "false");
                // 远程地址错误等问题
                String msg = e.getMessage();
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("远程仓库连接异常，无法连接“%s”。",
                                "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), msg));
            }
            logger.error(e);
            return res;
        }
    }

}
