/*
 * Base for the AsyncTasks that TaskQueue runs one at a time. Each subclass produces a string
 * result in the background, and onResult, reached from onPostExecute, notifies the queue's
 * callback so that the next task can start.
 */
package ads.tasks;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Base class for AsyncTasks processed by {@link TaskQueue}.
 */
public abstract class QueuedTask extends AsyncTask {

    public interface ReportHolder {
        JSONObject getData();
        void setData(JSONObject data);
    }

    public interface TaskCallback {
        void onDone();
    }

    protected final ReportHolder holder;
    /**
     * Set by TaskQueue.enqueue; while it is null, onResult notifies nobody.
     */
    TaskCallback callback;

    public QueuedTask(ReportHolder holder) {
        this.holder = holder;
    }

    protected void onResult(String result) {
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    public final void runOn(ThreadPoolExecutor executor) {
        this.executeOnExecutor(executor);
    }



    @Override
    protected void onPostExecute(Object o) {
        onResult((String) o);
    }
}
