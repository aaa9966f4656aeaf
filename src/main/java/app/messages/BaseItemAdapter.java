/*
 * Maps the point-encoding wire numbers 0, 1 and 2 to constants and back. forNumber returns null
 * for any other number, including -1, so it never yields UNRECOGNIZED, whose getNumber gives -1.
 */
package app.messages;

import com.google.protobuf.Internal;

/**
 * Encoding of an elliptic-curve point.
 */
public enum BaseItemAdapter implements Internal.EnumLite {
    UNKNOWN_FORMAT(0),
    UNCOMPRESSED(1),
    COMPRESSED(2),
    UNRECOGNIZED(-1);

    private final int value;

    BaseItemAdapter(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }

    public static BaseItemAdapter forNumber(int value) {
        switch (value) {
            case 0: return UNKNOWN_FORMAT;
            case 1: return UNCOMPRESSED;
            case 2: return COMPRESSED;
            default: return null;
        }
    }
}
