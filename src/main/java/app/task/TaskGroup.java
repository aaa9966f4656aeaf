/*
 * Holds a named, ordered list of `TaskOption` entries in insertion order. `getItems` returns the
 * internal list itself, so changes to it affect the group, and `toString` gives the name.
 */
package app.task;

import java.util.ArrayList;
import java.util.List;

public class TaskGroup {
    private List<TaskOption> items;
    private String name;

    public TaskGroup(String name) {
        items = new ArrayList<>();
        this.name = name;
    }

    public void addItem(TaskOption option) {
        items.add(option);
    }

    public List<TaskOption> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return name;
    }
}
