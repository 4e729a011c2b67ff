package kd.bos.devportal.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The developer portal's caches. The permission cache holds, per governance mode and user, the ids
 * of the apps ("app") and of the business clouds ("cloud") the user holds (see DevportalVerify);
 * clearing a user's entries makes the next look-up read the permission rows again.
 */
public class DevportalCache {

    /** Key "mode|kind|userId" to the ids held. */
    private static final Map<String, Set<String>> PERMISSIONS = new ConcurrentHashMap<>();

    private static String key(String mode, String kind, long userId) {
        return mode + "|" + kind + "|" + userId;
    }

    /** The cached ids of a kind ("app" or "cloud") a user holds under a mode, or null when not cached. */
    public static Set<String> getPermission(String mode, String kind, long userId) {
        return PERMISSIONS.get(key(mode, kind, userId));
    }

    public static void putPermission(String mode, String kind, long userId, Set<String> ids) {
        PERMISSIONS.put(key(mode, kind, userId), ids);
    }

    /** Drops the cached apps and clouds of a user under a governance mode. */
    public static void clearPermission(long userId, String mode) {
        PERMISSIONS.keySet().removeIf(k -> k.startsWith(mode + "|") && k.endsWith("|" + userId));
    }

    /** Drops the cached clouds of a user, under every mode. */
    public static void clearPermissionCloudUser(long userId) {
        PERMISSIONS.keySet().removeIf(k -> k.endsWith("|cloud|" + userId));
    }

    /** Drops every cached permission of a user (apps and clouds, under every mode). */
    public static void clearPermissionUser(long userId) {
        PERMISSIONS.keySet().removeIf(k -> k.endsWith("|" + userId));
    }

    /**
     * Drops the page edit locks (bos_app_locking rows) after metadata was replaced from outside the
     * designer: every lock when all is true, else the current user's.
     */
    public static void clearLock(boolean all) {
        QFilter[] filters = all ? null : new QFilter[]{
                new QFilter("account", "=", RequestContext.get().getUserName())};
        DeleteServiceHelper.delete("bos_app_locking", filters);
    }
}
