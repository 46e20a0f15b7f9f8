package com.startapp.android.publish.adsCommon.k;

import walking.ViewWalker;

/**
 * Gives the tracker its view walker.
 */
public final class a_2 {
    private final ViewWalker walker = new ViewWalker();

    public final ViewWalker b() { return this.walker; }
}
