/* Stands in for the host platform: the grid of a tree entry; whether its rows show collapsed. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
