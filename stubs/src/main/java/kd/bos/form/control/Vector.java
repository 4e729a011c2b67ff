/* Stands in for the host platform: a font-icon control; the page shows the font class the code gave it. */
package kd.bos.form.control;

public class Vector extends Control {
    public void setFontClass(String fontClass) {
        record("fontClass", fontClass);
    }
}
