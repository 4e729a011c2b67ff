/*
 * Drives the app list's SVN operations (path setting, login, checking in an app or cloud, updating
 * from the repository) against a repository created under a temporary folder for each test. Each
 * test reseeds one cloud, one app with one group, one menu and one page, then opens the list. The
 * working copy under the user's home is removed before and after every test. Operations start as
 * item clicks on bizcustomlistap; the dialog each opens is taken from Host.top, filled and
 * confirmed with btnok. Outcomes are read from list events, the stored session value, app metadata
 * or the repository listing.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.LocalSvn;

/** The app list's SVN actions on a file:// repository whose only user is alice (password pw). */
class AppListSvnTest {
    /**
     * The working copy path is user.home/metadata followed by the app number. It is deleted in
     * setup and teardown, so every check-in starts without a local copy and none is left for the
     * next run.
     */
    private static final File WC = new File(System.getProperty("user.home"), "metadata/svnt_gl");
    /**
     * Item-click arguments for the seeded app: its id, its number svnt_gl (which names the JSON
     * file in the repository) and an svnmsg value.
     */
    private static final String APP = "{\"bizappid\":\"a_gl\",\"bizappnumber\":\"svnt_gl\",\"svnmsg\":\"s1\"}";
    /**
     * JUnit creates and removes this folder per test; it holds the repository and, in the conflict
     * test, a second checkout.
     */
    @TempDir
    Path tmp;
    private String url;
    private FormView list;

    @BeforeEach
    void rows() throws Exception {
        Host.reset();
        Database.clear();
        AppUtils.deleteKd(WC);
        // The returned URL is reused as the app's SVN path, as part of the session key and as the
        // target of listings. The credentials list grants one user.
        url = LocalSvn.create(tmp.resolve("repo").toString(), List.of("alice=pw"));
        // The t_devp_firstlogin row marks the user as having opened the list before; AppListTest
        // shows the guide appears only when such rows are missing.
        for (String sql : new String[]{
                "insert into t_meta_bizcloud (fid, fnumber, fisv, fbaseapp) values ('c_fin','svnt_fin','dev','a_gl')",
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fdata) values ('a_gl','svnt_gl','c_fin','dev','0',"
                        + "'{\"appFunctionPackets\":[{\"id\":\"u1\"}],\"appMenus\":[{\"id\":\"m1\",\"formId\":\"p1\"}]}')",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1','a_gl','zh_CN','总账')",
                "insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('p1','svnt_voucher','a_gl')",
                "insert into t_devp_firstlogin (fuserid, fformid) values (100000, 'bos_devportal_bizapplist')"}) {
            Database.execute(sql);
        }
        list = Host.openForm("bos_devportal_bizapplist", Map.of());
    }

    @AfterEach
    void workingCopy() {
        AppUtils.deleteKd(WC);
    }

    /**
     * Clicks the operation on the list and returns the topmost form, which is the dialog the
     * operation opened.
     */
    private FormView act(String op, String args) {
        list.itemClick("bizcustomlistap", args, op);
        return Host.top();
    }

    /**
     * Matches by substring because list events carry prefixes such as tip: or error: before the
     * text.
     */
    private boolean saw(String text) {
        return list.getEvents().stream().anyMatch(e -> e.contains(text));
    }

    /**
     * Stores the repository URL as the app's SVN path; without this row checkinapp only shows the
     * tip asking for a path.
     */
    private void setPath() {
        Database.execute("insert into t_meta_svnmanage (fid, fbizappid, fmanagetype, fsvnpath) values ('s1','a_gl','svn',?)", url);
    }

    /**
     * Stores encoded credentials under the key derived from the URL and session s1, the same entry
     * the login dialog writes when ischecked is set. A stored entry makes check-in skip the login,
     * and a stored wrong password lets a test reach the failure at check-in.
     */
    private void remember(String password) {
        Database.execute("insert into t_stub_session (fsessionid, fkey, fvalue) values ('s1',?,?)", AppUtils.getSessionKey(url, "s1"),
                "{\"username\":\"alice\",\"password\":\"" + kd.bos.encrypt.Encrypters.encode(password) + "\"}");
    }

