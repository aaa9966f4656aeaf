/*
 * Groups four fixed int identifiers as compile-time constants, so Java inlines their literal
 * values wherever they are used.
 */
package app.resources;

/**
 * Android resource identifiers.
 */
public final class ExtraResourceIds {
    public static final int RES_7F1100C7 = 2131820743;
    public static final int RES_7F1100DF = 2131820767;
    public static final int RES_7F1100E3 = 2131820771;
    public static final int RES_7F110235 = 2131821109;
}
