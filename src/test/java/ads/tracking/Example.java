/*
 * Drives the tracker through one window holding a shown and a GONE tracked view, printing a marker
 * line before each change so the logged reports can be matched to it. Each pass advances the main
 * thread in 200 ms steps and finishes the queued report tasks, so a step's reports print before
 * the next marker.
 */
package ads.tracking;

import static ads.tracking.ViewTrackerTest.pass;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import impression.ImpressionState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import registry.TrackerRegistry;
import session.TrackedView;

/**
 * The ad code's part, run in Robolectric: every report that ReportDispatcher sends is printed.
 * Surefire runs it only when named: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View banner = new View(activity);
        View hidden = new View(activity);
        hidden.setVisibility(View.GONE);
        layout.addView(banner, 200, 50);
        layout.addView(hidden, 200, 50);
        activity.setContentView(layout);

        List<TrackedView> trackers = TrackerRegistry.getInstance().trackers;
        trackers.add(new TrackedView("banner", banner, new ImpressionState("banner-key")));
        trackers.add(new TrackedView("hidden", hidden, new ImpressionState("hidden-key")));
        System.out.println("-- polling started");
        ViewTracker.startPolling();
        pass(600);
        System.out.println("-- banner moved");
        banner.setTranslationX(40);
        pass(400);
        System.out.println("-- ReportSubmitter posted");
        // Posted on the tracker's own handler so it runs on the main thread during the next pass.
        ViewTracker.mainHandler.post(new ReportSubmitter(ViewTracker.getInstance()));
        pass(400);
        System.out.println("-- hidden view shown");
        hidden.setVisibility(View.VISIBLE);
        pass(400);
        System.out.println("-- polling stopped");
        ViewTracker.stopPolling();
        // As the polling test checks, no scan runs after stopPolling, so this change is never
        // reported.
        hidden.setVisibility(View.GONE);
        pass(400);
    }
}
