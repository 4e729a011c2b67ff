/*
 * Stands in for the host platform: the log factory. Every class gets a Log that writes to standard
 * error.
 */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
