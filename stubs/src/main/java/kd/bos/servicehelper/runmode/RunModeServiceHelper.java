/*
 * Stands in for the host platform: the app run mode. The apps the current run mode hides are the
 * setting "runmode.blacklist" (comma-separated app ids; none by default).
 */
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    /** A filter leaving out the hidden apps on the field given; none when no app is hidden. */
    public static QFilter[] getAppIdBlacklistFilters(String runMode, String field) {
        List<String> ids = new ArrayList<>();
        for (String s : System.getProperty("runmode.blacklist", "").split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids.isEmpty() ? new QFilter[0] : new QFilter[]{new QFilter(field, "not in", ids)};
    }
}
