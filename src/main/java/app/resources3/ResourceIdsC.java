/*
 * Holds two integer resource id constants with fixed compile-time values.
 */
package app.resources3;

/**
 * Resource id constants.
 */
public final class ResourceIdsC {

    public static final int firstResourceId = 2131165354;
    public static final int secondResourceId = 2131165355;
}
