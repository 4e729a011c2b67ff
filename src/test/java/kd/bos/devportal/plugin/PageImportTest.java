/*
 * Tests the page-import dialog bos_devp_importpage, opened from app ap's page list on group a1.
 * Each archive is built in memory as a zip with one entry. The page content is taken from gl's
 * deploy package through MetadataDao, so a page of gl is imported into ap. Import runs in the
 * background unless the system property page_asyninstall_enable is false, in which case it runs
 * inline. Either way the dialog returns one result map per uploaded archive, in upload order, with
 * bizpageid and a SUCCESS or ERROR text. Where pages end up is read back through placed().
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** Page archives uploaded to the import dialog are deployed into a group, in the background or inline. */
class PageImportTest {
    /**
     * The page list opened in setup; every import dialog is shown as its child, and the chosen
     * group is written into its page cache.
     */
    private FormView pageList;

    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // gl has no stored groups, while ap's fdata holds groups a1 and a2.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fisv, fdata) values ('gl', 'dev_gl', 'dev', null), ('ap', 'dev_ap', 'dev', "
                + "'{\"appFunctionPackets\":[{\"id\":\"a1\",\"name\":{\"zh_CN\":\"付款\"}},{\"id\":\"a2\",\"name\":{\"zh_CN\":\"发票\"}}]}')");
        // two pages of gl, created as form metadata; dev_old sits in gl's group g1
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid, fmodeltype) values ('f_bill', 'dev_bill', 'gl', 'BillFormModel'), "
                + "('f_old', 'dev_old', 'gl', 'BillFormModel')");
        // dev_old starts in gl's group g1, which the background import reports as its oldunitid.
        Database.execute("insert into t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) values (1, 'gl', 'g1', 'f_old')");
        // The page list is opened for ap, the app that receives every import.
        pageList = Host.openForm("bos_devportal_bizpagelist", Map.of("bizappid", "ap"));
    }

    /** The page's deploy file (DCXML) as gl's deploy package gives it. */
    private static String dym(String number) {
        // Picks the entry named after the page number with .dym from gl's deploy package;
        // orElseThrow fails the test if the package has no such file.
        return MetadataDao.getAppDeployFile("gl").stream().filter(f -> f.getFileName().equals(number + ".dym"))
                .map(DeployFile::getContent).findFirst().orElseThrow();
    }

    static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the ZipOutputStream before toByteArray; the close finishes the
        // archive, and without it the bytes would not form a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** The import dialog opened from ap's page list on group a1, with archives uploaded: each one file (name, content). */
    private FormView importDialog(String... files) throws IOException {
        // The import dialog becomes the newest child of the page list, so it is read from the end
        // of its children.
        pageList.showForm(parameter());
        FormView view = pageList.getChildren().get(pageList.getChildren().size() - 1);
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        // The arguments come as name and content pairs, so i steps by 2. Each upload is named
        // after its entry up to the first dot plus .zip: dev_bill.dym is uploaded as dev_bill.zip,
        // and kdpkgs.xml as kdpkgs.zip.
        for (int i = 0; i < files.length; i += 2) {
            panel.upload(files[i].substring(0, files[i].indexOf('.')) + ".zip", zip(files[i], files[i + 1]));
        }
        return view;
    }

    private static kd.bos.form.FormShowParameter parameter() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devp_importpage");
        // The preset group a1 is why the dialog first shows a1's name as the import position.
        p.setCustomParams(Map.of("bizappid", "ap", "bizunitid", "a1"));
        return p;
    }

    private static List<Map<String, Object>> placed() {
        // A left join, so a page with no group relation still appears, with a null group.
        return Database.rows("select f.fid, f.fbizappid, r.fbizunitid from t_meta_formdesign f left join t_meta_bizunitrelform r "
                + "on r.fformid = f.fid order by f.fid");
    }

    @Test
    @SuppressWarnings("unchecked")
    void backgroundImportGivesOneResultPerArchive() throws IOException {
        // The content is read before f_bill is deleted, because dym builds it from the current
        // metadata; after the delete, dev_bill is imported as a new page.
        String bill = dym("dev_bill");
        Database.execute("delete from t_meta_formdesign where fid = 'f_bill'");
        FormView view = importDialog("dev_bill.dym", bill, "dev_old.dym", dym("dev_old"));
        assertEquals("付款", view.getModel().getValue("importposition"));
        // Clicking the position opens a group picker, and closing the top view with a2's id and
        // name stands for choosing group a2.
        view.click("importposition");
        Host.top().closeWith(Map.of("id", "a2", "name", "发票"));
        view.click("importbizpage");

        // The last event the dialog records is its closing.
        assertTrue(view.getEvents().get(view.getEvents().size() - 1).startsWith("closed"));
        List<Map<String, Object>> results = (List<Map<String, Object>>) view.getReturnData();
        assertEquals(List.of("f_bill", "f_old"), List.of(results.get(0).get("bizpageid"), results.get(1).get("bizpageid")));
        // The second archive re-imports the existing dev_old: it lands in a2, and the result also
        // names g1, the group it came from.
        assertEquals(List.of("导入成功。", "dev_old", "a2", "g1"), List.of(results.get(1).get("SUCCESS"), results.get(1).get("bizpagenumber"),
                results.get(1).get("bizunitid"), results.get(1).get("oldunitid")));
        // Both pages now belong to ap under a2, and f_old's earlier g1 relation no longer shows.
        assertEquals(List.of(Map.of("fid", "f_bill", "fbizappid", "ap", "fbizunitid", "a2"), Map.of("fid", "f_old", "fbizappid", "ap", "fbizunitid", "a2")),
                placed());
        // The chosen group a2 is kept in the page list's cache under importpage_bizunit.
        assertEquals("a2", pageList.getPageCache().get("importpage_bizunit"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void inlineImportReturnsEachArchivesOwnResult() throws IOException {
        // Switches the import to run inline; finally clears the property so later tests run in the
        // background again.
        System.setProperty("page_asyninstall_enable", "false");
        try {
            String bill = dym("dev_bill");
            Database.execute("delete from t_meta_formdesign where fid = 'f_bill'");
            // the second archive: another page under the number dev_old
            FormView view = importDialog("dev_bill.dym", bill, "dev_twin.dym", dym("dev_old").replace("f_old", "f_twin"));
            view.click("importbizpage");

            assertTrue(view.isClosed());
            List<Map<String, Object>> results = (List<Map<String, Object>>) view.getReturnData();
            assertEquals(List.of("f_bill", "导入成功。"), List.of(results.get(0).get("bizpageid"), results.get(0).get("SUCCESS")));
            Map<String, Object> last = results.get(1);
            assertEquals("f_twin", last.get("bizpageid"));
            // The twin is refused because a page numbered dev_old already exists, and its result
            // has ERROR and no SUCCESS key.
            assertEquals("表单\"dev_old\"导入失败。原因为：系统中已存在相同页面编码的表单。", last.get("ERROR"));
            assertFalse(last.containsKey("SUCCESS"));
            // f_twin was not created, and dev_bill was placed in the preset group a1 because no
            // other group was picked.
            assertEquals(List.of("f_bill", "f_old"), placed().stream().map(r -> r.get("fid")).toList());
            assertEquals("a1", placed().get(0).get("fbizunitid"));
        } finally {
            System.clearProperty("page_asyninstall_enable");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void appPackagesOtherDevelopersAndOrphanPagesAreRefused() throws IOException {
        // an app package (its first entry is the package list), another developer's page, a page whose parent is missing
        FormView view = importDialog("kdpkgs.xml", "<kdpkgs/>",
                "dev_x.dym", "<DeployMetadata id='f_x'><DesignMeta number='dev_x' isv='kd'/></DeployMetadata>",
                "dev_y.dym", "<DeployMetadata id='f_y'><DesignMeta number='dev_y' isv='dev' inheritPath='f_gone'/></DeployMetadata>");
        // Three archives, each refused for its own reason, yet each still gets a result in upload
        // order.
        view.click("importbizpage");

        List<Map<String, Object>> results = (List<Map<String, Object>>) view.getReturnData();
        // An archive whose entry is kdpkgs.xml counts as an app package, and it is refused by its
        // upload name kdpkgs.zip.
        assertEquals("请勿安装应用【kdpkgs.zip】。", results.get(0).get("ERROR"));
        // The page's isv kd differs from ap's developer dev.
        assertEquals("表单\"dev_x\"导入失败。原因为：当前导入页面\"dev_x\"的开发商标识为\"kd\"，与当前应用的开发商标识\"dev\"不一致，无法导入。",
                results.get(1).get("ERROR"));
        // The page's inheritPath names f_gone, which has no row in t_meta_formdesign.
        assertEquals("表单\"dev_y\"导入失败。原因为：页面“dev_y”继承或扩展的页面（f_gone）在当前环境中不存在，请先导入该页面。", results.get(2).get("ERROR"));
        // Only the two seeded pages remain, so no refused archive created a page.
        assertEquals(List.of("f_bill", "f_old"), placed().stream().map(r -> r.get("fid")).toList());
    }
}
