package kd.bos.devportal.business.hosting;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/** SVN operations on an app or cloud started from the portal's pages (e.g. "svnrevert"). */
public class SvnOperationUtil {

    /**
     * Runs an SVN operation on the resource (id, type "app"/"cloud") with the login of the session.
     * The SVN work itself is not written yet: the page says so.
     */
    public static void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg,
            AbstractFormPlugin plugin) {
        plugin.getView().showTipNotification(ResManager.loadKDString("SVN操作尚未提供。", "SvnOperationUtil_0", "bos-devportal-plugin"));
    }
}
