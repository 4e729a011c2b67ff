/*
 * Host stand-in: what the user does on this machine outside the portal, for the runner: a bare
 * Git repository in a folder serving as the remote (the Git server), a clone of it, a text file,
 * removing a file or folder.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

public final class LocalGit {
    private LocalGit() {
    }

    /** Makes a bare repository at dir (anew) whose master holds a README, and the branches named from it. */
    public static String remote(String dir, List<String> branches) throws IOException, GitAPIException {
        File bare = new File(dir);
        if (bare.exists()) {
            delete(bare.toPath());
        }
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        Path seed = Files.createTempDirectory("gitseed");
        try (Git git = Git.init().setDirectory(seed.toFile()).setInitialBranch("master").call()) {
            Files.write(seed.resolve("README"), "remote\n".getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern("README").call();
            git.commit().setMessage("init").call();
            for (String b : branches) {
                git.branchCreate().setName(b).call();
            }
            git.push().setRemote(bare.getAbsolutePath()).setPushAll().call();
        } finally {
            delete(seed);
        }
        return "remote " + bare.getPath() + ": master" + (branches.isEmpty() ? "" : ", " + String.join(", ", branches));
    }

    /** Clones the remote's branch into dir (made anew). */
    public static String cloneTo(String url, String dir, String branch) throws IOException, GitAPIException {
        File target = new File(dir);
        if (target.exists()) {
            delete(target.toPath());
        }
        Git.cloneRepository().setURI(url).setDirectory(target).setBranch(branch).call().close();
        return "cloned " + url + " (" + branch + ") into " + dir;
    }

    public static String write(String path, String text) throws IOException {
        Path p = new File(path).toPath();
        if (p.getParent() != null) {
            Files.createDirectories(p.getParent());
        }
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return "wrote " + path;
    }

    /** Deletes a file or folder on this machine. */
    public static String remove(String path) throws IOException {
        Path p = new File(path).toPath();
        if (Files.exists(p)) {
            delete(p);
        }
        return "removed " + path;
    }

    private static void delete(Path root) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
