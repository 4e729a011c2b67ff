/*
 * Stands in for the host platform: the developer portal's common Git settings, from settings
 * (Java system properties): git.multiparallel (each developer keeps an own Git setting, default
 * false), git.remote.url (the shared remote), git.branch (the default branch), git.new (the newer
 * Git flow of the app list, default true).
 */
package kd.bos.servicehelper.util;

public final class DevportalCommonUtil {
    private DevportalCommonUtil() {
    }

    public static boolean isGitMultiParallel() {
        return Boolean.parseBoolean(System.getProperty("git.multiparallel", "false"));
    }

    public static String getGitCommonRemoteUrl() {
        return System.getProperty("git.remote.url");
    }

    public static String getGitBranch() {
        return System.getProperty("git.branch");
    }

    public static boolean isEnableNewGit() {
        return Boolean.parseBoolean(System.getProperty("git.new", "true"));
    }
}
