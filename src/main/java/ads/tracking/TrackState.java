/*
 * Integer state codes; ViewTracker skips hidden views and passes a root flag to walks.
 */
package ads.tracking;

public final class TrackState {
    public static final int STATE_ROOT = 1;
    public static final int STATE_LEAF = 2;
    public static final int STATE_HIDDEN = 3;

    protected TrackState() {}
}
