/*
 * Drives the page-hierarchy form and the parallel-extension ordering form through the host and
 * database stubs. rows() seeds one cloud, one app, a base page, its light extension, two parallel
 * extensions with matching entity designs, and a page inheriting from the base. It also adds a
 * zh_CN name for the base and a business-unit link for ext2. Tests open the hierarchy with formid
 * "base", read the tree entry's columns through column() and pick rows through grid(). They then
 * check return data, closing, tips, and the subsystem numbers the ordering form writes back to
 * both design tables.
 */
package kd.bos.devportal.plugin.inherit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** A page's hierarchy; the order of its parallel extensions. */
class PageHierarchyTest {
    @BeforeEach
    void rows() {
        // Both stubs are reset first so each test sees exactly the rows seeded below and no form
        // left open by an earlier test.
        Host.reset();
        Database.clear();
        Database.execute("insert into t_meta_bizcloud (fid, fnumber) values ('cl', 'fin')");
        // The app id 'gl' and its cloud id 'cl' are what the first test expects back as bizappid
        // and bizcloudid when ext2 is confirmed.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fisv, fbizcloudid) values ('gl', 'dev_gl', 'dev', 'cl')");
        // the page base, its light extension, two parallel extensions (each with its entity design) and a page inheriting from it
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fisv, ftype, fenabled, fparentid, fbasedatafield, fsubsysid) values "
                + "('base', 'dev_base', 'dev', '1', '1', null, 'base', 0), ('lext', 'dev_base_pdext', 'dev', '2', '1', 'base', 'lext', 0), "
                + "('ext1', 'dev_base_e1', 'dev', '2', '1', 'base', 'ext1', 1), ('ext2', 'dev_base_e2', 'dev', '2', '0', 'base', 'ext2', 2), "
                + "('inh', 'dev_inh', 'dev', '0', '1', 'base', 'inh', 0)");
        // The ordering form's label joins this name with the base page's number, giving
        // "收款单(dev_base)".
        Database.execute("insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values ('1', 'base', 'zh_CN', '收款单')");
        // The entity designs carry the same fsubsysid values as the form designs, 1 and 2, so the
        // reorder test can check that both tables swap together.
        Database.execute("insert into t_meta_entitydesign (fid, fnumber, fsubsysid) values ('ext1', 'dev_base_e1', 1), ('ext2', 'dev_base_e2', 2)");
        // Only ext2 gets a business-unit link; the test that confirms ext2 expects unit g1, and
        // the test that confirms inh expects the not-in-portal tip instead.
        Database.execute("insert into t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) values (1, 'gl', 'g1', 'ext2')");
    }

    /**
     * Reads one field from every tree row in display order, so a list position equals the row
     * index passed to selectRows.
     */
    private static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.get(field)).toList();
    }

    /**
     * Looks the grid up by key so tests can set and read its selected rows.
     */
    private static EntryGrid grid(FormView view, String key) {
        return view.getControl(key);
    }

    @Test
    void treeShowsTheExtensionsAndOkReturnsThePagesPlace() {
        FormView view = Host.openForm("bos_devp_pagehierarchy", Map.of("formid", "base"));
        assertEquals(List.of("base", "lext", "ext1", "ext2", "inh"), column(view, "formid"));
        // The seeded ftype values 1, 2, 2, 2, 0 come out as tree types 5, 2, 2, 2, 4, so the tree
        // shows its own type codes rather than the stored ones.
        assertEquals(List.of("5", "2", "2", "2", "4"), column(view, "type"));
        // ext2 is the row seeded with fenabled '0' and is the only one expected with status "0";
        // the base and the inheriting page both show "2".
        assertEquals(List.of("2", "1", "1", "0", "2"), column(view, "status"));
        Object root = view.getModel().getEntryEntity("treeentryentity").get(0).get("id");
        // The root row's pid is 0, and every other row, inh included, hangs directly under the
        // root's id.
        assertEquals(List.of(0L, root, root, root, root), column(view, "pid"));
        // only the two parallel extensions may be reordered
        assertEquals(List.of(false, false, true, true, false), column(view, "parallelexpansion"));
        // The operation state is read per row: row 3 (ext2) lists the reorder operation and row 1
        // (lext, the light extension) has none.
        assertEquals(List.of("parallelexpansion"), view.getControlState("treeentryentity", "operation#3"));
        assertNull(view.getControlState("treeentryentity", "operation#1"));
        // Opening the form selects the base row.
        assertArrayEquals(new int[]{0}, grid(view, "treeentryentity").getSelectRows());

        // Row 3 is ext2, the one page with an app, unit and cloud behind it, so OK returns all
        // four ids and closes.
        grid(view, "treeentryentity").selectRows(3);
        view.click("btnok");
        assertEquals(Map.of("bizpageid", "ext2", "bizappid", "gl", "bizunitid", "g1", "bizcloudid", "cl"), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void aPageOutsideThePortalOnlyCloses() {
        FormView view = Host.openForm("bos_devp_pagehierarchy", Map.of("formid", "base"));
        // Row 4 is inh; OK shows the tip that the page is not in the developer portal, returns
        // nothing and still closes.
        grid(view, "treeentryentity").selectRows(4);
        view.click("btnok");
        assertTrue(view.getEvents().contains("tip: 该页面不在开发者门户中。"));
        assertNull(view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void movingAnExtensionSavesTheNewOrderAndTheTreeFollows() {
        FormView view = Host.openForm("bos_devp_pagehierarchy", Map.of("formid", "base"));
        // Running the operation on ext2 opens the ordering form, which the test then takes from
        // the top of the host's form stack.
        grid(view, "treeentryentity").selectRows(3);
        view.doOperation("parallelexpansion");
        FormView order = (FormView) Host.top();
        assertEquals("bos_devp_parallelextend", order.getFormId());
        assertEquals("收款单(dev_base)", order.getControlState("labelap", "text"));

        // The entry lists the extensions by subsystem number, ext1 (1) then ext2 (2), so row 1 is
        // ext2.
        grid(order, "entryentity").selectRows(1);
        order.click("moveentryup");
        // After moving ext2 up, the subsysid column still reads 1, 2 while the pages swap, so each
        // position keeps its number and ext2 now owns 1.
        assertEquals(List.of(1, 2), List.of(order.getModel().getValue("subsysid", 0), order.getModel().getValue("subsysid", 1)));
        assertEquals("ext2", order.getModel().getValue("formid", 0));
        order.click("btnok");

        // The return data names the base page and the extension that was selected, ext2.
        assertEquals(Map.of("success", true, "formId", "base", "selectFormId", "ext2"), order.getReturnData());
        // Both design tables are expected to hold the swapped numbers: ext1 now 2 and ext2 now 1.
        for (String table : new String[]{"t_meta_formdesign", "t_meta_entitydesign"}) {
            assertEquals(List.of(Map.of("fid", "ext1", "fsubsysid", 2), Map.of("fid", "ext2", "fsubsysid", 1)),
                    Database.rows("select fid, fsubsysid from " + table + " where fid like 'ext%' order by fid"));
        }
        // The hierarchy tree reloads in the new order and keeps ext2 selected, now at row 2.
        assertEquals(List.of("base", "lext", "ext2", "ext1", "inh"), column(view, "formid"));
        assertArrayEquals(new int[]{2}, grid(view, "treeentryentity").getSelectRows());
    }

    @Test
    void okWithoutAMoveAsksForOne() {
        // Opens the ordering form directly with the extensions passed as a JSON params list of id,
        // entity id and subsystem number, in their current order.
        FormView order = Host.openForm("bos_devp_parallelextend", Map.of("formId", "base",
                "params", "[{\"id\":\"ext1\",\"entityId\":\"ext1\",\"subSysId\":1},{\"id\":\"ext2\",\"entityId\":\"ext2\",\"subSysId\":2}]"));
        // Pressing OK with the order unchanged shows a tip asking for the order to be adjusted
        // first, and the form stays open.
        order.click("btnok");
        assertTrue(order.getEvents().contains("tip: 请先调整平行扩展的顺序。"));
        assertFalse(order.isClosed());
    }
}
