/*
 * Holds one process-wide list of BackgroundTask entries, capped at 1000, which callers add to,
 * update by id, copy out or clear. The list wrapper synchronizes each single call. Callers reach
 * it only through getInstance.
 */
package app.data;

import app.task.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheManager {
    private static CacheManager instance;
    private List<BackgroundTask> entries = Collections.synchronizedList(new ArrayList());

    private CacheManager() {
    }

    /**
     * Creates the instance lazily on first call and locks on the class, so concurrent first calls
     * still share one instance.
     */
    public static synchronized CacheManager getInstance() {
        CacheManager cacheManager;
        synchronized (CacheManager.class) {
            if (instance == null) {
                instance = new CacheManager();
            }
            cacheManager = instance;
        }
        return cacheManager;
    }

    public void addEntry(String taskId, String message) {
        BackgroundTask entry = BackgroundTask.create(taskId, message);
        if (entry != null) {
            // Drops the oldest entry at index 0 once 1000 are held, so the 1001st add leaves the
            // size at 1000. Null results from create are skipped without counting.
            if (this.entries.size() >= 1000) {
                this.entries.remove(0);
            }
            this.entries.add(entry);
        }
    }

    public void clear() {
        this.entries.clear();
    }

    public List<BackgroundTask> getEntries() {
        // Returns a new list, so callers can iterate it while the cache changes; the
        // BackgroundTask objects inside are the same ones the cache holds.
        return new ArrayList(this.entries);
    }

    /**
     * Only the first entry whose id equals taskId is changed. An unknown id changes nothing.
     */
    public void updateEntry(String taskId, boolean success, String message) {
        for (int i = 0; i < this.entries.size(); i++) {
            BackgroundTask entry = this.entries.get(i);
            if (entry.getId().equals(taskId)) {
                entry.setSuccess(success);
                entry.setMessage(message);
                return;
            }
        }
    }
}
