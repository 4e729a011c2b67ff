/* Stands in for the host platform: a wizard step change (zero-based step). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
