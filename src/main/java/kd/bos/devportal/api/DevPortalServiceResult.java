package kd.bos.devportal.api;

/**
 * The answer of a developer-portal service: whether it succeeded, a code and a message for a
 * failure, and the data (for an ERROR code, the ids of the items that failed).
 */
public class DevPortalServiceResult {
    private boolean success;
    private String code;
    private String message;
    private Object data;

    public DevPortalServiceResult(boolean success, String code, String message, Object data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
