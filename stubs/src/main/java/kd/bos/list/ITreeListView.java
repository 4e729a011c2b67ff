/* Stands in for the host platform: a list page with a tree on its left. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
