/*
 * Holds the numbers, points, arrays and label that describe a chart's layout and drawing, as
 * public mutable fields with no constructor or methods, so any code holding an instance reads and
 * writes it directly. No field is initialized here, so the int and double fields start at zero,
 * and the points, lists, arrays and label start as null until some caller assigns them.
 */
package com.ralrerix.android.ui.view;

import android.graphics.PointF;

import java.util.ArrayList;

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
	/**
	 * A list of point lists; it is never created here, so each user must assign it before adding
	 * to it.
	 */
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
	 * These arrays are declared but never allocated here; their lengths, and whether they line up
	 * index by index, depend on whoever assigns them.
	 */
	public double xValues[], yValues[], zValues[];
	public double xScaled[], yScaled[], zScaled[];
	public double xMinValues[], xMaxValues[], yMinValues[], yMaxValues[], xMinXs[], xMaxXs[], yMinYs[], yMaxYs[], xMinZs[], xMaxZs[];

	public String label;

	public int animationFrame;
	public int shadeMode;
	public int highlightPosition, highlightOpacity;
	public int polygonCount;
	public int shapeType;
	public int joinType;
	public int bevelSize;
	public int lightColor, lightAlpha, darkColor, darkAlpha;

	public double innerRadius, outerRadius;
	public double depthScale, thickness;
	public double controlX1, controlY1, controlX2, controlY2;
	public double shapeSize, orbitRadius;
	public double brightness;
	public double strokeWidth;
	public double frameAngle;
	public double rotationAngle;

	public PointF startPoint, endPoint;
	/**
	 * Same shape as splitPoints, a list of point lists, and likewise null until assigned.
	 */
	public ArrayList<ArrayList<PointF>> polygons;

	/**
	 * Start and end values of an animated instruction, blended by the animation progress.
	 */
	public double centerXValues[], centerYValues[];
	public double angleValues[];
	public double startAngles[], endAngles[], sweepAngles[];
}
