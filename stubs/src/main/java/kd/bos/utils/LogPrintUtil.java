/*
 * Stands in for the host platform: logs an exception with a caption.
 */
package kd.bos.utils;

import kd.bos.logging.LogFactory;

public final class LogPrintUtil {
    private LogPrintUtil() {
    }

    public static void printExceptionMessage(Exception e, String caption) {
        LogFactory.getLog(LogPrintUtil.class).error(caption, e);
    }
}
