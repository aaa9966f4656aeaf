/*
 * Holds one transaction base constant, assigned once in a static initializer.
 */
package app.ipc;

public final class BinderConstants {
    public static final int TRANSACTION_BASE;

    static {
        TRANSACTION_BASE = 67108864;
    }
}
