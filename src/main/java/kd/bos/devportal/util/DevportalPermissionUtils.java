package kd.bos.devportal.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The developer portal's own permission checks. */
public class DevportalPermissionUtils {
    /** The development platform app. */
    private static final String DEV_PLATFORM_APP_ID = "83bfebc800003dac";
    /** The portal's main page, on which the portal's permission items are granted. */
    private static final String APP_LIST = "bos_devportal_bizapplist";

    /** Whether the current user holds the portal's permission item (e.g. the portal view) on the app list page. */
    public static boolean isDevportalViewPermission(String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, DEV_PLATFORM_APP_ID,
                APP_LIST, permItemId) == 1;
    }
}
