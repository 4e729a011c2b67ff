/* Stands in for the host platform: a tenant's system properties, from the settings (-D<key>=value). */
package kd.bos.session;

public final class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
