package kd.bos.devportal.common.util;

/**
 * Shared helpers of the developer portal's plug-ins. Only the members the plug-ins call.
 */
public class AppUtils {
}
