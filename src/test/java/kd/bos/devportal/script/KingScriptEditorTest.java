/*
 * Exercises the script editor form end to end against the stubbed database and host. rows() seeds
 * a cloud, an app, a bill page linked to unit u1, and a stored script s1 (number saved_1, name
 * Saved) last changed by user 7. newScript() opens a blank editor bound to the demo_bill page and
 * fills in number, name and code, while stored() opens s1 by its key. Tests press buttons, treat
 * the last event line as the visible outcome, and query the script, version and edit-lock tables.
 * The env.product property set by the production test is cleared after every test.
 */
package kd.bos.devportal.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

/** The script editor (KingScriptOperationPlugin with its base classes). */
class KingScriptEditorTest {
    private static final String FORM = "ide_kingscripteditor";
    /**
     * The class name a new script numbered hello_1 is expected to get: cloud number, app number
     * and script number joined as a path ending in .ts.
     */
    private static final String CLASS = "@cosmic/democloud/demoapp/hello_1.ts";

    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        Database.execute("insert into t_meta_bizcloud (fid, fnumber) values ('c1', 'democloud')");
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv) values ('a1', 'demoapp', 'c1', 'dev')");
        // The page belongs to app a1, and its unit link u1 is what a newly saved script is
        // expected to carry in fbizunitid.
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid, fmodeltype) values ('f1', 'demo_bill', 'a1', 'BillFormModel')");
        Database.execute("insert into t_meta_bizunitrelform (fid, fformid, fbizunitid) values (1, 'f1', 'u1')");
        // s1 takes the name "Saved" and the number "saved_1" that the uniqueness test collides
        // with; its fmodifier 7 and fmodifydate are the baseline the concurrent-save test moves
        // forward.
        Database.execute("insert into t_meta_pluginscript (fid, fclassname, ftxt_scriptnumber, ftxt_scriptname, fdescription,"
                + " ftxt_scriptcontext, fbizappid, fisv, fmodifier, fmodifydate) values ('s1', '@cosmic/democloud/demoapp/saved_1.ts',"
                + " 'saved_1', 'Saved', 'stored', 'export class Saved {}', 'a1', 'dev', 7, now())");
    }

    @AfterEach
    void settings() {
        // Clears the production flag so it cannot refuse saves in later tests.
        System.clearProperty("env.product");
    }

    private static FormView newScript(String number, String name, String code) {
        FormView view = Host.openForm(FORM, Map.of("bizpagenumber", "demo_bill", "formId", "demo_bill"));
        view.setValue("scriptnumber", number, -1);
        view.setValue("scriptname", name, -1);
        type(view, code);
        return view;
    }

    private static FormView stored() {
        return Host.openForm(FORM, Map.of("plugin", new HashMap<>(Map.of("FPK", "s1"))));
    }

    /**
     * Feeds code through the editor control as input, so later steps treat it as an edit not yet
     * saved.
     */
    private static void type(FormView view, String code) {
        ((KingScriptEdit) view.getControl("kingscripteditap")).input(code);
    }

    /**
     * Returns the newest event; outcomes are matched as whole strings such as "tip: ..." or "open
     * url: ...".
     */
    private static String last(FormView view) {
        return view.getEvents().get(view.getEvents().size() - 1);
    }

    /**
     * Reads the first column of the first row; a query that returns no rows makes get(0) throw.
     */
    private static Object one(String sql) {
        return Database.rows(sql).get(0).values().iterator().next();
    }

    @Test
    void saveStoresANewScriptAndKeepsEditing() {
        FormView view = newScript("hello_1", "Hello", "export class Hello {}");
        view.click("save");
        // A save reports success and leaves the editor open for more editing.
        assertEquals("success: 保存成功。", last(view));
        assertFalse(view.isClosed());
        Map<String, Object> row = Database.rows("select fid, ftxt_scriptname, fscripttype, fbizunitid, fmodifier from t_meta_pluginscript"
                + " where fclassname = ?", CLASS).get(0);
        // A new script on this page is expected to be stored with type 2, unit u1 and modifier
        // 100000, the same user id that holds the edit lock after the save.
        assertEquals(List.of("Hello", 2, "u1", 100000L), List.of(row.get("ftxt_scriptname"), row.get("fscripttype"), row.get("fbizunitid"),
                row.get("fmodifier")));
        // The save also writes a version row holding the saved code.
        assertEquals("export class Hello {}", one("select fscriptcontext_tag from t_meta_pluginscriptversion where fscriptid = '" + row.get("fid") + "'"));
        // Saving leaves an edit-lock row for the saving user.
        assertEquals(100000L, one("select fuserid from t_ide_scriptmutex where fscriptid = '" + row.get("fid") + "'"));
        // The saved class is also expected to be registered with the script version manager.
        assertNotNull(ScriptVersionManager.getVersion(CLASS));
    }

    @Test
    void okSavesReturnsTheSummaryAndCloses() {
        FormView view = newScript("hello_1", "Hello", "export class Hello {}");
        view.click("save");
        type(view, "export class Hello { x = 2; }");
        // OK after a second edit saves again, giving two version rows and the new text, then
        // releases the lock and closes.
        view.click("ok");
        assertTrue(view.isClosed());
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        // The summary reports Type 4, while the stored fscripttype is 2, so the summary and the
        // table use different codes.
        assertEquals(List.of(CLASS, true, "hello_1", "Hello", 4), List.of(back.get("ClassName"), back.get("Enabled"), back.get("ScriptNumber"),
                back.get("ScriptName"), back.get("Type")));
        assertEquals(2L, one("select count(*) from t_meta_pluginscriptversion"));
        assertEquals("export class Hello { x = 2; }", one("select ftxt_scriptcontext from t_meta_pluginscript where fclassname = '" + CLASS + "'"));
        assertEquals(0L, one("select count(*) from t_ide_scriptmutex"));
    }

    @Test
    void exitWithUnsavedChangesAsksAndYesLeaves() {
        FormView view = stored();
        // Opening a stored script loads its code into the editor's text state.
        assertEquals("export class Saved {}", view.getControlState("kingscripteditap", "text"));
        type(view, "export class Saved { x = 1; }");
        view.click("exit");
        // Leaving with unsaved changes raises a Yes/No confirm tied to the callback id
        // editorSaveCallBack; answering Yes closes the form.
        assertEquals("confirm[editorSaveCallBack] YesNo: 编辑器数据有未保存的改动，是否退出？", last(view));
        view.answer("editorSaveCallBack", MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void exitAfterASaveLeavesAtOnce() {
        FormView view = newScript("hello_1", "Hello", "export class Hello {}");
        view.click("save");
        // After a successful save there is nothing to confirm, so exit closes at once.
        view.click("exit");
        assertTrue(view.isClosed());
    }

    @Test
    void exportHandsTheStoredCodeToTheBrowser() throws IOException {
        FormView view = newScript("hello_1", "Hello", "export class Hello {}");
        view.click("export");
        // Export before any save only shows a tip asking for the script to be saved first.
        assertEquals("tip: 请先保存脚本内容。", last(view));
        view.click("save");
        view.click("exporticon");
        // The open-url event ends with a temp-file cache key; the cached bytes, read as UTF-8, are
        // expected to equal the stored code.
        String url = last(view).substring("open url: ".length());
        assertEquals("export class Hello {}", new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    @Test
    void guideOpensTheGuidePage() {
        FormView view = stored();
        view.click("guidelabel");
        // The guide button opens the guide page under the host's base URL.
        assertEquals("open url: http://localhost:8080/ierp/devportal/kingscript_guide.html", last(view));
    }

    @Test
    void baseInfoShowsAndHidesTheInfoPanel() {
        FormView view = stored();
        // The info panel starts hidden; "baseinfo" shows it and "baseinfolabel" hides it again.
        assertEquals(Boolean.FALSE, view.isVisible("flexpanelap3"));
        view.click("baseinfo");
        assertEquals(Boolean.TRUE, view.isVisible("flexpanelap3"));
        view.click("baseinfolabel");
        assertEquals(Boolean.FALSE, view.isVisible("flexpanelap3"));
    }

    @Test
    void historyOpensTheScriptsHistory() {
        FormView view = Host.openForm(FORM, Map.of("plugin", Map.of("FPK", "s1"), "formId", "demo_bill"));
        view.click("historyinfo");
        assertEquals("script_histotydata", view.getShownForms().get(0).getFormId());
        // The history form receives the page number and the script's id.
        assertEquals(Map.of("bizpagenumber", "demo_bill", "scriptid", "s1"), view.getShownForms().get(0).getCustomParams());
    }

    @Test
    void anEmptyNameOrATakenNameOrNumberIsRefused() {
        // A name made of a single space counts as empty; the save is refused and focus moves to
        // the name field.
        FormView view = newScript("hello_1", " ", "export class Hello {}");
        view.click("save");
        assertEquals("tip: 脚本名称不能为空。", last(view));
        assertEquals(true, view.getControlState("scriptname", "focus"));
        view.setValue("scriptname", "Saved", -1);
        // With number hello_1 still free, the taken name Saved is reported.
        view.click("save");
        assertEquals("tip: 脚本名称Saved已存在。", last(view));
        view.setValue("scriptname", "Hello", -1);
        view.setValue("scriptnumber", "saved_1", -1);
        // With the name Hello free, the taken number saved_1 is reported; none of the three
        // attempts adds a row.
        view.click("save");
        assertEquals("tip: 脚本编码saved_1已存在。", last(view));
        assertEquals(1L, one("select count(*) from t_meta_pluginscript"));
    }

    @Test
    void aScriptLockedByAnotherUserOnlyViews() {
        // A lock row held by user 8 (alice) makes s1 open in view mode with an error naming her,
        // and save is then disabled.
        Database.execute("insert into t_ide_scriptmutex (fid, fscriptid, fuserid, fusername) values (1, 's1', 8, 'alice')");
        FormView view = stored();
        assertTrue(view.getEvents().contains("error: 脚本正在被用户【alice】编辑，暂不能修改。"));
        view.click("save");
        assertEquals("tip: 查看模式下禁用保存功能。", last(view));
    }

    @Test
    void aScriptSavedByAnotherUserSinceItWasOpenedIsNotOverwritten() {
        // Gives user 7, the last modifier of s1, the display name Bob, which appears in the
        // refusal message.
        Database.execute("insert into t_sec_user (fid, fnumber) values (7, 'bob')");
        Database.execute("insert into t_sec_user_l (fpkid, fid, flocaleid, fname) values ('l7', 7, 'zh_CN', 'Bob')");
        FormView view = stored();
        // Moving fmodifydate 10 seconds forward after opening makes the stored row newer than the
        // copy being edited, so the save is refused and the old text stays.
        Database.execute("update t_meta_pluginscript set fmodifydate = dateadd(second, 10, fmodifydate)");
        type(view, "export class Saved { x = 1; }");
        view.click("save");
        assertTrue(last(view).startsWith("error: 该脚本数据已经被Bob在"), last(view));
        assertEquals("export class Saved {}", one("select ftxt_scriptcontext from t_meta_pluginscript"));
    }

    @Test
    void aCompileFailureIsShownAndNothingIsStored() {
        FormView view = newScript("hello_1", "Hello", "export class Hello {\n  run() {\n}");
        view.click("save");
        assertEquals("tip: 编译失败，编译异常信息：" + CLASS + " line 1: '{' not closed", last(view));
        assertEquals(1L, one("select count(*) from t_meta_pluginscript"));
    }

    @Test
    void exitAfterAFailedSaveStillAsks() {
        FormView view = stored();
        type(view, "export class Saved {");
        view.click("save");
        // A save that failed does not count as saved, so exit still asks and the form stays open.
        view.click("exit");
        assertEquals("confirm[editorSaveCallBack] YesNo: 编辑器数据有未保存的改动，是否退出？", last(view));
        assertFalse(view.isClosed());
    }

    @Test
    void noSaveWhileTheScriptIsDebuggedUnlessTheDebuggerSavesAnotherSession() {
        // Registers a debug session for saved_1 under session id vscode_42 for account carol; an
        // ordinary save is then refused with a tip naming carol.
        DebugServerEndpoint.debug("@cosmic/democloud/demoapp/saved_1.ts", "vscode_42", "acct:carol");
        FormView view = stored();
        type(view, "export class Saved { x = 1; }");
        view.click("save");
        assertEquals("tip: 用户【carol】正在调试脚本，暂不能保存。", last(view));
        ((KingScriptEdit) view.getControl("kingscripteditap")).fireAction("saveCodeEditorCont",
                new HashMap<>(Map.of("isDebugSave", true, "debugId", "41")));
        // A debug save fired from the editor with debugId "41" is answered by a client call to
        // codeEditorDebugProtocolResponse, stores the new code, and leaves no debugging info for
        // the script.
        assertTrue(last(view).startsWith("client call kingscripteditap.codeEditorDebugProtocolResponse"), last(view));
        assertEquals("export class Saved { x = 1; }", one("select ftxt_scriptcontext from t_meta_pluginscript"));
        assertEquals(null, DebugServerEndpoint.getFullDebuggingInfo("@cosmic/democloud/demoapp/saved_1.ts"));
    }

    @Test
    void noScriptIsEditedInAProductionEnvironment() {
        // With env.product set to true, the save is refused with a tip that production
        // environments may not edit scripts.
        System.setProperty("env.product", "true");
        FormView view = newScript("hello_1", "Hello", "export class Hello {}");
        view.click("save");
        assertEquals("tip: 为保证环境稳定，生产环境暂不允许编辑脚本。", last(view));
    }
}
