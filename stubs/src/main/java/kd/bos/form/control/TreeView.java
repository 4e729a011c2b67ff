/* Stands in for the host platform: a tree control; the focused node and node clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private String focusNodeId;
    /** What the page does on a node click (a tree list refilters its rows). */
    private final List<Consumer<String>> nodeClickHandlers = new ArrayList<>();

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        record("focus", focusNodeId);
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void addNodeClickHandler(Consumer<String> handler) {
        nodeClickHandlers.add(handler);
    }

    /** A user clicks a node: it gets the focus, then the page hears the click. */
    public void fireNodeClick(String nodeId) {
        focusNodeId = nodeId;
        record("focus", nodeId);
        for (Consumer<String> h : new ArrayList<>(nodeClickHandlers)) {
            h.accept(nodeId);
        }
    }
}
