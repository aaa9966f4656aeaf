/*
 * Keeps named object caches of two kinds in one map: panel caches backed by PriorityCache and
 * layout caches backed by ObjectCache. addCache must register a name before items can be added,
 * read or removed, and callers then address items by cache name and item key. Before adding,
 * addItem can free memory by emptying caches, choosing which ones by the kind of the target cache.
 * Changes to the map and all clearing run under a single lock, while reads go straight to the
 * ConcurrentHashMap.
 */
package app.data;

import android.content.Context;

import app.memory.MemoryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViewCache {
    /**
     * Created lazily by the first addCache. Until then several methods return early, but
     * clearLayoutEntries, clearPanelEntries and addItem expect it to exist.
     */
    private ConcurrentHashMap<String, CacheEntry> cacheMap;
    /**
     * Guards the creation of cacheMap, registration and clearing; Java monitors are reentrant, so
     * remove can call clearEntry while already holding it.
     */
    private Object lock = new Object();

    public static enum CacheType {
        EnumCacheTypePanel,
        EnumCacheTypeLayout
    }

    private class CacheEntry {
        CacheType type;
        ObjectCache cache;
    }

    /**
     * Returns false only for a null type. A name that already exists is replaced, and its old
     * cache is dropped without being cleared. Example: addCache(EnumCacheTypePanel, "main", 5)
     * stores a PriorityCache(5) under "main".
     */
    public boolean addCache(CacheType type, String key, int maxItems) {
        ObjectCache cache = null;
        if (type == CacheType.EnumCacheTypePanel) {
            cache = new PriorityCache(maxItems);
        }
        else if (type == CacheType.EnumCacheTypeLayout) {
            cache = new ObjectCache(maxItems);
        }
        boolean added = false;
        if (cache != null) {
            synchronized (lock) {
                if (cacheMap == null)
                    cacheMap = new ConcurrentHashMap<String, CacheEntry>();
                CacheEntry entry = new CacheEntry();
                entry.cache = cache;
                entry.type = type;
                cacheMap.put(key, entry);
                added = true;
            }
        }
        return added;
    }

    /**
     * Requires a non-null cacheKey and an existing map, since the lookup runs before the null
     * checks below. Returns false when the name is unknown or when memory stays short after
     * eviction; otherwise the item is stored.
     */
    public boolean addItem(String cacheKey, ObjectCache.CacheItem item, Context context, boolean checkMemory) {
        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry == null)
            return false;

        if (checkMemory) {
            // Eviction is staged: a panel target empties only its own cache, a layout target
            // empties every layout cache, and all caches are emptied only if memory is still short
            // after that.
            if (!MemoryUtils.hasEnoughMemory(context)) {
                if (entry.type == CacheType.EnumCacheTypePanel)
                    clearEntry(cacheKey);
                else if (entry.type == CacheType.EnumCacheTypeLayout)
                    clearLayoutEntries();

                if (!MemoryUtils.hasEnoughMemory(context)) {
                    clearAll();
                }
            }
        }

        // Memory is checked once more after eviction; if it is still short, the item is dropped
        // and false is returned, so callers must not assume the item was stored.
        if (checkMemory && !MemoryUtils.hasEnoughMemory(context))
            return false;

        if (cacheKey == null || cacheMap == null)
            return false;

        ObjectCache cache = entry.cache;
        // A PriorityItem added to a panel cache goes through addEntry; anything else, including a
        // plain item in a PriorityCache, uses the base add.
        if (cache instanceof PriorityCache && item instanceof PriorityCache.PriorityItem)
            ((PriorityCache)cache).addEntry((PriorityCache.PriorityItem) item);
        else
            cache.add(item);

        return true;
    }

    /**
     * Empties every cache but keeps the names registered, so items can be added again without
     * another addCache.
     */
    public void clearAll() {
        if (cacheMap == null)
            return;

        synchronized (lock) {
            Iterator it = cacheMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheEntry> pairs = (Map.Entry)it.next();
                CacheEntry entry = pairs.getValue();
                if (entry != null)
                    entry.cache.clear();
            }
        }
    }

    /**
     * Clears only layout caches; panel caches keep their items.
     */
    public void clearLayoutEntries() {
        synchronized (lock) {
            Iterator it = cacheMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheEntry> pairs = (Map.Entry)it.next();
                CacheEntry entry = pairs.getValue();
                if (entry != null && entry.type == CacheType.EnumCacheTypeLayout)
                    entry.cache.clear();
            }
        }
    }

    public void clearPanelEntries() {
        synchronized (lock) {
            Iterator it = cacheMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheEntry> pairs = (Map.Entry)it.next();
                CacheEntry entry = pairs.getValue();
                if (entry != null && entry.type == CacheType.EnumCacheTypePanel)
                    entry.cache.clear();
            }
        }
    }

    /**
     * Empties the named cache and keeps its registration; unknown names are ignored.
     */
    public void clearEntry(String key) {
        if (key == null || cacheMap == null)
            return;

        synchronized (lock) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null)
                entry.cache.clear();
        }
    }

    public ObjectCache.CacheItem getItem(String cacheKey, String itemKey) {
        if (cacheKey == null || cacheMap == null)
            return null;

        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry != null)
            return entry.cache.getByKey(itemKey);
        else
            return null;
    }

    /**
     * Returns a new list of the items before the first null slot, so it assumes items are packed
     * at the start of the array. Null means an unknown name or no array, and an empty list means
     * the cache holds no items.
     */
    public ArrayList<ObjectCache.CacheItem> getItems(String cacheKey) {
        if (cacheKey == null || cacheMap == null)
            return null;

        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry != null && entry.cache.items != null) {
            ArrayList<ObjectCache.CacheItem> items = new ArrayList<>();
            for (int i = 0; i < entry.cache.items.length; i++) {
                ObjectCache.CacheItem item = entry.cache.items[i];
                if (item == null)
                    break;
                items.add(item);
            }
            return items;
        } else
            return null;
    }

    /**
     * Keeps items whose getKey has key as its first field. delim is a regular expression because
     * String.split is used. For example, with delim "_" the key2 "p1_a_b" matches key "p1". An
     * item with a null key2 throws.
     */
    public ArrayList<ObjectCache.CacheItem> getItemsByKey(String cacheKey, String key, String delim) {
        if (cacheKey == null || cacheMap == null)
            return null;

        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry != null && entry.cache.items != null) {
            ArrayList<ObjectCache.CacheItem> items = new ArrayList<>();
            for (int i = 0; i < entry.cache.items.length; i++) {
                ObjectCache.CacheItem item = entry.cache.items[i];
                if (item == null)
                    break;
                String cacheItemKey = item.getKey();
                String[] parts = cacheItemKey.split(delim);
                if (parts[0].equals(key))
                    items.add(item);
            }
            return items;
        } else
            return null;
    }

    /**
     * Empties the cache before unregistering it, with both steps under the lock, so no other
     * locked operation sees it half removed.
     */
    public void remove(String key) {
        if (key == null || cacheMap == null)
            return;

        synchronized (lock) {
            clearEntry(key);
            cacheMap.remove(key);
        }
    }

    public void removeItem(String cacheKey, String itemKey) {
        if (cacheKey == null || cacheMap == null)
            return;

        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry != null)
            entry.cache.removeByKey(itemKey);
    }

    /**
     * Matches are gathered into a separate list first and removed one key at a time afterwards, so
     * no removal happens during the scan of the items array; delim is a regular expression, as in
     * getItemsByKey.
     */
    public void removeItems(String cacheKey, String key, String delim) {
        if (cacheKey == null || cacheMap == null)
            return;

        CacheEntry entry = cacheMap.get(cacheKey);
        if (entry != null) {
            ArrayList<ObjectCache.CacheItem> items = getItemsByKey(cacheKey, key, delim);
            for (int i = 0; items != null && i < items.size(); i++)
                entry.cache.removeByKey(items.get(i).getKey());
        }
    }

    /**
     * Unknown names are ignored without error, so a listener set before addCache is lost.
     */
    public void setAddListener(String key, ObjectCache.AddListener listener) {
        if (key != null && cacheMap != null) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null) {
                entry.cache.setAddListener(listener);
            }
        }
    }

    public void setRemoveListener(String key, ObjectCache.RemoveListener listener) {
        if (key != null && cacheMap != null) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null) {
                entry.cache.setRemoveListener(listener);
            }
        }
    }

    /**
     * Applies only to panel caches; a layout name is accepted and ignored.
     */
    public void setUsageListener(String key, PriorityCache.UsageListener listener) {
        if (key != null && cacheMap != null) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null) {
                if (entry.cache instanceof PriorityCache) {
                    PriorityCache pcache = (PriorityCache) entry.cache;
                    pcache.setUsageListener(listener);
                }
            }
        }
    }

    public void setItemAddListener(String key, PriorityCache.ItemAddListener listener) {
        if (key != null && cacheMap != null) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null) {
                if (entry.cache instanceof PriorityCache) {
                    PriorityCache pcache = (PriorityCache) entry.cache;
                    pcache.setItemAddListener(listener);
                }
            }
        }
    }

    /**
     * Marks pnl as used in a panel cache's PriorityCache; layout caches and unknown names are
     * ignored.
     */
    public void selectPanel(String key, String pnl) {
        if (key != null && cacheMap != null) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null) {
                if (entry.cache instanceof PriorityCache) {
                    PriorityCache pcache = (PriorityCache) entry.cache;
                    pcache.markUsed(pnl);
                }
            }
        }
    }
}
