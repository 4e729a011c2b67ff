package kd.bos.devportal.business.hosting;

/**
 * Keys of the result maps the portal's helpers answer with: RESULT holds the message of a failure.
 */
public enum ResultMessage {
    RESULT
}
