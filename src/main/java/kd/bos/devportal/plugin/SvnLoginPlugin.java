/*
 * Builds the login result from the fields, then tests the account against the app's SVN path. The
 * result is returned whether or not the test succeeds; ERROR is added only when SVN raises an
 * exception.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * bos_devp_svnlogin: OK checks the account against the app's SVN path and returns JSON text
 * {username, password (encoded), svnpath, ischecked, ERROR when SVN refuses it}.
 */
public class SvnLoginPlugin extends AbstractSvnDialogPlugin {
    @Override
    public void click(EventObject e) {
        String svnPath = AppUtils.getSVNPathByAppId((String) param("bizappid"));
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        result.put("username", text("username"));
        // The result carries only the encoded password; the plain text from the field is used just
        // for the connection test below.
        result.put("password", Encrypters.encode(text("password")));
        result.put("svnpath", svnPath);
        result.put("ischecked", Boolean.TRUE.equals(getModel().getValue("ischecked")));
        try {
            SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(String.valueOf(svnPath)));
            repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(text("username"), text("password").toCharArray()));
            try {
                // testConnection throws SVNException when the account is refused or the path can't
                // be reached; the session is closed either way.
                repository.testConnection();
            } finally {
                repository.closeSession();
            }
        } catch (SVNException ex) {
            result.put("ERROR", ex.getMessage());
        }
        done(result.toJSONString());
    }
}
