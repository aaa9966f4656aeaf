/*
 * A report node describing a grid: title, name, footer, column and row cell lists, spans, weight,
 * ratio, count, index, a sizes array and visibility. Columns and headers are the only parts it
 * lets callers set.
 */
package app.core;

import app.report.CellData;

import java.util.List;

public interface GridNode extends ReportNode {
  public String getGridTitle();
  public void setColumns(List<CellData> columns);
	public int getRowSpan();
  public int getColSpan();
  public String getGridName();
  public void setHeaders(String[] headers);
  public String getFooter();
  public List<CellData> getColumns();
	public double getWeight();
	public double getRatio();
	public int getCount();
  public int getIndexValue();
	public int getSpan();
	public List<CellData> getRows();
	public boolean isGridVisible();
	public int[] getSizes();
  }
