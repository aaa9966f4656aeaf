/*
 * Pairs each constant with a protobuf wire number; forNumber and the converter map built on it
 * turn a number back into a constant.
 */
package app.messages;

import com.google.protobuf.Internal;

public enum Encoding implements Internal.EnumLite {

    UNKNOWN_ENCODING(0),
    IEEE_P1363(1),
    DER(2),
    /**
     * forNumber has no case for -1, so forNumber(-1) returns null rather than UNRECOGNIZED.
     */
    UNRECOGNIZED(-1);

    private final int value;
    Encoding(int n) {
        this.value = n;
    } // get the int value for this constant
    public final int getNumber() {
        return this.value;
    }

    public static Encoding forNumber(int value) {
        Encoding encoding = switch (value) { // if value doesnt match anything enum constants return null
            case 0 -> UNKNOWN_ENCODING;
            case 1 -> IEEE_P1363;
            case 2 -> DER;
            default -> null;
        };

        return encoding;
    }

    /**
     * Lookups through this map give null for unknown numbers, just as forNumber does.
     */
    private static final Internal.EnumLiteMap<Encoding> converter = new Internal.EnumLiteMap<Encoding>() {
        public Encoding findValueByNumber(int number) {
            return Encoding.forNumber(number);
        }
    };
}
