/*
 * One shared instance exposes a plain mutable list that ViewCollector and ViewWalker both iterate;
 * the class adds no locking or copying.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import session.TrackedView;

/**
 * The tracked views; the ad code adds and removes them on the main thread.
 */
public final class TrackerRegistry {
    private static final TrackerRegistry instance = new TrackerRegistry();

    public final List<TrackedView> trackers = new ArrayList<>();

    public static TrackerRegistry getInstance() { return instance; }
}
