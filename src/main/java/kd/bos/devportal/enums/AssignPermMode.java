package kd.bos.devportal.enums;

/**
 * How a grant meets the permissions a user already holds: APPEND adds the apps and clouds to them,
 * COVER replaces them.
 */
public enum AssignPermMode {
    APPEND,
    COVER
}
