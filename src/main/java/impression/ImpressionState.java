/*
 * Holds an impression's key, with a status that starts PENDING and a creation time from Clock.
 */
package impression;

import timing.Clock;

/**
 * Report state of one impression. lastTime is when it was made, so a scan begun before it does
 * not report to it.
 */
public final class ImpressionState {
    public enum Status { PENDING, SENT }

    public Status status = Status.PENDING;
    /**
     * Monotonic ms, comparable only with other Clock values such as a scan's start.
     */
    public double lastTime = Clock.now();
    private final String key;

    public ImpressionState(String key) {
        this.key = key;
    }

    public String getKey() { return this.key; }
}
