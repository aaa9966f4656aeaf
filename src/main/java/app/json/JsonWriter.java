/*
 * Builds XML text in a StringBuilder, using a stack of open element names. A start tag stays open
 * for attributes until content, a child or a close arrives; closeStartTag then finishes it with
 * '>', and endTag writes either '/>' or the matching end tag popped from the stack. build returns
 * the text only when the stack is empty.
 */
package app.json;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes the server's XML request payloads (prompt answers, link answers, expression trees).
 * Elements are opened and closed in order; attributes go right after an element is opened, before
 * its content. An element with no content is closed as {@code <name .../>}. Attributes with a null
 * value are left out.
 * <p>
 * The object-style names (beginObject, startObject, writeInt, writeString ...) are the same calls
 * under the names the expression tree and the form fields use.
 */
public class JsonWriter {

    private final StringBuilder out = new StringBuilder();
    /**
     * Names of the elements not yet closed, innermost on top; endTag pops from it to write the end
     * tag.
     */
    private final Deque<String> open = new ArrayDeque<>();
    /** Whether the start tag of the innermost element still takes attributes. */
    private boolean inStartTag;

    public void startTag(String name) throws JsonWriteException {
        // Finishes the parent's start tag first, so a child after attributes gives <a x="1"><b.
        closeStartTag();
        out.append('<').append(name);
        open.push(name);
        inStartTag = true;
    }

    public void endTag() throws JsonWriteException {
        if (open.isEmpty()) {
            throw new JsonWriteException("no element to close");
        }
        String name = open.pop();
        // Nothing was written since the start tag, so it closes itself: startTag("p") then
        // endTag() gives <p/>.
        if (inStartTag) {
            out.append("/>");
            inStartTag = false;
        } else {
            out.append("</").append(name).append('>');
        }
    }

    public void addAttribute(String name, String value) throws JsonWriteException {
        // Once content or a child has been written the tag is closed, so a late attribute throws
        // instead of landing in the text.
        if (!inStartTag) {
            throw new JsonWriteException("attribute " + name + " outside a start tag");
        }
        if (value != null) {
            // For example addAttribute("v", "a<b") writes v="a&lt;b".
            out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    public void addIntAttribute(String name, int value) throws JsonWriteException {
        addAttribute(name, String.valueOf(value));
    }

    /** Text content of the current element, escaped. */
    public void writeValue(String text) throws JsonWriteException {
        // Text closes the start tag, so any attribute after it throws.
        closeStartTag();
        if (text != null) {
            out.append(escape(text));
        }
    }

    /** Markup written as it is. */
    public void writeRaw(String markup) throws JsonWriteException {
        // Appended without escaping, so the markup must already be well formed where it lands.
        closeStartTag();
        if (markup != null) {
            out.append(markup);
        }
    }

    public void startElement(String name) throws JsonWriteException {
        startTag(name);
    }

    public void endElement() throws JsonWriteException {
        endTag();
    }

    public void beginObject(String name) throws JsonWriteException {
        startTag(name);
    }

    public void startObject(String name) throws JsonWriteException {
        startTag(name);
    }

    public void endObject() throws JsonWriteException {
        endTag();
    }

    public void writeInt(String name, int value) throws JsonWriteException {
        addIntAttribute(name, value);
    }

    public void writeString(String name, String value) throws JsonWriteException {
        addAttribute(name, value);
    }

    /** A flag attribute: "1" or "0". */
    public void writeBoolean(String name, boolean value) throws JsonWriteException {
        addAttribute(name, value ? "1" : "0");
    }

    /** The document written; every element must be closed. */
    public String build() throws JsonWriteException {
        // An open element would leave the text unbalanced; peek names the innermost one.
        if (!open.isEmpty()) {
            throw new JsonWriteException("element " + open.peek() + " not closed");
        }
        return out.toString();
    }

    public String getOutput() throws JsonWriteException {
        return build();
    }

    private void closeStartTag() {
        if (inStartTag) {
            out.append('>');
            inStartTag = false;
        }
    }

    private static String escape(String s) {
        // All five XML special characters are escaped, so the same result fits both text and
        // quoted attribute values.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
