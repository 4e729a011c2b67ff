/* Stands in for the host platform: hears a wizard's step changes. */
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent event);
}
