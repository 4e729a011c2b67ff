/*
 * The app list's newer Git flow. invoke(name, arg) runs the handler of that name on the app list's
 * page: gitOperate (commit, commitandpush, push, pull/update, revert of an app's metadata on the
 * user's working copy; a cloud, type "cloud", is committed as its own file through its base app's
 * setting and working copy), gitManagerNew (the Git setting form), and the confirms and form
 * closes the handlers start: gitOperateCallBack (clone the missing working copy),
 * gitCommitNewCallBack (the commit message typed), gitCommitAndPushConfirmBack and
 * gitPushNewCallBack (push), gitRestoreCallBack (the files to revert), gitPullConflictCallBack
 * (how to settle a pull's conflicts; closed without a choice, the pull is undone) and
 * gitLoginInfoCallBack (the Git account typed). The operation under way is kept in the page cache
 * under gitNewContext; an operation waiting for a login or a clone under gitNewPending.
 */
package kd.bos.devportal.git.proxy;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;

public class GitAppPluginProxy {

    private static final Log log = LogFactory.getLog(GitAppPluginProxy.class);

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /** Page-cache key of the operation under way (JSON: app, key, setting, personal copy, session). */
    public static final String KEY_CONTEXT = "gitNewContext";
    /** Page-cache key of the gitOperate argument waiting for a login or a clone. */
    public static final String KEY_PENDING = "gitNewPending";

    /** The Git setting form of an app. */
    public static final String FORM_GIT_MANAGER = "bos_devp_gitmanager_new";
    /** The commit form: it shows the changed files and returns {"annotation", "files"?}. */
    public static final String FORM_COMMIT = "bos_devp_gitcommit_new";
    /** The push form: it shows the commits to push and returns any data to push. */
    public static final String FORM_PUSH = "bos_devp_gitpush_new";
    /** The revert form: it shows the changed files and returns {"files"?} to revert. */
    public static final String FORM_RESTORE = "bos_devp_gitrestore_new";
    /** The conflict form: it shows a pull's conflicting files and returns {"resolve": "ours"|"theirs", "files"?}. */
    public static final String FORM_PULL_CONFLICT = "bos_devp_gitpullconflict_new";
    /** The pull-update form: it shows the files a pull changed and returns the GitContext JSON. */
    public static final String FORM_PULL_UPDATE = "bos_devp_gitpullupdate_new";

    private final AbstractFormPlugin plugin;

    private GitAppPluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static GitAppPluginProxy getProxy(AbstractFormPlugin plugin) {
        return new GitAppPluginProxy(plugin);
    }

    /** Runs the handler of the given name with its argument. */
    public Object invoke(String method, Object arg) {
        switch (method) {
            case "gitOperate":
                gitOperate((JSONObject) arg);
                break;
            case "gitManagerNew":
                gitManagerNew((JSONObject) arg);
                break;
            case "gitOperateCallBack":
                gitOperateCallBack();
                break;
            case "gitCommitAndPushConfirmBack":
                push(context());
                break;
            case "gitCommitNewCallBack":
                gitCommitNewCallBack((ClosedCallBackEvent) arg);
                break;
            case "gitPushNewCallBack":
                push(context());
                break;
            case "gitRestoreCallBack":
                gitRestoreCallBack((ClosedCallBackEvent) arg);
                break;
            case "gitPullConflictCallBack":
                gitPullConflictCallBack((ClosedCallBackEvent) arg);
                break;
            case "gitLoginInfoCallBack":
                gitLoginInfoCallBack((String) arg);
                break;
            default:
                throw new IllegalArgumentException("no git handler " + method);
        }
        return null;
    }

    private IFormView view() {
        return plugin.getView();
    }

