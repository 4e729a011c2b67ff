/*
 * Host stand-in: the plug-in of a form that runs a background job and shows its progress (the form
 * definition names the task class under "task"). On opening it dispatches the task with the form's
 * custom params as the job's parameters; the page shows the progress; when the task ends, the page
 * returns the task's custom data to its opener and closes. A task that throws leaves the page open
 * with the error shown.
 */
package kd.bos.stub;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public class JobFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        FormView view = (FormView) getView();
        Map<String, Object> params = new LinkedHashMap<>(view.getFormShowParameter().getCustomParams());
        Scheduler.Job job = Scheduler.dispatch(view.getDef().json.getString("task"), params);
        job.getProgress().forEach(p -> view.record("progress " + p));
        if (job.getFailure() != null) {
            view.showErrorNotification(String.valueOf(job.getFailure().getMessage()));
            return;
        }
        view.returnDataToParent(new LinkedHashMap<>(job.getCustomData()));
        view.close();
    }
}
