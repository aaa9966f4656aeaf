/*
 * Sorts the numeric data type codes into the four kinds that prompt validation handles; every
 * other code is UNKNOWN.
 */
package app.fields;

/**
 * The kind of value a prompt's data type number holds, grouped as the prompt validation checks it:
 * whole numbers, fractional numbers, text (checked by length) and dates.
 */
public enum DataTypes {
    INTEGER,
    DECIMAL,
    TEXT,
    DATE_TIME,
    UNKNOWN;

    public static DataTypes fromCode(int code) {
        // Several codes share one kind: 21 gives INTEGER just as 1 does, 30 gives DECIMAL, and an
        // unlisted code such as 11 gives UNKNOWN.
        switch (code) {
            case 1:
            case 2:
            case 21:
            case 22:
            case 34:
                return INTEGER;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 30:
                return DECIMAL;
            case 8:
            case 9:
            case 10:
            case 17:
            case 18:
                return TEXT;
            case 14:
            case 15:
            case 16:
                return DATE_TIME;
            default:
                return UNKNOWN;
        }
    }
}
