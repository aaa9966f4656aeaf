/*
 * String helpers: character-set membership tests that treat surrogate pairs as units, plain and
 * case-insensitive substring search built on CharSequenceUtils, and literal replacement of a
 * bounded or unbounded number of matches through one shared routine that walks successive matches.
 */
package app.text2;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern diacriticsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Returns true at the first character of cs found in searchChars; a null or empty cs gives
     * false.
     */
    public static boolean containsAny(CharSequence cs, char... searchChars) {
        if (!isEmpty(cs) && !BssConfig.isEmpty(searchChars)) {
            int csLength = cs.length();
            int searchLength = searchChars.length;
            int csLast = csLength - 1;
            int searchLast = searchLength - 1;

            char ch;
            int i;
            int j;
            for(i = 0; i < csLength; ++i) {
                ch = cs.charAt(i);

                for(j = 0; j < searchLength; ++j) {
                    if (searchChars[j] == ch) {
                        // A high surrogate matches only when the next search char also equals the
                        // next char of cs, so the full pair must appear; when it is the last
                        // search char, the lone high surrogate is enough.
                        if (Character.isHighSurrogate(ch)) {
                            if (j == searchLast) {
                                return true;
                            }

                            // The i < csLast check keeps cs.charAt(i + 1) in bounds at the end of
                            // the sequence.
                            if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The inverse of containsAny with the same surrogate rule; a null sequence or null array gives
     * true, and so does an empty array since nothing can match.
     */
    public static boolean containsNone(CharSequence cs, char... invalidChars) {
        if (cs == null || invalidChars == null) {
            return true;
        }
        int cSeqSz = cs.length();
        int csLast = cSeqSz - 1;
        int invalidCharsSz = invalidChars.length;
        int searchLast = invalidCharsSz - 1;

        for(int i = 0; i < cSeqSz; ++i) {
            char charAt = cs.charAt(i);
            for(int invalidIndex = 0; invalidIndex < invalidCharsSz; ++invalidIndex) {
                if (invalidChars[invalidIndex] == charAt) {
                    if (Character.isHighSurrogate(charAt)) {
                        if (invalidIndex == searchLast) {
                            return false;
                        }

                        if (i < csLast && invalidChars[invalidIndex + 1] == cs.charAt(i + 1)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static int indexOf(CharSequence seq, CharSequence searchSeq, int start) {
        return seq != null && searchSeq != null ? CharSequenceUtils.indexOf(seq, searchSeq, start) : -1;
    }

    /**
     * A negative start is clamped to 0; endLimit is one past the last start that leaves room for
     * searchStr, so text of length 5 and a search of length 2 give endLimit 4 and starts 0 to 3
     * are tried.
     */
    public static int indexOfIgnoreCase(CharSequence str, CharSequence searchStr, int startPos) {
        if (str != null && searchStr != null) {
            if (startPos < 0) {
                startPos = 0;
            }

            int endLimit = str.length() - searchStr.length() + 1;
            if (startPos > endLimit) {
                return -1;
            } else if (searchStr.length() == 0) {
                return startPos;
            } else {
                for(int i = startPos; i < endLimit; ++i) {
                    if (CharSequenceUtils.regionMatches(str, true, i, searchStr, 0, searchStr.length())) {
                        return i;
                    }
                }

                return -1;
            }
        } else {
            return -1;
        }
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Passes maxCount -1, which decrements away from zero, so every match is replaced.
     */
    public static String replace(String inString, String oldPattern, String newPattern) {
        return replaceMax(inString, oldPattern, newPattern, -1);
    }

    public static String replaceMax(String inString, String oldPattern, String newPattern, int maxCount) {
        return replaceWithOptions(inString, oldPattern, newPattern, maxCount, false);
    }

    private static String replaceWithOptions(String inString, String oldPattern, String newPattern, int maxCount, boolean ignoreCase) {
        // Null or empty input, a null or empty pattern, a null replacement, or maxCount 0 returns
        // inString unchanged.
        if (!isEmpty(inString) && !isEmpty(oldPattern) && newPattern != null && maxCount != 0) {
            if (ignoreCase) {
                oldPattern = oldPattern.toLowerCase();
            }

            int index = ignoreCase ? indexOfIgnoreCase(inString, oldPattern, 0) : indexOf(inString, oldPattern, 0);
            if (index == -1) {
                return inString;
            } else {
                int patLen = oldPattern.length();
                byte capacity = 16;
                // Pre-sizes the buffer for the growth per match times an expected match count, 16
                // when unlimited or maxCount capped at 64; replacing "a" with "xyz" unlimited
                // reserves 2 * 16 = 32 extra chars.
                int max = Math.max(newPattern.length() - patLen, 0) * (maxCount < 0 ? capacity : Math.min(maxCount, 64));

                int count = 0;
                StringBuilder buf = new StringBuilder(inString.length() + max);
                // Each search resumes after the previous match, so matches never overlap:
                // replacing "aa" in "aaaa" finds index 0 and then 2.
                for(; index != -1; index = ignoreCase ? indexOfIgnoreCase(inString, oldPattern, index + patLen) : indexOf(inString, oldPattern, index + patLen)) {
                    // count marks where copying resumes; the text between it and the match is
                    // copied verbatim before the replacement.
                    buf.append(inString, count, index).append(newPattern);
                    count = index + patLen;
                    --maxCount;

                    if (maxCount == 0) {
                        break;
                    }
                }

                // Appends whatever follows the last replaced match, or the rest of the input after
                // an early break.
                return buf.append(inString, count, inString.length()).toString();
            }
        } else {
            return inString;
        }
    }
}
