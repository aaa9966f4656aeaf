/*
 * Maps hash algorithm wire numbers to constants and back through getNumber and forNumber.
 */
package app.messages;

import com.google.protobuf.Internal;

/**
 * Hash function named by a key's parameters.
 */
public enum HashAlgorithm implements Internal.EnumLite {
    UNKNOWN_HASH(0),
    SHA1(1),
    SHA384(2),
    SHA256(3),
    SHA512(4),
    UNRECOGNIZED(-1);

    private final int value;

    HashAlgorithm(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }

    public static HashAlgorithm forNumber(int value) {
        switch (value) {
            case 0: return UNKNOWN_HASH;
            case 1: return SHA1;
            case 2: return SHA384;
            case 3: return SHA256;
            case 4: return SHA512;
            // Any number outside 0 to 4, including -1, yields null rather than UNRECOGNIZED, so
            // callers must check for null.
            default: return null;
        }
    }
}
