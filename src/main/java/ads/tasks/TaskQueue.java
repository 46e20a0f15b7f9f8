/*
 * Runs QueuedTasks strictly one after another. Tasks wait in a deque, and only one at a time is
 * handed to a single-thread executor. The next task starts when the running one reports completion
 * through onDone.
 */
package ads.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskQueue implements QueuedTask.TaskCallback {

    private final ArrayDeque<QueuedTask> pending = new ArrayDeque<>();
    private QueuedTask current = null;
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor;

    public TaskQueue() {
        this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);
    }

    public final void enqueue(QueuedTask task) {
        task.callback = this;
        pending.add(task);
        // A task starts at once only when nothing is running; otherwise onDone picks it up later.
        if (current == null) {
            runNext();
        }
    }

    private void runNext() {
        current = pending.poll();
        if (current != null) {
            current.runOn(executor);
        }
    }

    @Override
    public final void onDone() {
        // Clearing current before runNext lets an empty deque leave the queue idle, so the next
        // enqueue starts its task immediately.
        current = null;
        runNext();
    }
}
