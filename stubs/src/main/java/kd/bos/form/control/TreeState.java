/* Stands in for the host platform: the state the client keeps of a tree (the focused node). */
package kd.bos.form.control;

import java.util.Map;

public class TreeState {
    private final String focusNodeId;
    private final Map<String, Object> focusNode;

    public TreeState(String focusNodeId, Map<String, Object> focusNode) {
        this.focusNodeId = focusNodeId;
        this.focusNode = focusNode;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** The focused node as the client sends it ({id, parentid, text}); empty when none is focused. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }
}
