/*
 * Saves the files a pull brought into the app's working-copy folder to the app's export folder.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.GitOperateUtil;

public class GitSaveFileHandler {

    private static final Log log = LogFactory.getLog(GitSaveFileHandler.class);

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Copies each file of the context (repository-relative, under the app's root path) to the
     * same place relative to the root path in the export folder.
     */
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        String path = GitOperateUtil.getPath(context.getBizAppId());
        // Without an export folder for the app, nothing is copied.
        if (path == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先配置导出路径。", "BizAppListPlugin_76",
                    BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String userName = GitOperationUtil.decodeUser(context.getSessionId());
        DynamicObject setting = GitOperationUtil.getSettingOrTip(context.getBizAppId(), userName, plugin.getView());
        // getSettingOrTip has already shown its tip when no setting exists.
        if (setting == null) {
            return;
        }
        String personal = GitOperationUtil.getPersonalGitRepository(setting.getString("gitrepository"), userName);
        // The app's folder inside the user's working copy; only files under it are saved.
        Path root = GitOperationUtil.appFolder(personal, setting.getString("gitrootpath")).toPath();
        int saved = 0;
        try {
            for (String file : context.getFiles()) {
                Path source = new File(personal, file).toPath();
                // Skips missing paths (a file the pull deleted keeps its old export copy),
                // folders, and files outside the app folder, none of which is counted.
                if (!Files.isRegularFile(source) || !source.startsWith(root)) {
                    continue;
                }
                // Example: working copy /r/alice, root path apps/x, file apps/x/pages/a.json gives
                // target <export>/pages/a.json.
                Path target = new File(path).toPath().resolve(root.relativize(source).toString());
                // Creating the parent folders lets copies into new sub-folders succeed.
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                saved++;
            }
            // The count covers copied files only, so it can be below the number of files listed.
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已保存%1$s个文件至%2$s。",
                    "GitSaveFileHandler_0", BOS_DEVPORTAL_PLUGIN), saved, path));
        } catch (Exception e) {
            // A failure stops the loop; files copied before it stay in the export folder and no
            // count is shown.
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败，%s。",
                    "BizAppListPlugin_71", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
        }
    }
}
