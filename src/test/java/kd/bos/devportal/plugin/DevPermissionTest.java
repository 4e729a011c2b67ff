/*
 * Tests developer app permissions through three views: the grant form bos_app_isolation_v2, the
 * record bill opened from the list, and the list bos_app_isolation_list. A permission is one
 * t_devp_appisolation row per account, with fcreater and fadmin. The row's granted apps and clouds
 * are kept in t_devp_appisolation_app and t_devp_appisolation_cloud, keyed by that row's fid. User
 * 100000 is an administrator only through its t_perm_admin row, and several tests delete that row
 * to continue as a non-admin. The governance mode is the dev_governance_mode value in
 * t_bas_appparam. The list's rows depend on it.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;

/** The grant form, the permission record, the permission list. The current user 100000 is an administrator. */
class DevPermissionTest {
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // Drops any permission cached for user 100000 under the centred mode, so each test works
        // from the rows seeded below rather than from a value cached by an earlier one.
        DevportalCache.clearPermission(100000L, "centred");
        // Only 2001 and 2002 get zh_CN names, so only their accounts show names on the grant form.
        // Row 11 (account 2001) holds app_ap and row 14 (account 100000, the current user) holds
        // app_gl. Rows 13 and 15 were created by 2001, and only row 13 has fadmin 0.
        for (String sql : new String[]{
                "insert into t_sec_user (fid, fnumber, fmasterid) values (100000,'admin',100000), (2001,'zhang',2001), (2002,'li',2002), "
                        + "(2003,'wang',2003), (2004,'zhao',2004)",
                "insert into t_sec_user_l (fpkid, fid, flocaleid, fname) values ('u1',2001,'zh_CN','张三'), ('u2',2002,'zh_CN','李四')",
                "insert into t_perm_admin (fuserid) values (100000)",
                "insert into t_meta_bizcloud (fid, fnumber) values ('cl_fin','fin')",
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('app_gl','gl','cl_fin'), ('app_ap','ap','cl_fin'), ('app_ar','ar','cl_fin')",
                "insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values ('83bfebc800003dac',100000,'15','dev_governance_mode','centred')",
                "insert into t_devp_appisolation (fid, faccount, fcreater, fadmin) values (11,'2001','100000','1'), (12,'2002','100000','1'), "
                        + "(13,'2003','2001','0'), (14,'100000','100000','1'), (15,'2004','2001','1')",
                "insert into t_devp_appisolation_app (fpkid, fid, fbasedataid) values (1,11,'app_ap'), (2,14,'app_gl')"}) {
            Database.execute(sql);
        }
    }

    /**
     * Returns the ids granted to one permission row from the given table, sorted by id so the
     * comparisons do not depend on insert order; the table name is concatenated, and only the row
     * id is a bound parameter.
     */
    private static List<String> held(long rowId, String table) {
        List<String> ids = new ArrayList<>();
        Database.rows("select fbasedataid from " + table + " where fid = ? order by fbasedataid", rowId).forEach(r -> ids.add((String) r.get("fbasedataid")));
        return ids;
    }

    /**
     * Collects the id of every row the list currently shows, in display order.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : list.getRows()) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    /**
     * Selects the given rows (none is allowed) and runs assignperm, then returns the last child,
     * because earlier grants from the same list stay among its children.
     */
    private static FormView assign(ListView list, Object... rows) {
        list.select(List.of(rows));
        list.doOperation("assignperm");
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    @Test
    void grantFromTheListAppendsToTheSelectedUsersThenCoverReplaces() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        FormView grant = assign(list, "11", "12");
        // Selecting rows 11 and 12 prefills the account field with their users 2001 and 2002,
        // shown with their zh_CN names.
        assertEquals("[bos_user#2001(张三), bos_user#2002(李四)]", Host.show(grant.getModel().getValue("account")));
        grant.setValue("isolationapp", List.of("app_gl", "app_ar"), -1);
        grant.setValue("isolationcloud", List.of("cl_fin"), -1);
        grant.click("btnok");
        // The default mode appends. Row 11 keeps its seeded app_ap and gains app_ar and app_gl,
        // and row 12, which held nothing, gets exactly the granted apps and the cloud.
        assertEquals(List.of("app_ap", "app_ar", "app_gl"), held(11, "t_devp_appisolation_app"));
        assertEquals(List.of("app_ar", "app_gl"), held(12, "t_devp_appisolation_app"));
        assertEquals(List.of("cl_fin"), held(12, "t_devp_appisolation_cloud"));
        // The grant form closes and the success tip is raised on the list, not on the grant form.
        assertTrue(grant.isClosed() && list.getEvents().contains("success: 保存成功"));

        grant = assign(list, "11");
        grant.setValue("isolationapp", List.of("app_ar"), -1);
        // Mode 2 replaces. After it row 11 holds only app_ar and no cloud, while row 12, not
        // selected this time, keeps its earlier grant.
        grant.setValue("assignpermmode", "2", -1);
        grant.click("btnok");
        assertEquals(List.of("app_ar"), held(11, "t_devp_appisolation_app"));
        assertEquals(List.of(), held(11, "t_devp_appisolation_cloud"));
        assertEquals(List.of("app_ar", "app_gl"), held(12, "t_devp_appisolation_app"));
    }

    @Test
    void aUserWithoutASelectedRowIsGrantedThroughThePortalService() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        // With no row selected the account is chosen by hand. User 2002 already has row 12, and
        // the cloud is added to that row.
        FormView grant = assign(list);
        grant.setValue("account", List.of(2002), -1);
        grant.setValue("isolationcloud", List.of("cl_fin"), -1);
        grant.click("btnok");
        assertEquals(List.of("cl_fin"), held(12, "t_devp_appisolation_cloud"));
    }

    @Test
    void grantingToYourselfOrNothingIsRefused() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        FormView grant = assign(list, "11");
        // Listing the current user 100000 among the accounts must be refused; the second save then
        // leaves both apps and clouds empty.
        grant.setValue("account", List.of(2001, 100000), -1);
        grant.setValue("isolationapp", List.of("app_gl"), -1);
        grant.click("btnok");
        grant.setValue("account", List.of(2001), -1);
        grant.setValue("isolationapp", List.of(), -1);
        grant.click("btnok");
        // subList(1, 3) takes the second and third events, which are the two refusal tips in the
        // order the saves ran.
        assertEquals(List.of("tip: 不能给自己分配权限", "tip: “授权业务云”和“授权应用”至少填写一项"), grant.getEvents().subList(1, 3));
        // Row 11 still holds only app_ap, so neither refused grant wrote anything.
        assertEquals(List.of("app_ap"), held(11, "t_devp_appisolation_app"));
    }

    @Test
    void aNonAdminsPickersHoldOnlyWhatTheUserHoldsAndSavingIsRefused() {
        FormView grant = Host.openForm("bos_app_isolation_v2", Map.of());
        ListShowParameter admin = ((BasedataEdit) grant.getControl("isolationapp")).openF7();
        // For an administrator the app picker opens with no filter at all.
        assertEquals(List.of(), admin.getListFilterParameter().getQFilters());
        // With the admin row gone, user 100000 is a non-admin for the rest of the test.
        Database.execute("delete from t_perm_admin");
        ListShowParameter apps = ((BasedataEdit) grant.getControl("isolationapp")).openF7();
        // The non-admin's app picker is limited to what the user's own row 14 holds (app_gl), and
        // asks the list to hide entries without a code.
        assertEquals("(id in [app_gl])", apps.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals("true", apps.getCustomParam("hideNoCode"));
        // Row 14 holds no cloud, so the cloud picker is filtered to an empty id list.
        assertEquals("(id in [])", ((BasedataEdit) grant.getControl("isolationcloud")).openF7().getListFilterParameter().getQFilters().get(0).toString());
        grant.setValue("account", List.of(2001), -1);
        grant.setValue("isolationapp", List.of("app_gl"), -1);
        grant.click("btnok");
        // A non-admin's grant is refused with the no-permission tip, and row 11 is unchanged.
        assertTrue(grant.getEvents().contains("tip: 没有操作权限，请联系管理员"));
        assertEquals(List.of("app_ap"), held(11, "t_devp_appisolation_app"));
    }

    @Test
    void aNewRecordIsCheckedSavedLoggedAndTheListTold() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        // The new operation opens the record bill as the list's first child, with the caption for
        // adding a permission.
        list.doOperation("new");
        FormView bill = list.getChildren().get(0);
        assertEquals("新增应用权限", bill.getFormShowParameter().getCaption());
        // Two refused saves: one for the current user's own account, then one for 2003 with
        // neither an app nor a cloud filled in.
        bill.setValue("account", 100000, -1);
        bill.doOperation("save");
        bill.setValue("account", 2003, -1);
        bill.doOperation("save");
        assertEquals(List.of("tip: 不能给自己分配权限", "tip: “授权业务云”和“授权应用”至少填写一项"), bill.getEvents().subList(1, 3));
        bill.setValue("isolationapp", List.of("app_gl"), -1);
        bill.doOperation("save");
        // User 2003 already has seeded row 13, but the save adds a second row. The new row records
        // creator 100000 and fadmin 1, both as strings.
        Map<String, Object> row = Database.rows("select fid, fcreater, fadmin from t_devp_appisolation where faccount = '2003' and fid <> 13").get(0);
        assertEquals(List.of("100000", "1"), List.of(row.get("fcreater"), row.get("fadmin")));
        assertEquals(List.of("app_gl"), held((Long) row.get("fid"), "t_devp_appisolation_app"));
        // Exactly one operation log entry, for the successful save named as an add; the refused
        // saves left none.
        assertEquals(List.of(Map.of("fopkey", "save", "fopname", "新增", "fopdescription", "新增应用权限")),
                Database.rows("select fopkey, fopname, fopdescription from t_log_operation where fbizobjid = 'bos_app_isolation'"));
        assertTrue(bill.isClosed() && list.getEvents().contains("success: 保存成功"));
    }

    @Test
    void modifyOpensTheSelectedRowAndIsLoggedAsAnEdit() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        list.select(List.of("11", "12"));
        list.doOperation("modify");
        // Modify needs exactly one selected row; selecting two only shows the select-one tip.
        assertTrue(list.getEvents().contains("tip: 请选择一条数据。"));
        list.select(List.of("12"));
        list.doOperation("modify");
        FormView bill = list.getChildren().get(0);
        assertEquals("修改应用权限", bill.getFormShowParameter().getCaption());
        bill.setValue("isolationapp", List.of("app_ar"), -1);
        bill.doOperation("save");
        assertEquals(List.of("app_ar"), held(12, "t_devp_appisolation_app"));
        // A save from a bill opened by modify is logged under the edit name rather than the add
        // name.
        assertEquals("修改", Database.rows("select fopname from t_log_operation").get(0).get("fopname"));
    }

    @Test
    void theListHoldsTheRowsOfTheGovernanceModeInForce() {
        // The seeded rows fit this pattern. Centred mode shows the rows with fadmin 1 (11, 12, 14,
        // 15). Apart mode shows those that were also created by 100000 (11, 12, 14). With no mode
        // stored, all five rows are shown.
        assertEquals(List.of(11L, 12L, 14L, 15L), ids((ListView) Host.openForm("bos_app_isolation_list", Map.of())));
        Database.execute("update t_bas_appparam set fvalue = 'apart' where fkey = 'dev_governance_mode'");
        assertEquals(List.of(11L, 12L, 14L), ids((ListView) Host.openForm("bos_app_isolation_list", Map.of())));
        Database.execute("delete from t_bas_appparam");
        assertEquals(List.of(11L, 12L, 13L, 14L, 15L), ids((ListView) Host.openForm("bos_app_isolation_list", Map.of())));
    }

    @Test
    void aNonAdminIsRefusedTheListOperationsAndADeleteIsLogged() {
        ListView list = (ListView) Host.openForm("bos_app_isolation_list", Map.of());
        list.select(List.of("11"));
        // The admin deletes row 11 from the list view, and the deletion is logged with the delete
        // description.
        list.doOperation("delete");
        assertEquals(List.of(12L, 14L, 15L), ids(list));
        assertEquals("删除应用权限", Database.rows("select fopdescription from t_log_operation where fopkey = 'delete'").get(0).get("fopdescription"));
        Database.execute("delete from t_perm_admin");
        list.select(List.of("12"));
        // As a non-admin every one of the four list operations is refused. None opens a child, and
        // the rows stay as they were.
        for (String op : new String[]{"new", "modify", "delete", "assignperm"}) {
            list.doOperation(op);
        }
        assertEquals(4, list.getEvents().stream().filter("tip: 没有操作权限，请联系管理员"::equals).count());
        assertEquals(List.of(), list.getChildren());
        assertEquals(List.of(12L, 14L, 15L), ids(list));
    }
}
