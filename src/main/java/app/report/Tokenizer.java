/*
 * Splits text on ':' from left to right, where '*' escapes the next character and stays in the
 * token; after the last token each call returns null. For "BB:x*:y:3" the calls give "BB", "x*:y",
 * "3", then null.
 */
package app.report;

public class Tokenizer {
    private String text;
    private int position;

    Tokenizer(String content) {
        text = content;
        position = 0;
    }

    public String nextToken() {
        if (position < 0) return null; // End reached, returns null

        char ch;
        boolean skip = false;
        int pos;
        for (pos = position; pos < text.length(); pos++) {
            ch = text.charAt(pos);
            if (ch == '*' && !skip) {
                skip = true;
                continue;
            }
            if (ch == ':' && !skip) {
                break;
            }
            skip = false;

        }
        // No separator left: the rest of the text is the last token
        if (pos >= text.length()) {
            // Text ending in ':' yields a final empty token before null.
            pos = -1;
        }
        String token;
        if (pos == -1) {
            token = text.substring(position);
            position = -1;
        } else {
            token = text.substring(position, pos);
            position = pos + 1;
        }

        return token;
    }
}
