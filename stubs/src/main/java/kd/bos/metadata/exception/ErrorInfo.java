/* Stands in for the host platform: an error of a metadata save. */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
