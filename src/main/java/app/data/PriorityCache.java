/*
 * Orders cached items so that ObjectCache's rule of evicting index 0 removes the lowest-ranked
 * one. Before each addEntry, the packed items are sorted ascending by level priority. Within each
 * run of equal level, they are then sorted by how many of the last ten markUsed calls named them.
 * A full cache therefore evicts the item with the lowest level and the fewest recent uses.
 * markUsed updates the usage history of every stored item and re-sorts within levels.
 */
package app.data;

import java.util.Arrays;
import java.util.Comparator;

public class PriorityCache extends ObjectCache {

    public interface UsageListener {
        void onUsed(String key);
    }

    public interface ItemAddListener {
        void onAdd(PriorityItem item);
    }

    public interface PriorityItem extends CacheItem {
        long getLevelPriority();
        int getUsageBits();
        void setUsageBits(int m);
    }

    protected final int levelCount = 10;

    protected UsageListener usageListener;
    protected ItemAddListener itemAddListener;
    public PriorityCache(int capacity) {
        super(capacity);
        // Replaces the base array with a PriorityItem[] so the sort methods can cast the whole
        // array.
        items = new PriorityItem[capacity];
    }

    /**
     * Each pass clears the lowest set bit, so the loop runs once per set bit: 0b1011 gives 3.
     */
    public static int countBits(int i) {
        int count = 0;

        while (i != 0) {
            i = i & (i-1);
            count++;
        }
        return count;
    }

    /**
     * Skips itemAddListener and the sort, so eviction takes whatever item sits at index 0.
     */
    @Override
    @Deprecated
    public synchronized void add(CacheItem item) {
        super.add(item);
    }

    public synchronized void addEntry(PriorityItem item) {
        if (itemAddListener != null) {
            itemAddListener.onAdd(item);
        }
        // Sorting before super.add makes a full cache evict the lowest-ranked item.
        sortByPriority();
        super.add(item);
        String cachedObjects = "";
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                cachedObjects += "null; ";
            } else {
                cachedObjects += ((PriorityItem)items[i]).getKey();
                cachedObjects += " LevelPriority: " + ((PriorityItem)items[i]).getLevelPriority();
                cachedObjects += "; LRUPriority: " + countBits(((PriorityItem)items[i]).getUsageBits());
                cachedObjects += "; ";
            }
        }
        android.util.Log.d("CacheManager", "add " + item.getKey() + " to cache manager, current cached objects: " + cachedObjects);
    }

    @Override
    public PriorityItem getByKey(String key) {
        return (PriorityItem)super.getByKey(key);
    }

    public void setUsageListener(UsageListener list) {
        usageListener = list;
    }

    public void setItemAddListener(ItemAddListener list) {
        itemAddListener = list;
    }

    protected void sortByPriority() {
        if (items != null) {
            PriorityItem[] pitems = (PriorityItem[])items;
            // Finds one past the last occupied slot. An array with no items gives end 0.
            int i = pitems.length - 1;
            for (; i > 0 && pitems[i] == null; --i);
            int end = pitems[i] != null ? i + 1 : i;
            Arrays.sort(pitems, 0, end, new Comparator<PriorityItem>() {
                public int compare(PriorityItem a, PriorityItem b) {
                    return (int)(a.getLevelPriority() - b.getLevelPriority());
                }
            });
            // Level order is set first, and the usage sort then reorders items only inside each
            // run of equal level.
            sortByUsage();
        }
    }

    protected void sortByUsage() {
        if (items != null) {
            PriorityItem[] pitems = (PriorityItem[])items;
            int i = pitems.length - 1;
            for (; i > 0 && pitems[i] == null; --i);
            int end = pitems[i] != null ? i + 1 : i;
            Comparator<PriorityItem> ci = new Comparator<PriorityItem>() {
                public int compare(PriorityItem a, PriorityItem b) {
                    return countBits(a.getUsageBits()) - countBits(b.getUsageBits());
                }
            };
            // Walks the runs of equal level priority. With levels [1,1,2] it sorts slots 0 and 1
            // by usage and leaves slot 2 alone.
            int from = 0;
            while (from < end - 1) {
                int to = from + 1;
                for (; to < end && pitems[to].getLevelPriority() == pitems[from].getLevelPriority(); ++to);
                Arrays.sort(pitems, from, to, ci);
                from = to;
            }
        }
    }

    public synchronized void markUsed(String key) {
        for (int i = 0; i < capacity && items[i] != null; ++i) {
            PriorityItem pitem = (PriorityItem)items[i];
            // Shifts each item's history left one step, keeps ten bits, and sets the low bit for
            // the used key. Example: 0b101 becomes 0b1011 for the used item and 0b1010 for the
            // others, and a use drops out after ten calls.
            int mask = (pitem.getUsageBits() << 1) & 0x3FF;
            if (pitem.getKey().equals(key)) {
                ++mask;
            }
            pitem.setUsageBits(mask);
        }
        if (usageListener != null) {
            usageListener.onUsed(key);
        }
        // Levels are unchanged by marking, so re-sorting usage within levels is enough.
        sortByUsage();
        android.util.Log.d("CacheManager", "use " + key);
    }
}
