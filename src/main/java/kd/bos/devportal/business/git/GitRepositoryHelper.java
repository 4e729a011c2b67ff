/*
 * Opens the Git repository of a working copy on this machine.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepositoryHelper {

    private GitRepositoryHelper() {
    }

    /** The repository whose working tree is the given folder (its .git folder must exist). */
    public static Repository openRepository(String workTreePath) throws IOException {
        return new FileRepositoryBuilder().setWorkTree(new File(workTreePath))
                .setGitDir(new File(workTreePath, ".git")).setMustExist(true).build();
    }
}
