/*
 * Ties a view id and its view to the impression that reports for it; the view may be null, which
 * ViewValidator treats as not shown.
 */
package session;

import android.view.View;

import impression.ImpressionState;

/**
 * One tracked view, registered by the ad code in TrackerRegistry.
 */
public final class TrackedView {
    public final String viewId;
    public final View view;
    public final ImpressionState impression;

    public TrackedView(String viewId, View view, ImpressionState impression) {
        this.viewId = viewId;
        this.view = view;
        this.impression = impression;
    }
}
