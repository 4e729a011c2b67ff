/* Stands in for the host platform: a wizard (step bar); the current step and the step listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Control {
    private final List<WizardStepsListener> stepsListeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        if (!stepsListeners.contains(listener)) {
            stepsListeners.add(listener);
        }
    }

    /** A step selected by the code or clicked by a user: the step listeners hear it alike. */
    public void selectStep(int step) {
        record("currentStep", step);
        for (WizardStepsListener l : new ArrayList<>(stepsListeners)) {
            l.update(new StepEvent(this, step));
        }
    }
}
