/*
 * Tests the Git setting form, opened as a child of a plain page, against a bare remote that has
 * master and dev branches. filled() sets the remote URL, branch dev and repository dir/local;
 * saved() counts rows in the setting table. The tests check what OK does with a kept account,
 * without one, and with bad fields: switching the working copy to the branch, setting its origin
 * URL, saving and logging. The default URL and branch properties set by one test are cleared after
 * each test.
 */
package kd.bos.devportal.git;

import static kd.bos.devportal.git.GitFixture.child;
import static kd.bos.devportal.git.GitFixture.cloneTo;
import static kd.bos.devportal.git.GitFixture.last;
import static kd.bos.devportal.git.GitFixture.login;
import static kd.bos.devportal.git.GitFixture.remote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.stub.Database;
import kd.bos.stub.FormView;

/** The Git setting form of an app (GITManagePlugin). */
class GitManageTest {
    @TempDir
    Path dir;
    String url;

    @BeforeEach
    void setUp() throws Exception {
        GitFixture.appRows();
        url = "file://" + remote(dir, "dev");
    }

    @AfterEach
    void settings() {
        System.clearProperty("git.remote.url");
        System.clearProperty("git.branch");
    }

    private FormView filled(String... params) {
        FormView view = child("bos_devp_gitmanager_new", (Object[]) params);
        view.setValue("giturl", url, -1);
        view.setValue("gitbranch", "dev", -1);
        view.setValue("gitrepository", dir.resolve("local").toString(), -1);
        return view;
    }

    private static int saved() {
        return Database.rows("select fid from t_meta_svnmanage").size();
    }

    @Test
    void confirmChecksTheRemoteChecksOutTheBranchAndSavesWhatReopeningShows() throws Exception {
        // These properties supply the form's first values for URL and branch. The root path shown
        // is worked out from the app rows.
        System.setProperty("git.remote.url", url);
        System.setProperty("git.branch", "dev");
        // The working copy starts on master, so OK has to check out dev and point origin at the
        // form's URL.
        cloneTo(dir.resolve("remote.git").toString(), dir.resolve("local/alice"), "master").close();
        String sid = login("alice");
        FormView view = child("bos_devp_gitmanager_new", "bizappid", "app_gl", "gitmsg", sid);
        assertEquals(url, view.getModel().getValue("giturl"));
        assertEquals("dev", view.getModel().getValue("gitbranch"));
        assertEquals("datamodel/fin/1.5/main/gl/metadata", view.getModel().getValue("gitrootpath"));
        assertEquals(Boolean.FALSE, view.isVisible("setting"));
        // A trailing slash is entered on purpose; reopening shows the repository without it.
        view.setValue("gitrepository", dir.resolve("local") + "/", -1);
        view.click("btnok");

        assertEquals("gitmanage", view.getReturnData());
        assertTrue(view.isClosed());
        // The session id is written to the parent page cache under gitSessionId, where other forms
        // can read it.
        assertEquals(sid, view.getParent().getPageCache().get("gitSessionId"));
        try (Git git = Git.open(dir.resolve("local/alice").toFile())) {
            assertEquals("dev", git.getRepository().getBranch());
            assertEquals(url, git.getRepository().getConfig().getString("remote", "origin", "url"));
        }
        assertEquals(1, Database.rows("select fid from t_log_operation where fopkey = 'save'").size());

        FormView again = child("bos_devp_gitmanager_new", "bizappid", "app_gl", "gitmsg", sid);
        assertEquals(dir.resolve("local").toString(), again.getModel().getValue("gitrepository"));
        // On first open the setting button is set hidden; when a saved row exists, its visibility
        // is never set, so it reads null.
        assertNull(again.isVisible("setting"));
        again.setValue("gitrootpath", "datamodel/fin/1.5/main/gl/meta", -1);
        again.click("btnok");
        // A second OK updates the existing row instead of adding another one.
        assertEquals(1, saved());
        assertEquals("datamodel/fin/1.5/main/gl/meta", Database.rows("select fgitrootpath from t_meta_svnmanage").get(0).get("fgitrootpath"));
    }