    /**
     * Arguments come as name and value pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last name. The string true becomes Boolean true for
     * check boxes. After btnok the top form is returned, which is the next dialog when there is
     * one.
     */
    private static FormView submit(FormView form, String... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            form.setValue(fieldValues[i], "true".equals(fieldValues[i + 1]) ? (Object) true : fieldValues[i + 1], -1);
        }
        form.click("btnok");
        return Host.top();
    }

    /**
     * Each file is listed with its revision, for example app/svnt_gl.json r1; an empty repository
     * gives head r0.
     */
    private String listed() throws Exception {
        return LocalSvn.list(url);
    }

    @Test
    void codemanageSavesTheSvnPath() {
        // Saving the settings dialog stores the path where getSVNPathByAppId finds it, and a
        // success message goes to the list.
        FormView settings = act("codemanage", APP);
        assertEquals("bos_devp_svnmanage", settings.getFormId());
        submit(settings, "svnpath", url);
        assertEquals(url, AppUtils.getSVNPathByAppId("a_gl"));
        assertTrue(saw("SVN管理保存成功。"));
    }

    @Test
    void checkinappLogsInChecksInTheAppAndItsPagesThenSkipsTheLogin() throws Exception {
        // The flow in order: no path gives a tip; with a path a login dialog opens; ischecked
        // keeps the credentials in the session; the check-in dialog lists page p1; the commit puts
        // the app file and the page file at r1. A second run goes straight to the check-in dialog,
        // and with nothing changed it reports no check-in.
        act("checkinapp", APP);
        assertTrue(saw("请在SVN管理中配置SVN路径。"));
        setPath();
        FormView login = act("checkinapp", APP);
        assertEquals("bos_devp_svnlogin", login.getFormId());
        FormView checkIn = submit(login, "username", "alice", "password", "pw", "ischecked", "true");
        assertTrue(kd.bos.session.SessionDAOFactory.getSessionDAO("s1").getAttribute(AppUtils.getSessionKey(url, "s1")).contains("alice"));
        assertEquals("p1", checkIn.getModel().getValue("pages"));
        submit(checkIn, "annotation", "first");
        assertTrue(saw("元数据已签入" + url));
        assertTrue(listed().contains("app/svnt_gl.json r1") && listed().contains("form/svnt_voucher.json r1"));
        checkIn = act("checkinapp", APP);
        assertEquals("bos_devp_svncheckin", checkIn.getFormId());
        submit(checkIn);
        assertTrue(saw("未成功签入，可能原因：元数据无变化。"));
    }

    @Test
    void checkincloudLogsInAndChecksInTheCloud() throws Exception {
        setPath();
        FormView login = act("checkincloud", "{\"bizcloudid\":\"c_fin\",\"bizcloudnumber\":\"svnt_fin\"}");
        // The diff dialog marks the cloud file as added because the repository holds nothing yet.
        FormView diff = submit(login, "username", "alice", "password", "pw");
        assertEquals("cloud/svnt_fin.json: 新增", diff.getModel().getValue("changes"));
        submit(diff, "annotation", "cloud");
        assertTrue(listed().contains("cloud/svnt_fin.json r1"));
    }

    @Test
    void updateAppRevertsMenusAndGroupsToTheRepository() {
        setPath();
        remember("pw");
        // The app is checked in directly to make r1. Its groups and menus are then emptied in the
        // table, so only the update can bring u1 and m1 back.
        SVNManageUtil.checkIn("a_gl", "APP_TYPE", url, WC.getPath(), "alice", "pw", "", true, List.of(), List.of(), Map.of());
        Database.execute("update t_meta_bizapp set fdata = '{\"appFunctionPackets\":[],\"appMenus\":[]}' where fid = 'a_gl'");
        FormView select = act("update_app", APP);
        assertEquals("bos_devp_sourceselect", select.getFormId());
        // Closing the source selection with appmeta picks the app metadata, and the Yes answer to
        // svnUpdateCallBack performs the update to r1.
        select.closeWith("appmeta");
        list.answer("svnUpdateCallBack", MessageBoxResult.Yes);
        assertTrue(saw("应用信息已恢复到SVN最新版本（r1）。"));
        assertEquals("m1", AppMetaServiceHelper.loadAppMetadataById("a_gl", false).getAppMenus().get(0).getId());
        assertEquals("u1", AppMetaServiceHelper.loadAppMetadataById("a_gl", false).getAppFunctionPackets().get(0).getId());
    }

    @Test
    void aWrongPasswordIsRefusedAtLoginAndAtCheckInWhereTheLoginIsAskedAgain() {
        setPath();
        // A wrong password is refused at login with the SVN authentication error.
        submit(act("checkinapp", APP), "username", "alice", "password", "bad");
        assertTrue(saw("error: svn: E170001: Authentication required"));
        // With the wrong password stored, check-in asks through svnAuthCallBack, and Yes reopens
        // the login dialog.
        remember("bad");
        submit(act("checkinapp", APP), "annotation", "x");
        assertTrue(saw("confirm[svnAuthCallBack]"));
        list.answer("svnAuthCallBack", MessageBoxResult.Yes);
        assertEquals("bos_devp_svnlogin", Host.top().getFormId());
    }

    @Test
    void aCheckInConflictingWithTheRepositoryKeepsTheRepositoryVersion() throws Exception {
        // The first check-in makes r1. A second client then checks out, changes the app name
        // inside the app file and commits r2. Meanwhile the local name is changed differently in
        // the table, so the next check-in touches the same file.
        SVNManageUtil.checkIn("a_gl", "APP_TYPE", url, WC.getPath(), "alice", "pw", "", true, List.of(), List.of(), Map.of());
        File other = tmp.resolve("other").toFile();
        SVNClientManager bob = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                BasicAuthenticationManager.newInstance("alice", "pw".toCharArray()));
        bob.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(url), other, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        Path theirs = other.toPath().resolve("app/svnt_gl.json");
        Files.writeString(theirs, Files.readString(theirs).replace("总账", "总账B"));
        bob.getCommitClient().doCommit(new File[]{other}, false, "bob", null, null, false, false, SVNDepth.INFINITY);
        Database.execute("update t_meta_bizapp_l set fname = '总账A' where fid = 'a_gl'");
        // The conflicting file is named under CONFLICT, and the working copy ends up holding the
        // committed text from the other checkout.
        var answer = SVNManageUtil.checkIn("a_gl", "APP_TYPE", url, WC.getPath(), "alice", "pw", "", true, List.of(), List.of(), Map.of());
        assertTrue(answer.getString("CONFLICT").contains("app/svnt_gl.json"));
        assertEquals(Files.readString(theirs), Files.readString(WC.toPath().resolve("app/svnt_gl.json")));
    }

    @Test
    void aPageWithAFailedUnitTestIsNotCheckedIn() throws Exception {
        setPath();
        remember("pw");
        // A failed unit test result for page p1 blocks the whole check-in with that result's
        // message, so the repository stays at r0.
        Database.execute("insert into t_stub_unittest (fformid, fpassed, fmsg) values ('p1', '0', '断言失败')");
        submit(act("checkinapp", APP));
        assertTrue(saw("签入失败，失败原因：断言失败。"));
        assertEquals("head r0", listed());
    }
}
