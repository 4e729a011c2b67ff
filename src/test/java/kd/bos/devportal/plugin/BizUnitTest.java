/*
 * Exercises the function-group form of an app. An app's groups are stored in the
 * appFunctionPackets array of the JSON fdata column of t_meta_bizapp, not in a table of their own.
 * The seeded app app1 holds one group, u1, with number g1 and seq 2. Each test opens the form
 * through BizCloudTest.open with bizappid, and adds parentunitid and parentunitname for a child
 * group or thisunitid to edit a group. It then reads the stored result back through
 * AppMetaServiceHelper. A save closes the form, returns the group's id under selectedUnit and
 * writes a t_meta_metalog entry for the app.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** A function group of an app, new (top level or under a group) or edited. */
class BizUnitTest {
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // The single seeded group u1 has seq 2 and number g1. These values decide the proposed seq
        // 3 and the duplicate-number refusal below.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fisv, ftype, fdata) values ('app1', 'dev_gl', 'dev', '0', "
                + "'{\"appFunctionPackets\":[{\"id\":\"u1\",\"number\":\"g1\",\"seq\":2,\"leaf\":\"true\",\"parentId\":\" \",\"name\":{\"zh_CN\":\"凭证\"}}]}')");
    }

    private static AppFunctionPacketElement group(String id) {
        // Reads one group by its id from app1's stored metadata. Each call here reloads it, so the
        // result reflects what the form saved.
        return AppMetaServiceHelper.getFunctionPacketById(id, "app1", false);
    }

    @Test
    void newGroupsAreSavedIntoTheAppAndReturned() {
        FormView view = BizCloudTest.open("bos_devportal_bizunit", OperationStatus.ADDNEW, null, Map.of("bizappid", "app1"));
        // A new top-level group is proposed seq 3, one above u1's 2.
        assertEquals(3, view.getModel().getValue("seq"));
        view.setValue("number", "g2", -1);
        view.setValue("name", Map.of("zh_CN", "报表"), -1);
        view.click("btnsave");
        // The return data is a JSONObject, and selectedUnit holds the id generated for the new
        // group.
        String id = ((JSONObject) view.getReturnData()).getString("selectedUnit");
        assertTrue(view.isClosed());
        // getSeq returns a short, so the expected value is cast to (short) 3; a plain Integer 3
        // would not equal the boxed Short and the list comparison would fail.
        assertEquals(List.of("g2", "报表", (short) 3), List.of(group(id).getNumber(), group(id).getName().getLocaleValue(), group(id).getSeq()));
        // The save is logged in t_meta_metalog for app1 with log type appfunctionsave.
        assertEquals("appfunctionsave", Database.rows("select flogtype from t_meta_metalog where fmetaid = 'app1'").get(0).get("flogtype"));

        // A second form opened under u1 carries the parent's id and name as custom params.
        FormView child = BizCloudTest.open("bos_devportal_bizunit", OperationStatus.ADDNEW, null,
                Map.of("bizappid", "app1", "parentunitid", "u1", "parentunitname", "凭证"));
        // Under u1, which has no children yet, the proposed seq starts again at 1.
        assertEquals(1, child.getModel().getValue("seq"));
        child.setValue("number", "g1_sub", -1);
        child.setValue("name", Map.of("zh_CN", "明细"), -1);
        child.click("btnsave");
        String childId = ((JSONObject) child.getReturnData()).getString("selectedUnit");
        // The child's parentId is u1, taken from the parentunitid param.
        assertEquals("u1", group(childId).getParentId());
        // The app now holds three groups: u1, g2 and the child.
        assertEquals(3, AppMetaServiceHelper.loadAppMetadataById("app1", false).getAppFunctionPackets().size());
    }

    @Test
    void editingRenamesTheGroup() {
        // In edit mode no pkId is passed; the group to edit is named by thisunitid, and its fields
        // are loaded into the model.
        FormView view = BizCloudTest.open("bos_devportal_bizunit", OperationStatus.EDIT, null, Map.of("bizappid", "app1", "thisunitid", "u1"));
        assertEquals("g1", view.getModel().getValue("number"));
        view.setValue("name", Map.of("zh_CN", "凭证管理"), -1);
        view.click("btnsave");
        assertEquals("凭证管理", group("u1").getName().getLocaleValue());
        // Editing changed u1 in place, and no second group was added.
        assertEquals(1, AppMetaServiceHelper.loadAppMetadataById("app1", false).getAppFunctionPackets().size());
    }

    @Test
    void aMissingFieldOrABadNumberIsRefused() {
        // Three saves, each refused for a different reason in turn: no number, a number with a bad
        // character, and a number already in use.
        FormView view = BizCloudTest.open("bos_devportal_bizunit", OperationStatus.ADDNEW, null, Map.of("bizappid", "app1"));
        view.setValue("name", Map.of("zh_CN", "报表"), -1);
        view.click("btnsave");
        assertTrue(view.getEvents().contains("tip: 编码不能为空。"));
        // The hyphen breaks the rule that a number holds only letters, digits or underscores.
        view.setValue("number", "g-2", -1);
        view.click("btnsave");
        assertTrue(view.getEvents().contains("tip: 编码必须由字母、数字或下划线组成。"));
        // g1 is u1's number, and group numbers get no developer prefix, so the raw value collides.
        view.setValue("number", "g1", -1);
        view.click("btnsave");
        assertTrue(view.getEvents().contains("tip: 编码已存在，请重新输入。"));
        assertFalse(view.isClosed());
        // Still only u1, so none of the refused saves reached the app's metadata.
        assertEquals(1, AppMetaServiceHelper.loadAppMetadataById("app1", false).getAppFunctionPackets().size());
    }
}
