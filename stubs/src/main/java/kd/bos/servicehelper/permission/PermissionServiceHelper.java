/*
 * Stands in for the host platform: permission checks. A user holds a permission item on an entity
 * when a row of t_perm_userperm (fuserid, fentitynum, fpermitemid) says so, or when the setting
 * "perm.all" (default true) grants every item. The administrators are the users of t_perm_admin (fuserid).
 */
package kd.bos.servicehelper.permission;

import kd.bos.stub.Database;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when granted, 0 when not. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItem) {
        if (Boolean.parseBoolean(System.getProperty("perm.all", "true"))) {
            return 1;
        }
        return Database.rows("select 1 from t_perm_userperm where fuserid = ? and fentitynum = ? and fpermitemid = ?",
                userId, entityNumber, permItem).isEmpty() ? 0 : 1;
    }

    /** Whether the user is an administrator. */
    public static boolean isAdminUser(long userId) {
        return !Database.rows("select 1 from t_perm_admin where fuserid = ?", userId).isEmpty();
    }
}
