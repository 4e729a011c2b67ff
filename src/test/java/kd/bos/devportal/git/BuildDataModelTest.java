/*
 * Tests the data-model build form, opened from the Git setting form's "datamodel" button, against
 * a real JGit working copy in a temporary folder. setUp writes a version 1.5 package descriptor
 * that lists two apps, but gives files only to app_gl: its descriptor, one .kpdm page and one .txt
 * file. manager() fills a setting form whose repository folder plus the login name resolves to
 * that working copy. One test builds version 3 and follows it through the preview tree, the copied
 * files, the commit, the stored version and the rewritten root path. The other covers the three
 * refusals.
 */
package kd.bos.devportal.git;

import static kd.bos.devportal.git.GitFixture.child;
import static kd.bos.devportal.git.GitFixture.last;
import static kd.bos.devportal.git.GitFixture.login;
import static kd.bos.devportal.git.GitFixture.read;
import static kd.bos.devportal.git.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;

/** A new data-model version in the personal working copy (BuildDataModelPlugin, DataModelBuilder). */
class BuildDataModelTest {
    /**
     * JUnit makes a fresh folder for each test, so every test starts from the same 1.5 layout.
     */
    @TempDir
    Path dir;
    Path repo;

    @BeforeEach
    void setUp() throws Exception {
        // Resets the host and the database, then inserts the cloud and app rows that the forms
        // look up.
        GitFixture.appRows();
        // The setting form names dir/local as the repository and the user is alice, so this is the
        // working copy the build form reports as "repository" in the first test.
        repo = dir.resolve("local/alice");
        Git.init().setDirectory(repo.toFile()).setInitialBranch("master").call().close();
        // Only app_gl gets files below, so app_ap has nothing to copy and never appears in the
        // preview tree.
        write(repo.resolve("datamodel/fin/datamodel.xml"), "<Package name=\"fin\"><ver>1.5</ver><app>"
                + "<item id=\"app_gl\" name=\"GL\" pkname=\"gl\" path=\"main/gl\"/>"
                + "<item id=\"app_ap\" name=\"AP\" pkname=\"ap\" path=\"main/ap\"/></app></Package>");
        write(repo.resolve("datamodel/fin/1.5/main/gl/app_gl.xml"), "<DataModel dympath=\"d/gl\" xmlpath=\"x/gl\"/>");
        // The .kpdm page is expected to be copied into the new version, while the .txt file beside
        // it is expected to be left out.
        write(repo.resolve("datamodel/fin/1.5/main/gl/metadata/gl_v.kpdm"), "page");
        write(repo.resolve("datamodel/fin/1.5/main/gl/metadata/notes.txt"), "not copied");
    }

    /** The Git setting form of a saved setting whose working copy is the repository above. */
    private FormView manager() {
        // Keeps alice's Git account in the user cache and returns her encoded session id, which is
        // passed to the form as gitmsg.
        String sid = login("alice");
        FormView manager = child("bos_devp_gitmanager_new", "bizappid", "app_gl", "gitmsg", sid);
        manager.setValue("giturl", "file:///r.git", -1);
        manager.setValue("gitbranch", "master", -1);
        manager.setValue("gitrepository", dir.resolve("local").toString(), -1);
        // The 1.5 segment here is what a successful build replaces; after version 3 is built it
        // reads datamodel/fin/3.x/main/gl105/metadata.
        manager.setValue("gitrootpath", "datamodel/fin/1.5/main/gl105/metadata", -1);
        return manager;
    }

