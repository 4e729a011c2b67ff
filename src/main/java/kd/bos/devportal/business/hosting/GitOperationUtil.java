/*
 * Git for an app's metadata: the user's working copy of the app's Git setting (a clone of the
 * remote), the export of the app's metadata into it, commit, push, pull and revert through JGit,
 * and the older Git flow of the app list (login popup, commit, push with its conflict confirm).
 * The app's Git setting is its svnmanage record of type git; the working copy is the setting's
 * local folder plus the Git user's name, and the app's files sit under the setting's root path.
 */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitOperateUtil;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathFilter;

public class GitOperationUtil {

    private static final Log log = LogFactory.getLog(GitOperationUtil.class);

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /** The login form; it returns the account typed. */
    public static final String FORM_LOGIN = "bos_devp_gitinfo";
    /** The old flow's choice of the pages and scripts to commit. */
    public static final String FORM_CHOOSE_FILE = "bos_devp_gitchoosefile";
    /** The old flow's check-in form after a login from the app's commit. */
    public static final String FORM_CHECK_IN = "bos_devp_gitcheckin";

    // Page-cache keys the app list reads when it offers a conflict for resolution.
    public static final String KEY_PROJECT_URL = "projecturl";
    public static final String KEY_GIT_URL = "giturl";
    public static final String KEY_GIT_REPOSITORY = "gitrepository";
    public static final String KEY_GIT_BRANCH = "gitbranch";
    public static final String KEY_GIT_ROOT_PATH = "gitrootpath";
    public static final String KEY_BIZ_APP_ID = "bizappid";
    public static final String KEY_PERSONAL_REPOSITORY = "personalgitrepository";
    public static final String KEY_FILE_ARR = "arr";
    public static final String KEY_USER_NAME = "username";
    public static final String KEY_PASS_WORD = "password";
    public static final String KEY_OPERATE_KEY = "gitoperatekey";
    /** Page-cache key the app list writes with the pages, scripts and message of an old-flow commit. */
    public static final String KEY_COMMIT_PARAMS = "commitParams";

    private GitOperationUtil() {
    }

    // ---- the working copy

    /** The user's own working copy under the setting's local folder: <folder>/<user>. */
    public static String getPersonalGitRepository(String gitRepository, String userName) {
        if (StringUtils.isBlank(userName)) {
            return gitRepository;
        }
        return gitRepository + File.separator + userName;
    }

