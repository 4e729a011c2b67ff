/*
 * Stands in for the host platform: the designer's save of a metadata file to the app's Git working
 * folder. A page is written as the app's export folder's form/<number>.json (see GitOperateUtil);
 * with no export folder set there is nothing to write.
 */
package kd.bos.designer.dao;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.servicehelper.util.GitOperateUtil;

public class GitSaveMetadata {

    public void saveMetadataToRepository(String sessionId, String bizAppId, String id, String type) {
        String path = GitOperateUtil.getPath(bizAppId);
        if (path == null || !"page".equals(type)) {
            return;
        }
        try {
            GitOperateUtil.exportFormMetadata(id, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
