/*
 * Drives the app editor form "bos_devportal_app_layout", opened through BizCloudTest.open, against
 * a stubbed host and database. Before each test, rows seeds two clouds, two database instances and
 * two apps: app1 (dev_gl, cloud cl1, sequence 4) and app9 (dev_pay, cl2, sequence 9). The tests
 * cover defaults for a new app, a new extension app, a cloud change, home-page choice and save, a
 * deleted home form, the developer grant, and duplicate numbers. Saving a new app is followed by
 * the client callbacks "saveapphome" and then "configapphome", which build the home page.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The app editor: new standalone and extension apps, the cloud, the home page, the save checks. */
class BizAppTest {
    /**
     * Host and database are reset before the seed rows, so each test sees only these rows plus its
     * own inserts.
     */
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        for (String sql : new String[]{
                "insert into t_meta_bizcloud (fid, fnumber, fisv) values ('cl1', 'dev_fin', 'dev'), ('cl2', 'dev_hr', 'dev')",
                "insert into t_meta_dbinstance (fid, fnumber, fname) values ('secd', 'secd', '二开库'), ('sys', 'sys', '系统库')",
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fsequence, fisv, ftype, fimage, fdbroute, fsimplenumber) values "
                        + "('app1', 'dev_gl', 'cl1', 4, 'dev', '0', 'gl.png', 'secd', 'gl'), ('app9', 'dev_pay', 'cl2', 9, 'dev', '0', null, 'secd', '')",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1', 'app1', 'zh_CN', '总账')"}) {
            Database.execute(sql);
        }
    }

    @Test
    void aNewAppIsSavedAndGetsItsHomePage() {
        // A new app in cl1 gets sequence 5, one past app1's 4. It takes the cloud's isv "dev",
        // type "0" and route "secd" for both dbroute and db.
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.ADDNEW, null,
                Map.of("bizcloudid", "cl1", "bizcloudnumber", "dev_fin", "openType", "devnew"));
        assertEquals(List.of(5, "dev", "0", "secd", "secd"), List.of(view.getModel().getValue("sequence"), view.getModel().getValue("isv"),
                view.getModel().getValue("type"), view.getModel().getValue("dbroute"), view.getModel().getValue("db")));
        // The entered number "crm" is stored with the isv prefix as "dev_crm".
        view.setValue("number", "crm", -1);
        view.setValue("name", Map.of("zh_CN", "客户"), -1);
        // After the save, the form asks the client to call back "saveapphome" before it finishes.
        view.click("btnsave");
        assertTrue(view.getEvents().contains("client callback: saveapphome"));
        String appId = (String) view.getModel().getValue("id");
        assertEquals("dev_crm", Database.rows("select fnumber from t_meta_bizapp where fid = ?", appId).get(0).get("fnumber"));

        // The callbacks are replayed in order. They create form "dev_crm_home", record it as the
        // app's main form, and return its id along with the id of the app's first function packet.
        view.clientCallBack("saveapphome", null);
        view.clientCallBack("configapphome", null);
        Map<?, ?> back = (Map<?, ?>) view.getClientReturnData();
        Map<String, Object> form = Database.rows("select fid, finheritpath from t_meta_formdesign where fnumber = 'dev_crm_home'").get(0);
        assertEquals(form.get("fid"), back.get("homeFormId"));
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        assertEquals(form.get("fid"), meta.getAppElement().getMainFormID());
        assertEquals(meta.getAppFunctionPackets().get(0).getId(), back.get("homeFuncId"));
        assertEquals(Map.of("bizappId", appId, "bizappName", "客户", "bizcloudId", "cl1"), view.getReturnData());
    }

    @Test
    void anExtensionCopiesItsParent() {
        // An extension of app1 takes the number "dev_gl_ext" and type "2". It points parent,
        // master and inherit path at app1, copies image and name, and locks the cloud field.
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.ADDNEW, null,
                Map.of("bizcloudid", "cl1", "apptype", "EXTEND_APP", "bizappid", "app1"));
        assertEquals(List.of("dev_gl_ext", "2", "app1", "app1", "app1", "gl.png", "总账"),
                List.of(view.getModel().getValue("number"), view.getModel().getValue("type"), view.getModel().getValue("parentid"),
                        view.getModel().getValue("masterid"), view.getModel().getValue("inheritpath"), view.getModel().getValue("image"),
                        view.getModel().getValue("name").toString()));
        assertEquals(Boolean.FALSE, view.isEnabled("bizcloud"));
    }

    @Test
    void changingTheCloudRefreshesSequenceAndRoutes() {
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.ADDNEW, null, Map.of("bizcloudid", "cl1"));
        // Switching to cl2 resets the sequence to 10, one past app9's 9. The route combo lists
        // both database instances.
        view.setValue("bizcloud", "cl2", -1);
        assertEquals(10, view.getModel().getValue("sequence"));
        assertEquals(List.of("secd:secd", "sys:sys"), view.getControlState("dbroute", "comboItems"));
    }

    @Test
    void theHomePageIsAFormOfTheAppOrALink() {
        // f1 belongs to app1 and is related to business unit u1, which makes it a home-form
        // candidate.
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid, finheritpath) values ('f1', 'dev_gl_home', 'app1', 'ccd20bac000001ac')");
        Database.execute("insert into t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) values (1, 'app1', 'u1', 'f1')");
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.EDIT, "app1", Map.of("bizappid", "app1", "bizcloudid", "cl1"));
        // The dependency picker returns app9, which is stored as the dependency's id and name.
        view.click("dependency");
        view.getChildren().get(0).closeWith(Map.of("nodeid", "app9", "nodename", "付款"));
        assertEquals(List.of("app9", "付款"), List.of(view.getModel().getValue("dependencyid"), view.getModel().getValue("dependency")));
        view.click("mainformname");
        FormView list = view.getChildren().get(1);
        assertEquals("bos_devp_formtreelistf7", list.getFormId());
        list.closeWith(List.of(Map.of("id", "f1", "name", "总账首页")));
        assertEquals(List.of("f1", "总账首页"), List.of(view.getModel().getValue("mainformid"), view.getModel().getValue("mainformname")));

        // Home type "1" makes the home page a link. It sets open type "1", shows the URL field and
        // hides the form name. The save then closes the form and stores the URL.
        view.setValue("mainformtype", "1", -1);
        assertEquals(List.of("1", Boolean.TRUE, Boolean.FALSE), List.of(view.getModel().getValue("openttype"), view.isVisible("homeurl"),
                view.isVisible("mainformname")));
        view.setValue("homeurl", "http://example.test/home", -1);
        view.click("btnsave");
        assertTrue(view.isClosed());
        assertEquals("http://example.test/home", AppMetaServiceHelper.loadAppMetadataById("app1", false).getAppElement().getHomeURL());
    }

    @Test
    void aHomeFormThatNoLongerExistsShowsNoName() {
        // The stored main form "gone" has no form row, so the id is still loaded but the name
        // stays blank.
        Database.execute("update t_meta_bizapp set fmainformtype = '0', fmainformid = 'gone' where fid = 'app1'");
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.EDIT, "app1", Map.of("bizappid", "app1", "bizcloudid", "cl1"));
        assertEquals("gone", view.getModel().getValue("mainformid"));
        assertTrue(StringUtils.isBlank(view.getModel().getValue("mainformname")));
    }

    @Test
    void withDeveloperPermissionsOnANewAppIsGrantedToItsCreator() {
        // Each "key:value" pair is split on ':' into an app parameter row for org 100000. Together
        // they turn on developer permission with governance mode "apart".
        for (String key : new String[]{"dev_permission:true", "dev_governance_mode:apart"}) {
            Database.execute("insert into t_bas_appparam (fappid, forgid, fviewtype, fkey, fvalue) values ('83bfebc800003dac', 100000, '15', ?, ?)",
                    key.split(":")[0], key.split(":")[1]);
        }
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.ADDNEW, null, Map.of("bizcloudid", "cl1"));
        view.setValue("number", "crm", -1);
        view.setValue("name", Map.of("zh_CN", "客户"), -1);
        view.setValue("mainformtype", "1", -1);
        view.click("btnsave");
        assertTrue(view.isClosed());
        String appId = (String) view.getModel().getValue("id");
        // After the save, one isolation row grants account 100000 the new app.
        assertEquals(List.of(Map.of("faccount", "100000", "fbasedataid", appId)), Database.rows(
                "select i.faccount, a.fbasedataid from t_devp_appisolation i, t_devp_appisolation_app a where a.fid = i.fid"));
    }

    @Test
    void aTakenNumberIsRefused() {
        FormView view = BizCloudTest.open("bos_devportal_app_layout", OperationStatus.ADDNEW, null, Map.of("bizcloudid", "cl1"));
        // "pay" gets the prefix and becomes "dev_pay", which app9 already uses. The save is
        // refused with a tip, the form stays open and no third app row is written.
        view.setValue("number", "pay", -1);
        view.setValue("name", Map.of("zh_CN", "付款"), -1);
        view.click("btnsave");
        assertTrue(view.getEvents().contains("tip: 应用编码“dev_pay”已存在，请修改。"));
        assertFalse(view.isClosed());
        assertEquals(2, Database.rows("select fid from t_meta_bizapp").size());
    }

}
