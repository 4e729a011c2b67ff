/* Stands in for the host platform: the platform's metadata version, the setting "db.version" (default 5.0.0). */
package kd.bos.entity;

public final class DBVersion {
    private DBVersion() {
    }

    public static String getVer() {
        return System.getProperty("db.version", "5.0.0");
    }
}
