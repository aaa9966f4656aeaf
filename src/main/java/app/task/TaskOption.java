/*
 * A name/value option whose `toString` shows the name. The one-argument constructor leaves `value`
 * null.
 */
package app.task;

public class TaskOption {
    private String name;
    private String value;

    public TaskOption(String name) {
        this.name = name;
    }

    public TaskOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
