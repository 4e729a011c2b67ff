/*
 * Drives the business-cloud editor as a child of the developer home form and checks what it
 * proposes, stores in t_meta_bizcloud and refuses. Every test starts from two seeded clouds: cl1
 * of developer dev with sequence 7, and cl2 of developer oth. The shared open helper is also used
 * by BizUnitTest. The current developer is dev, as the stored fisv shows, so cl1 counts as its own
 * cloud and cl2 as another developer's.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The cloud editor. */
class BizCloudTest {
    /**
     * Host and Database are reset before the rows are inserted, so each test sees only these two
     * clouds and no views left open by an earlier test.
     */
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // The sequence 7 on cl1 is why a new cloud is proposed 8, and cl2, owned by oth, is the
        // cloud the locking test opens.
        Database.execute("insert into t_meta_bizcloud (fid, fnumber, fsequence, fisv, ftype, fversion) values "
                + "('cl1', 'dev_fin', 7, 'dev', '0', '1.0'), ('cl2', 'oth_hr', 3, 'oth', '0', '1.0')");
    }

    /**
     * Opens bos_devp_home as a parent and shows the requested form from it, so the form runs as a
     * child view with a real opener; status, pkId and the custom params reach the form through
     * BaseShowParameter.
     */
    static FormView open(String formId, OperationStatus status, Object pkId, Map<String, Object> params) {
        FormView parent = Host.openForm("bos_devp_home", Map.of());
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        p.setPkId(pkId);
        p.setCustomParams(params);
        parent.showForm(p);
        // The parent is opened afresh on each call and shows exactly one form, so its first child
        // is the form just requested.
        return parent.getChildren().get(0);
    }

    @Test
    void aNewCloudIsProposedNumberedAndSaved() {
        FormView view = open("bos_devp_bizcloud_layout", OperationStatus.ADDNEW, null, Map.of());
        // The proposed sequence is 8, one above the seeded 7.
        assertEquals(8, view.getModel().getValue("sequence"));
        view.setValue("number", "crm", -1);
        // The typed number crm is stored as dev_crm, with the current developer's prefix and an
        // underscore put in front.
        assertEquals("dev_crm", view.getModel().getValue("number"));
        view.setValue("name", Map.of("zh_CN", "客户云"), -1);
        view.click("btnsave");
        // A successful save returns the map msg=success and closes the editor.
        assertEquals(Map.of("msg", "success"), view.getReturnData());
        assertTrue(view.isClosed());
        Map<String, Object> row = Database.rows("select fid, fsequence, fisv from t_meta_bizcloud where fnumber = 'dev_crm'").get(0);
        // The new row keeps the proposed sequence 8 and records the current developer dev as fisv.
        assertEquals(List.of(8, "dev"), List.of(row.get("fsequence"), row.get("fisv")));
    }

    @Test
    void anEmptyNameOrATakenNumberIsRefused() {
        FormView view = open("bos_devp_bizcloud_layout", OperationStatus.ADDNEW, null, Map.of());
        // With the prefix, fin becomes dev_fin, the number of seeded cl1.
        view.setValue("number", "fin", -1);
        view.click("btnsave");
        // The first save is refused for the missing name.
        assertTrue(view.getEvents().contains("tip: 名称不能为空。"));
        view.setValue("name", Map.of("zh_CN", "财务云"), -1);
        view.click("btnsave");
        // Once a name is given, the save is refused because dev_fin is already taken.
        assertTrue(view.getEvents().contains("tip: 业务云编码已存在。"));
        assertFalse(view.isClosed());
        // Only the two seeded rows remain, so neither refused save wrote anything.
        assertEquals(2, Database.rows("select fid from t_meta_bizcloud").size());
    }

    @Test
    void anotherDevelopersCloudIsLocked() {
        FormView view = open("bos_devp_bizcloud_layout", OperationStatus.EDIT, "cl2", Map.of());
        assertEquals(Boolean.FALSE, view.isVisible("btnsave"));
        assertEquals(Boolean.FALSE, view.isEnabled("flexpanelap4"));
        // The model still takes input on a locked cloud, and unlike a new cloud the number is kept
        // without a prefix.
        view.setValue("number", "hr2", -1);
        assertEquals("hr2", view.getModel().getValue("number"));
        view.click("btnsave");
        // Clicking the hidden save anyway is refused, and cl2 keeps its stored number oth_hr.
        assertTrue(view.getEvents().contains("tip: 非本开发商创建不可修改"));
        assertEquals("oth_hr", Database.rows("select fnumber from t_meta_bizcloud where fid = 'cl2'").get(0).get("fnumber"));
    }
}
