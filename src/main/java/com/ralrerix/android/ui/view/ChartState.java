package com.ralrerix.android.ui.view;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Plain mutable holder of values used while laying out and drawing a chart. It has no logic, so
 * callers must keep the arrays and counts consistent.
 */
public class ChartState {
	public int seriesCount;
	public int pointCount;
	public int mode;
	public int width, height;
	public int flags;
	public int columnCount, rowCount;
	public int rotation;
	public int splitPointCount;
	public int startIndex;
	public int endIndex;
	public int firstIndex;
	public int lastIndex;
	public int maxIndex;

	public PointF minPoint, maxPoint;
	public ArrayList<ArrayList<PointF>> splitPoints;

	public double ratio;
	public double radius;
	public double left, top;
	public double right, bottom;
	public double scale;
	public double tolerance;
	public double spacing;
	public double maxX, minX, maxY, minY, maxZ, minZ;
	public double minDistance, maxDistance;
	public double centerX, centerY, centerZ;
	public double depth;
	public double padding;
	public double baseValue;

	/**
	 * Parallel arrays are expected to be indexed alike, and each holds pointCount values where
	 * used.
	 */
	public double xValues[], yValues[], zValues[];
	public double xScaled[], yScaled[], zScaled[];
	public double xMinValues[], xMaxValues[], yMinValues[], yMaxValues[], xMinXs[], xMaxXs[], yMinYs[], yMaxYs[], xMinZs[], xMaxZs[];

	public String label;
}
