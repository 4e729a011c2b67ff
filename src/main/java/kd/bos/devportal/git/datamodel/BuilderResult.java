/*
 * The outcome of a data-model build: success, or failure with the message to show.
 */
package kd.bos.devportal.git.datamodel;

public class BuilderResult {

    private final boolean status;

    private final String message;

    private BuilderResult(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public static BuilderResult success() {
        return new BuilderResult(true, null);
    }

    public static BuilderResult error(String msg) {
        return new BuilderResult(false, msg);
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
