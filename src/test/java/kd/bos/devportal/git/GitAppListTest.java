/*
 * Drives the app list page's Git actions against a bare remote and alice's working copy under
 * dir/local/alice. A single form-design row, pg1, has a localized name that is the value carried
 * through commit, push, pull, conflict, revert and import. Helpers send gitoperate item clicks,
 * edit or read that name directly in the database, look at the list's event log, and let a second
 * clone ("bob") push a rename to the remote. closeChild calls the list plugin's close callbacks
 * directly for the older flow.
 */
package kd.bos.devportal.git;

import static kd.bos.devportal.git.GitFixture.cloneTo;
import static kd.bos.devportal.git.GitFixture.json;
import static kd.bos.devportal.git.GitFixture.last;
import static kd.bos.devportal.git.GitFixture.login;
import static kd.bos.devportal.git.GitFixture.read;
import static kd.bos.devportal.git.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RepositoryState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The app list's Git actions (gitoperate) and the Git callbacks it handles. */
class GitAppListTest {
    /**
     * Where pg1's metadata lands in a working copy: the setting row's root path plus
     * form/gl_v.json. Bob edits this file and the conflict form lists it.
     */
    static final String FILE = "datamodel/fin/1.5/main/gl/metadata/form/gl_v.json";
    @TempDir
    Path dir;
    String url;
    String sid;
    FormView list;

    @BeforeEach
    void setUp() throws Exception {
        GitFixture.appRows();
        url = GitFixture.remote(dir);
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('pg1','gl_v','app_gl')");
        Database.execute("insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values ('p1','pg1','zh_CN','凭证')");
        // Saved Git setting for app_gl with an empty user name. Its repository is dir/local, so
        // alice's working copy is dir/local/alice.
        Database.execute("insert into t_meta_svnmanage (fid, fbizappid, fmanagetype, fgiturl, fgitrepository, fgitbranch, fgitrootpath, fgitusername)"
                + " values ('s1','app_gl','git',?,?,'master','datamodel/fin/1.5/main/gl/metadata','')", url, dir.resolve("local").toString());
        sid = login("alice");
        list = Host.openForm("bos_devportal_bizapplist", new HashMap<>());
    }

    private void op(String key, String session) {
        // Builds the JSON that the gitoperate click expects: the app id, the operation key and the
        // session id. An empty session makes the list open the login form first.
        list.itemClick("bizcustomlistap", "{\"bizappid\":\"app_gl\",\"gitoperatekey\":\"" + key + "\",\"gitmsg\":\"" + session + "\"}", "gitoperate");
    }

    private static void name(String name) {
        // Changes the page name directly in the table, so the next commit, revert or import shows
        // up as a change in name().
        Database.execute("update t_meta_formdesign_l set fname = ? where fid = 'pg1'", name);
    }

    private static String name() {
        return (String) Database.rows("select fname from t_meta_formdesign_l where fid = 'pg1'").get(0).get("fname");
    }

    private boolean shown(String line) {
        return list.getEvents().contains(line);
    }

    private boolean lastShown(String start) {
        // Looks only at the most recent event, so an older message with the same start does not
        // count.
        return list.getEvents().get(list.getEvents().size() - 1).startsWith(start);
    }

    /** Commits the store's metadata to alice's working copy (cloned first) and pushes it. */
    private void commitAndPush(String message) {
        op("commit", sid);
        // The confirm is answered only when it was the last thing shown, so the helper works
        // whether or not the list asks before committing.
        if (lastShown("confirm[gitOperateCallBack]")) {
            list.answer("gitOperateCallBack", MessageBoxResult.Yes);
        }
        // The child opened last is the annotation form, and its close data becomes the commit
        // message.
        last(list).closeWith("{\"annotation\":\"" + message + "\"}");
        list.answer("gitCommitAndPushConfirmBack", MessageBoxResult.Yes);
    }

    /** Another developer changes the page's name on the remote. */
    private void bobRenames(String name) throws Exception {
        // Each call clones into its own folder named after the new name, so two renames in one
        // test would not clash. The replace expects the file to still hold the original name 凭证.
        try (Git bob = cloneTo(url, dir.resolve("bob" + name), "master")) {
            Path f = dir.resolve("bob" + name).resolve(FILE);
            write(f, read(f).replace("凭证", name));
            // setAll stages the edited tracked file, so no separate add is needed.
            bob.commit().setAll(true).setMessage(name).call();
            bob.push().call();
        }
    }

    private void closeChild(String callback, String data) {
        // Shows a host form whose close callback targets the list's first plugin under the given
        // action id, then closes it with data. This reaches that plugin's close handling the same
        // way a real child form returning data would.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("git_host_form");
        p.setCloseCallBack(new CloseCallBack(list.getPlugins().get(0), callback));
        list.showForm(p);
        last(list).closeWith(data);
    }

