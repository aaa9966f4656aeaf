/*
 * Holds three integer resource id constants, each a fixed compile-time value.
 */
package app.resources3;

/**
 * Resource id constants.
 */
public final class ResourceIdsD {
    public static final int firstResourceId = 2131230857;
    public static final int secondResourceId = 2131230859;
    public static final int thirdResourceId = 2131230861;
}
