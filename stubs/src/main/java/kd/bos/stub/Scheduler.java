/*
 * Host stand-in: the scheduler. A job runs its task (a kd.bos.schedule.executor.AbstractTask named by
 * class) in-process, in the current request, and keeps the progress and custom data the task reports.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {
    private Scheduler() {
    }

    /** One run of a task. */
    public static final class Job {
        private final List<String> progress = new ArrayList<>();
        private final Map<String, Object> customData = new LinkedHashMap<>();
        private RuntimeException failure;

        public void progress(int percent, String desc, Map<String, Object> data) {
            progress.add(percent + "% " + desc);
            if (data != null) {
                customData.putAll(data);
            }
        }

        public void customData(Map<String, Object> data) {
            if (data != null) {
                customData.putAll(data);
            }
        }

        public List<String> getProgress() {
            return progress;
        }

        public Map<String, Object> getCustomData() {
            return customData;
        }

        /** What the task threw, or null. */
        public RuntimeException getFailure() {
            return failure;
        }
    }

    /** Runs the task of the class named with the job's parameters; returns the run. */
    public static Job dispatch(String taskClassName, Map<String, Object> params) {
        Job job = new Job();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class " + taskClassName, e);
        }
        task.setJob(job);
        try {
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            job.failure = e;
        }
        return job;
    }
}
