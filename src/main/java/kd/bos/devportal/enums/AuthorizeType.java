package kd.bos.devportal.enums;

/**
 * What a developer-portal grant gives: authorizeAppAndCloud grants both the apps and the business
 * clouds chosen.
 */
public enum AuthorizeType {
    authorizeAppAndCloud
}
