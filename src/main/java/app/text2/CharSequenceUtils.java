package app.text2;

public class CharSequenceUtils {
    /**
     * String, StringBuilder and StringBuffer use their own indexOf; any other type is copied
     * through toString first.
     */
    static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        return cs instanceof String
                ? ((String) cs).indexOf(searchChar.toString(), start)
                : cs instanceof StringBuilder
                ? ((StringBuilder) cs).indexOf(searchChar.toString(), start)
                : cs instanceof StringBuffer
                ? ((StringBuffer) cs).indexOf(searchChar.toString(), start)
                : cs.toString().indexOf(searchChar.toString(), start);
    }

    static boolean regionMatches(CharSequence cs, boolean ignoreCases, int a1, CharSequence searchChar, int a2, int start) {
        if (cs instanceof String && searchChar instanceof String) {
            return ((String) cs).regionMatches(ignoreCases, a1, (String) searchChar, a2, start);
        } else {
            // Bounds are checked before the loop so charAt never runs past either sequence; a
            // negative offset or count gives false.
            final int difA = cs.length() - a1;
            final int difB = searchChar.length() - a2;
            if (a1 >= 0 && a2 >= 0 && start >= 0 && difA >= start && difB >= start) {
                // Here start is the number of characters still to compare, not a position.
                while (start-- > 0) {
                    char char1 = cs.charAt(a1++);
                    char char2 = searchChar.charAt(a2++);
                    if (char1 != char2) {
                        if (!ignoreCases) {
                            return false;
                        }

                        // Both upper and lower forms are compared because some characters only
                        // match after folding one way.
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
