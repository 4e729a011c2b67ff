package kd.bos.devportal.service.result;

/**
 * Result codes of the developer portal's services. ERROR means some of the items failed, and the
 * result's data lists them.
 */
public enum DevPortalResultCodeEnum {
    ERROR("error");

    private final String code;

    DevPortalResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
