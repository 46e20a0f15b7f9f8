/*
 * Creates one ViewWalker with the factory and returns that same instance on every call.
 */
package com.startapp.android.publish.adsCommon.k;

import walking.ViewWalker;

/**
 * Gives the tracker its view walker.
 */
public final class WalkerFactory {
    private final ViewWalker walker = new ViewWalker();

    public final ViewWalker getWalker() { return this.walker; }
}
