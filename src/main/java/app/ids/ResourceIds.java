/*
 * Holds three fixed integer resource identifiers as public compile-time constants.
 */
package app.ids;

public final class ResourceIds
{

    public static final int resIdFirst = 0x7f07010d;
    public static final int resIdSecond = 0x7f07010e;
    public static final int resIdThird = 0x7f07010f;
}
