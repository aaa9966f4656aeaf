/*
 * A report element that also reports a cell count.
 */
package app.core;

import app.report.ReportElement;

public interface ModelCellInfo extends ReportElement {
  public int getCellCount();
}
