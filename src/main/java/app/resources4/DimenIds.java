/*
 * Holds a single dimension resource identifier as a compile-time constant.
 */
package app.resources4;

public final class DimenIds {
    public static final int idDimen = 0x7f070200;
}
