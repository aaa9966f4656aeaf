/*
 * Maps curve wire numbers to constants and back. The numbers are 0, 2, 3 and 4, with no constant
 * for 1. forNumber(1), forNumber(5) and forNumber(-1) all return null, so it never yields
 * UNRECOGNIZED.
 */
package app.messages;

import com.google.protobuf.Internal;

/**
 * Elliptic curve named by a key's parameters.
 */
public enum EllipticCurve implements Internal.EnumLite {
    UNKNOWN_CURVE(0),
    NIST_P256(2),
    NIST_P384(3),
    NIST_P521(4),
    UNRECOGNIZED(-1);

    private final int value;

    EllipticCurve(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }

    public static EllipticCurve forNumber(int value) {
        switch (value) {
            case 0: return UNKNOWN_CURVE;
            case 2: return NIST_P256;
            case 3: return NIST_P384;
            case 4: return NIST_P521;
            default: return null;
        }
    }
}