    /** The short names of the remote's branches. */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
        List<String> branches = new ArrayList<>();
        for (Ref ref : Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                .setCredentialsProvider(credentials(userName, passWord)).call()) {
            branches.add(Repository.shortenRefName(ref.getName()));
        }
        return branches;
    }

    public static CredentialsProvider credentials(String userName, String passWord) {
        return new UsernamePasswordCredentialsProvider(userName == null ? "" : userName, passWord == null ? "" : passWord);
    }

    /**
     * The app's Git setting as the Git management form saved it: in multi-parallel mode the user's
     * own, otherwise the shared one (blank user).
     */
    public static DynamicObject getSetting(String bizAppId, String userName) {
        QFilter filter = new QFilter("bizappid", "=", bizAppId);
        if (DevportalCommonUtil.isGitMultiParallel()) {
            if (StringUtils.isBlank(userName)) {
                return null;
            }
            filter.and(new QFilter("gitusername", "=", userName));
        } else {
            filter.and(new QFilter("gitusername", "=", "").or(new QFilter("gitusername", "=", " ")));
        }
        filter.and(new QFilter("managetype", "=", "git"));
        DynamicObject[] settings = BusinessDataServiceHelper.load("svnmanage",
                "id,giturl,gitrepository,gitbranch,gitrootpath,gitusername", new QFilter[]{filter});
        return settings.length > 0 ? settings[0] : null;
    }

    /** The user of a session id, or null when it is not one. */
    public static String decodeUser(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        try {
            return Encrypters.decode(sessionId);
        } catch (RuntimeException e) {
            log.error("session decode error", e);
            return null;
        }
    }

    /** The decoded password of a session's cached account, or null when nobody logged in. */
    public static String cachedPassWord(String sessionId) {
        JSONObject info = new UserCacheInfo().getUserInfo(sessionId);
        if (info == null || info.getString("password") == null) {
            return null;
        }
        return Encrypters.decode(info.getString("password"));
    }

    public static boolean hasWorkingCopy(String personalGitRepository) {
        return new File(personalGitRepository, ".git").exists();
    }

    /** Clones the remote's branch into the working copy folder. */
    public static void cloneRepository(String gitUrl, String gitBranch, String personalGitRepository, String userName,
            String passWord) throws GitAPIException {
        try (Git git = Git.cloneRepository().setURI(gitUrl).setBranch(gitBranch)
                .setDirectory(new File(personalGitRepository)).setCredentialsProvider(credentials(userName, passWord)).call()) {
            log.info("cloned {} into {}", gitUrl, personalGitRepository);
        }
    }

    /** The folder of the app's files in the working copy. */
    public static File appFolder(String personalGitRepository, String gitRootPath) {
        return new File(personalGitRepository, gitRootPath.replace('/', File.separatorChar));
    }

    /**
     * Writes the app's metadata (the app and each of its pages) into its folder of the working
     * copy, dropping files of pages that no longer exist, and returns the paths Git sees changed
     * there.
     */
    public static List<String> exportApp(String bizAppId, String personalGitRepository, String gitRootPath) throws Exception {
        File folder = appFolder(personalGitRepository, gitRootPath);
        Path fresh = Files.createTempDirectory("gitexport");
        try {
            GitOperateUtil.exportAppFile(bizAppId, fresh.toString());
            for (DynamicObject page : BusinessDataServiceHelper.load("bos_formmeta", "id",
                    new QFilter[]{new QFilter("bizappid", "=", bizAppId)})) {
                GitOperateUtil.exportFormMetadata(page.getString("id"), fresh.toString());
            }
            sync(fresh, folder.toPath());
        } finally {
            deleteTree(fresh);
        }
        return changedFiles(personalGitRepository, gitRootPath);
    }

    /** The folder of a business cloud's file among its base app's files: <root path>/cloud. */
    public static String cloudPath(String gitRootPath) {
        return gitRootPath + "/cloud";
    }

    /**
     * Writes a business cloud's file (cloud/<number>.json) among its base app's files in the
     * working copy and returns the paths Git sees changed in the cloud's folder.
     */
    public static List<String> exportCloud(String bizCloudId, String personalGitRepository, String gitRootPath) throws Exception {
        GitOperateUtil.exportCloudFile(bizCloudId, appFolder(personalGitRepository, gitRootPath).getPath());
        return changedFiles(personalGitRepository, cloudPath(gitRootPath));
    }

    /**
     * Copies the fresh export into the folder; in each sub-folder the export wrote, files it did
     * not write (pages deleted since) are removed. Other files of the folder are left alone.
     */
    private static void sync(Path fresh, Path folder) throws IOException {
        Files.createDirectories(folder);
        try (Stream<Path> subs = Files.list(fresh)) {
            for (Path sub : (Iterable<Path>) subs::iterator) {
                Path old = folder.resolve(sub.getFileName().toString());
                if (!Files.isDirectory(sub) || !Files.isDirectory(old)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(old)) {
                    for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                        if (!Files.exists(sub.resolve(old.relativize(p).toString()))) {
                            Files.delete(p);
                        }
                    }
                }
            }
        }
        try (Stream<Path> files = Files.walk(fresh)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = folder.resolve(fresh.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> all = Files.walk(root)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** The uncommitted changes (modified, added, removed, untracked) under the root path. */
    public static List<String> changedFiles(String personalGitRepository, String gitRootPath) throws IOException, GitAPIException {
        try (Git git = Git.open(new File(personalGitRepository))) {
            Status status = git.status().addPath(gitRootPath).call();
            Set<String> files = new LinkedHashSet<>(status.getUncommittedChanges());
            files.addAll(status.getUntracked());
            return new ArrayList<>(files);
        }
    }

    /** Puts the given files (all under the root path when none) back as the last commit has them. */
    public static void restore(String personalGitRepository, String gitRootPath, List<String> files) throws IOException, GitAPIException {
        List<String> paths = files == null || files.isEmpty() ? List.of(gitRootPath) : files;
        try (Git git = Git.open(new File(personalGitRepository))) {
            Set<String> untracked = git.status().addPath(gitRootPath).call().getUntracked();
            git.reset().setRef("HEAD").addPath(gitRootPath).call();
            for (String p : paths) {
                if (untracked.contains(p)) {
                    Files.deleteIfExists(Paths.get(personalGitRepository, p));
                } else {
                    git.checkout().setStartPoint("HEAD").addPath(p).call();
                }
            }
        }
    }

    /** Reads the app's files from the working copy into the metadata. */
    public static void importApp(String bizAppId, String personalGitRepository, String gitRootPath) throws Exception {
        GitOperateUtil.importAppFiles(bizAppId, appFolder(personalGitRepository, gitRootPath).getPath());
    }

    /**
     * Pulls the branch. Returns the result: "conflict" with the conflicting files, "success" with
     * the files under the root path that the pull changed, or "error" with the message.
     */
    public static JSONObject pull(String personalGitRepository, String gitBranch, String gitRootPath, String userName,
            String passWord) {
        JSONObject res = new JSONObject();
        try (Git git = Git.open(new File(personalGitRepository))) {
            ObjectId before = git.getRepository().resolve("HEAD");
            PullResult result = git.pull().setRemote("origin").setRemoteBranchName(gitBranch)
                    .setCredentialsProvider(credentials(userName, passWord)).call();
            MergeResult merge = result.getMergeResult();
            if (merge != null && merge.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                res.put("result", "conflict");
                res.put("files", new ArrayList<>(merge.getConflicts().keySet()));
            } else if (!result.isSuccessful()) {
                res.put("result", "error");
                res.put("message", merge == null ? String.valueOf(result) : String.valueOf(merge.getMergeStatus()));
            } else {
                res.put("result", "success");
                res.put("files", changedBetween(git.getRepository(), before, git.getRepository().resolve("HEAD"), gitRootPath));
            }
        } catch (IOException | GitAPIException e) {
            log.error(e);
            res.put("result", "error");
            res.put("message", e.getMessage());
        }
        return res;
    }

    /**
     * Undoes a merge a pull left with conflicts, as git merge --abort does: the paths the merge
     * staged or left conflicting go back to the last commit (files it brought in are removed) and
     * the merge state is cleared; changes that were not staged before the pull stay.
     */
    public static void abortMerge(Git git) throws IOException, GitAPIException {
        Repository repository = git.getRepository();
        Status status = git.status().call();
        Set<String> paths = new LinkedHashSet<>(status.getConflicting());
        paths.addAll(status.getAdded());
        paths.addAll(status.getChanged());
        paths.addAll(status.getRemoved());
        if (!paths.isEmpty()) {
            ResetCommand reset = git.reset().setRef("HEAD");
            paths.forEach(reset::addPath);
            reset.call();
        }
        DirCache index = repository.readDirCache();
        for (String p : paths) {
            if (index.getEntry(p) != null) {
                git.checkout().setStartPoint("HEAD").addPath(p).call();
            } else {
                Files.deleteIfExists(new File(repository.getWorkTree(), p).toPath());
            }
        }
        repository.writeMergeHeads(null);
        repository.writeMergeCommitMsg(null);
    }

    /** The files under the root path that differ between two commits. */
    public static List<String> changedBetween(Repository repository, ObjectId from, ObjectId to, String gitRootPath)
            throws IOException {
        List<String> files = new ArrayList<>();
        if (to == null || to.equals(from)) {
            return files;
        }
        try (ObjectReader reader = repository.newObjectReader(); RevWalk walk = new RevWalk(repository);
                Git git = new Git(repository)) {
            CanonicalTreeParser newTree = new CanonicalTreeParser(null, reader, walk.parseCommit(to).getTree());
            CanonicalTreeParser oldTree = new CanonicalTreeParser();
            if (from != null) {
                oldTree.reset(reader, walk.parseCommit(from).getTree());
            }
            for (DiffEntry d : git.diff().setOldTree(oldTree).setNewTree(newTree)
                    .setPathFilter(PathFilter.create(gitRootPath)).call()) {
                files.add(d.getChangeType() == DiffEntry.ChangeType.DELETE ? d.getOldPath() : d.getNewPath());
            }
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
        return files;
    }

    /**
     * Pushes the branch. Returns "success", "uptodate", "rejected" (the remote has commits the
     * working copy lacks) or the error message.
     */
    public static String pushBranch(String personalGitRepository, String gitBranch, String userName, String passWord) {
        try (Git git = Git.open(new File(personalGitRepository))) {
            String ref = "refs/heads/" + gitBranch;
            String state = "uptodate";
            for (PushResult result : git.push().setRemote("origin").setRefSpecs(new RefSpec(ref + ":" + ref))
                    .setCredentialsProvider(credentials(userName, passWord)).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    switch (update.getStatus()) {
                        case OK:
                            state = "success";
                            break;
                        case UP_TO_DATE:
                            break;
                        case REJECTED_NONFASTFORWARD:
                        case REJECTED_REMOTE_CHANGED:
                            return "rejected";
                        default:
                            return update.getStatus() + (update.getMessage() == null ? "" : " " + update.getMessage());
                    }
                }
            }
            return state;
        } catch (IOException | GitAPIException e) {
            log.error(e);
            return e.getMessage();
        }
    }

    /** The commits of the branch that the remote does not have yet (after a fetch), newest first. */
    public static List<String> unpushedCommits(String personalGitRepository, String gitBranch, String userName,
            String passWord) throws IOException, GitAPIException {
        List<String> commits = new ArrayList<>();
        try (Git git = Git.open(new File(personalGitRepository))) {
            git.fetch().setRemote("origin").setCredentialsProvider(credentials(userName, passWord)).call();
            Repository repository = git.getRepository();
            ObjectId local = repository.resolve("refs/heads/" + gitBranch);
            ObjectId remote = repository.resolve("refs/remotes/origin/" + gitBranch);
            if (local == null) {
                return commits;
            }
            Iterable<RevCommit> history = remote == null ? git.log().add(local).call() : git.log().addRange(remote, local).call();
            for (RevCommit c : history) {
                commits.add(c.getId().abbreviate(7).name() + " " + c.getShortMessage());
            }
        }
        return commits;
    }

    // ---- the older flow of the app list

    /**
     * Asks which pages and scripts to commit; the choice comes back to the app list under
     * gitChooseFileCallBack, which starts the operation.
     */
    public static void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_CHOOSE_FILE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(KEY_BIZ_APP_ID, id);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam(KEY_OPERATE_KEY, operateKey);
        parameter.setCustomParam("gitmsg", sessionId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitChooseFileCallBack"));
        plugin.getView().showForm(parameter);
    }

    /** The app's Git setting of the user, or null after the tip that the app has none. */
    public static DynamicObject getSettingOrTip(String bizAppId, String userName, IFormView view) {
        DynamicObject setting = getSetting(bizAppId, userName);
        if (setting == null) {
            view.showTipNotification(ResManager.loadKDString("当前应用未配置Git信息，请先在代码管理中配置。",
                    "GitOperationUtil_0", BOS_DEVPORTAL_PLUGIN));
        }
        return setting;
    }

    /**
     * Starts an operation of the older flow: with the session's cached account it runs at once,
     * otherwise the login form opens and its result (gitlogincallback) runs it.
     */
    public static void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        String userName = decodeUser(sessionId);
        DynamicObject setting = getSettingOrTip(id, userName, plugin.getView());
        if (setting == null) {
            return;
        }
        String passWord = cachedPassWord(sessionId);
        if (passWord == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORM_LOGIN);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(KEY_GIT_URL, setting.getString(KEY_GIT_URL));
            parameter.setCustomParam(KEY_GIT_REPOSITORY, setting.getString(KEY_GIT_REPOSITORY));
            parameter.setCustomParam(KEY_GIT_BRANCH, setting.getString(KEY_GIT_BRANCH));
            parameter.setCustomParam(KEY_GIT_ROOT_PATH, setting.getString(KEY_GIT_ROOT_PATH));
            parameter.setCustomParam(KEY_BIZ_APP_ID, id);
            parameter.setCustomParam(KEY_OPERATE_KEY, operateKey);
            parameter.setCustomParam("gitoperateid", id);
            parameter.setCustomParam("gitoperatetype", type);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "gitlogincallback"));
            plugin.getView().showForm(parameter);
            return;
        }
        gitOperate(id, setting.getString(KEY_GIT_URL), setting.getString(KEY_GIT_REPOSITORY), setting.getString(KEY_GIT_BRANCH),
                setting.getString(KEY_GIT_ROOT_PATH), null, userName, passWord, operateKey, id, type, plugin);
    }

    /**
     * Runs an operation of the older flow on the user's working copy (cloned first when missing):
     * commit (the pages, scripts and message the app list cached under commitParams), push,
     * update (pull, then the metadata) and revert.
     */
    public static void gitOperate(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
            String personalGitRepository, String userName, String passWord, String gitOperateKey, String gitOperateId,
            String gitOperateType, AbstractFormPlugin plugin) {
        String personal = StringUtils.isBlank(personalGitRepository)
                ? getPersonalGitRepository(gitRepository, userName) : personalGitRepository;
        IPageCache cache = plugin.getView().getPageCache();
        cache.put(KEY_OPERATE_KEY, gitOperateKey);
        try {
            if (!hasWorkingCopy(personal)) {
                cloneRepository(gitUrl, gitBranch, personal, userName, passWord);
            }
            if ("commit".equals(gitOperateKey)) {
                commitByParams(bizAppId, personal, gitRootpath, userName, cache.get(KEY_COMMIT_PARAMS), plugin);
            } else if ("push".equals(gitOperateKey)) {
                JSONArray fileArray = new JSONArray();
                if (Boolean.TRUE.equals(beforePush(fileArray, gitUrl, personal, gitBranch, gitRootpath, gitOperateId,
                        gitOperateType, plugin, userName, passWord))) {
                    push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personal, personal + File.separator + ".git",
                            userName, passWord, gitOperateType, plugin, fileArray);
                }
            } else if ("update".equals(gitOperateKey)) {
                JSONObject res = pull(personal, gitBranch, gitRootpath, userName, passWord);
                if ("conflict".equals(res.getString("result"))) {
                    offerConflict(plugin, gitUrl, gitRepository, gitBranch, gitRootpath, bizAppId, personal,
                            res.getJSONArray("files"), userName, passWord, "update");
                } else if ("error".equals(res.getString("result"))) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败：%s",
                            "GitOperationUtil_1", BOS_DEVPORTAL_PLUGIN), res.getString("message")));
                } else {
                    importApp(bizAppId, personal, gitRootpath);
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "GitOperationUtil_2",
                            BOS_DEVPORTAL_PLUGIN));
                }
            } else if ("revert".equals(gitOperateKey)) {
                restore(personal, gitRootpath, null);
                importApp(bizAppId, personal, gitRootpath);
                plugin.getView().showSuccessNotification(ResManager.loadKDString("还原成功。", "GitOperationUtil_3",
                        BOS_DEVPORTAL_PLUGIN));
            }
        } catch (Exception e) {
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("Git操作失败：%s",
                    "GitOperationUtil_4", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
        }
    }

    /** Exports what commitParams names (the app and/or its pages) and commits it with its message. */
    private static void commitByParams(String bizAppId, String personal, String gitRootpath, String userName,
            String commitParams, AbstractFormPlugin plugin) throws Exception {
        JSONObject params = commitParams == null ? new JSONObject() : JSONObject.parseObject(commitParams);
        exportApp(bizAppId, personal, gitRootpath);
        List<String> files = changedFiles(personal, gitRootpath);
        if (files.isEmpty()) {
            plugin.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17",
                    BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String annotation = params.getString("annotation");
        java.util.Map<String, Object> res = GitOperationUtils.commit(personal, List.of(gitRootpath),
                StringUtils.isBlank(annotation) ? "commit app metadata" : annotation, userName);
        if (Boolean.TRUE.equals(res.get("success"))) {
            plugin.getView().showMessage(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s。",
                    "BizPageListPlugin_20", BOS_DEVPORTAL_PLUGIN), res.get("message")));
        }
    }

    /**
     * Before a push: fetches, fills fileArray with the app's files in the commits to push, and
     * returns true when there is something to push and the remote has nothing the working copy
     * lacks. When it has, the conflict is offered (confirm confirmCallBack).
     */
    public static Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch,
            String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord) {
        try (Git git = Git.open(new File(personalGitRepository))) {
            git.fetch().setRemote("origin").setCredentialsProvider(credentials(userName, passWord)).call();
            Repository repository = git.getRepository();
            ObjectId local = repository.resolve("refs/heads/" + gitBranch);
            ObjectId remote = repository.resolve("refs/remotes/origin/" + gitBranch);
            if (local == null || local.equals(remote)) {
                plugin.getView().showMessage(ResManager.loadKDString("没有需要推送的内容。", "GitOperationUtil_5",
                        BOS_DEVPORTAL_PLUGIN));
                return false;
            }
            fileArray.addAll(changedBetween(repository, remote, local, gitRootpath));
            if (remote != null && git.log().addRange(local, remote).call().iterator().hasNext()) {
                offerConflict(plugin, gitUrl, null, gitBranch, gitRootpath, id, personalGitRepository, fileArray,
                        userName, passWord, "push");
                return false;
            }
            return true;
        } catch (IOException | GitAPIException e) {
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s",
                    "GitOperationUtil_6", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
            return false;
        }
    }

    /** Pushes the working copy's branch to the remote; a rejected push offers the conflict. */
    public static void push(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
            String personalGitRepository, String projectURL, String userName, String passWord, String type,
            AbstractFormPlugin plugin, JSONArray fileArray) {
        String state = pushBranch(personalGitRepository, gitBranch, userName, passWord);
        if ("success".equals(state) || "uptodate".equals(state)) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "GitOperationUtil_7",
                    BOS_DEVPORTAL_PLUGIN));
        } else if ("rejected".equals(state)) {
            offerConflict(plugin, gitUrl, gitRepository, gitBranch, gitRootpath, bizAppId, personalGitRepository, fileArray,
                    userName, passWord, "push");
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s",
                    "GitOperationUtil_6", BOS_DEVPORTAL_PLUGIN), state));
        }
    }

    /**
     * After a login from the app's commit: keeps the account for the session and opens the
     * check-in form, whose choice comes back under callback_app_git_check_in.
     */
    public static void commitByApp(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
            String sessionId, AbstractFormPlugin plugin, String userName, String passWord) {
        if (StringUtils.isNotBlank(sessionId) && StringUtils.isNotBlank(passWord)) {
            new UserCacheInfo().putUserInfo(sessionId, userName, passWord);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_CHECK_IN);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(KEY_BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(KEY_USER_NAME, userName);
        parameter.setCustomParam(KEY_PASS_WORD, passWord);
        parameter.setCustomParam("gitmsg", sessionId);
        parameter.setCustomParam("type", "app");
        parameter.setCustomParam(KEY_OPERATE_KEY, "commit");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "callback_app_git_check_in"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Offers a conflict for resolution: the app list's confirmCallBack reads these page-cache keys
     * and opens the resolve form on Yes.
     */
    public static void offerConflict(AbstractFormPlugin plugin, String gitUrl, String gitRepository, String gitBranch,
            String gitRootpath, String bizAppId, String personalGitRepository, List<Object> files, String userName,
            String passWord, String operateKey) {
        IPageCache cache = plugin.getView().getPageCache();
        cache.put(KEY_PROJECT_URL, personalGitRepository + File.separator + ".git");
        cache.put(KEY_GIT_URL, gitUrl);
        cache.put(KEY_GIT_REPOSITORY, gitRepository);
        cache.put(KEY_GIT_BRANCH, gitBranch);
        cache.put(KEY_GIT_ROOT_PATH, gitRootpath);
        cache.put(KEY_BIZ_APP_ID, bizAppId);
        cache.put(KEY_PERSONAL_REPOSITORY, personalGitRepository);
        cache.put(KEY_FILE_ARR, new JSONArray(files == null ? new ArrayList<>() : files).toJSONString());
        cache.put(KEY_USER_NAME, userName);
        cache.put(KEY_PASS_WORD, passWord);
        cache.put(KEY_OPERATE_KEY, operateKey);
        plugin.getView().showConfirm(ResManager.loadKDString("仓库存在冲突，是否解决冲突？", "GitOperationUtil_8",
                BOS_DEVPORTAL_PLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmCallBack", plugin));
    }

    /** Whether a deploy file stays out of the repository: hidden files (".x") and temporary ones ("x~", "x.tmp"). */
    public static boolean isIgnoreFile(String fileName) {
        if (fileName == null) {
            return true;
        }
        String name = fileName.substring(fileName.replace('\\', '/').lastIndexOf('/') + 1);
        return name.startsWith(".") || name.endsWith("~") || name.endsWith(".tmp");
    }
}
