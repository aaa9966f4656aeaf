/*
 * A null array and a zero-length array both count as empty.
 */
package app.text2;

/**
 * Array checks for the string helpers.
 */
public final class BssConfig {

    private BssConfig() {
    }

    public static boolean isEmpty(char[] array) {
        return array == null || array.length == 0;
    }
}
