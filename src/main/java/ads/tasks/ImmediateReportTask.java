/*
 * Report task that always serializes its payload and, on the main thread, sends it to each tracked
 * view whose id is in the target set and whose impression is older than the task's timestamp.
 * Unlike the deferred variant, it neither compares with nor stores the holder's data. It skips
 * impressions already marked sent and marks the rest sent before dispatching.
 */
package ads.tasks;

import session.TrackedView;
import registry.ReportDispatcher;
import registry.TrackerRegistry;
import impression.ImpressionState;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public final class ImmediateReportTask extends ReportTask {
    public ImmediateReportTask(QueuedTask.ReportHolder holder, HashSet<String> assigned, JSONObject payload, double timestamp) {
        super(holder, assigned, payload, timestamp);
    }


    @Override
    protected final Object doInBackground(Object[] params) {
        return this.payload.toString();
    }

    // Event handler - calls onResult by passing the built JSON string.
    @Override
    protected final void onPostExecute(Object o) {
        this.onResult((String)o);
    }

    @Override
    protected final void onResult(String result) {
        TrackerRegistry registry = TrackerRegistry.getInstance();
        if (registry != null) {
            for (TrackedView view : Collections.unmodifiableCollection(registry.trackers)) {
                if (this.targets.contains(view.viewId)) {
                    ImpressionState impression = view.impression;
                    if (this.timestamp > impression.lastTime) {
                        // Because the status is set to SENT before sending, a later immediate task
                        // never resends to this impression, even with a newer timestamp.
                        if (impression.status != ImpressionState.Status.SENT) {
                            impression.status = ImpressionState.Status.SENT;
                            ReportDispatcher.getInstance().send(impression.getKey(), result);
                        }
                    }
                }
            }
        }
        super.onResult(result);

    }
}
