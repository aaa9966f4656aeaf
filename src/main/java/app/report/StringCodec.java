/*
 * Rewrites a colon-separated string only when classifyPrefix gives 1 and its first token is "BB";
 * every other input is returned as given. decodeEncoded reads tokens with Tokenizer, so "*"
 * escapes a following ':' inside a field, and rebuilds the header, then the fields in index order
 * with their indices, then the values.
 */
package app.report;

import java.util.ArrayList;

public class StringCodec {

    // Classifies a string by its leading characters; 1 marks two letters from 'B' to 'Q' followed by ':'.
    private static int classifyPrefix(String content) {
        if (content == null || content.isEmpty()) {
            return 0;
        }
        char ch = content.charAt(0);
        // A first letter g–w or V–Z gives 2 when an unescaped ';' follows, with a backslash
        // skipping the next character, and 6 otherwise; the later checks are never reached for
        // these letters.
        if ((ch >= 'g' && ch <= 'w') || (ch >= 'V' && ch <= 'Z')) {
            boolean skip = false;
            for (int i = 1; i < content.length(); i++) {
                if (skip) {
                    skip = false;
                } else {
                    ch = content.charAt(i);
                    if (ch == ';') {
                        return 2;
                    } else if (ch == '\\') {
                        skip = true;
                    }
                }
            }
            return 6;
        }
        // For example "BB:..." or "CQ:" give 1, while "BB" alone is too short.
        if ((ch >= 'B' && ch <= 'Q') && (content.length() > 2)) {
            ch = content.charAt(1);
            if ((ch >= 'B' && ch <= 'Q')) {
                ch = content.charAt(2);
                if (ch == ':') {
                    return 1;
                }
            }
        }
        if (content.length() >= 34) {
            if (content.charAt(32) == ':') {
                return 5;
            }
        }
        return 0;
    }

    public static String decodeEncoded(String content) {
        String cls = content;
        int itemCount;
        int cflag = classifyPrefix(content);
        if (cflag == 1) {
            Tokenizer t = new Tokenizer(content);
            StringBuilder builder = new StringBuilder();
            String tok = t.nextToken();
            if (!tok.equals("BB")) {
                return cls;   // Not supported
            }
            builder.append(tok + ":" + t.nextToken());

            // A non-numeric count makes parseInt throw NumberFormatException, which propagates to
            // the caller.
            int groupCount = Integer.parseInt(t.nextToken());    // Group count
            builder.append(":" + groupCount);

            itemCount = Integer.parseInt(t.nextToken());
            builder.append(":" + itemCount);

            int i = 0;

            ArrayList<String> fields = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            // After the four header tokens the input holds itemCount index/field pairs, then
            // itemCount values in the same order.
            int[] index_array = new int[itemCount];
            for (i = 0; i < itemCount; i++) {
                // Field index
                int index = Integer.parseInt(t.nextToken());
                index_array[i] = index;

                // Field value
                String field = t.nextToken();
                // Pairs whose index falls outside 0..groupCount-1 are dropped with their value:
                // "BB:x:1:2:0:a:5:b:p:q" becomes "BB:x:1:2:0:a:p", the header still saying 2
                // items.
                if (index >= 0 && index < groupCount) {
                    fields.add(index, field);
                }
            }
            for (i = 0; i < itemCount; i++) {
                String field = t.nextToken();
                int index = index_array[i];
                if (index >= 0 && index < groupCount) {
                    values.add(index, field);
                }
            }
            // Emits each field with its index, then the values in index order.
            for (i = 0; i < fields.size(); i++) {
                builder.append(":" + i);
                builder.append(":" + fields.get(i));
            }
            for (i = 0; i < values.size(); i++) {
                builder.append(":" + values.get(i));
            }

            content = builder.toString();
        }
        return content;

    }


}
