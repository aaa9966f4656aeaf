/*
 * Lets a running job be stopped cooperatively through a flag.
 */
package tasks;

/**
 * A background job that can be called off: cancel only raises a flag, which the job reads through
 * isCancelled before it hands on its result.
 */
public abstract class StateTask implements Runnable {
    /**
     * volatile so a cancel made on another thread is seen by the job's thread.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