    /**
     * Flattens the tree entry rows into names. A row whose pid is null or Long 0 counts as top
     * level and shows bare, and any other row gets a "-" prefix. For example, the root "3.x" stays
     * "3.x" and its child "main" becomes "-main".
     */
    private static List<String> names(FormView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            names.add((row.get("pid") == null || Long.valueOf(0).equals(row.get("pid")) ? "" : "-") + row.get("name"));
        }
        return names;
    }

    @Test
    void version3IsPreviewedBuiltCommittedAndBecomesTheStoredVersion() throws Exception {
        FormView manager = manager();
        manager.click("datamodel");
        FormView build = last(manager);
        assertEquals(repo.toString(), build.getModel().getValue("repository"));

        // The number 3 is turned into the label "3.x", which names the folder, the descriptor and
        // the stored version.
        build.setValue("version", 3, -1);
        List<String> tree = names(build);
        // The first three rows are checked in order. The next three are compared as a set, so
        // their order among themselves does not matter. The new descriptor comes last, as a
        // top-level row.
        assertEquals(List.of("3.x", "-main", "-gl"), tree.subList(0, 3));
        assertEquals(Set.of("-app_gl.xml", "-metadata", "-gl_v.kpdm"), new HashSet<>(tree.subList(3, 6)));
        assertEquals("datamodel-3.x.xml", tree.get(6));
        // The expand checkbox drives the tree's collapse state the opposite way: true sets
        // collapse to false, and false sets it back to true.
        build.setValue("expand", true, -1);
        assertEquals(false, build.getControlState("treeentryentity", "collapse"));
        build.setValue("expand", false, -1);
        assertEquals(true, build.getControlState("treeentryentity", "collapse"));

        // OK writes the new version's files, commits them as alice and closes the form; the parent
        // setting form gets the success message.
        build.click("btnok");
        assertTrue(build.isClosed());
        assertTrue(read(repo.resolve("datamodel/fin/datamodel-3.x.xml")).contains("<ver>3.x</ver>"));
        assertTrue(read(repo.resolve("datamodel/fin/3.x/main/gl/app_gl.xml")).contains("dympath=\"d/gl\""));
        assertEquals("page", read(repo.resolve("datamodel/fin/3.x/main/gl/metadata/gl_v.kpdm")));
        assertFalse(Files.exists(repo.resolve("datamodel/fin/3.x/main/gl/metadata/notes.txt")));
        try (Git git = Git.open(repo.toFile())) {
            // JGit's log starts at HEAD, so the first entry is the commit the build just made.
            RevCommit commit = git.log().call().iterator().next();
            assertEquals("create datamodel file", commit.getFullMessage());
            assertEquals("alice", commit.getAuthorIdent().getName());
        }
        assertTrue(manager.getEvents().contains("success: 创建3.x版本元数据目录成功。"));
        // The built version is stored as kd_datamodelversion and becomes the source for the next
        // build.
        assertEquals("3.x", Database.rows("select fvalue from t_svc_customparam where fnumber = 'kd_datamodelversion'").get(0).get("fvalue"));
        assertEquals("datamodel/fin/3.x/main/gl105/metadata", manager.getModel().getValue("gitrootpath"));
    }

    @Test
    void noVersionAnExistingVersionAndAMissingFolderAreRefused() throws Exception {
        FormView manager = manager();
        manager.click("datamodel");
        FormView build = last(manager);
        // With no version set, OK only shows a tip.
        build.click("btnok");
        assertTrue(build.getEvents().contains("tip: 请先填写版本号。"));
        // A descriptor named datamodel-2.x.xml is enough for version 2 to count as already built,
        // and the form stays open.
        write(repo.resolve("datamodel/fin/datamodel-2.x.xml"), "<Package name=\"fin\"><ver>2.x</ver></Package>");
        build.setValue("version", 2, -1);
        build.click("btnok");
        assertTrue(build.getEvents().contains("error: 2.x版本元数据目录已经存在。"));
        assertFalse(build.isClosed());

        // The stored version now says 2.x, so version 4 would be copied from datamodel/fin/2.x,
        // which does not exist. Because of that the preview shows only the root and the
        // descriptor, and OK ends with the missing-folder error naming that path.
        Database.execute("insert into t_svc_customparam (fid, fnumber, fvalue) values (1, 'kd_datamodelversion', '2.x')");
        build.setValue("version", 4, -1);
        assertEquals(List.of("4.x", "datamodel-4.x.xml"), names(build));
        build.click("btnok");
        assertTrue(build.getEvents().get(build.getEvents().size() - 1).startsWith("error: 源目录没有找到"
                + repo.resolve("datamodel/fin/2.x") + "文件夹"));
    }
}
