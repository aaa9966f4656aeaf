/*
 * Text leaf that writes its text raw when text is set, and otherwise writes its label as a JSON
 * value.
 */
package math.tree;

import app.json.JsonWriteException;
import app.json.JsonWriter;
import app.logging.AppLog;

public class TextElement extends NamedBaseNode implements TextNode {

	protected String text;

	public TextElement(NodeFactory factory) {
		super(factory);
		nodeType = Node.TYPE_TEXT;
	}

	public void writeContent(JsonWriter writer) {
		try {
			if (hasText()) {
				writer.writeRaw(text);
			} else {
				writer.writeValue(label);
			}
		} catch (JsonWriteException err) {
			AppLog.ignore(err);
		}
	}

	public boolean hasText() {
		return text != null;
	}
}
