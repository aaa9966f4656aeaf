/*
 * Holds three int constants; the first two are consecutive, while the third is five above the
 * second.
 */
package app.resources;

public final class IdResources {
    public static final int firstIdResource = 2131361806;
    public static final int secondIdResource = 2131361807;
    public static final int thirdIdResource = 2131361812;
}
