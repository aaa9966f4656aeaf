/*
 * Pairs an int code with a display label. Equality and hash use only the code, so two instances
 * with the same code but different labels are equal, and `toString` shows just the label.
 */
package app.task;

public class StatusCode {
    private int code;
    private String label;

    public StatusCode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusCode)) return false;

        StatusCode that = (StatusCode) o;

        return code == that.code;

    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
