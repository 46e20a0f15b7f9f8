package com.startapp.android.publish.adsCommon.n;

import android.view.View;
import android.view.ViewParent;

import ads.tracking.TrackState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import registry.TrackerRegistry;
import session.TrackedView;
import util.ViewValidator;

/**
 * Collects the tracked views for one scan: c() fills it, d() empties it for the next.
 */
public final class a_2 {
    private final HashSet<String> shownIds = new HashSet<>();
    private final HashSet<String> hiddenIds = new HashSet<>();
    private final Map<View, String> shownViews = new LinkedHashMap<>();
    private int reached;

    public final void c() {
        for (TrackedView tracked : TrackerRegistry.getInstance().trackers) {
            if (ViewValidator.isValid(tracked.view)) {
                shownIds.add(tracked.viewId);
                shownViews.put(tracked.view, tracked.viewId);
            } else {
                hiddenIds.add(tracked.viewId);
            }
        }
    }

    // Ids of the shown tracked views
    public final HashSet<String> a() { return shownIds; }

    // Ids of the tracked views that are not shown
    public final HashSet<String> b() { return hiddenIds; }

    // The id of a shown tracked view, else null
    public final String a(View view) { return shownViews.get(view); }

    // The ids of the shown tracked views inside view, or null
    public final ArrayList<String> b(View view) {
        ArrayList<String> ids = null;
        for (Map.Entry<View, String> entry : shownViews.entrySet()) {
            for (ViewParent parent = entry.getKey().getParent(); parent != null; parent = parent.getParent()) {
                if (parent == view) {
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(entry.getValue());
                    break;
                }
            }
        }
        return ids;
    }

    // One more shown tracked view reached by the walk
    public final void e() { reached++; }

    // Once every shown tracked view is reached, the rest of the walk is skipped
    public final int c(View view) {
        return reached >= shownViews.size() ? TrackState.STATE_HIDDEN : TrackState.STATE_LEAF;
    }

    public final void d() {
        shownIds.clear();
        hiddenIds.clear();
        shownViews.clear();
        reached = 0;
    }
}
