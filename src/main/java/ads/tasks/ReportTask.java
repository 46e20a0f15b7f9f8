/*
 * Holds the inputs shared by report tasks: the ids of the views to report to, the JSON payload,
 * and the time the payload was built.
 */
package ads.tasks;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Base task for AsyncTasks that report tracked views.
 */
public abstract class ReportTask extends QueuedTask {

    protected final HashSet<String> targets;
    protected final JSONObject payload;
    protected final double timestamp;

    public ReportTask(QueuedTask.ReportHolder holder,
        HashSet<String> assigned, JSONObject payload, double timestamp) {
        super(holder);

        // The ids are copied, so later changes to the caller's set do not alter this task's
        // targets.
        this.targets = new HashSet<String>(assigned);
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
