/*
 * Records children per parent key in a map of lists. save creates a parent's list on first use and
 * appends a three-string entry, with the type written as text (type 2 becomes "2"). It is
 * synchronized so that concurrent callers cannot lose a newly created list.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The children that a cached panel let go, kept per parent key: each child's node key, key and
 * type, in the order they were saved.
 */
public class ChildStore implements Serializable {
    private final HashMap<String, List<String[]>> childrenByParent = new HashMap<>();

    public synchronized void save(String parentKey, String nodeKey, String key, int type) {
        List<String[]> children = childrenByParent.get(parentKey);
        if (children == null) {
            children = new ArrayList<>();
            childrenByParent.put(parentKey, children);
        }
        children.add(new String[] {nodeKey, key, String.valueOf(type)});
    }
}
