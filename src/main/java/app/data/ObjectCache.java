/*
 * Holds up to a fixed number of keyed items in an array and acts as a queue with replace-by-key.
 * Adding an item first drops any stored item with the same key. If the cache is then full, the
 * item at index 0 is evicted before the new one is appended. Removal and eviction shift the later
 * items left so the occupied slots stay contiguous from index 0. Optional listeners are notified
 * of additions and of dropped items.
 */
package app.data;

/**
 * Fixed-capacity array cache kept packed at the front in insertion order, oldest at index 0; keys
 * come from getKey and must be non-null on stored items.
 */
public class ObjectCache {

    /**
     * clear passes this to evict so that every slot is emptied.
     */
    protected int capacity;
    protected CacheItem[] items;
    protected AddListener addListener;
    protected RemoveListener removeListener;

    public ObjectCache(int capacity) {
        this.capacity = capacity;
        items = new CacheItem[capacity];
    }

    /**
     * Example with capacity 3 holding [A,B,C]: adding D evicts A and gives [B,C,D]. Adding an item
     * keyed like B instead gives [A,C,B], which moves that key to the newest slot.
     */
    public synchronized void add(CacheItem item) {
        final int CAPACITY = items.length;
        final int COUNT;
        removeItem(item, item.getKey());
        int idx;
        // Counts occupied slots by stopping at the first empty one, which relies on the items
        // being packed from index 0.
        for (idx = 0; idx < CAPACITY && items[idx] != null; idx++);
        COUNT = idx;
        // the oldest item is evicted only when the cache is full
        int toRemove = COUNT >= 0 && COUNT < CAPACITY ? -1 : 0;
        if (toRemove >= 0 && toRemove < idx) {
            if (toRemove >= 0 && toRemove < CAPACITY && items[toRemove] != null) {
                if (removeListener != null) {
                    removeListener.onRemoved(items[toRemove]);
                }
                items[toRemove] = null;
            }
            int i = toRemove;
            // Shifts the remaining items left so the free slot ends up at the end, where the new
            // item goes.
            for (; i < idx - 1; i++) {
                items[i] = items[i + 1];
            }
            if (i >= 0 && i < CAPACITY) {
                items[i] = null;
            }
            idx = idx - 1;
        }
        items[idx] = item;
        if ( this.addListener != null ) {
            this.addListener.onAdded(item);
        }
    }

    /**
     * Linear scan that returns the first item whose key equals the argument, or null.
     */
    public CacheItem getByKey(String key) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].getKey().equals(key)) {
                    return items[i];
                }
            }
        }
        return null;
    }

    public void clear() {
        evict(capacity);
    }

    /**
     * Passes a null item, so the remove listener is told about the entry that was removed.
     */
    public void removeByKey(String key) {
        removeItem(null, key);
    }

    protected synchronized void removeItem(CacheItem item, String key) {
        final int len = items != null ? items.length : 0;
        int removeCandidate = -1;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].getKey().equals(key)) {
                    removeCandidate = i;
                    break;
                }
            }
        }

        if (removeCandidate >= 0 && removeCandidate < len) {
            // the listener is not told when the same item is being re-added
            if ( !items[removeCandidate].equals( item ) ) {
                if (removeListener != null) {
                    removeListener.onRemoved(items[removeCandidate]);
                }
            }
            items[removeCandidate] = null;
            int i = removeCandidate;
            for (; i < len - 1; i++) {
                items[i] = items[i + 1];
            }
            if (i < len) {
                items[i] = null;
            }
        }

    }

    /**
     * Drops up to the given count from the front, oldest first, and stops at the first empty slot.
     * It then moves the rest down to index 0. Example: [A,B,C,D,null] with 2 gives
     * [C,D,null,null,null] and returns 2, the number actually removed.
     */
    public synchronized int evict( int numberOfItemsToRemove ) {
        final CacheItem[] items = this.items;

        if ( null == items ) {
            return 0;
        }

        final int len = items.length;

        int rounds = 0;
        int toRemove = 0;
        while ( rounds < numberOfItemsToRemove && toRemove < len && items[toRemove] != null ) {
            if (removeListener != null) {
                removeListener.onRemoved(items[toRemove]);
            }
            items[toRemove] = null;
            rounds++;
            toRemove++;
        }
        if (toRemove < len && toRemove >= 0 && items[toRemove] != null) {
            for (int i = 0; i < len; i++) {
                if (i >= len || toRemove >= len || items[toRemove] == null) {
                    break;
                }
                items[i] = items[toRemove];
                items[toRemove] = null;
                toRemove++;
            }
        }

        return rounds;
    }

    public void setAddListener(AddListener addListener) {
        this.addListener = addListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public interface CacheItem {

        String getKey();
    }

    public static interface RemoveListener {

        void onRemoved(CacheItem item);
    }

    public interface AddListener {

        void onAdded(CacheItem item);
    }

}
