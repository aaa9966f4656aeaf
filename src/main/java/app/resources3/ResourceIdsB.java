/*
 * Holds two integer resource id constants with fixed compile-time values.
 */
package app.resources3;

/**
 * Resource id constants.
 */
public final class ResourceIdsB {

    public static final int firstResourceId = 2131099713;
    public static final int secondResourceId = 2131099714;

  
}
