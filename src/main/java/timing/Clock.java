/*
 * Only differences between two now() values carry meaning, not the value itself.
 */
package timing;

public final class Clock {
    // Monotonic time in ms
    public static double now() {
        return System.nanoTime() / 1e6;
    }
}
