/*
 * Report task that sends a payload only when it differs from the one the holder last stored, and
 * then stores it as the new last payload. The comparison and the store run in the background.
 * onResult, reached through onPostExecute on the main thread, marks as pending each tracked view
 * whose id is in the target set and whose impression is older than this task's timestamp, then
 * dispatches the payload string under that impression's key. The queue callback runs afterwards
 * whether or not anything was sent.
 */
package ads.tasks;

import android.text.TextUtils;

import session.TrackedView;
import registry.ReportDispatcher;
import registry.TrackerRegistry;
import util.JsonUtils;
import impression.ImpressionState;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public final class DeferredReportTask extends ReportTask {
    public DeferredReportTask(QueuedTask.ReportHolder holder, HashSet<String> assigned, JSONObject payload, double timestamp) {
        super(holder, assigned, payload, timestamp);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // An unchanged payload yields null, and an empty result skips all dispatching in onResult.
        if (JsonUtils.isSame(this.payload, this.holder.getData())) {
            return null;

        } else {
            this.holder.setData(this.payload);
            return this.payload.toString();
        }
    }

    @Override
    protected final void onResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            TrackerRegistry registry = TrackerRegistry.getInstance();
            if (registry != null) {
                for (TrackedView view : Collections.unmodifiableCollection(registry.trackers)) {
                    if (this.targets.contains(view.viewId)) {
                        ImpressionState impression = view.impression;
                        if (this.timestamp > impression.lastTime) {
                            impression.status = ImpressionState.Status.PENDING;
                            ReportDispatcher.getInstance().send(impression.getKey(), result);
                        }
                    }
                }
            }
        }
        super.onResult(result);
    }

    @Override
    protected final void onPostExecute(Object o) {
        onResult((String) o);
    }
}
