/*
 * Stands in for the host platform: what the pure-platform edition leaves out; the mobile templates
 * it hides are the setting "env.pureplatform.mobiletpl" (template numbers, comma-separated; none by default).
 */
package kd.bos.entity.pureplatform;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public final class PurePlatformBlackList {
    private PurePlatformBlackList() {
    }

    public static Set<String> getMobileTplBlackList() {
        return Arrays.stream(System.getProperty("env.pureplatform.mobiletpl", "").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }
}
