/* Stands in for the host platform: a business exception with a message for the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("###", message));
    }
}
