package app.resources3;

/**
 * Resource id constants.
 */
public final class ResourceIdsA {

    /**
     * Generated resource id; compare or pass it as is, never compute with it.
     */
    public static final int resourceId = 2130969029;
    }
