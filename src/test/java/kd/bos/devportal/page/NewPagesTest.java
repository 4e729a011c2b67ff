/*
 * Tests the three page-creation forms: the template wizard, the layout page and the extension
 * page. Each is opened as a child of a home page with custom params. rows() inserts apps (two
 * developer apps in cloud cl1, an extension app with type 2, and another developer's app in cl2),
 * templates owned either by the platform app id or by app2, and existing pages for the number and
 * extension checks. page() reads back a saved page together with its business-unit relation, so
 * each test checks the stored model type, parent and unit.
 */
package kd.bos.devportal.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The template wizard, the layout page and the extension page. */
class NewPagesTest {
    /**
     * Wizard params for a PC bill page in app1, unit u1.
     */
    private static final Map<String, Object> BILL_WIZARD = Map.of("pagetype", "pc", "modeltype", "BillFormModel", "bizappid", "app1",
            "bizunitid", "u1");

    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // ext1 has type 2 and is where the extension page is made. oth1 belongs to developer oth
        // in cloud cl2 and is used for the permission refusal.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype) values ('app1', 'dev_pg', 'cl1', 'dev', '0'), "
                + "('app2', 'dev_pg2', 'cl1', 'dev', '0'), ('ext1', 'dev_sd_ext', 'cl1', 'dev', '2'), ('oth1', 'oth_sd', 'cl2', 'oth', '0')");
        // Template rows are marked fistemplate 1. t_bill has both zh_CN and en_US names, which the
        // language test uses. t_biz belongs to app2 rather than the platform app.
        Database.execute("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fistemplate, fmodeltype, ftype) values "
                + "('t_bill', 'bos_billtpl', '0a1f79d7000024ac', '1', 'BillFormModel', '0'), ('t_log', 'bos_logbilltpl', '0a1f79d7000024ac', '1', 'LogBillFormModel', '0'), "
                + "('t_mob', 'bos_mobiletpl', '0a1f79d7000024ac', '1', 'MobileFormModel', '0'), ('t_biz', 'dev_biztpl', 'app2', '1', 'BillFormModel', '0')");
        Database.execute("insert into t_meta_entitydesign_l (fpkid, fid, fnumber, flocaleid, fname) values ('l1', 't_bill', 'bos_billtpl', 'zh_CN', '单据模板'), "
                + "('l2', 't_bill', 'bos_billtpl', 'en_US', 'Bill template'), ('l3', 't_log', 'bos_logbilltpl', 'zh_CN', '日志模板'), "
                + "('l4', 't_mob', 'bos_mobiletpl', 'zh_CN', '移动模板'), ('l5', 't_biz', 'dev_biztpl', 'zh_CN', '业务模板')");
        // t_biz is the only inheritable template. dev_order makes the number order taken, and sale
        // in oth1 is the page that gets extended.
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid, fmodeltype, ftype, fisinherit) values "
                + "('t_bill', 'bos_billtpl', '0a1f79d7000024ac', 'BillFormModel', '0', '0'), ('t_mob', 'bos_mobiletpl', '0a1f79d7000024ac', 'MobileFormModel', '0', '0'), "
                + "('t_biz', 'dev_biztpl', 'app2', 'BillFormModel', '0', '1'), ('order', 'dev_order', 'app1', 'BillFormModel', '0', '0'), "
                + "('sale', 'oth_sale', 'oth1', 'BillFormModel', '0', '0')");
    }

    private static FormView child(String formId, Map<String, Object> params) {
        FormView parent = Host.openForm("bos_devp_home", Map.of());
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        parent.showForm(p);
        return parent.getChildren().get(0);
    }

    private static Object tree(FormView view, String tree) {
        // The tree's nodes are read from its control state, and the tests compare them after
        // serializing them to JSON.
        return view.getControlState(tree, "nodes");
    }

    private static Map<String, Object> page(String number) {
        List<Map<String, Object>> rows = Database.rows("select f.fid, f.fmodeltype, f.ftype, f.fparentid, f.fmasterid, f.fbasedatafield, "
                + "r.fbizappid, r.fbizunitid from t_meta_formdesign f left join t_meta_bizunitrelform r on r.fformid = f.fid where f.fnumber = ?", number);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    void billPageIsMadeFromTheChosenTemplateAndReturned() {
        FormView view = child("bos_devp_newpagetpl", BILL_WIZARD);
        // Only the BillFormModel platform template and the blank page are listed, under a hidden
        // root; the log and mobile templates are left out.
        assertEquals("[{\"BillFormModel 隐藏的根节点\":[\"bos_billtpl 单据模板\",\"blankPage 空白页面\"]}]",
                com.alibaba.fastjson.JSON.toJSONString(tree(view, "tpltree")));
        assertEquals("bos_billtpl", view.getModel().getValue("tempnumpc"));
        assertEquals("/images/pc/other/bos_jcl_480_26.png", view.getControlState("imageap3", "url"));
        view.treeNodeClick("tpltree", "blankPage");
        assertTrue(view.getModel().getValue("textareafield").toString().startsWith("空白页面无预置字段"));
        view.treeNodeClick("tpltree", "bos_billtpl");
        view.click("btnnext");
        assertEquals("单据模板", view.getModel().getValue("title1"));
        assertEquals(Boolean.TRUE, view.isVisible("btnok"));
        view.setValue("name", Map.of("zh_CN", "采购单"), -1);
        view.setValue("number", "purchase", -1);
        // The number entered as purchase is stored with a dev_ prefix.
        assertEquals("dev_purchase", view.getModel().getValue("number"));
        view.click("btnok");

        Map<String, Object> page = page("dev_purchase");
        // The new page inherits from the chosen template t_bill, so its runtime metadata has
        // inherit path /t_bill and it is linked to unit u1.
        assertEquals(List.of("BillFormModel", "0", "t_bill", "app1", "u1"),
                List.of(page.get("fmodeltype"), page.get("ftype"), page.get("fparentid"), page.get("fbizappid"), page.get("fbizunitid")));
        assertTrue(view.isClosed());
        assertEquals(page.get("fid"), ((Map<?, ?>) view.getReturnData()).get("formid"));
        AbstractMetadata back = MetadataDao.readRuntimeMeta((String) page.get("fid"), MetaCategory.Form);
        assertEquals(List.of("dev_purchase", "采购单", "/t_bill"), List.of(back.getNumber(), back.getName().getLocaleValue(), back.getInheritPath()));
    }

    @Test
    void theFirstLoadUsesTheUiLanguage() {
        // With lang set to en_US the template shows its English name, but the blank page's label
        // stays Chinese. The property is cleared in finally.
        System.setProperty("lang", "en_US");
        try {
            FormView view = child("bos_devp_newpagetpl", BILL_WIZARD);
            assertEquals("[{\"BillFormModel 隐藏的根节点\":[\"bos_billtpl Bill template\",\"blankPage 空白页面\"]}]",
                    com.alibaba.fastjson.JSON.toJSONString(tree(view, "tpltree")));
        } finally {
            System.clearProperty("lang");
        }
    }

    @Test
    void theBusinessTabListsInheritableTemplatesOfTheCloudAndABlankPageIsMade() {
        FormView view = child("bos_devp_newpagetpl", BILL_WIZARD);
        view.tabSelect("treetab", "biztpltab");
        // The business tab lists dev_biztpl, the inheritable template of app2 in the same cloud.
        assertEquals("[{\"BillFormModel 隐藏的根节点\":[\"dev_biztpl 业务模板\"]}]", com.alibaba.fastjson.JSON.toJSONString(tree(view, "biztpltree")));
        view.tabSelect("treetab", "tpltab");
        view.treeNodeClick("tpltree", "blankPage");
        view.click("btnnext");
        view.setValue("name", Map.of("zh_CN", "空白单"), -1);
        view.setValue("number", "blank", -1);
        view.click("btnok");
        Map<String, Object> page = page("dev_blank");
        // A blank page is made with no parent.
        assertNull(page.get("fparentid"));
        assertEquals(List.of("BillFormModel", "u1"), List.of(page.get("fmodeltype"), page.get("fbizunitid")));
    }

    @Test
    void mobilePageIsCopiedFromTheMobileTemplate() {
        FormView view = child("bos_devp_newpagetpl", Map.of("pagetype", "mobile", "modeltype", "MobileFormModel", "bizappid", "app1", "bizunitid", "u1"));
        // The mobile wizard preselects option 2 and, after Next, shows the copy choice. The page
        // it makes has the mobile template t_mob as parent.
        assertEquals("2", view.getModel().getValue("radiogroupfield"));
        view.click("btnnext");
        assertEquals(Boolean.TRUE, view.isVisible("copyradio"));
        view.setValue("name", Map.of("zh_CN", "移动单"), -1);
        view.setValue("number", "mobsale", -1);
        view.click("btnok");
        assertEquals(List.of("MobileFormModel", "t_mob", "u1"), List.of(page("dev_mobsale").get("fmodeltype"), page("dev_mobsale").get("fparentid"),
                page("dev_mobsale").get("fbizunitid")));
        assertTrue(view.isClosed());
    }

    @Test
    void takenNumberOrAnotherDevelopersAppIsRefused() {
        FormView view = child("bos_devp_newpagetpl", BILL_WIZARD);
        view.click("btnnext");
        view.setValue("name", Map.of("zh_CN", "订单"), -1);
        view.setValue("number", "order", -1);
        view.click("btnok");
        // The tip text ends with a CRLF, so the comparison must include it.
        assertTrue(view.getEvents().contains("tip: 您输入的编码已存在，请重新输入。\r\n"));
        // oth1 belongs to another developer, so the wizard refuses and leaves both forms open.
        // Building a query model for that app directly also fails its developer check and saves
        // nothing.
        FormView other = child("bos_devp_newpagetpl", Map.of("pagetype", "pc", "modeltype", "BillFormModel", "bizappid", "oth1", "bizunitid", "u1"));
        other.click("btnnext");
        other.setValue("name", Map.of("zh_CN", "新单"), -1);
        other.setValue("number", "newbill", -1);
        other.click("btnok");
        assertTrue(other.getEvents().contains("tip: 当前开发商没有该资源权限。"));
        assertFalse(view.isClosed() || other.isClosed());
        assertNull(page("dev_newbill"));
        Map<String, Object> query = Map.of("id", "dev_newqry", "name", new LocaleString("查询"), "modelType", "QueryListModel");
        assertEquals(Boolean.FALSE, PageBuilder.buildNewQueryModel(query, "oth1", "u1", other).get("isvcheckresult"));
        assertNull(page("dev_newqry"));
    }

    @Test
    void layoutPageOfAPageIsMadeInTheGroup() {
        FormView view = child("bos_devp_newlayout", Map.of("pagename", "订单", "pagenumber", "dev_order", "bizappid", "app1", "bizunitid", "u1",
                "modeltype", "BillFormModel", "entityid", "order"));
        // The layout number defaults to the page number plus _layout. OK checks the number first,
        // then the name.
        assertEquals("dev_order_layout", view.getModel().getValue("layoutnumber"));
        view.setValue("layoutnumber", null, -1);
        view.click("btnok");
        assertTrue(view.getEvents().contains("tip: 请填写字段编码。\r\n"));
        view.setValue("layoutnumber", "dev_order_layout", -1);
        view.setValue("layoutname", Map.of(), -1);
        view.click("btnok");
        assertTrue(view.getEvents().contains("tip: 请填写名称。\r\n"));
        view.setValue("layoutname", Map.of("zh_CN", "订单_布局"), -1);
        view.click("btnok");
        assertEquals(Map.of("success", true, "message", "创建成功。"), view.getReturnData());
        Map<String, Object> page = page("dev_order_layout");
        // The layout page's parent and base-data field are both the entity id order.
        assertEquals(List.of("BillFormModel", "order", "order", "u1"),
                List.of(page.get("fmodeltype"), page.get("fparentid"), page.get("fbasedatafield"), page.get("fbizunitid")));
    }

    @Test
    void onAMobileDeviceTheTypeIsLockedToAnEmptyMobileLayout() {
        FormView view = child("bos_devp_newlayout", Map.of("pagename", "订单", "pagenumber", "dev_order", "bizappid", "app1", "bizunitid", "u1",
                "modeltype", "BillFormModel", "entityid", "order"));
        // Choosing Mobile forces the page type to Empty and locks it. The saved layout is then a
        // MobileBillFormModel with no parent.
        view.setValue("devicetype", "Mobile", -1);
        assertEquals(List.of("Empty", false), List.of(view.getModel().getValue("pagetype"), view.isEnabled("pagetype")));
        view.click("btnok");
        Map<String, Object> page = page("dev_order_layout");
        assertEquals(List.of("MobileBillFormModel", "order"), List.of(page.get("fmodeltype"), page.get("fbasedatafield")));
        assertNull(page.get("fparentid"));
    }

    @Test
    void anExtensionPageOfAnotherAppsPageIsMadeInTheExtensionApp() {
        FormView view = child("bos_devp_extpage", Map.of("oriBizPageName", Map.of("zh_CN", "销售单"), "oriBizPageNumber", "oth_sale",
                "extBizAppId", "ext1", "oriBizunitId", "u1", "oriFormId", "sale", "modelType", "BillFormModel", "entityid", "sale"));
        // The extension number defaults to dev_ plus the original number plus _ext. An empty
        // number and a taken one (order becomes dev_order) are refused.
        assertEquals("dev_oth_sale_ext", view.getModel().getValue("extpagenumber"));
        view.setValue("extpagenumber", null, -1);
        view.click("confirm");
        assertTrue(view.getEvents().contains("tip: 名称或编码不能为空。"));
        view.setValue("extpagenumber", "order", -1);
        view.click("confirm");
        assertTrue(view.getEvents().contains("tip: 编码已存在，请重新输入。"));
        // The number entered without dev_ is stored with it. The page is saved as type 2 in ext1,
        // with sale as both parent and master, and the return data carries ext1's cloud and the
        // new page id.
        view.setValue("extpagenumber", "oth_sale_ext", -1);
        view.click("confirm");
        Map<String, Object> page = page("dev_oth_sale_ext");
        assertEquals(List.of("2", "sale", "sale", "ext1", "u1"),
                List.of(page.get("ftype"), page.get("fparentid"), page.get("fmasterid"), page.get("fbizappid"), page.get("fbizunitid")));
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) view.getReturnData()).get("data");
        assertEquals(List.of("cl1", page.get("fid")), List.of(data.get("bizcloudid"), data.get("bizpageid")));
    }
}
