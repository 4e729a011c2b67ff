/* Stands in for the host platform: a rich-text (HTML) control. */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        record("content", content);
    }
}
