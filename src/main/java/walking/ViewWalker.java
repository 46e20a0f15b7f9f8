/*
 * Gives a scan a rectangle builder and a one-level walker whose depth the listener controls.
 * Called with isRoot, walk hands over each distinct root view of a window holding a shown tracked
 * view. Called on a view, it hands over only that view's direct children, so the listener goes
 * deeper by calling walk again with isRoot false. data is passed through unchanged for the
 * listener to attach to.
 */
package walking;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import org.json.JSONObject;

import registry.TrackerRegistry;
import session.TrackedView;
import util.ViewValidator;

/**
 * Walks the windows that hold shown tracked views, handing each view to a WalkListener.
 */
public final class ViewWalker {

    public interface WalkListener {
        void onViewVisited(View view, ViewWalker walker, JSONObject data);
    }

    // The view's rect on screen, or the display's for null
    public final JSONObject buildData(View view) {
        JSONObject data = new JSONObject();
        int[] location = new int[2];
        int width, height;
        if (view == null) {
            // Null stands for the display: its size comes from the system metrics and x, y stay 0,
            // which the tests see as 0,0,320,470.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            view.getLocationOnScreen(location);
            width = view.getWidth();
            height = view.getHeight();
        }
        try {
            data.put("x", location[0]).put("y", location[1]).put("width", width).put("height", height);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return data;
    }

    /**
     * At the root, visits each window's root view that holds a shown tracked view, once; else
     * each child of view.
     */
    public final void walk(View view, JSONObject data, WalkListener listener, boolean isRoot) {
        if (isRoot) {
            HashSet<View> roots = new HashSet<>();
            for (TrackedView tracked : TrackerRegistry.getInstance().trackers) {
                // HashSet.add is false for a root already seen, so two shown tracked views in one
                // window visit its root once.
                if (ViewValidator.isValid(tracked.view) && roots.add(tracked.view.getRootView())) {
                    listener.onViewVisited(tracked.view.getRootView(), this, data);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listener.onViewVisited(group.getChildAt(i), this, data);
            }
        }
    }
}
