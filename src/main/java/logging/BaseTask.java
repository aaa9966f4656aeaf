/*
 * Holds one tracking record whose titles and tags are fixed and whose value and count can change;
 * matches compares the full key, matchesEntry only the three tags.
 */
package logging;

import android.text.TextUtils;

/**
 * One usage-tracking record: two titles, three tags, a value and a count.
 */
public class BaseTask {
    private final String title1;
    private final String title2;
    private final String tag1;
    private final String tag2;
    private final String tag3;
    private long value;
    private long count;

    public BaseTask(String title1, String title2, String tag1, String tag2, String tag3, long value) {
        this.title1 = title1;
        this.title2 = title2;
        this.tag1 = tag1;
        this.tag2 = tag2;
        this.tag3 = tag3;
        this.value = value;
        // A new record counts one occurrence.
        this.count = 1L;
    }

    /**
     * True when both titles and all three tags are equal.
     */
    public boolean matches(String title1, String title2, String tag1, String tag2, String tag3) {
        // Titles are checked here and the tags in matchesEntry; e.g. a record with equal tags but
        // another title2 passes matchesEntry and fails matches.
        return TextUtils.equals(this.title1, title1) && TextUtils.equals(this.title2, title2)
                && matchesEntry(title1, title2, tag1, tag2, tag3);
    }

    /**
     * True when the three tags are equal, whatever the titles.
     */
    public boolean matchesEntry(String title1, String title2, String tag1, String tag2, String tag3) {
        // TextUtils.equals counts two nulls as equal, so a null tag matches a null argument.
        return TextUtils.equals(this.tag1, tag1) && TextUtils.equals(this.tag2, tag2) && TextUtils.equals(this.tag3, tag3);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
