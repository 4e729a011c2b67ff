/*
 * Stands in for the host platform (script SDK): the version of each script class the script engine
 * holds; a class whose version changes is loaded again. The versions live in this process.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ScriptVersionManager {
    private static final Log LOG = LogFactory.getLog(ScriptVersionManager.class);
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    private ScriptVersionManager() {
    }

    /** Sets the class's version; the third argument names the tenant (null: the current one). */
    public static void setVersion(String className, String version, String tenantId) {
        VERSIONS.put(className, version);
        LOG.info("script class " + className + " version " + version, (Throwable) null);
    }

    public static String getVersion(String className) {
        return VERSIONS.get(className);
    }
}
