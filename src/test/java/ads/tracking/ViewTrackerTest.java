/*
 * Runs the tracker against a real Robolectric window and reads its reports back from the
 * ReportDispatcher log by impression key. The tracker, its reporter and the registry are shared
 * singletons, so setUp and tearDown reset them around each test. Time moves only when a test idles
 * the main looper, which pass does in 200 ms scan steps, and queued report tasks complete through
 * drain.
 */
package ads.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ads.tasks.DeferredReportTask;
import ads.tasks.ImmediateReportTask;
import ads.tasks.QueuedTask;
import ads.tasks.TaskQueue;
import impression.ImpressionState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import registry.TrackerRegistry;
import session.TrackedView;
import timing.Clock;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackerTest {
    /**
     * Rectangle of the whole display, as buildData(null) gives it on the default Robolectric
     * screen; every report tree starts with it.
     */
    private static final String DISPLAY = "0,0,320,470";
    private LinearLayout layout;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // Drops the report stored by an earlier test, so this test's first scan compares with
        // nothing.
        ViewTracker.getInstance().reporter.setData(null);
    }

    @After
    public void tearDown() throws InterruptedException {
        ViewTracker.stopPolling();
        // Lets tasks queued before the stop finish, so none logs into the next test.
        drain(ViewTracker.getInstance().reporter);
        TrackerRegistry.getInstance().trackers.clear();
    }

    @Test
    public void shownViewGetsItsTreeOnceAndAgainWhenTheTreeChanges() throws Exception {
        // An untracked sibling first: it shifts the tracked view and must be pruned, which leaf
        // checks by allowing one child per level.
        layout.addView(new View(layout.getContext()), 50, 50);
        View view = add(new View(layout.getContext()));
        ImpressionState impression = track("ad", view);
        ViewTracker.startPolling();
        pass(600);
        view.setTranslationX(40);
        pass(400);

        List<String> reports = reports("ad");
        // Scans run every 200 ms but an unchanged tree is reported once; the first report predates
        // the 40 px shift, so its x is the current x minus 40.
        assertEquals(2, reports.size());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        assertEquals((location[0] - 40) + "," + location[1] + ",100,50", rect(leaf(reports.get(0), "ad")));
        assertEquals(location[0] + "," + location[1] + ",100,50", rect(leaf(reports.get(1), "ad")));
        // A shown view's report leaves its impression PENDING, unlike a hidden one.
        assertEquals(ImpressionState.Status.PENDING, impression.status);
    }

    @Test
    public void hiddenViewGetsTheDisplayOnceUntilShownAgain() throws Exception {
        View view = add(new View(layout.getContext()));
        view.setVisibility(View.INVISIBLE);
        ImpressionState impression = track("ad", view);
        ViewTracker.startPolling();
        // A hidden view gets the display rectangle with no children, and its impression becomes
        // SENT.
        pass(600);
        assertEquals(ImpressionState.Status.SENT, impression.status);
        view.setVisibility(View.VISIBLE);
        pass(200);
        view.setVisibility(View.GONE);
        pass(400);

        List<String> reports = reports("ad");
        assertEquals(3, reports.size());
        assertEquals(DISPLAY, rect(new JSONObject(reports.get(0))));
        assertEquals(false, new JSONObject(reports.get(0)).has("childViews"));
        leaf(reports.get(1), "ad");
        // Hidden again, it gets a display-only report equal to the first.
        assertEquals(reports.get(0), reports.get(2));
    }

    @Test
    public void storedReportIsClearedBySubmitterAndWhenNothingIsShown() throws Exception {
        View view = add(new View(layout.getContext()));
        track("ad", view);
        ViewTracker.startPolling();
        pass(400);
        // The submitter sends the stored report again, so the second report equals the first;
        // unchanged scans add none.
        ViewTracker.mainHandler.post(new ReportSubmitter(ViewTracker.getInstance()));
        pass(400);
        view.setVisibility(View.GONE);
        pass(200);
        view.setVisibility(View.VISIBLE);
        pass(400);

        List<String> reports = reports("ad");
        // Four reports: first scan, submitter, the scan that finds nothing shown, then the view
        // shown again, which is reported although its tree equals the first report.
        assertEquals(4, reports.size());
        assertEquals(reports.get(0), reports.get(1));
        assertEquals(reports.get(0), reports.get(3));
    }

    @Test
    public void pollingScansAtOnceThenEvery200msUntilStopped() throws Exception {
        int[] scans = {0};
        // Each scan asks isShown once per tracked view, so the counter counts scans; returning
        // false keeps the view hidden.
        View view = new View(layout.getContext()) {
            @Override
            public boolean isShown() {
                scans[0]++;
                return false;
            }
        };
        track("ad", view);
        ViewTracker.startPolling();
        ViewTracker.startPolling();
        drain(ViewTracker.getInstance().reporter);
        // drain idles the looper without moving time, so the double start has made only the
        // immediate scan.
        assertEquals(1, scans[0]);
        pass(400);
        // 400 ms add scans at 200 and 400 ms.
        assertEquals(3, scans[0]);
        ViewTracker.stopPolling();
        pass(400);
        // Stopped, time passes with no scan.
        assertEquals(3, scans[0]);
    }

    @Test
    public void queueRunsTasksOneAtATimeInOrder() throws Exception {
        ReportSession session = new ReportSession(new TaskQueue());
        List<String> steps = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            // Each task records its background step under a lock, as it runs off the main thread,
            // and its done step on the main thread.
            session.queue.enqueue(new QueuedTask(session) {
                @Override
                protected Object doInBackground(Object[] params) {
                    synchronized (steps) {
                        steps.add(name + " runs");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    steps.add(name + " done");
                    super.onPostExecute(o);
                }
            });
        }
        drain(session);
        // Each task's onPostExecute comes before the next one's doInBackground, so the queue
        // starts a task only after the previous one is done.
        assertEquals(List.of("a runs", "a done", "b runs", "b done", "c runs", "c done"), steps);
    }

    @Test
    public void changedOnlyReportComparesWithTheLastStoredOne() throws Exception {
        // A null view suffices: the tasks need only the id ad to reach the impression key ad-key.
        track("ad", null);
        ReportSession session = new ReportSession(new TaskQueue());
        HashSet<String> ids = new HashSet<>(Set.of("ad"));
        for (String payload : new String[] {"{\"x\":1}", "{\"x\":1}", "{\"x\":2}", "{\"x\":1}"}) {
            session.queue.enqueue(new DeferredReportTask(session, ids, new JSONObject(payload), Clock.now()));
        }
        drain(session);
        // The repeated {"x":1} matches the stored report and is dropped; the last differs from the
        // stored {"x":2}, so it is sent although it matched an earlier one.
        assertEquals(List.of("{\"x\":1}", "{\"x\":2}", "{\"x\":1}"), reports("ad"));
    }

    @Test
    public void impressionMadeAfterTheScanBeganIsNotReported() throws Exception {
        // Taken before track, so the impression is newer than the scan.
        double scanStart = Clock.now();
        ImpressionState impression = track("ad", null);
        ReportSession session = new ReportSession(new TaskQueue());
        HashSet<String> ids = new HashSet<>(Set.of("ad"));
        session.queue.enqueue(new ImmediateReportTask(session, ids, new JSONObject(), scanStart));
        session.queue.enqueue(new DeferredReportTask(session, ids, new JSONObject(), scanStart));
        drain(session);
        assertEquals(List.of(), reports("ad"));
        assertEquals(ImpressionState.Status.PENDING, impression.status);
    }

    private View add(View view) {
        layout.addView(view, 100, 50);
        return view;
    }

    private static ImpressionState track(String id, View view) {
        ImpressionState impression = new ImpressionState(id + "-key");
        TrackerRegistry.getInstance().trackers.add(new TrackedView(id, view, impression));
        return impression;
    }

    /** Checks the tree from the display down to the view with that id, and gives that view's node. */
    private static JSONObject leaf(String report, String id) throws JSONException {
        JSONObject node = new JSONObject(report);
        assertEquals(DISPLAY, rect(node));
        while (!node.has("viewId")) {
            JSONArray children = node.getJSONArray("childViews");
            assertEquals(1, children.length());
            node = children.getJSONObject(0);
            if (!node.has("viewId")) {
                assertEquals("[\"" + id + "\"]", node.getJSONArray("tags").toString());
            }
        }
        assertEquals(id, node.getString("viewId"));
        return node;
    }

    private static String rect(JSONObject node) throws JSONException {
        return node.getInt("x") + "," + node.getInt("y") + "," + node.getInt("width") + "," + node.getInt("height");
    }

    private static List<String> reports(String id) {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportDispatcher")) {
            if (item.msg.startsWith(id + "-key ")) {
                // Skips id plus "-key " (5 chars): for ad, "ad-key {...}" yields "{...}" from
                // index 7.
                reports.add(item.msg.substring(id.length() + 5));
            }
        }
        return reports;
    }

    /** Lets ms of main-thread time pass, one scan period at a time, running the queued tasks after each. */
    static void pass(int ms) throws InterruptedException {
        // Rounds up to whole 200 ms steps, pass(600) making three and pass(100) one; the
        // reporter's tasks finish after each step.
        for (int i = 0; i < ms; i += 200) {
            shadowMainLooper().idleFor(Duration.ofMillis(200));
            drain(ViewTracker.getInstance().reporter);
        }
    }

    /** Runs a session's queued tasks to the end: their results reach the main thread only when it is idled. */
    static void drain(ReportSession session) throws InterruptedException {
        // A no-op task enqueued last: as the queue keeps order, its finishing means all earlier
        // ones have.
        QueuedTask last = new QueuedTask(session) {
            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }
        };
        session.queue.enqueue(last);
        // AsyncTask marks a task FINISHED on the main thread after onPostExecute, so waiting must
        // keep idling the looper.
        while (last.getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(1);
            shadowMainLooper().idle();
        }
    }
}
