/*
 * A container node that carries a chart title and name and can be asked to refresh its chart.
 */
package app.core;

public interface ChartNode extends NodeContainer {
    public String getChartTitle();
    public String getChartName();
    public void refreshChart();
}
