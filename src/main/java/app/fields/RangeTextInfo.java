/*
 * A field whose bounds stay as text, with an include-current flag.
 */
package app.fields;

/**
 * A field bounded by a minimum and maximum given as text.
 */
public interface RangeTextInfo extends Field {
    public String getMin();

    public String getMax();

    public boolean isIncludeCurrent();
}
