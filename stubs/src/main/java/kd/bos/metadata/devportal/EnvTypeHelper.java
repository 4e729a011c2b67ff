/* Stands in for the host platform: the environment type, from the settings "env.product" and "env.deploying" (both false by default). */
package kd.bos.metadata.devportal;

public final class EnvTypeHelper {
    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return Boolean.getBoolean("env.product");
    }

    public static boolean isDeploying() {
        return Boolean.getBoolean("env.deploying");
    }

    public static boolean isCurrentTenantDeploying() {
        return Boolean.getBoolean("env.deploying");
    }
}
