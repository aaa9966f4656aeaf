/*
 * Contract for a builder that creates nodes, joins them into one tree through attach, exposes its
 * root and writes that tree.
 */
package math.tree;

import app.json.JsonWriter;
import app.report.ReportBinding;

public interface NodeFactory {

	TextNode createTextNode(String text);

	void write(JsonWriter writer);

	boolean attach(Node node);

	StyleableNode createFraction(ReportBinding numerator,
			ReportBinding denominator, int fontSize, int displayDepth, String label);

	Node getRoot();

}
