/*
 * Tests the app details form, one app's page list, the cloud-and-app tree picker and the
 * used-resources form against the rows seeded before each test. Each form is opened through
 * Host.openForm or a parent view's showForm. It is then driven by clicks, tree-node clicks and
 * hyperlink clicks, and checked through model values, control states, child views, shown-form
 * parameters and client actions. The two clouds, four apps, four pages and one script inserted in
 * rows are the only data the forms read.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;

/** App details, the app tree list, an app's page list, the resources in use. */
class AppDetailsAndListsTest {
    @BeforeEach
    void rows() {
        // The host is reset and the tables emptied before seeding, so each test sees exactly the
        // rows inserted below.
        Host.reset();
        Database.clear();
        // app_gl carries two groups of type 1 and a menu m1 whose parent is m0. app_glx has type
        // 2, points to app_gl through fmasterid and carries three groups of types 1, 2 and 3.
        // app_hr has only an en_US name row. Three pages and the one script belong to app_gl, and
        // one page belongs to app_ap.
        for (String sql : new String[]{
                "insert into t_meta_bizcloud (fid, fnumber, fsequence) values ('cl_fin','fin',1), ('cl_hr','hr',2)",
                "insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('1','cl_fin','zh_CN','财务云'), ('2','cl_hr','zh_CN','人力云')",
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fmasterid, fdata) values "
                        + "('app_gl','gl','cl_fin','0',null,'{\"appFunctionPackets\":[{\"id\":\"u1\",\"type\":\"1\"},{\"id\":\"u2\",\"type\":\"1\"}],"
                        + "\"appMenus\":[{\"id\":\"m0\"},{\"id\":\"m1\",\"parentId\":\"m0\"}]}'), ('app_ap','ap','cl_fin','0',null,null), "
                        + "('app_glx','glx','cl_fin','2','app_gl','{\"appFunctionPackets\":[{\"id\":\"x1\",\"type\":\"1\"},{\"id\":\"x2\",\"type\":\"2\"},"
                        + "{\"id\":\"x3\",\"type\":\"3\"}]}'), ('app_hr','hr','cl_hr','0',null,null)",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1','app_gl','zh_CN','总账'), ('2','app_ap','zh_CN','应付'), "
                        + "('3','app_glx','zh_CN','总账扩展'), ('4','app_hr','en_US','Payroll')",
                "insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('pg_v','gl_v','app_gl'), ('pg_a','gl_a','app_gl'), "
                        + "('pg_l','gl_l','app_gl'), ('pg_p','ap_p','app_ap')",
                "insert into t_meta_pluginscript (fid, fbizappid) values ('sc1','app_gl')"}) {
            Database.execute(sql);
        }
    }

    /**
     * Collects one field from every row in the list's row order; a list without rows gives an
     * empty result.
     */
    private static List<Object> column(ListView list, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            values.add(row.get(field));
        }
        return values;
    }

    @Test
    void detailsShowTheSummaryAndCountLabelsOpenOrReuseTheirTab() {
        // The counts follow from the seed: two groups u1 and u2 in app_gl's data, three pages
        // whose fbizappid is app_gl, the script sc1, and the one app (app_glx) whose fmasterid is
        // app_gl.
        FormView view = Host.openForm("bos_devp_bizappdetails", Map.of("appid", "app_gl"));
        assertEquals("总账", view.getModel().getValue("name"));
        assertEquals("cl_fin", ((DynamicObject) view.getModel().getValue("bizcloud")).getPkValue());
        assertEquals(List.of("2", "3", "1", "1"), List.of(view.getControlState("unitcount", "text"), view.getControlState("pagecount", "text"),
                view.getControlState("scriptcount", "text"), view.getControlState("extendcount", "text")));
        // The first click opens the pages as a child list; the ids come back as pg_a, pg_l, pg_v
        // rather than in insert order.
        view.click("pagecount");
        ListView tab = (ListView) view.getChildren().get(0);
        assertEquals(List.of("pg_a", "pg_l", "pg_v"), column(tab, "id"));
        // A second click on the same label opens nothing new: the shown-form count stays at 1 and
        // the existing tab receives an activated event.
        view.click("pagecount");
        assertEquals(1, view.getShownForms().size());
        assertTrue(tab.getEvents().contains("activated"));
        // Closing the details form removes its bizappdetailcache entry from the page cache.
        view.close();
        assertNull(view.getPageCache().get("bizappdetailcache"));
    }

    @Test
    void anExtensionAppCountsOnlyItsOwnGroupsAndHidesTheExtendedCount() {
        // app_glx has three groups of types 1, 2 and 3, yet only two are counted; an extension app
        // also hides the extended-app count panel and shows the blank panel in its place.
        FormView view = Host.openForm("bos_devp_bizappdetails", Map.of("appid", "app_glx"));
        assertEquals("2", view.getControlState("unitcount", "text"));
        assertEquals(Boolean.FALSE, view.isVisible("extendappcountpanel"));
        assertEquals(Boolean.TRUE, view.isVisible("blank"));
    }

    @Test
    void aClosedTabIsOpenedAgainOnTheNextClick() {
        FormView view = Host.openForm("bos_devp_bizappdetails", Map.of("appid", "app_gl"));
        view.click("unitcount");
        // The tab opened by the first click is closed here, so the next click cannot reuse it and
        // opens a second form, which makes two shown forms in total.
        view.getChildren().get(0).close();
        view.click("unitcount");
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    void pageListHoldsOnlyTheAppsPages() {
        // Of the four seeded pages only pg_p has fbizappid app_ap.
        ListView list = (ListView) Host.openForm("detail_pagelist", Map.of("appid", "app_ap"));
        assertEquals(List.of("pg_p"), column(list, "id"));
    }

    @Test
    void treeListFocusesTheStartCloudAndAClickListsThatCloudsAppsWithNames() {
        // The root holds the two seeded clouds. focusCloudId selects cl_hr, and its app is listed
        // under the name Payroll, although that name exists only for en_US.
        ListView list = (ListView) Host.openForm("bos_cdp_apptreelistf7", Map.of("focusCloudId", "cl_hr"));
        assertEquals(2, list.getTreeModel().getRoot().getChildren().size());
        assertEquals("cl_hr", list.getTreeView().getFocusNodeId());
        assertEquals(List.of("Payroll"), column(list, "name"));
        // Clicking cl_fin lists its three apps by number as ap, gl, glx.
        list.treeNodeClick("treeview", "cl_fin");
        assertEquals(List.of("ap", "gl", "glx"), column(list, "number"));
        // Clicking rootNode still gives the same three numbers, so app_hr is not added by the root
        // click.
        list.treeNodeClick("treeview", "rootNode");
        assertEquals(List.of("ap", "gl", "glx"), column(list, "number"));
    }

    @Test
    void treeListOfAnIndustryShowsOnlyThatIndustrysClouds() {
        // Only cl_hr gets industry 1001, so filtering on that industry must leave one cloud node.
        Database.execute("update t_meta_bizcloud set findustry = '1001' where fid = 'cl_hr'");
        ListView list = (ListView) Host.openForm("bos_cdp_apptreelistf7", Map.of("industryid", "1001"));
        assertEquals(1, list.getTreeModel().getRoot().getChildren().size());
        assertEquals("cl_hr", list.getTreeModel().getRoot().getChildren().get(0).getId());
    }

    @Test
    void treeListOfCloudsSharedByNoFilteredAppTellsTheOpenerAndCloses() {
        // The tree is opened from a portal frame so the tip has an opener to go to.
        FormView opener = Host.openForm("bos_devportal_main", Map.of());
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_cdp_apptreelistf7");
        // The tree is limited to cl_hr and the app filter to number gl; gl lives in cl_fin, so no
        // cloud qualifies, the opener gets the tip and the tree closes itself.
        p.setCustomParam("bizcloudids", new ArrayList<>(List.of("cl_hr")));
        p.getListFilterParameter().getQFilters().add(new QFilter("number", "=", "gl"));
        opener.showForm(p);
        assertTrue(opener.getEvents().contains("tip: 没有符合条件的结果，请检查过滤条件设置。"));
        assertTrue(opener.getChildren().get(0).isClosed());
    }

    /**
     * Opens the resource form inside a portal frame, with the given scene type and two used
     * resources: app_gl itself and its menu m1. The frame is returned so a test can reach the
     * detail form as its first child and read frame state after a jump.
     */
    private static FormView resources(String sceneType) {
        FormView frame = Host.openForm("bos_devportal_main", Map.of());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_resourcedetail");
        p.setCustomParam("scenetype", sceneType);
        p.setCustomParam("useresource", "[{\"type\":\"应用\",\"name\":\"总账\",\"bizappid\":\"app_gl\"},"
                + "{\"type\":\"应用菜单\",\"name\":\"凭证\",\"bizappid\":\"app_gl\",\"id\":\"m1\"}]");
        frame.showForm(p);
        return frame;
    }

    @Test
    void resourceLinksJumpToTheAppAndOpenTheMenu() {
        FormView frame = resources("devportal");
        FormView detail = frame.getChildren().get(0);
        // Row 1 of the entry holds the menu resource, so its id is m1.
        assertEquals("m1", detail.getModel().getValue("id", 1));
        // Clicking the app row switches the frame to tabpageap1 and sends a client action. That
        // action's payload names cl_fin, its zh_CN name and the three apps of that cloud.
        detail.hyperLinkClick("entryentity", "name", 0);
        assertEquals("tabpageap1", frame.getControlState("tabap", "activeTab"));
        JSONObject reset = (JSONObject) detail.getClientProxy().getActions().get(0)[1];
        assertEquals("cl_fin", reset.get("bizcloudid"));
        assertEquals("财务云", reset.get("bizcloudname"));
        assertEquals(3, reset.getJSONArray("appitems").size());
        // Clicking the menu row opens the menu form. The parent node m0 is found from app_gl's
        // menu list, where m1 has parentId m0.
        detail.hyperLinkClick("entryentity", "name", 1);
        FormShowParameter menu = detail.getShownForms().get(0);
        assertEquals("bos_devp_appmenumeta", menu.getFormId());
        assertEquals(Map.of("nodeid", "m1", "parentnodeid", "m0", "bizappid", "app_gl"), menu.getCustomParams());
    }

    @Test
    void resourceLinksDoNothingOutsideThePortal() {
        // Outside the devportal scene the number column has no link state, and a click on a name
        // sends no client action.
        FormView detail = resources("prodevportal").getChildren().get(0);
        assertEquals(Boolean.FALSE, detail.getControlState("entryentity", "number.ln"));
        detail.hyperLinkClick("entryentity", "name", 0);
        assertTrue(detail.getClientProxy().getActions().isEmpty());
    }
}
