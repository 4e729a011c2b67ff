/*
 * A request to an AI tool: the action asked for and its parameters; the request text travels under
 * the key content.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.Map;

public class GPTParam {
    private final String action;
    private final Map<String, Object> params;

    private GPTParam(String action, Map<String, Object> params) {
        this.action = action;
        this.params = params;
    }

    public static GPTParam convertFromParam(String action, Map<String, Object> params) {
        return new GPTParam(action, params);
    }

    public String getAction() {
        return action;
    }

    /** The request text (code or question) given under content. */
    public String getContext() {
        Object content = params == null ? null : params.get("content");
        return content == null ? null : content.toString();
    }
}