    @Test
    void commitPushPullAndRevertAnAppsMetadata() throws Exception {
        commitAndPush("gl first");
        assertTrue(shown("success: 推送成功。"));
        bobRenames("记账凭证");
        op("pull", sid);
        FormView update = last(list);
        assertEquals("bos_devp_gitpullupdate_new", update.getFormId());
        // The update form is closed with the gitContext it was opened with, which lets the list
        // finish the pull and load bob's name into the database.
        update.closeWith(update.getFormShowParameter().getCustomParam("gitContext"));
        assertEquals("记账凭证", name());

        name("改过");
        // Revert brings back the committed name. Since nothing new was committed, the later push
        // has nothing to send.
        op("revert", sid);
        last(list).closeWith("{}");
        assertEquals("记账凭证", name());
        op("push", sid);
        assertTrue(shown("message: 没有需要推送的内容。"));
    }

    @Test
    void aPullConflictIsOfferedAndSettledWithTheRemoteSide() throws Exception {
        commitAndPush("gl first");
        bobRenames("B");
        name("A");
        commitAndPush("a");
        // Bob's commit is already on the remote, so alice's push is rejected with the "update
        // first" tip.
        assertTrue(shown("tip: 推送失败，远程仓库有新的提交，请先更新。"));
        op("pull", sid);
        FormView conflict = last(list);
        assertEquals("bos_devp_gitpullconflict_new", conflict.getFormId());
        conflict.closeWith("{\"resolve\":\"theirs\"}");
        // Choosing theirs opens another form, and closing it with its own gitContext finishes the
        // pull with bob's name.
        last(list).closeWith(last(list).getFormShowParameter().getCustomParam("gitContext"));
        assertEquals("B", name());
    }

    @Test
    void aConflictFormClosedWithoutAChoiceUndoesThePullAndTheNextPullOffersItAgain() throws Exception {
        commitAndPush("gl first");
        bobRenames("B");
        name("A");
        commitAndPush("a");
        Path file = dir.resolve("local/alice").resolve(FILE);
        String before = read(file);
        // An untracked file is left in the working copy to check that undoing the pull keeps work
        // that was never staged.
        write(dir.resolve("local/alice/README"), "not staged");
        op("pull", sid);
        // Closing the conflict form with no data must put the file back as it was and leave no
        // merge in progress (state SAFE). README must remain the only uncommitted change.
        last(list).closeWith(null);
        assertEquals(before, read(file));
        try (Git alice = Git.open(dir.resolve("local/alice").toFile())) {
            assertEquals(RepositoryState.SAFE, alice.getRepository().getRepositoryState());
            assertEquals(Set.of("README"), alice.status().call().getUncommittedChanges());
        }
        assertEquals("not staged", read(dir.resolve("local/alice/README")));
        // The child count shows that the second pull opens exactly one new form, and that it is
        // the conflict form again.
        int forms = list.getChildren().size();
        op("pull", sid);
        assertEquals(forms + 1, list.getChildren().size());
        assertEquals("bos_devp_gitpullconflict_new", last(list).getFormId());
    }

    @Test
    void aCloudIsCheckedInAsItsFileThroughItsBaseAppsGitSetting() throws Exception {
        // The cloud takes the Git setting of its base app, app_gl, and the appparam row switches
        // code management to git.
        Database.execute("update t_meta_bizcloud set fbaseapp = 'app_gl' where fid = 'cl_fin'");
        Database.execute("insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values ('83bfebc800003dac', 100000, '15',"
                + " 'codemanagetype', 'git')");
        String cloud = json("bizcloudid", "cl_fin", "bizcloudnumber", "FIN", "operatekey", "commitandpush", "svnsessionid", sid);
        list.itemClick("bizcustomlistap", cloud, "checkincloud");
        list.answer("gitOperateCallBack", MessageBoxResult.Yes);
        String path = "datamodel/fin/1.5/main/gl/metadata/cloud/FIN.json";
        // Only the cloud's own file is offered for commit, and the check at the end confirms no
        // app folder reached the remote.
        assertEquals(List.of(path), last(list).getFormShowParameter().<Object>getCustomParam("files"));
        last(list).closeWith("{\"annotation\":\"fin cloud\"}");
        assertTrue(shown("success: 推送成功。"));
        try (Git check = cloneTo(url, dir.resolve("check"), "master")) {
            assertEquals("fin cloud", check.log().call().iterator().next().getFullMessage());
            assertTrue(dir.resolve("check").resolve(path).toFile().isFile());
            assertFalse(dir.resolve("check/datamodel/fin/1.5/main/gl/metadata/app").toFile().exists());
        }
        // Checking in again with nothing changed gives a message. With the setting row deleted,
        // the check-in stops with a tip.
        list.itemClick("bizcustomlistap", cloud, "checkincloud");
        assertTrue(lastShown("message: 内容没有变化,无需提交。"));
        Database.execute("delete from t_meta_svnmanage");
        list.itemClick("bizcustomlistap", cloud, "checkincloud");
        assertTrue(lastShown("tip: 当前应用未配置Git信息"));
    }

