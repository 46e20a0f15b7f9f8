package ads.tracking;

import ads.tasks.ClearTask;
import ads.tasks.QueuedTask;
import ads.tasks.TaskQueue;

import org.json.JSONObject;

/**
 * ReportHolder backing the tracker's report tasks.
 */
public final class ReportSession implements QueuedTask.ReportHolder {

    // Last payload stored by a report task
    private JSONObject data;
    /**
     * Every task of this session shares this queue, so they run one at a time in enqueue order.
     */
    final TaskQueue queue;

    public ReportSession(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public final JSONObject getData() { return this.data; }

    @Override
    public final void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * The clear goes through the queue, so it takes effect only after every task queued before it.
     */
    public final void submit() {
        this.queue.enqueue(new ClearTask(this));
    }
}
