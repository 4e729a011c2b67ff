/*
 * Drives the app-menu editor form "bos_devportal_menu" against a stubbed host and database, and
 * checks what it shows and what it saves. Before each test, rows seeds app1 with two stored menus,
 * its forms and its bill types. Each test then opens the form through open and works it by clicks,
 * value changes and closeChild, which answers the newest picker. Afterwards it checks the model,
 * control states, events and the stored rows. The first test also reads bill-type menu counts from
 * the data-collect service once its menu is saved.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** A menu of an app, new (top level or sub-menu) or edited; the count of menus with bill types. */
class BizAppMenuTest {
    /**
     * Resets host and database so every test starts from the same seed. m1 is a top-level page
     * menu at seq 2, bound to form f1 (sm_order), with bill types "11,12" and default 12. m2 is a
     * link menu under m1 at seq 1.
     */
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fisv, ftype, fdata) values ('app1', 'sm', 'dev', '0', '{\"appMenus\":["
                + "{\"id\":\"m1\",\"seq\":2,\"parentId\":\"app1\",\"menuType\":\"page\",\"formId\":\"f1\",\"formNumber\":\"sm_order\","
                + "\"billTypeIds\":\"11,12\",\"billTypeId\":\"12\",\"visible\":\"true\",\"name\":{\"zh_CN\":\"订单\"}},"
                + "{\"id\":\"m2\",\"seq\":1,\"parentId\":\"m1\",\"menuType\":\"link\",\"linkUrl\":\"u\",\"visible\":\"true\",\"name\":{\"zh_CN\":\"退货\"}}]}')");
        Database.execute("insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('a', 'app1', 'zh_CN', '销售')");
        Database.execute("insert into t_meta_menuruntime_l (fpkid, fid, flocaleid, fname) values ('e', 'm1', 'en_US', 'Orders')");
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fmodeltype) values ('f1', 'sm_order', 'BillFormModel'), "
                + "('f2', 'sm_report', 'ReportFormModel')");
        Database.execute("insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values ('o', 'f1', 'zh_CN', '销售订单')");
        // Bill type 11 is enabled with status C, 12 is disabled, and 13 is enabled but has status
        // A. The tests expect every bill-type combo to offer only "11:标准".
        Database.execute("insert into t_bas_billtype (fid, fnumber, fbillformid, fenable, fstatus) values (11, 'a', 'sm_order', '1', 'C'), "
                + "(12, 'b', 'sm_order', '0', 'C'), (13, 'c', 'sm_order', '1', 'A')");
        Database.execute("insert into t_bas_billtype_l (fpkid, fid, flocaleid, fname) values ('t', 11, 'zh_CN', '标准')");
    }

    /**
     * nodeid is the tree node the form starts from, while parent and app are always app1 and
     * isparent is true. addtype is put only when non-null, so edit tests pass null.
     */
    static FormView open(OperationStatus status, String nodeId, String addType) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("bos_devportal_menu");
        p.setStatus(status);
        // The Map.of values are copied into a HashMap because the put below would fail on an
        // immutable map.
        Map<String, Object> params = new HashMap<>(Map.of("nodeid", nodeId, "parentnodeid", "app1", "bizappid", "app1", "isparent", true));
        if (addType != null) {
            params.put("addtype", addType);
        }
        p.setCustomParams(params);
        return Host.open(p, null);
    }

    /**
     * The newest child is the last in getChildren. Closing it with data acts as that picker
     * returning its selection to the menu form.
     */
    private static FormView closeChild(FormView view, Object data) {
        FormView child = view.getChildren().get(view.getChildren().size() - 1);
        child.closeWith(data);
        return child;
    }

    private static AppMenuElement menu(String id) {
        return AppMetaServiceHelper.getMenuById(id, "app1", false);
    }

    @SuppressWarnings("unchecked")
    @Test
    void aNewTopMenuWithItsPageIsSavedLoggedAndReturned() {
        // A top-level node takes app1 as its parent and the app name as the parent name. Its seq
        // is 3, one past m1's 2, the only other top-level menu.
        FormView view = open(OperationStatus.ADDNEW, "m1", "addnewnode");
        assertEquals(List.of("app1", "销售", 3), List.of(view.getModel().getValue("parentmenuid"),
                view.getModel().getValue("parentmenuname"), view.getModel().getValue("menuseq")));
        view.click("formname");
        assertEquals("bos_devp_formtreelistf7", view.getShownForms().get(0).getFormId());
        // Picking the report form f2 limits the parameter-type combo to the report parameter.
        closeChild(view, List.of(Map.of("id", "f2", "name", "销售报表", "number", "sm_report")));
        assertEquals(List.of("ReportShowParameter:报表"), view.getControlState("parametertype", "comboItems"));
        closeChild(view, null);
        view.click("formname");
        // Picking the bill form f1 switches the parameter type to BillShowParameter. Its bill-type
        // combo then lists only the enabled, status-C type 11.
        closeChild(view, List.of(Map.of("id", "f1", "name", "销售订单", "number", "sm_order")));
        assertEquals("BillShowParameter", view.getModel().getValue("parametertype"));
        assertEquals(List.of("11:标准"), view.getControlState("billtypeids", "comboItems"));
        view.setValue("billtypeids", "11", -1);
        view.setValue("menuname", Map.of("zh_CN", "订单录入"), -1);
        view.click("vectorap");
        // An empty vector-icon value leaves the placeholder font class on the control, while the
        // saved vector image stays "" (see the later assertion).
        closeChild(view, Map.of("value", ""));
        assertEquals("kdfont kdfont-tianjia", view.getControlState("vectorap", "fontClass"));
        view.click("shortcuticon");
        closeChild(view, Map.of("value", "/p.png"));
        view.click("parameter");
        closeChild(view, Map.of("mode", "edit"));
        // Confirm saves the menu and closes the form. It returns the name, the parent and the new
        // menu id, which the checks below use to read the stored menu back.
        view.click("confirm");

        Map<String, String> ret = (Map<String, String>) view.getReturnData();
        assertTrue(view.isClosed());
        assertEquals(List.of("订单录入", "app1"), List.of(ret.get("menuname"), ret.get("parentmenuid")));
        AppMenuElement saved = menu(ret.get("menuid"));
        // The stored seq is a short, so 3 is compared as (short) 3. The parameter returned by the
        // parameter picker is stored as its JSON text.
        assertEquals(List.of((short) 3, "sm_order", "11", "/p.png", "", "{\"mode\":\"edit\"}"), List.of(saved.getSeq(),
                saved.getFormNumber(), saved.getBillTypeIds(), saved.getIconShortcut(), saved.getVectorImage(), saved.getParameter()));
        assertEquals("订单录入", Database.rows("select fname from t_meta_menuruntime_l where fid = ?", ret.get("menuid")).get(0).get("fname"));
        // A save also writes an "appmenusave" metadata log row for the app and exactly one
        // operation-log row for the menu form.
        assertEquals("appmenusave", Database.rows("select flogtype from t_meta_metalog where fmetaid = 'app1'").get(0).get("flogtype"));
        assertEquals(1, Database.rows("select * from t_log_operation where fbizobjid = 'bos_devportal_menu'").size());

        // The data-collect framework finds the collector and counts the menus carrying bill types
        Map<String, Object> counts = ServiceFactory.getService(IDataCollectService.class).collectData();
        // Only m1 has a default bill type (12), so billTypeId counts 1. Both m1 ("11,12") and the
        // new menu ("11") have bill type lists, so billTypeIds counts 2.
        assertEquals(List.of(1, 2), List.of(counts.get("billTypeId"), counts.get("billTypeIds")));
    }

    @Test
    void aSubMenuTakesItsParentsNextSeqAndAnotherParentsWhenMoved() {
        // A sub-node of m1 takes m1 as its parent. Its seq is 2, one past m2's 1, m1's only child.
        FormView view = open(OperationStatus.ADDNEW, "m1", "addnewsonnode");
        assertEquals(List.of("m1", "订单", 2), List.of(view.getModel().getValue("parentmenuid"),
                view.getModel().getValue("parentmenuname"), view.getModel().getValue("menuseq")));
        view.click("formname");
        // m1 is bound to a page, so choosing a form for its child is refused with a tip and no
        // picker.
        assertTrue(view.getEvents().contains("tip: 请解除上级菜单中绑定的页面。"));
        view.click("parentmenuname");
        // The parent picker gets the app id and the current parent m1 as its selection.
        assertEquals(Map.of("bizappid", "app1", "selectnodeid", "m1", "isparent", true), view.getShownForms().get(0).getCustomParams());
        // Moving the new menu to app1 recomputes its seq against the new parent's children: 3, one
        // past m1's 2.
        closeChild(view, Map.of("menuid", "app1", "menuname", "销售"));
        assertEquals(List.of("app1", 3), List.of(view.getModel().getValue("parentmenuid"), view.getModel().getValue("menuseq")));
    }

    @Test
    void aLinkMenuWithoutNameAndAddressIsRefused() {
        // A link menu needs both a name and an address. With neither, confirm shows an error, the
        // form stays open, and app1 still holds just its two seeded menus.
        FormView view = open(OperationStatus.ADDNEW, "app1", "addnewsonnode");
        view.setValue("menutype", "link", -1);
        view.click("confirm");
        assertTrue(view.getEvents().contains("error: 名称，链接地址为空，请填写。"));
        assertFalse(view.isClosed());
        assertEquals(2, AppMetaServiceHelper.loadAppMetadataById("app1", false).getAppMenus().size());
    }

    @Test
    void aPageClosedToFrontAccessIsRefused() {
        // Setting allowFrontAccess to false in f1's permission config makes confirm refuse a menu
        // bound to f1.
        Database.execute("update t_meta_formdesign set fpermctrl = '{\"allowFrontAccess\":false}' where fid = 'f1'");
        FormView view = open(OperationStatus.ADDNEW, "app1", "addnewnode");
        view.click("formname");
        closeChild(view, List.of(Map.of("id", "f1", "name", "销售订单", "number", "sm_order")));
        view.click("confirm");
        assertTrue(view.getEvents().contains("error: 选择页面已关闭前端访问，请前往设计器确认权限控制配置"));
        assertFalse(view.isClosed());
    }

    @SuppressWarnings("unchecked")
    @Test
    void editingLoadsTheMenuAndHidingItAsksThenSpreadsToSubMenus() {
        // Edit mode loads m1's form name, number and stored bill type list "11,12". The
        // default-bill-type combo still offers only 11.
        FormView view = open(OperationStatus.EDIT, "m1", null);
        assertEquals(List.of("销售订单", "sm_order", "11,12"), List.of(view.getModel().getValue("formname"),
                view.getModel().getValue("menunumber"), view.getModel().getValue("billtypeids")));
        assertEquals(List.of("11:标准"), view.getControlState("billtypeid", "comboItems"));
        view.setValue("menuname", Map.of("zh_CN", "订单管理"), -1);
        view.setValue("visible", false, -1);
        view.click("confirm");
        // Hiding a menu that has sub-menus first asks OKCancel, keyed "updateAllSubMenu". Nothing
        // is saved before the answer, so m2 is still visible.
        assertTrue(view.getEvents().contains("confirm[updateAllSubMenu] OKCancel: 下级菜单可见性将跟随改变，确认保存？"));
        assertEquals("true", menu("m2").getVisible());
        // Answering Yes saves m1 and sets m2 to invisible too. The returned map carries
        // visibleChange "true".
        view.answer("updateAllSubMenu", kd.bos.form.MessageBoxResult.Yes);

        assertEquals(Map.of("menuname", "订单管理", "menuid", "m1", "parentmenuid", "app1", "visibleChange", "true"), view.getReturnData());
        assertEquals(List.of("false", "false"), List.of(menu("m1").getVisible(), menu("m2").getVisible()));
        // The edited zh_CN name replaces the old one, while the en_US name from the runtime locale
        // table is kept.
        assertEquals(Map.of("zh_CN", "订单管理", "en_US", "Orders"), menu("m1").getName());
        assertEquals("11", menu("m1").getBillTypeIds());
        // The saved list keeps only bill type 11, and the default bill type is cleared rather than
        // left at 12.
        assertNull(menu("m1").getBillTypeId());
    }
}
