/*
 * Stands in for the host platform: the ISVs. The current developer's ISV id is the setting "isv"
 * (default "dev"; empty for a tenant with no developer ISV); the platform vendor's own ISV ids are the
 * setting "isv.standard" (comma-separated, none by default).
 */
package kd.bos.isv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        ISVInfo info = new ISVInfo();
        info.setId(System.getProperty("isv", "dev"));
        info.setName(info.getId());
        return info;
    }

    public static Collection<String> getStandardIsvs() {
        List<String> ids = new ArrayList<>();
        for (String s : System.getProperty("isv.standard", "").split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    /** Whether the ISV follows the platform vendor's numbering rule (it is one of the vendor's ISVs). */
    public static boolean hasKingdeeRule(String isv) {
        return isv != null && getStandardIsvs().contains(isv);
    }
}
