/*
 * Host stand-in for an SVN server on this machine: a file:// repository (SVNKit) served the way
 * svnserve serves one with a password-db. When the repository's conf/passwd lists users under
 * [users] ("name = password"), anyone may read, but a commit and a login check (testConnection)
 * need one of those users with its password; otherwise SVN answers "Authentication required".
 * A repository whose conf/passwd lists nobody is open to all. For the runner: a repository made
 * anew with its users, the files under a URL.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.ISVNWorkspaceMediator;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public final class LocalSvn extends FSRepositoryFactory {
    private static boolean served;

    /** file:// URLs are served by this stand-in from now on. */
    public static synchronized void setup() {
        if (!served) {
            registerRepositoryFactory("^file://.*$", new LocalSvn());
            served = true;
        }
    }

    /** Makes (anew) a repository at dir whose users are "name=password" words; returns its URL. */
    public static String create(String dir, List<String> users) throws SVNException, IOException {
        setup();
        File root = new File(dir).getAbsoluteFile();
        if (root.exists()) {
            LocalGit.remove(root.getPath());
        }
        SVNURL url = SVNRepositoryFactory.createLocalRepository(root, true, false);
        StringBuilder passwd = new StringBuilder("[users]\n");
        for (String u : users) {
            int eq = u.indexOf('=');
            passwd.append(u, 0, eq).append(" = ").append(u.substring(eq + 1)).append('\n');
        }
        Files.write(new File(root, "conf/passwd").toPath(), passwd.toString().getBytes(StandardCharsets.UTF_8));
        return url.toString();
    }

    /** The files under a URL at the head: "path rN" each, N the revision that last changed it. */
    public static String list(String url) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        try {
            StringBuilder sb = new StringBuilder("head r" + repository.getLatestRevision());
            list(repository, "", sb);
            return sb.toString();
        } finally {
            repository.closeSession();
        }
    }

    private static void list(SVNRepository repository, String dir, StringBuilder sb) throws SVNException {
        for (Object o : repository.getDir(dir, -1, null, (java.util.Collection<?>) null)) {
            SVNDirEntry entry = (SVNDirEntry) o;
            String path = dir.isEmpty() ? entry.getName() : dir + "/" + entry.getName();
            if (entry.getKind() == SVNNodeKind.DIR) {
                list(repository, path, sb);
            } else {
                sb.append("\n  ").append(path).append(" r").append(entry.getRevision());
            }
        }
    }

    @Override
    protected SVNRepository createRepositoryImpl(SVNURL url, ISVNSession session) {
        return new Served(url, session);
    }

    /** The users of the repository at root: name -> password. */
    static Map<String, String> users(File root) {
        Map<String, String> users = new LinkedHashMap<>();
        File passwd = new File(root, "conf/passwd");
        if (!passwd.isFile()) {
            return users;
        }
        try {
            boolean inUsers = false;
            for (String line : Files.readAllLines(passwd.toPath(), StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (l.startsWith("[")) {
                    inUsers = "[users]".equals(l);
                } else if (inUsers && !l.startsWith("#") && l.contains("=")) {
                    users.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return users;
    }

    private static final class Served extends FSRepository {
        Served(SVNURL url, ISVNSession session) {
            super(url, session);
        }

        private void checkLogin() throws SVNException {
            SVNURL root = getRepositoryRoot(true);
            Map<String, String> users = users(new File(root.getPath()));
            if (users.isEmpty()) {
                return;
            }
            String realm = "<" + root + "> " + root.getPath();
            ISVNAuthenticationManager auth = getAuthenticationManager();
            SVNAuthentication given = auth == null ? null : auth.getFirstAuthentication(ISVNAuthenticationManager.PASSWORD, realm, root);
            if (given instanceof SVNPasswordAuthentication) {
                SVNPasswordAuthentication p = (SVNPasswordAuthentication) given;
                String password = p.getPasswordValue() == null ? null : new String(p.getPasswordValue());
                if (password != null && password.equals(users.get(p.getUserName()))) {
                    return;
                }
            }
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED,
                    "Authentication required for ''{0}''", realm));
        }

        @Override
        public void testConnection() throws SVNException {
            super.testConnection();
            checkLogin();
        }

        @Override
        protected ISVNEditor getCommitEditorInternal(Map locks, boolean keepLocks, SVNProperties revProps,
                ISVNWorkspaceMediator mediator) throws SVNException {
            checkLogin();
            return super.getCommitEditorInternal(locks, keepLocks, revProps, mediator);
        }
    }
}
