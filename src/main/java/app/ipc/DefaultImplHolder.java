/*
 * Holds the LogPriority returned by getImpl, initially a DefaultImpl built with a null element.
 */
package app.ipc;

public final class DefaultImplHolder {

    private static final LogPriority DEFAULT_IMPL = new DefaultImpl(null);

    /**
     * Volatile, so every thread reading through getImpl sees the latest write.
     */
    private static volatile LogPriority impl = DEFAULT_IMPL;

    /**
     * Returns the implementation in use.
     */
    public static LogPriority getImpl() {
        return impl;
    }
}
