/* Stands in for the host platform: a failure of the data-entity layer (e.g. reading a malformed metadata file). */
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }

    public OrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
