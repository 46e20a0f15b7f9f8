/*
 * Polls views every 200 ms on the main looper and reports them through one session's serial task
 * queue, so reports run in the order they were queued. On each poll, if there are any hidden ids,
 * it queues an immediate report, built with no view, to them. If there are any shown ids, it walks
 * the view tree, merging each visited view's data into one JSON payload, and queues a deferred
 * report of that payload. If there are no shown ids, it queues a clear of the stored payload
 * instead.
 */
package ads.tracking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.tasks.DeferredReportTask;
import ads.tasks.ImmediateReportTask;
import ads.tasks.TaskQueue;

import com.startapp.android.publish.adsCommon.k.WalkerFactory;
import com.startapp.android.publish.adsCommon.n.ViewCollector;

import timing.Clock;
import walking.ViewWalker;
import util.JsonUtils;
import util.ViewValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class ViewTracker implements ViewWalker.WalkListener {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The null check on the handler keeps repeated calls from starting a second loop; the first
     * poll runs at once and the loop begins 200 ms later.
     */
    public static void startPolling() {
        if (pollHandler == null) {
            pollHandler = new Handler(Looper.getMainLooper());
            pollHandler.post(pollTask);
            pollHandler.postDelayed(pollLoop, 200);
        }
    }
    public static void stopPolling() { ViewTracker.cancelPolling(); }

    /**
     * Only the repeating loop callback is removed, so a poll already posted still runs; pollLoop
     * also stops rescheduling once it sees the null handler.
     */
    public static void cancelPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollLoop);
            pollHandler = null;
        }
    }

    private ViewCollector viewCollector = new ViewCollector();
    private WalkerFactory walkerFactory = new WalkerFactory();
    public List<Object> pending = new ArrayList<>();
    ReportSession reporter;
    private double scanStart;
    private int eventCount;

    private static ViewTracker instance = new ViewTracker();
    private static Handler pollHandler = null;
    private static final Runnable pollTask = new Runnable() {
        @Override
        public final void run() {
            ViewTracker tracker = ViewTracker.getInstance();
            tracker.eventCount = 0;
            tracker.scanStart = Clock.now();
            tracker.viewCollector.collect();
            // now is taken after collection and stamps both reports from this poll; the tasks skip
            // impressions whose last time is not older than it.
            double now = Clock.now();
            ViewWalker walker = tracker.walkerFactory.getWalker();
            if (tracker.viewCollector.getHiddenIds().size() > 0) {
                JSONObject data = walker.buildData(null);
                ReportSession session = tracker.reporter;
                HashSet<String> ids = tracker.viewCollector.getHiddenIds();
                session.queue.enqueue(new ImmediateReportTask(session, ids, data, now));
            }
            if (tracker.viewCollector.getShownIds().size() > 0) {
                JSONObject data = walker.buildData(null);
                // Starts the walk with no view and the root flag set, with this tracker as the
                // listener that receives each visited view.
                tracker.walkView(null, walker, data, TrackState.STATE_ROOT);
                JsonUtils.clean(data);
                ReportSession session = tracker.reporter;
                HashSet<String> ids = tracker.viewCollector.getShownIds();
                session.queue.enqueue(new DeferredReportTask(session, ids, data, now));
            } else {
                // With no shown ids, the stored payload is cleared instead of a report being sent.
                tracker.reporter.submit();
            }
            // The collector is cleared only after both tasks are built; ReportTask copies the id
            // sets, so clearing does not empty the queued targets.
            tracker.viewCollector.clear();
        }
    };
    private static final Runnable pollLoop = new Runnable() {
        @Override
        public final void run() {
            if (ViewTracker.pollHandler != null) {

                // Do the work
                ViewTracker.pollHandler.post(ViewTracker.pollTask);

                // Repeat in 200 ms
                ViewTracker.pollHandler.postDelayed(ViewTracker.pollLoop, 200);
            }
        }
    };

    ViewTracker() {
        this.reporter = new ReportSession(new TaskQueue());
    }

    public static ViewTracker getInstance() { return instance; }

    @Override
    public final void onViewVisited(View view, ViewWalker walker, JSONObject data) {
        // Invalid and hidden views add nothing to the payload and are not counted.
        if (!ViewValidator.isValid(view)) {
            return;
        }
        int state = this.viewCollector.getState(view);
        if (state == TrackState.STATE_HIDDEN) {
            return;
        }
        JSONObject object = walker.buildData(view);
        JsonUtils.merge(data, object);
        String id = this.viewCollector.getViewId(view);
        // A view with an id is a tracked leaf: its id is written and it is counted as reached, and
        // its children are not walked.
        boolean stop = id != null;
        if (stop) {
            JsonUtils.putId(object, id);
            this.viewCollector.addReached();
        }
        if (!stop) {
            ArrayList<String> tags = viewCollector.getTags(view);
            if (tags != null) {
                JsonUtils.putTags(object, tags);
            }
            // Untracked views recurse with their own object as the target, so their children's
            // data nests under them.
            this.walkView(view, walker, object, state);
        }
        this.eventCount++;
    }

    private void walkView(View view, ViewWalker walker, JSONObject data, int state) {
        walker.walk(view, data, this, state == TrackState.STATE_ROOT);
    }
}
