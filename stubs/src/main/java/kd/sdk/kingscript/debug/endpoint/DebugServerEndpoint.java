/*
 * Stands in for the host platform (script SDK): the script debugger's server end. It knows which
 * script classes are being debugged, by whom and under which debug id; the sessions live in this
 * process and are opened by the debugger (debug) and dropped with clearDebugCache.
 */
package kd.sdk.kingscript.debug.endpoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugServerEndpoint {
    /** class name -> {debugId, userName}. */
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    /** The debugger opens a session on a script class ("<client>_<id>", "<account>:<user name>"). */
    public static void debug(String className, String debugId, String userName) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("debugId", debugId);
        info.put("userName", userName);
        SESSIONS.put(className, info);
    }

    public static String getDebuggingInfo(String className) {
        Map<String, String> info = SESSIONS.get(className);
        return info == null ? null : info.get("debugId");
    }

    public static Map<String, String> getFullDebuggingInfo(String className) {
        return SESSIONS.get(className);
    }

    /** Drops the sessions whose debug id ends with the given id. */
    public static void clearDebugCache(String id) {
        SESSIONS.values().removeIf(info -> {
            String debugId = info.get("debugId");
            return debugId.equals(id) || debugId.endsWith("_" + id);
        });
    }
}
