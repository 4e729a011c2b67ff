package kd.bos.devportal.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** Repositories on this machine (a bare one as the remote), the app rows and a logged-in Git user. */
final class GitFixture {
    private GitFixture() {
    }

    static void appRows() {
        Host.reset();
        Database.clear();
        Database.execute("insert into t_meta_bizcloud (fid, fnumber, fisv) values ('cl_fin','FIN','dev')");
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv) values ('app_gl','gl','cl_fin','dev')");
        Database.execute("insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1','app_gl','zh_CN','总账')");
    }

    /** A bare remote at dir/remote.git whose master holds a README, with the other branches made from it. */
    static String remote(Path dir, String... branches) throws IOException, GitAPIException {
        File bare = dir.resolve("remote.git").toFile();
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        try (Git seed = Git.init().setDirectory(dir.resolve("seed").toFile()).setInitialBranch("master").call()) {
            write(dir.resolve("seed/README"), "remote");
            seed.add().addFilepattern("README").call();
            seed.commit().setMessage("init").call();
            for (String b : branches) {
                seed.branchCreate().setName(b).call();
            }
            seed.push().setRemote(bare.getPath()).setPushAll().call();
        }
        return bare.getPath();
    }

    static Git cloneTo(String url, Path dir, String branch) throws GitAPIException {
        return Git.cloneRepository().setURI(url).setDirectory(dir.toFile()).setBranch(branch).call();
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The session id of a user whose Git account is kept (as the login form keeps it). */
    static String login(String user) {
        String sessionId = Encrypters.encode(user);
        new UserCacheInfo().putUserInfo(sessionId, user, "pw");
        return sessionId;
    }

    /** Opens a form as a child of a plain page (the forms write to their parent's page cache). */
    static FormView child(String formId, Object... params) {
        FormView parent = Host.openForm("devportal_home", new java.util.HashMap<>());
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        parent.showForm(p);
        return parent.getChildren().get(0);
    }

    /** A JSON object's text from keys and values. */
    static String json(Object... kv) {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o.toJSONString();
    }

    /** The child form the page showed last. */
    static FormView last(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }
}
