/*
 * Holds four attribute resource identifiers as compile-time int constants.
 */
package app.resources4;

public final class AttrIds {
    public static final int idFirst = 0x7f0401da;
    public static final int idSecond = 0x7f04020e;
    public static final int idThird = 0x7f04029d;
    public static final int idFourth = 0x7f04029f;
}
