/*
 * Queued task that sets the holder's stored payload to null in the background and yields a null
 * result.
 */
package ads.tasks;

/**
 * Clears data state.
 */
public final class ClearTask extends QueuedTask {

    public ClearTask(QueuedTask.ReportHolder holder) {
        super(holder);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        this.holder.setData(null);
        return null;
    }
}
