/* Stands in for the host platform: a tree control; the nodes the code added, the focused node and node clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private String focusNodeId;
    /** What the page does on a node click (a tree list refilters its rows). */
    private final List<Consumer<String>> nodeClickHandlers = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    /** The nodes the code added at the top of the tree (a node of the same id replaces the one shown). */
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    /** Adds a node with its children to the tree the page shows. */
    public void addNode(TreeNode node) {
        nodes.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        nodes.add(node);
        record("nodes", texts(nodes));
    }

    private static List<Object> texts(List<TreeNode> list) {
        List<Object> out = new ArrayList<>();
        for (TreeNode n : list) {
            out.add(n.getChildren() == null ? n.getId() + " " + n.getText() : Map.of(n.getId() + " " + n.getText(), texts(n.getChildren())));
        }
        return out;
    }

    private TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = id == null ? null : n.getTreeNode(id, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The client's state of the tree: the focused node, {id, parentid, text} of a node shown. */
    public TreeState getTreeState() {
        Map<String, Object> focus = new LinkedHashMap<>();
        TreeNode node = find(focusNodeId);
        if (node != null) {
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
        }
        return new TreeState(focusNodeId, focus);
    }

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
        TreeNode node = find(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }
}