    @Test
    void withoutALoginTheLoginFormOpensAndTheOperationGoesOn() {
        // An empty session opens the Git login form. Closing it with ischecked true sends the
        // encoded session of the new user to the client, and the commit continues to its
        // local-repository confirm.
        op("commit", "");
        FormView login = last(list);
        assertEquals("bos_devp_gitinfo", login.getFormId());
        login.closeWith("{\"username\":\"carol\",\"password\":\"pw\",\"ischecked\":true}");
        assertTrue(shown("client action SAVE_GIT_SESSIONID: {\"sessionid\":\"" + kd.bos.encrypt.Encrypters.encode("carol") + "\"}"));
        assertTrue(lastShown("confirm[gitOperateCallBack] YesNo: 本地仓库"));
    }

    @Test
    void exportToAndImportFromAFolder() {
        // The export folder comes from this system property. It is cleared in finally so it cannot
        // leak into other tests.
        System.setProperty("git.export.path", dir.resolve("export").toString());
        try {
            op("export", sid);
            assertEquals("bos_devp_export", last(list).getFormId());
            // pageids is a JSON array held inside a string. The export writes the page as
            // gl/form/gl_v.json under the export folder.
            last(list).closeWith("{\"pageids\":\"[\\\"pg1\\\"]\",\"scriptids\":\"[]\",\"bizappid\":\"app_gl\",\"checkinappflag\":true}");
            assertTrue(shown("success: 导出成功"));
            assertTrue(dir.resolve("export/gl/form/gl_v.json").toFile().isFile());
            name("改过");
            op("import", sid);
            // For import, pageids maps page number to name, and importing restores the name that
            // was changed before.
            last(list).closeWith("{\"pageids\":\"{\\\"gl_v\\\":\\\"凭证\\\"}\",\"scriptids\":\"{}\",\"bizappid\":\"app_gl\",\"checkinappflag\":false}");
            assertTrue(shown("success: 导入成功"));
            assertEquals("凭证", name());
        } finally {
            System.clearProperty("git.export.path");
        }
    }

    @Test
    void theOlderFlowCommitsPushesAndOffersAConflict() throws Exception {
        // The older check-in callback commits, and gitcommitcallback with success_commitandpush
        // then pushes.
        closeChild("callback_app_git_check_in", json("bizappid", "app_gl", "username", "alice", "password", "pw", "annotation", "old",
                "pageids", "[]", "scriptids", "[]", "unittestids", "[]", "checkinappflag", true, "gitoperatekey", "commit", "gitmsg", sid));
        assertTrue(shown("message: 提交成功。"));
        closeChild("gitcommitcallback", json("result", "success_commitandpush", "giturl", url, "personalgitrepository",
                dir.resolve("local/alice").toString(), "gitbranch", "master", "gitrootpath", "datamodel", "bizappid", "app_gl"));
        assertTrue(shown("success: 推送成功。"));

        bobRenames("B");
        name("A");
        // Login callbacks for commit and then update, made after bob's rename and a local rename.
        // The confirm that follows opens the older resolve form, which lists the conflicted file
        // as a JSON array string.
        for (String key : new String[]{"commit", "update"}) {
            closeChild("gitlogincallback", json("username", "alice", "password", "pw", "giturl", url, "gitoperatekey", key,
                    "gitrepository", dir.resolve("local").toString(), "gitbranch", "master",
                    "gitrootpath", "datamodel/fin/1.5/main/gl/metadata", "bizappid", "app_gl", "ischecked", false));
        }
        list.answer("confirmCallBack", MessageBoxResult.Yes);
        FormView resolve = last(list);
        assertEquals("bos_devp_gitresolve", resolve.getFormId());
        assertEquals("[\"" + FILE + "\"]", resolve.getFormShowParameter().getCustomParam("filearr"));
    }

    @Test
    void codeManagementOpensTheGitSettingFormWhoseOkRefreshesTheList() {
        Database.execute("insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values ('83bfebc800003dac', 100000, '15',"
                + " 'codemanagetype', 'git')");
        // Code management opens the setting form preloaded from the saved row. Its OK closes it
        // and asks the client to refresh the list (ASYNC_LIST).
        list.itemClick("bizcustomlistap", json("bizappid", "app_gl", "bizappnumber", "gl", "gitmsg", sid), "codemanage");
        FormView manager = last(list);
        assertEquals("bos_devp_gitmanager_new", manager.getFormId());
        assertEquals(dir.resolve("local").toString(), manager.getModel().getValue("gitrepository"));
        manager.click("btnok");
        assertTrue(manager.isClosed());
        assertTrue(list.getEvents().stream().anyMatch(e -> e.startsWith("client action ASYNC_LIST")));
    }
}
