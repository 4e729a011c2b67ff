/* Stands in for the host platform: the environment's configuration; a pure-platform edition is the setting "env.pureplatform" (false by default). */
package kd.bos.config;

public final class EnvConfigurationUtil {
    private EnvConfigurationUtil() {
    }

    public static boolean isPurePlatform() {
        return Boolean.getBoolean("env.pureplatform");
    }
}
