/* Stands in for the host platform: a platform exception carrying an error code; its message is the code's message formatted with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
        this.errorCode = code;
    }

    private static String message(ErrorCode code, Object... args) {
        String m = code == null ? null : code.getMessage();
        return m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
