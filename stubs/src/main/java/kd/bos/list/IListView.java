/* Stands in for the host platform: a list page as its plug-ins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** Reloads the rows with the current filters. */
    void refresh();

    /** Reloads the rows and keeps the selected ones selected. */
    void refreshWithSelected();

    /** The rows the user selected. */
    ListSelectedRowCollection getSelectedRows();
}
