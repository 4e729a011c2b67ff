/*
 * Commits to a working copy, and brings the files a pull changed into the app's metadata.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitOperationUtils {

    private static final Log log = LogFactory.getLog(GitOperationUtils.class);

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private GitOperationUtils() {
    }

    /**
     * Stages the given repository-relative paths (files or folders, '/'-separated; removed files
     * too) and commits them as the user. Returns {"success": Boolean, "message": the commit id, or
     * "nochange" when nothing was staged, or the error}.
     */
    public static Map<String, Object> commit(String repoPath, List<String> relPaths, String message, String userName) {
        Map<String, Object> res = new HashMap<>(2);
        try (Git git = Git.open(new File(repoPath))) {
            for (String p : relPaths) {
                git.add().addFilepattern(p).call();
                git.add().setUpdate(true).addFilepattern(p).call();
            }
            Status status = git.status().call();
            if (status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty()) {
                res.put("success", Boolean.TRUE);
                res.put("message", "nochange");
                return res;
            }
            PersonIdent who = new PersonIdent(userName == null ? "" : userName, "");
            RevCommit commit = git.commit().setMessage(message).setAuthor(who).setCommitter(who).call();
            res.put("success", Boolean.TRUE);
            res.put("message", commit.getId().name());
        } catch (Exception e) {
            log.error(e);
            res.put("success", Boolean.FALSE);
            res.put("message", e.getMessage());
        }
        return res;
    }

    /** Reads the app's files of the session user's working copy into the metadata. */
    public static void updateMetadata(GitContext context, AbstractFormPlugin plugin) {
        String userName = GitOperationUtil.decodeUser(context.getSessionId());
        DynamicObject setting = GitOperationUtil.getSettingOrTip(context.getBizAppId(), userName, plugin.getView());
        if (setting == null) {
            return;
        }
        String personal = GitOperationUtil.getPersonalGitRepository(setting.getString("gitrepository"), userName);
        try {
            GitOperationUtil.importApp(context.getBizAppId(), personal, setting.getString("gitrootpath"));
            plugin.getView().showSuccessNotification(ResManager.loadKDString("元数据更新成功。", "GitOperationUtils_0",
                    BOS_DEVPORTAL_PLUGIN));
        } catch (Exception e) {
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("元数据更新失败：%s",
                    "GitOperationUtils_1", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
        }
    }
}
