/*
 * Holds one int constant, resourceId, which is inlined at compile time into any code that reads
 * it.
 */
package app.resources;

public final class AttrResources {
    public static final int resourceId = 2130969234;
}
