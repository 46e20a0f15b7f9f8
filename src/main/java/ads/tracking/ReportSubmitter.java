/*
 * Runnable that makes the tracker's report session queue a task that clears its stored payload.
 */
package ads.tracking;

public final class ReportSubmitter implements Runnable {

    private ViewTracker tracker;

    public ReportSubmitter(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        this.tracker.reporter.submit();
    }
}
