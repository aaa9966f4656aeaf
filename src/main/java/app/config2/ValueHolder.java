/*
 * Holds one typed value that can be read, replaced and checked for presence.
 */
package app.config2;

public interface ValueHolder<T> {
    public T getValue();
    public void setValue(T value);
    public boolean hasValue();
}
