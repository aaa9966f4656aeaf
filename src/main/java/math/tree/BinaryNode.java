/*
 * Declares a node that carries two report bindings, a numerator and a denominator.
 */
package math.tree;

import app.report.ReportBinding;

interface BinaryNode extends Node {

	void setDenominator(ReportBinding denominator);

	void setNumerator(ReportBinding numerator);

}
