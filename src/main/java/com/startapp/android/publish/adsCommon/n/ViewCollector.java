/*
 * Sorts the registry's tracked views into shown and hidden ids for one scan and keeps each shown
 * view against its id. The walk then asks it for a view's own id, for the shown ids below a view,
 * and for when it may stop. collect() only adds, so clear() must run between scans, or ids and the
 * reached count carry over.
 */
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
 * Collects the tracked views for one scan: collect() fills it, clear() empties it for the next.
 */
public final class ViewCollector {
    private final HashSet<String> shownIds = new HashSet<>();
    private final HashSet<String> hiddenIds = new HashSet<>();
    /**
     * Insertion-ordered, so getTags lists ids in registry order; a view registered twice keeps its
     * place but takes the later id.
     */
    private final Map<View, String> shownViews = new LinkedHashMap<>();
    private int reached;

    public final void collect() {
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
    public final HashSet<String> getShownIds() { return shownIds; }

    // Ids of the tracked views that are not shown
    public final HashSet<String> getHiddenIds() { return hiddenIds; }

    // The id of a shown tracked view, else null
    public final String getViewId(View view) { return shownViews.get(view); }

    // The ids of the shown tracked views inside view, or null
    public final ArrayList<String> getTags(View view) {
        ArrayList<String> ids = null;
        for (Map.Entry<View, String> entry : shownViews.entrySet()) {
            // Starts at the tracked view's parent, so view counts only as a strict ancestor and a
            // tracked view gets no tag of its own.
            for (ViewParent parent = entry.getKey().getParent(); parent != null; parent = parent.getParent()) {
                if (parent == view) {
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(entry.getValue());
                    // Leaves the climb at the first match, so each tracked view adds its id at
                    // most once.
                    break;
                }
            }
        }
        return ids;
    }

    // One more shown tracked view reached by the walk
    public final void addReached() { reached++; }

    // Once every shown tracked view is reached, the rest of the walk is skipped
    public final int getState(View view) {
        // With two shown views it gives STATE_LEAF until addReached has run twice, then
        // STATE_HIDDEN; with none shown, STATE_HIDDEN from the start.
        return reached >= shownViews.size() ? TrackState.STATE_HIDDEN : TrackState.STATE_LEAF;
    }

    public final void clear() {
        shownIds.clear();
        hiddenIds.clear();
        shownViews.clear();
        reached = 0;
    }
}