    @Test
    void withoutAKeptAccountConfirmLogsInFirst() {
        String sid = login("bob");
        // bob is logged in but his session is not passed as gitmsg, so OK opens the login form
        // carrying the branch and saves nothing.
        FormView view = filled("bizappid", "app_gl");
        view.click("btnok");
        FormView loginForm = last(view);
        assertEquals("bos_devp_gitinfo", loginForm.getFormId());
        assertEquals("dev", loginForm.getFormShowParameter().getCustomParam("gitbranch"));
        assertEquals(0, saved());

        // A successful login returns the session; the next OK then saves and stores that session
        // in the page cache.
        loginForm.closeWith("{\"checkResult\":\"success\",\"gitmsg\":\"" + sid + "\"}");
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(1, saved());
        assertEquals(sid, view.getParent().getPageCache().get("gitSessionId"));
    }

    @Test
    void fieldsAreCheckedInOrderAndABranchTheRemoteLacksIsRefused() {
        // Each OK below has one bad field, and the form stays open with nothing saved. The last
        // attempt has both an unreachable URL and an unknown branch, and the connection failure is
        // what it reports.
        FormView view = filled("bizappid", "app_gl", "gitmsg", login("alice"));
        view.setValue("giturl", dir.resolve("remote").toString(), -1);
        view.click("btnok");
        view.setValue("giturl", url, -1);
        view.setValue("gitrepository", "", -1);
        view.click("btnok");
        view.setValue("gitrepository", dir.resolve("local").toString(), -1);
        view.setValue("gitbranch", "feature", -1);
        view.click("btnok");
        view.setValue("giturl", "file://" + dir.resolve("nothing.git"), -1);
        view.click("btnok");
        List<String> events = view.getEvents();
        assertTrue(events.contains("tip: Git远程地址不正确。"));
        assertTrue(events.contains("tip: 本地仓库地址不能为空。"));
        assertTrue(events.contains("tip: Git远程分支不存在或没有权限查看。"));
        assertTrue(events.get(events.size() - 1).startsWith("tip: 远程仓库连接异常，无法连接“"));
        assertFalse(view.isClosed());
        assertEquals(0, saved());
    }

    @Test
    void aLocalBranchWhoseNameOnlyContainsTheWantedOneIsNotTakenForIt() throws Exception {
        // A local branch named develop exists; OK must still check out exactly dev, not a branch
        // whose name merely contains it.
        try (Git git = cloneTo(dir.resolve("remote.git").toString(), dir.resolve("local/alice"), "master")) {
            git.branchCreate().setName("develop").call();
        }
        FormView view = filled("bizappid", "app_gl", "gitmsg", login("alice"));
        view.click("btnok");
        assertTrue(view.isClosed());
        try (Git git = Git.open(dir.resolve("local/alice").toFile())) {
            assertEquals("dev", git.getRepository().getBranch());
        }
    }

    @Test
    void branchFolderAndSettingButtons() throws Exception {
        String sid = login("alice");
        FormView view = filled("bizappid", "app_gl", "gitmsg", sid);
        // Clicking the branch field checks it against the remote and reports success.
        view.click("gitbranch");
        assertTrue(view.getEvents().contains("success: Git远程分支验证成功。"));

        view.click("gitrepository");
        // The repository field opens a folder chooser, and the path it returns fills the field.
        last(view).closeWith(dir.resolve("other").toString());
        assertEquals(dir.resolve("other").toString(), view.getModel().getValue("gitrepository"));

        // Settings need the working copy at repository/user. Before the clone it only shows a tip;
        // afterwards it opens the setting form with that path, and a successful close copies the
        // returned url into giturl.
        view.click("setting");
        assertTrue(view.getEvents().contains("tip: 本地仓库不存在，请先点击拉取将远程仓库拉取至本地。"));
        cloneTo(dir.resolve("remote.git").toString(), dir.resolve("other/alice"), "master").close();
        view.click("setting");
        FormView setting = last(view);
        assertEquals("bos_devp_gitsetting", setting.getFormId());
        assertEquals(dir.resolve("other/alice").toString(), setting.getFormShowParameter().getCustomParam("personalRepository"));
        setting.closeWith(Map.of("url", "file:///elsewhere.git", "result", "success", "pushUrl", "file:///push.git"));
        assertTrue(view.getEvents().contains("success: 设置成功。"));
        assertEquals("file:///elsewhere.git", view.getModel().getValue("giturl"));
    }
}
