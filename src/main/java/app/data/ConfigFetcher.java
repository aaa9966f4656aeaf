/*
 * Downloads a configuration document over HTTP and parses it into a JSONObject, returning null
 * when the request fails or the body is not valid JSON. Off the main thread the request runs
 * directly on the caller's thread. On the main thread it runs in a FetchTask on an AsyncTask. The
 * caller blocks on the shared lock, waking every 500 ms, until doInBackground clears waiting and
 * notifies. It then reads the task's first result.
 */
package app.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;

import org.json.JSONObject;

public class ConfigFetcher {
    /**
     * This is a zero-length array used only as a monitor. It guards waiting between the calling
     * thread and the background task.
     */
    private int[] lock = new int[0];
    private boolean waiting;

    /**
     * Logs both failure cases and returns null for either, so callers must handle null.
     */
    private static JSONObject parseConfig(SynchronousHttpRequest request, String json) {
        JSONObject config = null;
        if (request.isSuccess()) {
            try {
                config = new JSONObject(json);
            } catch (Exception e) {
                Log.e("MSTR Android", "Failed to parse config JSON", e);
            }
        } else {
            Log.e("MSTR Android", "Call to login to server failed! " + request.getResponseText());
        }
        return config;
    }

    public static JSONObject fetchConfig(String configUrl, Activity activity) {
        ServerRequest serverRequest = new ServerRequest("", configUrl, "", "", "");
        serverRequest.synchronous = true;
        SynchronousHttpRequest syncRequest = new SynchronousHttpRequest(serverRequest, activity);
        JSONObject config = null;
        // A blocking HTTP call on the main thread would throw, so there the work moves to a
        // background task while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ConfigFetcher obj = new ConfigFetcher();
            FetchTask task = obj.new FetchTask();
            synchronized (obj.lock) {
                // Set before the task starts, so a fast task cannot clear it before the wait loop
                // begins.
                obj.waiting = true;
            }
            // From API 11 the thread pool executor is used explicitly, so this fetch does not
            // queue behind other AsyncTasks on the serial executor.
            if (Versions.isHoneycombOrLater()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, syncRequest);
            } else {
                task.execute(syncRequest);
            }
            try {
                Log.d("MSTR Android", "Waiting to fetch new configuration...");
                synchronized (obj.lock) {
                    // The waiting flag is checked after each wait, so a missed notify or a
                    // spurious wakeup costs at most 500 ms.
                    while (true) {
                        obj.lock.wait(500L);
                        if (!obj.waiting) {
                            break;
                        }
                    }
                }
                // Only one request is passed to the task, so results[0] holds its response.
                config = parseConfig(syncRequest, task.results[0]);
            } catch (InterruptedException e) {
                Log.d("MSTR Android", "Interrupted fetching new configuration", e);
                // Restores the interrupt flag and leaves config null.
                Thread.currentThread().interrupt();
            }
        } else {
            config = parseConfig(syncRequest, syncRequest.executeForString());
        }
        return config;
    }

    class FetchTask extends AsyncTask<SynchronousHttpRequest, Void, Void> {
        String[] results;

        public FetchTask() {
        }

        @Override
        protected Void doInBackground(SynchronousHttpRequest... params) {
            // Responses are stored in the same order as the requests. The flag is cleared only
            // after every request has finished.
            this.results = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                this.results[i] = params[i].executeForString();
            }
            synchronized (ConfigFetcher.this.lock) {
                ConfigFetcher.this.waiting = false;
                ConfigFetcher.this.lock.notifyAll();
            }
            return null;
        }
    }
}
