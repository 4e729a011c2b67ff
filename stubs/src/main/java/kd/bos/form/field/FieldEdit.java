/* Stands in for the host platform: a field's edit control. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setFocus(boolean focus) {
        record("focus", focus);
    }
}
