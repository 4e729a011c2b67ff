/*
 * Exercises the app list page opened inside the portal main frame: listing clouds and apps,
 * opening app and cloud windows, deleting, importing, exporting, enabling, extending, previewing,
 * favourites, navigation and the checks that refuse an action. Before each test the tables are
 * reseeded and a list page is shown in the frame, so results appear both on the list and on the
 * frame. Production mode, upgrades, permissions, DCS and extension plug-ins are switched by system
 * properties that tests set and the teardown clears. Outcomes are read from list events, client
 * actions, shown-form parameters and table rows.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.devportal.common.extplugin.IAppListExtPlugin;
import kd.bos.devportal.common.extplugin.ListAppEvent;
import kd.bos.devportal.common.extplugin.event.BeforeExtendAppEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;

/** The app list page inside the portal frame; its actions are item clicks of bizcustomlistap. */
class AppListTest {
    /**
     * Arguments for acting on app_gl in cl_fin; index and pageId are echoed back in the DELETE_APP
     * payload, with index turned from the string 0 into the number 0.
     */
    private static final String GL = "{\"bizappid\":\"app_gl\",\"bizappnumber\":\"gl\",\"bizcloudid\":\"cl_fin\",\"bizcloudnumber\":\"fin\","
            + "\"name\":\"总账\",\"index\":\"0\",\"pageId\":\"p1\"}";
    /**
     * main is the portal frame; list is the latest list page shown in it and is replaced when a
     * test reopens the page.
     */
    private FormView main;
    private FormView list;

    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // The account's developer is dev: cl_ot and app_ot belong to other. app_hid has fvisible
        // 0. The app with id 2HGKTA7HH43C sits in cl_fin but is never listed. Only app_gl has a
        // page, deploy statuses differ between app_gl and app_ot, and the user already has a
        // first-login row.
        for (String sql : new String[]{
                "insert into t_meta_bizcloud (fid, fnumber, fisv, fsequence) values ('cl_fin','fin','dev',1), ('cl_hr','hr','dev',2), ('cl_ot','ot','other',3)",
                "insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('1','cl_fin','zh_CN','财务云'), ('2','cl_hr','zh_CN','人力云')",
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fdeploystatus, fvisible, fsequence) values "
                        + "('app_gl','gl','cl_fin','dev','0','1','1',1), ('app_ot','ot','cl_fin','other','0','2','1',2), "
                        + "('2HGKTA7HH43C','nocode','cl_fin','dev','0','2','1',3), ('app_hid','hid','cl_fin','dev','0','1','0',4)",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1','app_gl','zh_CN','总账'), ('2','app_ot','zh_CN','他人应用')",
                "insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('pg1','gl_voucher','app_gl')",
                "insert into t_devp_firstlogin (fuserid, fformid) values (100000, 'bos_devportal_bizapplist')"}) {
            Database.execute(sql);
        }
        main = Host.openForm("bos_devportal_main", Map.of());
        list = open();
    }

    @AfterEach
    void settings() {
        // Every property a test may set is cleared, including the plug-in registration key, so no
        // switch carries over to the next test.
        for (String k : new String[]{"env.product", "env.deploying", "perm.all", "dcs.enable", "dcs.user", "dcs.projects",
                "dcs.update", "extplugin." + IAppListExtPlugin.class.getName()}) {
            System.clearProperty(k);
        }
    }

    /**
     * Shows a new list page in the frame and returns the frame's newest child, which is that page;
     * earlier pages stay among the children.
     */
    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devportal_bizapplist");
        main.showForm(p);
        return last(main.getChildren());
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so a missing event, action or form fails
     * the test at once.
     */
    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    private void act(String op, String args) {
        list.itemClick("bizcustomlistap", args, op);
    }

    private String lastEvent() {
        return last(list.getEvents());
    }

    private FormShowParameter shown() {
        return last(list.getShownForms());
    }

    private FormView child() {
        return last(list.getChildren());
    }

    /** The payloads of the client actions of that name, in order. */
    private List<Object> actions(String name) {
        List<Object> found = new ArrayList<>();
        // Each client action is a name and payload pair; payloads are kept in the order they were
        // sent.
        list.getClientProxy().getActions().stream().filter(a -> a[0].equals(name)).forEach(a -> found.add(a[1]));
        return found;
    }

    private Object action(String name) {
        return last(actions(name));
    }

    /**
     * Reads the id of every JSON object in a JSONArray, keeping array order.
     */
    private static List<Object> ids(Object items) {
        List<Object> ids = new ArrayList<>();
        ((JSONArray) items).forEach(i -> ids.add(((JSONObject) i).get("id")));
        return ids;
    }

    /**
     * Gives the ids from the appdata of the last ASYNC_LIST action, that is the latest refresh of
     * the app list.
     */
    private List<Object> listed() {
        return ids(((JSONObject) action("ASYNC_LIST")).get("appdata"));
    }

    /** An extension plug-in: hides another developer's app and refuses every extension. */
    public static class HideAndRefuse implements IAppListExtPlugin {
        @Override
        public void afterListApp(ListAppEvent event) {
            event.getBizAppList().removeIf(a -> "app_ot".equals(((JSONObject) a).get("id")));
        }

        @Override
        public void beforeExtendApp(BeforeExtendAppEvent event) {
            event.setCancel(true);
            event.setCancelMessage("不可扩展" + event.getArgs().get("bizappid") + event.getArgs().get("status"));
        }
    }

    @Test
    void firstOpeningShowsTheGuideOnceAndDcsWithoutAProjectLeadsToTheProjectManager() {
        // Without a first-login row, opening the list counts as a first opening and shows the
        // guide with the list form as its scene.
        Database.execute("delete from t_devp_firstlogin");
        System.setProperty("dcs.enable", "true");
        FormView page = open();
        assertEquals("bos_devp_useguide", page.getShownForms().get(0).getFormId());
        assertEquals("bos_devportal_bizapplist", page.getShownForms().get(0).getCustomParam("scene"));
        // DCS is on and no project is linked, so the page asks for confirmation, and OK opens the
        // project manager.
        assertEquals("confirm[dcsprojectmgr] OK: 检测到当前未关联项目，即将跳转到项目管理界面 |  {0=知道了}", last(page.getEvents()));
        page.answer("dcsprojectmgr", MessageBoxResult.OK);
        assertEquals("dcsplat_projectmgr", last(page.getShownForms()).getFormId());
        // After the first opening, a fresh page with DCS off shows no form, so the guide appears
        // once.
        System.clearProperty("dcs.enable");
        assertTrue(open().getShownForms().isEmpty());
    }

    @Test
    void listsTheCloudsAndTheAppsOfACloudWithoutTheHiddenSystemApp() {
        // Clouds come in fsequence order with cl_fin as the default, and acctisv reports the
        // account's developer dev.
        act("listcloud", "{}");
        JSONObject clouds = (JSONObject) action("bizCloudItemsList");
        assertEquals(List.of("cl_fin", "cl_hr", "cl_ot"), ids(clouds.get("clouds")));
        assertEquals(List.of("cl_fin", "dev"), List.of(clouds.get("defaultcloudid"), clouds.get("acctisv")));
        // Apps of cl_fin come in fsequence order. The app with id 2HGKTA7HH43C (sequence 3) is
        // left out, while app_hid is listed although it is not visible.
        act("listapp", "{\"bizcloudid\":\"cl_fin\"}");
        assertEquals(List.of("app_gl", "app_ot", "app_hid"), ids(action("bizAppItemsList")));
        // With DCS off, the tip callback answers show false for ptype app.
        list.clientCallBack("dcsShowTip", null);
        assertEquals(Map.of("show", false, "ptype", "app"), action("dcsshowtip"));
    }

    @Test
    void registeredExtensionPluginsChangeTheListAndMayCancelAnExtension() {
        // Only the registered plug-in class removes app_ot here; the same listing without it holds
        // three apps.
        System.setProperty("extplugin." + IAppListExtPlugin.class.getName(), HideAndRefuse.class.getName());
        act("listapp", "{\"bizcloudid\":\"cl_fin\"}");
        assertEquals(List.of("app_gl", "app_hid"), ids(action("bizAppItemsList")));
        // The plug-in's cancel turns the extension into a tip carrying its message.
        act("extendapp", GL);
        assertEquals("tip: 不可扩展app_glADDNEW", lastEvent());
    }

    @Test
    void appWindowsOpenWithTheirStatusAndTheListRefreshesWhenTheyClose() {
        // The new-app window opens in ADDNEW status with the cloud number passed on and
        // appWindowClose as its close callback.
        act("addnewapp", "{\"bizcloudid\":\"cl_fin\",\"bizcloudnumber\":\"fin\"}");
        assertEquals(List.of("bos_devportal_app_layout", OperationStatus.ADDNEW, "新建应用", "fin", "appWindowClose"), List.of(shown().getFormId(),
                shown().getStatus(), shown().getCaption(), shown().getCustomParam("bizcloudnumber"), shown().getCloseCallBack().getActionId()));
        // A row inserted while the window is open shows up in the refresh that closing triggers,
        // placed last by its sequence 9.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fsequence) values ('app_new','new','cl_fin',9)");
        child().close();
        assertEquals(List.of("app_gl", "app_ot", "app_hid", "app_new"), listed());
        // Modify and view reuse the same window and differ in status, caption and, for modify, the
        // primary key app_gl.
        act("modifyapp", GL);
        assertEquals(List.of(OperationStatus.EDIT, "修改应用", "app_gl"), List.of(shown().getStatus(), shown().getCaption(),
                ((BaseShowParameter) shown()).getPkId()));
        act("viewapp", GL);
        assertEquals(List.of(OperationStatus.VIEW, "查看应用"), List.of(shown().getStatus(), shown().getCaption()));
    }

    @Test
    void withoutTheModifyPermissionNoAppWindowOpens() {
        // With perm.all off the user holds only the permission row inserted here; modifyapp is
        // refused with a message and opens no window.
        System.setProperty("perm.all", "false");
        Database.execute("insert into t_perm_userperm values (100000, 'bos_devportal_bizapplist', '47150e89000000ac')");
        act("modifyapp", GL);
        assertEquals("message: 您没有“修改应用”的权限，请添加权限后再试。", lastEvent());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void deletingAnAppAfterItsDialogRemovesItWithItsPages() {
        // Deleting first opens a dialog, and the deletion happens only when it closes with the app
        // number under delapp.
        act("deleteapp", GL);
        assertEquals(List.of("bos_devp_deleteapp", "deleteAllAPPCallBack"), List.of(shown().getFormId(), shown().getCloseCallBack().getActionId()));
        child().closeWith("{\"delapp\":\"gl\"}");
        // The app row and every page with its fbizappid are gone after the dialog closes.
        assertTrue(Database.rows("select fid from t_meta_bizapp where fid = 'app_gl'").isEmpty());
        assertTrue(Database.rows("select fid from t_meta_formdesign where fbizappid = 'app_gl'").isEmpty());
        assertEquals(Map.of("pageId", "p1", "index", 0), action("DELETE_APP"));
        // The refreshed list no longer has app_gl.
        assertEquals(List.of("app_ot", "app_hid"), listed());
    }

    @Test
    void anAppOfAnotherDeveloperIsNotDeleted() {
        // app_ot belongs to developer other, so the delete dialog never opens.
        act("deleteapp", GL.replace("app_gl", "app_ot"));
        assertEquals("tip: 没有权限，请添加权限后再试。", lastEvent());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void cloudWindowsOpenWithTheirStatusAndTheCloudsRefreshWhenTheyClose() {
        // The new-cloud window opens in ADDNEW status, and an operation log row with key save is
        // written.
        act("addnewcloud", "{}");
        assertEquals(List.of("bos_devp_bizcloud_layout", OperationStatus.ADDNEW, "新建业务云"), List.of(shown().getFormId(), shown().getStatus(),
                shown().getCaption()));
        assertEquals("save", Database.rows("select fopkey from t_log_operation").get(0).get("fopkey"));
        // A cloud inserted while the window is open appears in the ASYNC_CLOUD_LIST refresh sent
        // on close.
        Database.execute("insert into t_meta_bizcloud (fid, fnumber, fsequence) values ('cl_new','new',9)");
        child().close();
        assertEquals(List.of("cl_fin", "cl_hr", "cl_ot", "cl_new"), ids(((JSONObject) action("ASYNC_CLOUD_LIST")).get("clouddata")));
        act("modifycloud", "{\"bizcloudid\":\"cl_hr\"}");
        assertEquals(List.of(OperationStatus.EDIT, "修改业务云", "cl_hr"), List.of(shown().getStatus(), shown().getCaption(),
                ((BaseShowParameter) shown()).getPkId()));
        act("viewcloud", "{\"bizcloudid\":\"cl_hr\"}");
        assertEquals(List.of(OperationStatus.VIEW, "查看业务云"), List.of(shown().getStatus(), shown().getCaption()));
    }

    @Test
    void aCloudWithAppsOrOfAnotherDeveloperStaysAnEmptyOneIsDeletedAfterTheConfirm() {
        // cl_fin still has apps, so deleting it only gives a message. Answering the callback
        // afterwards returns false because no confirmation is pending.
        act("deletecloud", "{\"bizcloudid\":\"cl_fin\"}");
        assertEquals("message: 当前业务云已存在应用，不允许删除。", lastEvent());
        assertFalse(list.answer("cloudDeleteCallBack", MessageBoxResult.Yes));
        // cl_ot belongs to developer other and is refused with a tip.
        act("deletecloud", "{\"bizcloudid\":\"cl_ot\"}");
        assertEquals("tip: 当前开发商没有该资源权限。", lastEvent());
        // cl_hr is empty and owned by dev, so a Yes/No confirmation naming it appears; Yes deletes
        // it and refreshes the cloud list.
        act("deletecloud", "{\"bizcloudid\":\"cl_hr\",\"name\":\"人力云\"}");
        assertEquals("confirm[cloudDeleteCallBack] YesNo: 确定删除人力云吗？", lastEvent());
        list.answer("cloudDeleteCallBack", MessageBoxResult.Yes);
        assertTrue(list.getEvents().contains("success: 删除成功。"));
        assertEquals(List.of("cl_fin", "cl_ot"), ids(((JSONObject) action("ASYNC_CLOUD_LIST")).get("clouddata")));
    }

    @Test
    void navigationOpensTheCheckTheMenusScriptsDetailsAndTheAppTab() {
        // Checking needs at least one app in the cloud, and cl_hr has none.
        act("goto_checking", "{\"bizcloudid\":\"cl_hr\"}");
        assertEquals("tip: 当前业务云下没有应用，请更换业务云进行体检。", lastEvent());
        // The check opens as a new tab of the frame, with a page id made of checkplugin and the
        // frame's page id, so a second click finds it and activates it instead of opening another.
        act("goto_checking", "{\"bizcloudid\":\"cl_fin\"}");
        FormShowParameter check = last(main.getShownForms());
        assertEquals(List.of("bos_devp_metadatacheck", "checkplugin" + main.getPageId(), ShowType.NewTabPage, "cl_fin"), List.of(check.getFormId(),
                check.getPageId(), check.getOpenStyle().getShowType(), check.getCustomParam("bizcloudid")));
        act("goto_checking", "{\"bizcloudid\":\"cl_fin\"}");
        assertEquals("activated", last(last(main.getChildren()).getEvents()));
        // The menu manager for app_ot, owned by developer other, opens in VIEW status.
        act("goto_menumanager", "{\"bizappid\":\"app_ot\",\"bizappname\":\"他人应用\"}");
        assertEquals(List.of("bos_devp_appmenu", OperationStatus.VIEW, "他人应用"), List.of(shown().getFormId(), shown().getStatus(),
                shown().getCustomParam("bizappname")));
        act("goto_scriptmanager", GL);
        assertEquals(List.of("bos_devp_kde", ShowType.NewWindow, "cl_fin"), List.of(shown().getFormId(), shown().getOpenStyle().getShowType(),
                shown().getCustomParam("bizcloudid")));
        act("detailsapp", GL);
        assertEquals(List.of("bos_devp_bizappdetails", "app_gl"), List.of(shown().getFormId(), shown().getCustomParam("appid")));
        // The app tab's page id is the app number followed by the frame's page id, so the second
        // changeTab_app activates the open tab.
        act("changeTab_app", "{\"bizappid\":\"app_gl\"}");
        FormShowParameter tab = last(main.getShownForms());
        assertEquals(List.of("bos_devportal_bizpagelist", "gl" + main.getPageId(), "总账", "app_gl"), List.of(tab.getFormId(), tab.getPageId(),
                tab.getCaption(), tab.getCustomParam("bizappid")));
        act("changeTab_app", "{\"bizappid\":\"app_gl\"}");
        assertEquals("activated", last(last(main.getChildren()).getEvents()));
    }

    @Test
    void viewShowsTheExtensionRelationsAndLocatesTheAppChosen() {
        // app_hid has no extension app, so view only gives a message.
        act("view", "{\"bizappid\":\"app_hid\"}");
        assertEquals("message: 当前应用无扩展应用。", lastEvent());
        // app_glx, added in cl_hr, is an extension of app_gl, so view on app_gl opens the relation
        // form.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fparentid, fmasterid) values "
                + "('app_glx','glx','cl_hr','dev','2','app_gl','app_gl')");
        act("view", GL);
        assertEquals(List.of("bos_devp_bizappview", "viewcallback"), List.of(shown().getFormId(), shown().getCloseCallBack().getActionId()));
        // Closing with a chosen cloud and app moves the list to cl_hr with app_glx as its only
        // item.
        child().closeWith(new JSONObject(Map.of("bizcloudid", "cl_hr", "bizappid", "app_glx")));
        JSONObject reset = (JSONObject) action("RESET_APPPAGE");
        assertEquals(List.of("app_glx", "人力云", List.of("app_glx")), List.of(reset.get("bizappid"), reset.get("bizcloudname"),
                ids(reset.get("appitems"))));
        // Switching to an extension app's tab opens the devpmanager form instead of the page list.
        act("changeTab_app", "{\"bizappid\":\"app_glx\"}");
        assertEquals("bos_devp_devpmanager", last(main.getShownForms()).getFormId());
    }

    @Test
    void importOpensTheInstallWizardAndItsResultRefreshesTheList() {
        // The install wizard gets the target cloud and reports back through installappCallBack.
        act("importapp", "{\"bizcloudid\":\"cl_hr\"}");
        assertEquals(List.of("bos_devp_installapp", "cl_hr", "installappCallBack"), List.of(shown().getFormId(), shown().getCustomParam("bizcloudid"),
                shown().getCloseCallBack().getActionId()));
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('app_hr','hr','cl_hr')");
        // A successful result opens a message tab in the main window with the detail lines and
        // refreshes the list; cl_hr now holds app_hr.
        child().closeWith(JSON.parseObject("{\"success\":\"true\",\"detail\":[\"hr 已安装\"]}"));
        assertEquals(List.of("bos_devp_installappms_inh", ShowType.MainNewTabPage, List.of("hr 已安装")), List.of(shown().getFormId(),
                shown().getOpenStyle().getShowType(), shown().getCustomParam("installmsg")));
        assertEquals(List.of("app_hr"), listed());
        // Closing the message tab refreshes once more, giving two ASYNC_LIST actions in total.
        child().close();
        assertEquals(2, actions("ASYNC_LIST").size());
        assertEquals(List.of("app_hr"), listed());
    }

    @Test
    void aFailedInstallGivesItsReasonAndAnOldModeResultRefreshesOnce() {
        act("importapp", "{\"bizcloudid\":\"cl_hr\"}");
        // A failed install puts its detail into the error text.
        child().closeWith(JSON.parseObject("{\"success\":\"false\",\"detail\":\"包已损坏\"}"));
        assertTrue(list.getEvents().contains("error: 应用导入失败。错误原因：包已损坏。"));
        act("importapp", "{\"bizcloudid\":\"cl_fin\"}");
        // After the failure and an oldMode result, exactly two ASYNC_LIST actions exist, and the
        // last lists cl_fin's apps.
        child().closeWith(JSON.parseObject("{\"oldMode\":true}"));
        assertEquals(2, actions("ASYNC_LIST").size());
        assertEquals(List.of("app_gl", "app_ot", "app_hid"), listed());
    }

    @Test
    void exportOpensTheWizardAndTellsItsResult() {
        // app_ot belongs to developer other, so export is refused before any wizard opens.
        act("exportapp", "{\"bizappid\":\"app_ot\"}");
        assertEquals("tip: 没有权限，请添加权限后再试。", lastEvent());
        act("exportapp", GL);
        assertEquals(List.of("bos_devp_madeapppack_inh1", "应用导出向导", "app_gl"), List.of(shown().getFormId(), shown().getCaption(),
                shown().getCustomParam("bizappid")));
        // The wizard's close data success gives the success tip. Any other string is used as the
        // failure reason, as with 磁盘已满.
        child().closeWith("success");
        assertEquals("success: 应用工具包制作成功。", lastEvent());
        act("exportapp", GL);
        child().closeWith("磁盘已满");
        assertEquals("error: 导出应用失败，错误原因：磁盘已满。", lastEvent());
    }

    @Test
    void enableOrDisableOpensTheStatusFormAndRefreshesWhenItClosesWithData() {
        // An app that is not visible cannot be enabled.
        act("uploadapp", "{\"bizappid\":\"app_hid\"}");
        assertEquals("message: 应用不可见，无法启用。", lastEvent());
        // app_gl, stored with deploy status 1, gets the enable caption and a question naming the
        // app.
        act("uploadapp", GL);
        assertEquals(List.of("bos_devportal_uploadapp", "启用应用", "1", "是否确认启用“总账”？"), List.of(shown().getFormId(), shown().getCaption(),
                shown().getCustomParam("deploystatus"), shown().getCustomParam("message")));
        // Closing without data sends no refresh.
        child().close();
        assertTrue(actions("ASYNC_LIST").isEmpty());
        // app_ot, stored with deploy status 2, gets the disable caption. Closing with data
        // refreshes the list.
        act("uploadapp", "{\"bizappid\":\"app_ot\"}");
        assertEquals(List.of("禁用应用", "确认要禁用“他人应用”吗？"), List.of(shown().getCaption(), shown().getCustomParam("message")));
        child().closeWith("2");
        assertEquals(List.of("app_gl", "app_ot", "app_hid"), listed());
    }

    @Test
    void extendingAnAppOpensTheExtensionWindowOnceForTheSameDeveloper() {
        // The extension window is the app layout in ADDNEW status, with apptype EXTEND_APP and the
        // extended app's id.
        act("extendapp", GL);
        assertEquals(List.of("bos_devportal_app_layout", OperationStatus.ADDNEW, "扩展应用", "EXTEND_APP", "app_gl"), List.of(shown().getFormId(),
                shown().getStatus(), shown().getCaption(), shown().getCustomParam("apptype"), shown().getCustomParam("bizappid")));
        // An extension of app_gl by the same developer now exists, so a second extension is
        // refused with the once-only tip.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fparentid, fsequence) values "
                + "('app_glx','glx','cl_fin','dev','2','app_gl',5)");
        child().close();
        assertEquals(List.of("app_gl", "app_ot", "app_hid", "app_glx"), listed());
        act("extendapp", GL);
        assertEquals("tip: 该应用仅允许扩展1次。", lastEvent());
    }

    @Test
    void quickExtendPicksAnAppExtendsItAndOpensTheNewAppsTab() {
        // The tree picker opens focused on the cloud given as id.
        act("quickExtendApp", "{\"id\":\"cl_hr\"}");
        ListView f7 = (ListView) child();
        assertEquals(List.of("bos_cdp_apptreelistf7", "cl_hr"), List.of(f7.getFormId(), shown().getCustomParam("focusCloudId")));
        // Returning app_gl from the picker and closing it opens the extension window for app_gl.
        f7.select(List.of("app_gl"));
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();
        assertEquals(List.of("bos_devportal_app_layout", "扩展应用", "app_gl"), List.of(shown().getFormId(), shown().getCaption(),
                shown().getCustomParam("bizappid")));
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fparentid) values "
                + "('app_glx','glx','cl_fin','dev','2','app_gl')");
        // The id stored under quickExtendNewAppId is read when the extension window closes. The
        // list then moves to app_glx, opens its devpmanager tab under glx plus the frame's page
        // id, and removes quickExtendAppFlag from the page cache.
        list.getPageCache().put("quickExtendNewAppId", "app_glx");
        child().close();
        assertEquals("app_glx", ((JSONObject) action("RESET_APPPAGE")).get("bizappid"));
        assertEquals(List.of("bos_devp_devpmanager", "glx" + main.getPageId()), List.of(last(main.getShownForms()).getFormId(),
                last(main.getShownForms()).getPageId()));
        assertNull(list.getPageCache().get("quickExtendAppFlag"));
    }

    /**
     * Turns the dev_permission app parameter on for org 100000, so app and cloud actions check the
     * user's developer permissions.
     */
    private static void devPermission() {
        Database.execute("insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values ('83bfebc800003dac', 100000, '15',"
                + " 'dev_permission', 'true')");
    }

    @Test
    void quickExtendWithDeveloperPermissionsOffersOnlyTheCloudsOfTheHeldApps() {
        devPermission();
        // The isolation rows grant account 100000, with fadmin 0, the app app_gl only, so the
        // picker tree offers only that app's cloud cl_fin.
        Database.execute("insert into t_devp_appisolation (fid, faccount, fadmin) values (14, '100000', '0')");
        Database.execute("insert into t_devp_appisolation_app (fpkid, fid, fbasedataid) values (1, 14, 'app_gl')");
        act("quickExtendApp", "{\"id\":\"cl_fin\"}");
        ListView f7 = (ListView) child();
        assertEquals(List.of("cl_fin"), f7.getTreeModel().getRoot().getChildren().stream().map(n -> n.getId()).toList());
    }

    @Test
    void quickExtendAndInheritObjectOpenTheirGuidesAndGoToTheResultWhenTheyClose() {
        // The extension guide gets pageType 0 and the cloud to focus, and reports back through
        // quickExtendObjectClose.
        act("quickExtendObject", "{\"id\":\"cl_fin\"}");
        assertEquals(List.of("bos_cusdev_extguide", "0", "cl_fin", "quickExtendObjectClose"), List.of(shown().getFormId(),
                shown().getCustomParam("pageType"), shown().getCustomParam("focusCloudId"), shown().getCloseCallBack().getActionId()));
        // Closing with an app and page id moves the list to app_gl, opens its page list tab in the
        // frame and opens the designer on the page's number gl_voucher.
        child().closeWith(Map.of("bizAppId", "app_gl", "bizPageId", "pg1"));
        assertEquals("app_gl", ((JSONObject) action("RESET_APPPAGE")).get("bizappid"));
        assertEquals("bos_devportal_bizpagelist", last(main.getShownForms()).getFormId());
        assertEquals(List.of("bos_formdesigner", "gl_voucher"), List.of(shown().getFormId(), shown().getCustomParam("number")));
        act("quickInheritObject", "{\"id\":\"cl_fin\"}");
        assertEquals(List.of("bos_cdp_inheritobj", "继承对象", "quickInheritObjectClose"), List.of(shown().getFormId(), shown().getCaption(),
                shown().getCloseCallBack().getActionId()));
    }

    @Test
    void previewOpensTheHomeFormOrUrlOfAnEnabledVisibleApp() {
        // app_gl is refused preview, while app_ot with deploy status 2 and visible passes.
        act("previewapp", GL);
        assertEquals("tip: 应用不可预览，可能是因为应用未启用或不可见。", lastEvent());
        // With a main form set, preview opens that page by its number in a new window and passes
        // the app number as appid.
        Database.execute("update t_meta_bizapp set fmainformid = 'pg1' where fid = 'app_ot'");
        act("previewapp", "{\"bizappid\":\"app_ot\",\"bizappnumber\":\"ot\"}");
        assertEquals(List.of("gl_voucher", ShowType.NewWindow, "ot"), List.of(shown().getFormId(), shown().getOpenStyle().getShowType(),
                shown().getCustomParam("appid")));
        // Without a main form, an appElement with openType 1 makes preview open its homeURL.
        Database.execute("update t_meta_bizapp set fmainformid = null, fdata = '{\"appElement\":{\"openType\":\"1\",\"homeURL\":\"http://home\"}}' "
                + "where fid = 'app_ot'");
        act("previewapp", "{\"bizappid\":\"app_ot\"}");
        assertEquals("open url: http://home", lastEvent());
    }

    @Test
    void favouriteOnAddsAShortcutAndOffRemovesIt() {
        // Each collect_app on the same app toggles the favourite: the first adds a shortcut row
        // for the user and reports 1, the second deletes it and reports 0.
        act("collect_app", "{\"appid\":\"app_gl\"}");
        assertEquals(Map.of("isCollected", 1), action("isCollected"));
        assertEquals(List.of(Map.of("fuser", 100000L, "fbizapp", "app_gl")), Database.rows("select fuser, fbizapp from t_devp_shortcut"));
        act("collect_app", "{\"appid\":\"app_gl\"}");
        assertEquals(Map.of("isCollected", 0), action("isCollected"));
        assertTrue(Database.rows("select * from t_devp_shortcut").isEmpty());
    }

    @Test
    void fixedTipsAndCleaningTheAppCacheAsksFirst() {
        // These operations only show fixed texts; cleanappcache first asks a Yes/No question under
        // the cleanappcache callback.
        act("showdeletetip", "{}");
        assertEquals("message: 无法删除当前的业务云。", lastEvent());
        act("showchangecloudtip", "{}");
        assertEquals("message: 请选择业务云。", lastEvent());
        act("cleanappcache", "{}");
        assertEquals("confirm[cleanappcache] YesNo: 确认要清理应用元数据缓存吗？", lastEvent());
    }

    @Test
    void theGateRefusesEmptyArgumentsProductionAndUpgradeAndUsersWithoutThePortal() {
        // Null arguments are refused before any operation runs.
        list.itemClick("bizcustomlistap", null, "listcloud");
        assertEquals("error: 传入参数为空。", lastEvent());
        // In production, editing operations are refused, while extendapp opens the patch guide
        // instead.
        System.setProperty("env.product", "true");
        act("addnewapp", GL);
        assertEquals("error: 为保证环境稳定，生产环境暂不允许编辑元数据。", lastEvent());
        act("extendapp", GL);
        assertEquals("ide_secdev_patch_guide", shown().getFormId());
        System.clearProperty("env.product");
        // During an upgrade deleteapp is refused. With perm.all also off, listcloud reports the
        // missing portal permission.
        System.setProperty("env.deploying", "true");
        act("deleteapp", GL);
        assertEquals("error: 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", lastEvent());
        System.setProperty("perm.all", "false");
        act("listcloud", "{}");
        assertEquals("error: 当前用户没有开发平台权限，请联系管理员。", lastEvent());
    }

    @Test
    void withoutDeveloperPermissionsAppAndCloudActionsAreRefused() {
        // With the parameter on and no isolation rows, the user holds no app or cloud, so both
        // actions give a tip and open nothing.
        devPermission();
        act("goto_menumanager", GL);
        assertEquals("tip: 您没有该应用的开发权限，请联系管理员。", lastEvent());
        act("modifycloud", "{\"bizcloudid\":\"cl_fin\"}");
        assertEquals("tip: 您没有该业务云的开发权限，请联系管理员。", lastEvent());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void dcsPullsRefreshTheListsAndTheTipShowsAProjectToUpdate() {
        // DCS is enabled for user dev1 with project p1 linked and p1 reported as needing an
        // update. The page is reopened so the new settings apply.
        System.setProperty("dcs.enable", "true");
        System.setProperty("dcs.user", "dev1");
        System.setProperty("dcs.projects", "p1");
        System.setProperty("dcs.update", "p1");
        list = open();
        // A project pull opens dcs_pull keyed dcsprojectpull. Closing it refreshes the app list
        // and shows the tip naming p1 with type project.
        act("dcsoperate", "{\"type\":\"project\",\"bizcloudid\":\"cl_fin\"}");
        assertEquals(List.of("dcs_pull", "dcsprojectpull"), List.of(shown().getFormId(), shown().getCustomParam("dcsoperatekey")));
        child().close();
        assertEquals(List.of("app_gl", "app_ot", "app_hid"), listed());
        assertEquals(Map.of("show", true, "ptype", "app", "projectNumber", "p1", "type", "project"), action("dcsshowtip"));
        // An app pull passes dcsapppull and the app id; closing it with data sends a fresh
        // bizAppItemsList for the cloud.
        act("dcsoperate", "{\"type\":\"app\",\"bizappid\":\"app_gl\",\"bizcloudid\":\"cl_fin\"}");
        assertEquals(List.of("dcsapppull", "app_gl"), List.of(shown().getCustomParam("dcsoperatekey"), shown().getCustomParam("id")));
        child().closeWith("pulled");
        assertEquals(List.of("app_gl", "app_ot", "app_hid"), ids(action("bizAppItemsList")));
    }
}
