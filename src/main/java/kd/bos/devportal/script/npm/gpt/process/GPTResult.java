/*
 * The outcome of an AI tool call: success with the assistant's answer, or an error with its message.
 */
package kd.bos.devportal.script.npm.gpt.process;

public class GPTResult {
    private final boolean success;
    private final String message;
    private final String result;

    private GPTResult(boolean success, String message, String result) {
        this.success = success;
        this.message = message;
        this.result = result;
    }

    public static GPTResult success(String message, String result) {
        return new GPTResult(true, message, result);
    }

    public static GPTResult error(String message) {
        return new GPTResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
}
