/*
 * Checks the deploy service for an app's workbench schemes, obtained through ServiceFactory as the
 * host's deploy framework obtains it. data() seeds a regular app wb_app, an extension app wb_ext
 * whose master is app, and three schemes of app with types 1, 3 and 2. createTreeNodes is expected
 * to hang the schemes under the app's tree node, which tree() flattens to text. exportDeployDatas
 * writes the chosen schemes into a temp directory as one SQL file per scheme plus one XML file.
 */
package kd.bos.devportal.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.devportal.upgrade.service.PortalSchemaDataDeployService;
import kd.bos.entity.tree.TreeNode;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.Database;

/** The deploy service of an app's workbench schemes, as the host's deploy framework finds and calls it. */
class PortalSchemaDataDeployTest {
    private PortalSchemaDataDeployService service;

    @BeforeEach
    void data() {
        Database.clear();
        Database.execute("insert into t_meta_bizapp (fid, fnumber, ftype) values ('app', 'wb_app', '0')");
        Database.execute("insert into t_meta_bizapp (fid, fnumber, ftype, fmasterid) values ('ext', 'wb_ext', '2', 'app')");
        // Ids 1 to 3 get scheme types 1, 3 and 2 and zh_CN names; the tree test shows which branch
        // each type lands in.
        scheme(1, "1", "全局");
        scheme(2, "3", "我的");
        scheme(3, "2", "共享");
        service = ServiceFactory.getService(PortalSchemaDataDeployService.class);
    }

    private static void scheme(long id, String type, String name) {
        // The number is "s" plus the id, for example s3, which the XML export is checked for.
        Database.execute("insert into t_portal_scheme (fid, fnumber, fschemetype, fbizappid) values (?, ?, ?, 'app')", id, "s" + id, type);
        Database.execute("insert into t_portal_scheme_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", "l" + id, id, name);
    }

    /**
     * Renders a node's text followed by its children's renderings in list brackets, recursively; a
     * node with null children adds nothing, as in "wb_app[应用工作台[...]]".
     */
    private static String tree(TreeNode node) {
        StringBuilder s = new StringBuilder(node.getText());
        if (node.getChildren() != null) {
            s.append(node.getChildren().stream().map(PortalSchemaDataDeployTest::tree).toList());
        }
        return s.toString();
    }

    @Test
    void treeGetsTheWorkbenchBranchAndExportWritesTheChosenSchemes(@TempDir Path dir) throws Exception {
        TreeNode app = new TreeNode("", "app", "wb_app");
        assertEquals(true, service.createTreeNodes("app", "portal_scheme", app).get("success"));
        // Type 1 lands under the global branch, type 2 under the branch labelled by that key text,
        // and type 3 under the personal branch, in that order rather than the insertion order 1,
        // 3, 2.
        assertEquals("wb_app[应用工作台[全局方案[全局], PortalSchemaDataDeployServiceImpl_4[共享], 个性方案[我的]]]", tree(app));

        // The id " 3" has a leading space and still selects scheme 3, producing
        // portal_scheme_3.sql.
        Map<String, Object> result = service.exportDeployDatas("portal_scheme", List.of("1", " 3"), "wb_app", dir.toString());
        // The SQL file names come back as a JSON array string, one file per exported scheme.
        assertEquals("[\"portal_scheme_1.sql\",\"portal_scheme_3.sql\"]", result.get("sqlfilename"));
        assertEquals(true, result.get("hasxmlflag"));
        assertTrue(Files.readString(dir.resolve("portal_scheme.xml")).contains("number=\"s3\""));

        // the SQL file puts the scheme back where it is run
        Database.execute("delete from t_portal_scheme_l");
        // The file is split into statements on ";\n"; running them is expected to restore the
        // deleted name row of scheme 3.
        for (String sql : Files.readString(dir.resolve("portal_scheme_3.sql"), StandardCharsets.UTF_8).split(";\n")) {
            Database.execute(sql);
        }
        assertEquals("共享", Database.rows("select fname from t_portal_scheme_l where fid = 3").get(0).get("fname"));
    }

    @Test
    void anExtensionAppShowsItsMasterAppsSchemes() {
        TreeNode ext = new TreeNode("", "ext", "wb_ext");
        service.createTreeNodes("ext", "portal_scheme", ext);
        // The extension app has no schemes of its own and shows its master app's schemes in the
        // same branches.
        assertEquals("wb_ext[应用工作台[全局方案[全局], PortalSchemaDataDeployServiceImpl_4[共享], 个性方案[我的]]]", tree(ext));
    }

    @Test
    void anAppWithNoSchemesGetsNoBranch() {
        Database.execute("insert into t_meta_bizapp (fid, fnumber, ftype) values ('none', 'wb_none', '0')");
        TreeNode none = new TreeNode("", "none", "wb_none");
        // An app without schemes still reports success but gets no children at all, not even an
        // empty workbench branch.
        assertEquals(true, service.createTreeNodes("none", "portal_scheme", none).get("success"));
        assertNull(none.getChildren());
    }

    @Test
    void anUnknownAppReportsTheFailureAndAddsNoBranch() {
        TreeNode node = new TreeNode("", "gone", "wb_gone");
        // An unknown app reports failure with a message that starts with its quoted number and the
        // workbench label, and no branch is added.
        Map<String, Object> result = service.createTreeNodes("gone", "portal_scheme", node);
        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().startsWith("“wb_gone”加载“应用工作台”时出现错误"));
        assertNull(node.getChildren());
    }

    @Test
    void exportOfIdsWithNoSchemeWritesNothing(@TempDir Path dir) throws Exception {
        // An id matching no scheme gives an empty file list, no XML flag and an empty directory.
        Map<String, Object> result = service.exportDeployDatas("portal_scheme", List.of("99"), "wb_app", dir.toString());
        assertEquals("[]", result.get("sqlfilename"));
        assertEquals(false, result.get("hasxmlflag"));
        try (var files = Files.list(dir)) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
