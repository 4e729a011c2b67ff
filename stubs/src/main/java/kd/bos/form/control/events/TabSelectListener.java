/* Stands in for the host platform: hears a tab page being selected. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
