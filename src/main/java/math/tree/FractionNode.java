/*
 * Fraction leaf holding numerator and denominator report bindings. When written, it hands the
 * writer to each binding's attachListener instead of writing fields itself.
 */
package math.tree;

import app.json.JsonWriter;
import app.report.ReportBinding;

public class FractionNode extends BaseNode implements BinaryNode {

	ReportBinding numerator;
	ReportBinding denominator;

	public FractionNode(NodeFactory factory) {
		super(factory);
		nodeType = Node.TYPE_FRACTION;
	}

	@Override
	public void setDenominator(ReportBinding denominator) {
		this.denominator = denominator;
	}

	@Override
	public void setNumerator(ReportBinding numerator) {
		this.numerator = numerator;
	}

	public void writeContent(JsonWriter writer) {
		// Both bindings must be set before write.
		numerator.attachListener(writer);
		denominator.attachListener(writer);
	}

}
