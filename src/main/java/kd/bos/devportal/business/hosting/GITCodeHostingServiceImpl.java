/*
 * The code-hosting side of Git: checks that an account can reach a remote repository.
 */
package kd.bos.devportal.business.hosting;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GITCodeHostingServiceImpl {

    private GITCodeHostingServiceImpl() {
    }

    /**
     * Lists the remote's refs with the account; a wrong account or address throws with the
     * transport's message ("not authorized", "timed out", ...).
     */
    public static void checkRemoteAccount(String gitUrl, String userName, String passWord) throws GitAPIException {
        Git.lsRemoteRepository().setRemote(gitUrl)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(
                        userName == null ? "" : userName, passWord == null ? "" : passWord))
                .call();
    }
}
