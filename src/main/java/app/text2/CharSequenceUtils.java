/*
 * Helpers that search and compare CharSequences, using the built-in methods when the concrete
 * types allow and a character-by-character fallback otherwise.
 */
package app.text2;

public class CharSequenceUtils {
    static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        // Dispatches to the indexOf of String, StringBuilder or StringBuffer; any other sequence
        // is turned into a String first, so results follow String.indexOf in every case.
        return cs instanceof String
                ? ((String) cs).indexOf(searchChar.toString(), start)
                : cs instanceof StringBuilder
                ? ((StringBuilder) cs).indexOf(searchChar.toString(), start)
                : cs instanceof StringBuffer
                ? ((StringBuffer) cs).indexOf(searchChar.toString(), start)
                : cs.toString().indexOf(searchChar.toString(), start);
    }

    static boolean regionMatches(CharSequence cs, boolean ignoreCases, int thisStart, CharSequence searchChar, int otherStart, int length) {
        if (cs instanceof String && searchChar instanceof String) {
            return ((String) cs).regionMatches(ignoreCases, thisStart, (String) searchChar, otherStart, length);
        } else {
            final int difA = cs.length() - thisStart;
            final int difB = searchChar.length() - otherStart;
            // Negative offsets, a negative length, or a region running past the end of either
            // sequence gives false, as String.regionMatches does.
            if (thisStart >= 0 && otherStart >= 0 && length >= 0 && difA >= length && difB >= length) {
                // Here length is the number of characters still to compare, not a position.
                while (length-- > 0) {
                    char char1 = cs.charAt(thisStart++);
                    char char2 = searchChar.charAt(otherStart++);
                    if (char1 != char2) {
                        if (!ignoreCases) {
                            return false;
                        }

                        // Both the upper-case and the lower-case forms are compared, so 'a' and
                        // 'A' match whenever ignoreCases is true.
                        char ch1 = Character.toUpperCase(char1);
                        char ch2 = Character.toUpperCase(char2);
                        if (ch1 != ch2 && Character.toLowerCase(ch1) != Character.toLowerCase(ch2)) {
                            return false;
                        }
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