    private IPageCache cache() {
        return plugin.getView().getPageCache();
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, BOS_DEVPORTAL_PLUGIN);
    }

    /** Opens the Git setting form of the app; the app list refreshes when it returns "gitmanage". */
    private void gitManagerNew(JSONObject arg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_GIT_MANAGER);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", arg.getString("bizappid"));
        parameter.setCustomParam("bizunitid", arg.getString("bizunitid"));
        String sessionId = StringUtils.isNotBlank(arg.getString("gitmsg")) ? arg.getString("gitmsg") : arg.getString("svnmsg");
        parameter.setCustomParam("gitmsg", sessionId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitmanageclosecallback"));
        view().showForm(parameter);
    }

    /** The app whose Git setting serves the operation: a cloud's base app (baseappid), else the app. */
    private static String settingAppId(JSONObject arg) {
        return "cloud".equals(arg.getString("type")) ? arg.getString("baseappid") : arg.getString("bizappid");
    }

    /** The folder of the operation's files in the working copy: the app's root path, a cloud's folder under it. */
    private static String filesPath(JSONObject ctx) {
        String root = ctx.getString("gitrootpath");
        return "cloud".equals(ctx.getString("type")) ? GitOperationUtil.cloudPath(root) : root;
    }

    /**
     * Starts an operation on an app: needs the app's Git setting, a logged-in Git account for the
     * session (else the login form opens) and the working copy (else a confirm offers to clone it).
     */
    private void gitOperate(JSONObject arg) {
        String bizAppId = arg.getString("bizappid");
        String sessionId = arg.getString("gitmsg");
        String userName = GitOperationUtil.decodeUser(sessionId);
        DynamicObject setting = GitOperationUtil.getSetting(settingAppId(arg), userName);
        String passWord = GitOperationUtil.cachedPassWord(sessionId);
        if (passWord == null) {
            // In multi-parallel mode there is no setting before the user is known, so the login
            // form gets no remote then.
            cache().put(KEY_PENDING, arg.toJSONString());
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GitOperationUtil.FORM_LOGIN);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("giturl", setting == null ? null : setting.getString("giturl"));
            parameter.setCustomParam("gitbranch", setting == null ? null : setting.getString("gitbranch"));
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "gitLoginInfoCallBack"));
            view().showForm(parameter);
            return;
        }
        if (setting == null) {
            view().showTipNotification(text("当前应用未配置Git信息，请先在代码管理中配置。", "GitOperationUtil_0"));
            return;
        }
        String personal = GitOperationUtil.getPersonalGitRepository(setting.getString("gitrepository"), userName);
        JSONObject ctx = new JSONObject();
        ctx.put("bizappid", bizAppId);
        ctx.put("type", StringUtils.isBlank(arg.getString("type")) ? "app" : arg.getString("type"));
        ctx.put("operatekey", arg.getString("gitoperatekey"));
        ctx.put("giturl", setting.getString("giturl"));
        ctx.put("gitbranch", setting.getString("gitbranch"));
        ctx.put("gitrootpath", setting.getString("gitrootpath"));
        ctx.put("personal", personal);
        ctx.put("sessionid", sessionId);
        ctx.put("username", userName);
        cache().put(KEY_CONTEXT, ctx.toJSONString());
        if (!GitOperationUtil.hasWorkingCopy(personal)) {
            cache().put(KEY_PENDING, arg.toJSONString());
            view().showConfirm(String.format(text("本地仓库%s不存在，是否从远程仓库拉取？", "GitAppPluginProxy_0"), personal),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitOperateCallBack", plugin));
            return;
        }
        String key = ctx.getString("operatekey");
        try {
            switch (key == null ? "" : key) {
                case "commit":
                case "commitandpush":
                    startCommit(ctx);
                    break;
                case "push":
                    startPush(ctx, passWord);
                    break;
                case "pull":
                case "update":
                    pull(ctx, passWord);
                    break;
                case "revert":
                    startRestore(ctx);
                    break;
                default:
                    view().showTipNotification(String.format(text("不支持的Git操作：%s。", "GitAppPluginProxy_1"), key));
            }
        } catch (Exception e) {
            log.error(e);
            view().showErrorNotification(String.format(text("Git操作失败：%s", "GitOperationUtil_4"), e.getMessage()));
        }
    }

    private JSONObject context() {
        String ctx = cache().get(KEY_CONTEXT);
        return ctx == null ? null : JSON.parseObject(ctx);
    }

    private String passWord(JSONObject ctx) {
        return GitOperationUtil.cachedPassWord(ctx.getString("sessionid"));
    }

    /** Exports the app (or the cloud's file) into the working copy; the commit form shows what changed. */
    private void startCommit(JSONObject ctx) throws Exception {
        List<String> files = "cloud".equals(ctx.getString("type"))
                ? GitOperationUtil.exportCloud(ctx.getString("bizappid"), ctx.getString("personal"), ctx.getString("gitrootpath"))
                : GitOperationUtil.exportApp(ctx.getString("bizappid"), ctx.getString("personal"), ctx.getString("gitrootpath"));
        if (files.isEmpty()) {
            view().showMessage(text("内容没有变化,无需提交。", "BizPageListPlugin_17"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_COMMIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", ctx.getString("bizappid"));
        parameter.setCustomParam("files", files);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitCommitNewCallBack"));
        view().showForm(parameter);
    }

    /** Commits the app's (or the cloud's) files with the message typed; then pushes, or asks whether to push. */
    private void gitCommitNewCallBack(ClosedCallBackEvent e) {
        JSONObject ctx = context();
        JSONObject ret = JSON.parseObject(String.valueOf(e.getReturnData()));
        List<String> files = ret.getJSONArray("files") == null || ret.getJSONArray("files").isEmpty()
                ? List.of(filesPath(ctx)) : ret.getJSONArray("files").toJavaList(String.class);
        String annotation = ret.getString("annotation");
        if (StringUtils.isBlank(annotation)) {
            view().showTipNotification(text("请填写提交说明。", "GitAppPluginProxy_2"));
            return;
        }
        Map<String, Object> res = GitOperationUtils.commit(ctx.getString("personal"), files, annotation, ctx.getString("username"));
        if (!Boolean.TRUE.equals(res.get("success"))) {
            view().showErrorNotification(String.format(text("提交失败：%s。", "BizPageListPlugin_20"), res.get("message")));
            return;
        }
        if ("nochange".equals(res.get("message"))) {
            view().showMessage(text("内容没有变化,无需提交。", "BizPageListPlugin_17"));
        } else if ("commitandpush".equals(ctx.getString("operatekey"))) {
            push(ctx);
        } else {
            view().showConfirm(text("提交成功，是否推送至远程仓库？", "GitAppPluginProxy_3"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("gitCommitAndPushConfirmBack", plugin));
        }
    }

    /** The push form shows the commits the remote does not have yet. */
    private void startPush(JSONObject ctx, String passWord) throws Exception {
        List<String> commits = GitOperationUtil.unpushedCommits(ctx.getString("personal"), ctx.getString("gitbranch"),
                ctx.getString("username"), passWord);
        if (commits.isEmpty()) {
            view().showMessage(text("没有需要推送的内容。", "GitOperationUtil_5"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PUSH);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", ctx.getString("bizappid"));
        parameter.setCustomParam("commits", commits);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPushNewCallBack"));
        view().showForm(parameter);
    }

    private void push(JSONObject ctx) {
        String state = GitOperationUtil.pushBranch(ctx.getString("personal"), ctx.getString("gitbranch"),
                ctx.getString("username"), passWord(ctx));
        if ("success".equals(state)) {
            view().showSuccessNotification(text("推送成功。", "GitOperationUtil_7"));
        } else if ("uptodate".equals(state)) {
            view().showMessage(text("没有需要推送的内容。", "GitOperationUtil_5"));
        } else if ("rejected".equals(state)) {
            view().showTipNotification(text("推送失败，远程仓库有新的提交，请先更新。", "GitAppPluginProxy_4"));
        } else {
            view().showErrorNotification(String.format(text("推送失败：%s", "GitOperationUtil_6"), state));
        }
    }

    /** Pulls; conflicts open the conflict form, changes the pull-update form. */
    private void pull(JSONObject ctx, String passWord) {
        JSONObject res = GitOperationUtil.pull(ctx.getString("personal"), ctx.getString("gitbranch"),
                ctx.getString("gitrootpath"), ctx.getString("username"), passWord);
        String result = res.getString("result");
        if ("conflict".equals(result)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORM_PULL_CONFLICT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("bizappid", ctx.getString("bizappid"));
            parameter.setCustomParam("files", res.getJSONArray("files"));
            parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullConflictCallBack"));
            view().showForm(parameter);
        } else if ("error".equals(result)) {
            view().showErrorNotification(String.format(text("更新失败：%s", "GitOperationUtil_1"), res.getString("message")));
        } else {
            showPullUpdate(ctx, res.getJSONArray("files").toJavaList(String.class));
        }
    }

    /** Shows the files a pull changed; the form returns what to do with them (gitPullUpdateMetaCallBack). */
    private void showPullUpdate(JSONObject ctx, List<String> files) {
        if (files.isEmpty()) {
            view().showMessage(text("当前已是最新版本。", "GitAppPluginProxy_5"));
            return;
        }
        GitContext context = new GitContext();
        context.setBizAppId(ctx.getString("bizappid"));
        context.setSessionId(ctx.getString("sessionid"));
        context.setFiles(files);
        context.setPullUpdate(Boolean.TRUE);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PULL_UPDATE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("gitContext", JSON.toJSONString(context));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullUpdateMetaCallBack"));
        view().showForm(parameter);
    }

    /**
     * Settles each conflicting file with the working copy's side ("ours") or the remote's
     * ("theirs"), commits the merge, and goes on as after a pull. Closed with no side for a file
     * (or with no data), the pull's merge is undone, so the next pull offers the conflict again.
     */
    private void gitPullConflictCallBack(ClosedCallBackEvent e) {
        JSONObject ctx = context();
        JSONObject ret = e.getReturnData() == null ? null : JSON.parseObject(String.valueOf(e.getReturnData()));
        String side = ret == null ? null : ret.getString("resolve");
        JSONObject perFile = ret == null ? null : ret.getJSONObject("files");
        try (Git git = Git.open(new File(ctx.getString("personal")))) {
            ObjectId before = git.getRepository().resolve("HEAD");
            Map<String, String> choices = new LinkedHashMap<>();
            for (String file : git.status().call().getConflicting()) {
                String choice = perFile != null && perFile.getString(file) != null ? perFile.getString(file) : side;
                if (!"ours".equals(choice) && !"theirs".equals(choice)) {
                    GitOperationUtil.abortMerge(git);
                    view().showTipNotification(String.format(text("未选择冲突文件%s的处理方式，本次更新已取消。", "GitAppPluginProxy_6"), file));
                    return;
                }
                choices.put(file, choice);
            }
            for (Map.Entry<String, String> c : choices.entrySet()) {
                git.checkout().setStage("ours".equals(c.getValue()) ? CheckoutCommand.Stage.OURS : CheckoutCommand.Stage.THEIRS)
                        .addPath(c.getKey()).call();
                git.add().addFilepattern(c.getKey()).call();
            }
            PersonIdent who = new PersonIdent(ctx.getString("username"), "");
            git.commit().setMessage("Merge remote-tracking branch 'origin/" + ctx.getString("gitbranch") + "'")
                    .setAuthor(who).setCommitter(who).call();
            showPullUpdate(ctx, GitOperationUtil.changedBetween(git.getRepository(), before,
                    git.getRepository().resolve("HEAD"), ctx.getString("gitrootpath")));
        } catch (Exception ex) {
            log.error(ex);
            view().showErrorNotification(String.format(text("更新失败：%s", "GitOperationUtil_1"), ex.getMessage()));
        }
    }

    /** Exports the app; the revert form shows what differs from the last commit. */
    private void startRestore(JSONObject ctx) throws Exception {
        List<String> files = GitOperationUtil.exportApp(ctx.getString("bizappid"), ctx.getString("personal"),
                ctx.getString("gitrootpath"));
        if (files.isEmpty()) {
            view().showMessage(text("内容没有变化，无需还原。", "GitAppPluginProxy_7"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_RESTORE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", ctx.getString("bizappid"));
        parameter.setCustomParam("files", files);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitRestoreCallBack"));
        view().showForm(parameter);
    }

    /** Puts the chosen files (all when none) back as last committed and reads them into the metadata. */
    private void gitRestoreCallBack(ClosedCallBackEvent e) {
        JSONObject ctx = context();
        JSONObject ret = JSON.parseObject(String.valueOf(e.getReturnData()));
        List<String> files = ret == null || ret.getJSONArray("files") == null ? new ArrayList<>()
                : ret.getJSONArray("files").toJavaList(String.class);
        try {
            GitOperationUtil.restore(ctx.getString("personal"), ctx.getString("gitrootpath"), files);
            GitOperationUtil.importApp(ctx.getString("bizappid"), ctx.getString("personal"), ctx.getString("gitrootpath"));
            view().showSuccessNotification(text("还原成功。", "GitOperationUtil_3"));
        } catch (Exception ex) {
            log.error(ex);
            view().showErrorNotification(String.format(text("Git操作失败：%s", "GitOperationUtil_4"), ex.getMessage()));
        }
    }

    /** Confirmed: clones the remote into the missing working copy, then runs the waiting operation. */
    private void gitOperateCallBack() {
        JSONObject ctx = context();
        String pending = cache().get(KEY_PENDING);
        cache().remove(KEY_PENDING);
        if (ctx == null || pending == null) {
            return;
        }
        try {
            GitOperationUtil.cloneRepository(ctx.getString("giturl"), ctx.getString("gitbranch"), ctx.getString("personal"),
                    ctx.getString("username"), passWord(ctx));
        } catch (Exception ex) {
            log.error(ex);
            view().showErrorNotification(String.format(text("拉取远程仓库失败：%s", "GitAppPluginProxy_8"), ex.getMessage()));
            return;
        }
        gitOperate(JSON.parseObject(pending));
    }

    /**
     * The account typed {"username", "password", "ischecked"}: checked against the app's remote,
     * kept for the session (the user's encoded name), sent to the browser when it is to be
     * remembered, and the waiting operation runs with it.
     */
    private void gitLoginInfoCallBack(String returnData) {
        JSONObject login = JSON.parseObject(returnData);
        String pending = cache().get(KEY_PENDING);
        if (login == null || pending == null) {
            return;
        }
        JSONObject arg = JSON.parseObject(pending);
        String userName = login.getString("username");
        String passWord = login.getString("password");
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
            view().showTipNotification(text("请输入Git账号和密码。", "GitAppPluginProxy_9"));
            return;
        }
        DynamicObject setting = GitOperationUtil.getSettingOrTip(settingAppId(arg), userName, view());
        if (setting == null) {
            return;
        }
        try {
            GITCodeHostingServiceImpl.checkRemoteAccount(setting.getString("giturl"), userName, passWord);
        } catch (Exception ex) {
            log.error(ex);
            view().showTipNotification(String.format(text("远程仓库连接异常，无法连接“%s”。", "GITLoginPlugin_9"), ex.getMessage()));
            return;
        }
        cache().remove(KEY_PENDING);
        String sessionId = Encrypters.encode(userName);
        new UserCacheInfo().putUserInfo(sessionId, userName, passWord);
        if (Boolean.TRUE.equals(login.getBoolean("ischecked"))) {
            JSONObject save = new JSONObject();
            save.put("sessionid", sessionId);
            view().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", save);
        }
        arg.put("gitmsg", sessionId);
        gitOperate(arg);
    }
}
