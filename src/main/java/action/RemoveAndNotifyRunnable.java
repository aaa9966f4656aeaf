/*
 * Finishes one submit reply on the main thread: a success drops the key from the queue, every
 * reply starts a refetch, and only the last reply clears the submitting flag.
 */
package action;

class RemoveAndNotifyRunnable implements Runnable {
    final PerTransactionSubmitCallback callback;
    final boolean success;
    final boolean last;

    RemoveAndNotifyRunnable(PerTransactionSubmitCallback callback, boolean success, boolean last) {
        this.callback = callback;
        this.success = success;
        this.last = last;
    }

    @Override
    public void run() {
        if (success) {
            callback.allIds.remove(callback.id);
            // Removing the key from both lists keeps the gap between their sizes, so later replies
            // still detect the last one.
            callback.completed.remove(callback.id);
            callback.queue.removeGroup(callback.id);
            if (callback.queue.adapter != null) {
                callback.queue.adapter.notifyDataSetChanged();
            }
        }

        callback.queue.fetchFromServer(callback.listener, last);
        if (last) {
            callback.queue.setSubmitting(false);
        }
    }
}
