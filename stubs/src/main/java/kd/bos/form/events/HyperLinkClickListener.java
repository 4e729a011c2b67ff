/* Stands in for the host platform: hears a click on a hyperlink cell of a grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
