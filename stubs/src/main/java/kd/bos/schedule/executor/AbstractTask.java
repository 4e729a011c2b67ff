/*
 * Stands in for the host platform: a background task of the scheduler. The stand-in scheduler
 * (kd.bos.stub.Scheduler) runs it in-process and keeps what it reports: its progress and its custom data.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.stub.Scheduler;

public abstract class AbstractTask {
    private Scheduler.Job job;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (job != null) {
            job.progress(percent, desc, customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        if (job != null) {
            job.customData(customData);
        }
    }

    /** The run this task reports to (the stand-in scheduler's own use). */
    public void setJob(Scheduler.Job job) {
        this.job = job;
    }
}
