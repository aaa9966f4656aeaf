package com.ralrerix.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import app.data.FontManager;
import app.data.TaggedLog;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GraphViewerController;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class GraphRenderer {

	// point templates of the marker shapes, as x/y pairs in percent of the marker size
	private static final double[][] SHAPE_TEMPLATES = {{-100.0, -100.0, 100.0, -100.0, 100.0, 100.0, -100.0, 100.0},
			{-80.0, -100.0, 0.0, -20.0, 80.0, -100.0, 100.0, -80.0, 20.0, 0.0, 100.0, 80.0, 80.0, 100.0, 0.0, 20.0,
			-80.0, 100.0, -100.0, 80.0, -20.0, 0.0, -100.0, -80.0},
			{-33.0, -100.0, 33.0, -100.0, 33.0, -33.0, 100.0, -33.0, 100.0, 33.0, 33.0, 33.0, 33.0, 100.0, -33.0, 100.0,
			-33.0, 33.0, -100.0, 33.0, -100.0, -33.0, -33.0, -33.0},
			{-50.0, -100.0, 50.0, -100.0, 50.0, -50.0, 100.0, -50.0, 100.0, 50.0, 50.0, 50.0, 50.0, 100.0, -50.0, 100.0,
			-50.0, 50.0, -100.0, 50.0, -100.0, -50.0, -50.0, -50.0}, new double[0],
			{0.0, -100.0, 100.0, 0.0, 0.0, 100.0, -100.0, 0.0}, {0.0, -100.0, 100.0, 100.0, -100.0, 100.0},
			{-100.0, -100.0, 100.0, -100.0, 100.0, 100.0, -100.0, 100.0},
			{0.0, -100.0, 23.0, -31.0, 95.0, -31.0, 36.0, 12.0, 59.0, 81.0, 0.0, 38.0, -59.0, 81.0, -36.0, 12.0, -95.0,
			-31.0, -23.0, -31.0},
			{0.0, -60.0, 100.0, -100.0, 100.0, 100.0, -100.0, 100.0, -100.0, -100.0, 0.0, -60.0, 0.0, 100.0},
			{-100.0, -100.0, 0.0, -50.0, 100.0, -100.0, 50.0, 0.0, 100.0, 100.0, 0.0, 50.0, -100.0, 100.0, -50.0, 0.0}};

	//width and height of the offscreen bitmaps
	public int width, height, index = 0;
	//message drawn in place of the chart, from the "eg" entry of the graph data
	public String message;
	//list of layers with elements
	public ArrayList<ChartLayer> layers;
	//list of styles
	public ArrayList<GraphStyle> styles;
	//paint and path objects to draw shapes
	public Paint paint = new Paint();
	public Path path = new Path();

	protected PointF origin;
	protected int strokeJoin;
	protected boolean offscreen, cached, forceRedraw;
	protected int currentIndex, pageLimit, cachedIndex, lastDrawn;
	protected double progress;
	protected Bitmap cacheBitmap;
	protected Canvas cacheCanvas;
	protected GraphViewerController controller;

	public final Semaphore drawLock = new Semaphore(1);

	public GraphRenderer() {
		resetState();
	}

	public class IntersectionResult {
		/**
		 * Result of intersectSegments
		 *		type is -1 if the segments are colinear, 0 if they are parallel,
		 *		1 if they intersect within their range, 2 if they intersect only if the range is extended
		 *		point is the point of intersection
	 	 */
		public int type;
		public PointF point;
		public IntersectionResult(int t, PointF p) {
			type = t;
			point = p;
		}
	}
	public class TangentResult {
		public double value;
		public boolean valid;
		public PointF point;
		public TangentResult(double v, boolean b, PointF p) {
			value = v;
			valid = b;
			point = p;
		}
	}
	public class MinDistanceResult {
		public double distance;
		public boolean valid;
		public MinDistanceResult(boolean v, double d) {
			valid = v;
			distance = d;
		}
	}

	public double angleBetween(PointF a, PointF b) {
		//returns the unsigned angle between the two vectors a and b
		double val = dot(a, b) / Math.sqrt(lengthSquared(a) * lengthSquared(b));
		if (val > 1) {
			val = 1;
		}
		else if (val < -1) {
			val = -1;
		}
		return Math.acos(val);
	}
	protected void resetState() {
		/**
		 * Reset all parameters to the values they have before a chart is set
		 * Does not reset the path
 	 	 */
	
		width = -1;
		height = -1;
		message = null;

		strokeJoin = 0;
		offscreen = false;

		cached = false;
		currentIndex = -1;
		pageLimit = -1;
		cachedIndex = -1;
		lastDrawn = -1;
		cacheBitmap = null;
		forceRedraw = false;

		layers = null;
		styles = null;
		origin = null;

		controller = null;
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	public boolean pointsEqual(PointF a, PointF b) {
		/**
		 * Checks if two points are equal within a tolerance (0.01)
		 * Preconditions
		 *    a and b are PointF point objects
		 * Postconditions
		 *		a and b are not changed
		 *		returns true if the absolute distance between the x values and y values are less than 0.01
		 *		returns false otherwise
		 * Asserts
		 *		a and b are not null
	 	 */
	
		return (Math.abs(a.x - b.x) < 0.01 && Math.abs(a.y - b.y) < 0.01);
	}

	protected boolean isCurrentLayerVisible() {		
		// The layer index must be valid. forceRedraw treats the current layer as visible for one
		// check.
		return (((currentIndex != -1) && (layers != null) && (currentIndex < layers.size())) && (forceRedraw || (layers.get(currentIndex).animated)));
	}

	public boolean isWithinSegment(PointF a, PointF b, PointF c, boolean boundaries) {
		/**
		 * Determines if point a is within the bounds of the line segment <b,c>
		 * If boundaries is set to false, the line segment is extended by 0.01 on both sides,
		 * if it is set to true, the line segment is shortened by 0.01 on both sides
		 * Preconditions
		 *    a, b and c are PointF point objects
		 * Postconditions
		 *		a, b, and c are not changed
		 *		returns true if a is within the line segment<b,c>
		 *		returns false otherwise
	 	 * Asserts
		 *		a, b and c are not null
	 	 */
	
		double tmpBoundary;
		// With boundaries false the segment is extended by 0.01 at each end. With true it is
		// shortened, so touching at an end point does not count.
		if (!boundaries) { // add a margin of error of 0.01 to the segments' boundaries
			tmpBoundary = -0.01;
		} else {			
			tmpBoundary = 0.01;
		}		

		// line is vertical
		if (Math.abs(b.x - c.x) < 0.01) {
			if ((a.y - b.y > tmpBoundary) && (c.y - a.y > tmpBoundary)) { 
				return true;
			} else if ((a.y - c.y > tmpBoundary) && (b.y - a.y > tmpBoundary)) {
				return true;					
			}
		} else {
			//line is not vertical
			if ((a.x - b.x > tmpBoundary) && (c.x - a.x > tmpBoundary)) { 			
				return true;
			} else if ((a.x - c.x > tmpBoundary) && (b.x - a.x > tmpBoundary)) {	
				return true;					
			}
		}
		return false;
	}

	public double length(PointF v) {
		/**
		 * Returns the length of the point vector v
		 * Preconditions
		 *    v is a PointF point object
		 * Postconditions
		 *		v is not changed
		 *		returns a non-negative number of the length of vector v
	 	 * Asserts
		 *		v is not null
	 	 */
	
		return Math.sqrt(lengthSquared(v));
	}

	public double lengthSquared(PointF v) {
		/**
		 * Returns the squared length of the point vector v
		 * Preconditions
		 *    v is a PointF point object
		 * Postconditions
		 *		v is not changed
		 *		returns a non-negative number of the squared length of vector v
	 	 * Asserts
		 *		v is not null
	 	 */
	
		return ((v.x * v.x) + (v.y * v.y));
	}

	public IntersectionResult intersectSegments(PointF a, PointF b, PointF c, PointF d, PointF p, boolean boundaries) {
		// intersects the segments <a,b> and <c,d>; p receives the point of intersection
	
		PointF tmpPointa = new PointF(b.x - a.x, b.y - a.y);
		PointF tmpPointb = new PointF(d.x - c.x, d.y - c.y);

		// Near-parallel segments return without writing p, so p keeps whatever the caller put in
		// it.
		if (Math.abs(cross(tmpPointa, tmpPointb)) < 0.01) {  //parallel
			tmpPointa = new PointF(b.x - a.x, b.y - a.y);
			tmpPointb = new PointF(c.x - a.x, c.y - a.y);
			if (Math.abs(cross(tmpPointa, tmpPointb)) < 0.01) { // if ab and cd are colinear			
				return new IntersectionResult(-1, p);
			} else {		
				return new IntersectionResult(0, p);
			}
		}		

		// the lines are not parallel
		tmpPointa = new PointF(b.x - a.x, b.y - a.y);
		tmpPointb = new PointF(a.x - c.x, a.y - c.y);
		// s is the parameter along <a,b>. The point lies on a at s = 0 and on b at s = 1.
		float s = cross(new PointF(d.x - c.x, d.y - c.y), tmpPointb) / cross(tmpPointa, new PointF(d.x - c.x, d.y - c.y));

		p.x = a.x + (tmpPointa.x * s);
		p.y = a.y + (s * tmpPointa.y);

		if (boundaries) {
			if (isWithinSegment(p, a, b, true) && isWithinSegment(p, c, d, true)) {
				return new IntersectionResult(1, p);
			} else {
				return new IntersectionResult(2, p);
			}
		} else {
			if (isWithinSegment(p, a, b, false) && isWithinSegment(p, c, d, false)) {
				return new IntersectionResult(1, p);
			} else {
				return new IntersectionResult(2, p);
			}
		}
	} 

	public void pathLineTo(Canvas c, float x, float y, boolean isInset, boolean ratio) {
	
		double x1offset = 0;
		double y1offset = 0;

		// The half-pixel move is applied only when both flags are set.
		if (isInset && ratio) {
			x1offset += 0.5;
			y1offset += 0.5;
		}

		path.lineTo((float)(x + x1offset), (float)(y + y1offset));
	} 

	public void pathMoveTo(Canvas c, float x, float y, boolean isInset, boolean ratio) {
	
		double x1offset = 0;
		double y1offset = 0;

		if (isInset && ratio) {
			x1offset += 0.5;
			y1offset += 0.5;
		}

		path.moveTo((float)(x + x1offset), (float)(y + y1offset));
	} 

	public boolean isWithinAngle(PointF p, PointF qPrev, PointF q, PointF qNext, PointF rNext) { 	
	
		PointF v, w, u;
		double sign, tmpAngle, limit;

		// check if p is within half of the angle between (q,q+1) and (q-1,q)
		v = new PointF(qPrev.x - q.x, qPrev.y - q.y);
		w = new PointF(qNext.x - q.x, qNext.y - q.y);
		limit = Math.toDegrees(angleBetween(v, w));
		sign = cross(w,v);
		if (sign < -0.01) {
			limit = 360 - limit;
		}

		u = new PointF(p.x - q.x, p.y - q.y);
		tmpAngle = Math.toDegrees(angleBetween(u, w));
		sign = cross(w,u);
		if (sign < -0.01) {
			tmpAngle = 360 - tmpAngle;
		}

		// Comparing twice the angle against the corner angle tests whether p lies on the near side
		// of the bisector. Clockwise readings are mapped to the range 180 to 360 degrees.
		if (2 * tmpAngle > limit) {
			return false;
		}

		// check if p is within half of the angle between (q+1,q+2) and (q, q+1)
		v = new PointF(-w.x, -w.y);
		w = new PointF(rNext.x - qNext.x, rNext.y - qNext.y);
		limit = Math.toDegrees(angleBetween(v, w));
		sign = cross(w, v);
		if (sign < -0.01) {
			limit = 360 - limit;
		}

		u = new PointF(p.x - qNext.x, p.y - qNext.y);
		tmpAngle = Math.toDegrees(angleBetween(v, u));
		sign = cross(u, v);
		if (sign < -0.01) {
			tmpAngle = 360 - tmpAngle;
		}

		if (2 * tmpAngle > limit) {
			return false;
		}

		return true;
	}

	ArrayList<PointF> gradientEndpoints(RectF r, int angle, PointF origin) {
		// After %, angle lies between -359 and 359, so one pass of the loop brings it into 0 to
		// 359. Example: -90 becomes 270.
		angle = angle % 360;

		if (angle < 0) {
			while (angle < 0) {
				angle += 360;
			}
		} else if (angle >= 360) {
			while (angle >= 360) {			
				angle -= 360;
			}
		}

		double r1 = Math.toRadians(angle);
		// The r.left terms cancel, so rightWidth is r.right - origin.x.
		float leftWidth   = origin.x - r.left,
				rightWidth  = r.right + r.left - r.left - origin.x,
				topHeight   = origin.y - r.top,
				bottomHeight= r.bottom - origin.y;

		// The y of the direction is negated, so angles count counterclockwise on a screen where y
		// grows downward.
		PointF v = new PointF((float)Math.cos(r1), (float)(-Math.sin(r1))), mid, max = null, min = null;

		// depending on what quadrant the angle is in, set the values differently
		if (angle >= 0 && angle < 90) { 
			max = new PointF(rightWidth, -topHeight);
			min = new PointF(-leftWidth, bottomHeight);
		} else if (angle >= 90 && angle < 180) {
			max = new PointF(-leftWidth, -topHeight);
			min = new PointF(rightWidth, bottomHeight);
		} else if (angle >= 180 && angle < 270) {
			max = new PointF(-leftWidth, bottomHeight);
			min = new PointF(rightWidth, -topHeight);
		} else { // 270 to 360
			max = new PointF(rightWidth,bottomHeight);
			min = new PointF(-leftWidth,-topHeight);
		}	

		//set max and min order based on angle
		double maxValue = dot(max,v);
		double minValue = dot(min,v);

		float tmpMax, max1 = (float)(maxValue);
		float tmpMin, min1 = (float)(minValue);		
		
		ArrayList<PointF> returnList = new ArrayList<PointF>();
		
		PointF max2 = new PointF(origin.x + max1*v.x , origin.y + max1*v.y);
		PointF min2 = new PointF(origin.x + min1*v.x , origin.y + min1*v.y);
		returnList.add(min2);
		returnList.add(max2);

		// The two projections are swapped after the end points are stored. Only the ratio below
		// uses the swapped pair.
		tmpMax = min1;
		tmpMin = max1;
		min1 = tmpMin;
		max1 = tmpMax;
		
		// position of the origin between the two endpoints, clamped to [0,1]
		float ratio = max1/(max1-min1);
		
		if (ratio < 0) {
			ratio = 0;
		} else if (ratio > 1) {
			ratio = 1;
		}
		
		// The ratio is stored in both coordinates. Callers read x as the middle gradient stop.
		mid = new PointF(ratio, ratio);
		returnList.add(mid);
		
		return returnList;
		
	}

	/**
	 * The list must not be empty, because the first point is read without a check. Only
	 * consecutive duplicates are removed, plus a last point that repeats the first.
	 */
	public ArrayList<PointF> removeDuplicatePoints(ArrayList<PointF> c) { /* Removes points that are the same */					
		/**
		 * Removes duplicate elements
		 * Preconditions
		 *    c is an ArrayList of PointF objects
		 * Postconditions
		 *		points in c are not changed
		 *		the returned list contains no consecutive equal points and its last point differs from its first
	 	 * Asserts
		 *		c is not null
	 	 */

		ArrayList<PointF> tmpList = new ArrayList<PointF>();
		tmpList.add(c.get(0));	

		// remove all duplicates in sequential order
		int condition = c.size();
		for (int i = 1; i < condition; i++) {
			if (c.get(i-1).x != c.get(i).x || c.get(i-1).y != c.get(i).y) {
				tmpList.add(c.get(i));
			}
		}

		// remove the last element if the same as the first
		ArrayList<PointF> newList = new ArrayList<PointF>();
		condition = tmpList.size();
		for (int i = 0; i < condition; i++) {
			if ((i != (condition - 1)) || (tmpList.get(i).x != tmpList.get(0).x) || (tmpList.get(i).y != tmpList.get(0).y)) {
				newList.add(tmpList.get(i));	
			}
		}
		return newList;
	}

	public PointF rotatePoint(PointF point, PointF origin, double radians) {
		float x = point.x - origin.x;
		float y = point.y - origin.y;
		PointF newPoint = new PointF();
		newPoint.x = (float)(origin.x + (x*Math.cos(radians)) - (y*Math.sin(radians)));
		newPoint.y = (float)(origin.y + (x*Math.sin(radians)) + (y*Math.cos(radians)));
		return newPoint;
	}

	public float dot(PointF a, PointF b) {
		/**
		 * Returns the dot product of two vectors
		 * Preconditions
		 *    a and b are a PointF points
		 * Postconditions
		 *		a and b are not changed
		 *		returns the dot product of vector a and vector b
	 	 * Asserts
		 *		a and b are not null
	 	 */
	
		return ((a.x * b.x) + (a.y * b.y));
	}

	/**
	 * Runs every element of every layer in order, unless the renderer is cached, in which case
	 * drawCached does the work. If waiting for drawLock is interrupted, the interrupt flag is set
	 * again and drawing goes on anyway. Returns false when a visible layer is met while progress
	 * is not in (0, 1].
	 */
	public boolean draw(Canvas c) {
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));		
		try {
			Log.d("GraphPerformanceTest", "Draw Start");
			drawLock.acquire();
		} catch (InterruptedException e) {
			TaggedLog.ignore(e);
			Thread.currentThread().interrupt();
		}		
		if (cached) {
			boolean result = drawCached(c);
			drawLock.release();
			return result;
		} else {			
			// Every pass starts with a fresh paint and an empty path, so stroke width, join and
			// shaders left over from the last pass do not carry into this one.
			paint = new Paint();
			path.reset();  // resets the path (fill color and stroke lines)
			
			for (int i = 0; (layers != null) && (i < layers.size()); i++) {			
				if (layers.get(i).elements != null) {					
					for (int j = 0; j < layers.get(i).elements.size(); j++) {
						// This is checked before each element, so a visible layer with progress at
						// 0 or above 1 stops the whole pass at its first element. The lock is
						// released before the early return.
						if ((layers.get(i).animated) && ((progress <= 0) || (progress > 1))) {
							drawLock.release();
							return false;
						}
						drawCommand(layers.get(i).elements.get(j), (Canvas)c, layers.get(i).animated);
					}
				}
			}
			Log.d("GraphPerformanceTest", "Draw finish");
			drawLock.release();
			return true;
		}
	}

	public void drawCommand(SelectionState selectionCommand, Canvas c, boolean isVisible)  {
		/**
		 * Draws the graph elements using instructions defined in the commands
		 * If isVisible is set, the coordinates are interpolated between their two values by progress
		 * Postconditions
		 *		Shapes are filled / added to the path. 
	 	 */	
	
		if (isVisible && (progress == 0)) {
			return;
		}

		double tmpX, tmpY;
		GraphStyle style;

		switch (selectionCommand.code) {
		case 1: {
			c.save();
			break;
		}
		case 2: {
			c.restore();
			offscreen = false;
			break;
		}
		case 11: {
			offscreen = false;
			break;
		}
		case 12: {
			// For the non-animated commands, minY and minZ hold the x and y values of the command,
			// here the scale factors.
			c.scale((float)selectionCommand.chart.minY, (float)selectionCommand.chart.minZ);
			break;
		}
		case 13: {
			float translateX = (float)selectionCommand.chart.minY;
			float translateY = (float)selectionCommand.chart.minZ;
			float degrees = (float)Math.toDegrees(selectionCommand.chart.rotationAngle);
			// origin records this translation. The text command later subtracts it for aligned
			// labels, so text must come after this command.
			origin = new PointF(translateX, translateY);
			c.translate(translateX, translateY);
			c.rotate(degrees);
			break;
		}
		case 101: {
			if (path != null) {
				path.reset();
			} else {
				path = new Path();
			}
			break;
		}
		case 102: {
			path.close();
			break;
		}
		case 111: {
			//double tmpX, double tmpY
			
			if (!isVisible) {					
				tmpX = selectionCommand.chart.minY;
				tmpY = selectionCommand.chart.minZ;
				path.moveTo((float)tmpX, (float)tmpY);			
			} else {
				// left == 0 means a straight-line blend between the two points. Any other value
				// moves the point along a circular arc around the center (zValues[0],
				// xMinValues[0]).
				if (selectionCommand.chart.left == 0) {					
					tmpX = (selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress);
					tmpY = (selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress);

					path.moveTo((float)tmpX, (float)tmpY);
				} else {					
					double r1 = Math.sqrt(((selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*(selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])) +   
							((selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0]) *(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])));

					double r2 = Math.sqrt(((selectionCommand.chart.xValues[1] - selectionCommand.chart.zValues[0])*(selectionCommand.chart.xValues[1] - selectionCommand.chart.zValues[0])) +   
							((selectionCommand.chart.yValues[1] - selectionCommand.chart.xMinValues[0]) *(selectionCommand.chart.yValues[1] - selectionCommand.chart.xMinValues[0])));

					// cosine formula to find the angle alphaAngle at the center of the pie
					double d = Math.sqrt(((selectionCommand.chart.xValues[0] - selectionCommand.chart.xValues[1]) *(selectionCommand.chart.xValues[0] - selectionCommand.chart.xValues[1])) +   
							((selectionCommand.chart.yValues[0] - selectionCommand.chart.yValues[1]) *(selectionCommand.chart.yValues[0] - selectionCommand.chart.yValues[1])));

					// Law of cosines for the angle at the center. Example: r1 = r2 = 1 and d =
					// sqrt(2) give acos(0) = pi/2.
					double alphaAngle = Math.acos(((r1*r1) + (r2*r2) - (d*d))/(2*r1*r2));

					// checks if the begin point rotated by alphaAngle reaches the end point
					double slope = (selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.cos(alphaAngle) - 
							(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.sin(alphaAngle) + selectionCommand.chart.zValues[0] - selectionCommand.chart.xValues[1];

					// if it misses by more than 0.01 use the reflex angle
					if (slope < -0.01 || slope > 0.01) {						
						// 6.2831852 is 2*pi. Rotating by the reflex angle reaches the same end
						// point when the short way turns in the wrong direction.
						alphaAngle = 6.2831852 - alphaAngle ; 
					}				

					// Rotates the start point about the center by the fraction progress of
					// alphaAngle. At progress 1 it lands on the end point, within the tolerance
					// checked above.
					tmpX = (selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.cos(alphaAngle * progress) - 
							(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.sin(alphaAngle * progress) + selectionCommand.chart.zValues[0];

					tmpY = (selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.cos(progress * alphaAngle) + 
							(selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.sin(progress * alphaAngle) + selectionCommand.chart.xMinValues[0];

					path.moveTo((float)tmpX, (float)tmpY);
				}
			}
			break;	
		}
		case 112: {
			//double tmpX, double tmpY
			if (!isVisible) {
				tmpX = selectionCommand.chart.minY;
				tmpY = selectionCommand.chart.minZ;
				path.lineTo((float)tmpX, (float)tmpY);
			} else {
				if (selectionCommand.chart.left == 0) {
					tmpX = (selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress);
					tmpY = (selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress);
					path.lineTo((float)tmpX, (float)tmpY);
				} else {					
					double r1 = Math.sqrt(((selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*(selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])) +   
							((selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0]) *(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])));

					double r2 = Math.sqrt(((selectionCommand.chart.xValues[1] - selectionCommand.chart.zValues[0])*(selectionCommand.chart.xValues[1] - selectionCommand.chart.zValues[0])) +   
							((selectionCommand.chart.yValues[1] - selectionCommand.chart.xMinValues[0]) *(selectionCommand.chart.yValues[1] - selectionCommand.chart.xMinValues[0])));

					// cosine formula to find the angle alphaAngle
					double d = Math.sqrt(((selectionCommand.chart.xValues[0] - selectionCommand.chart.xValues[1]) *(selectionCommand.chart.xValues[0] - selectionCommand.chart.xValues[1])) +   
							((selectionCommand.chart.yValues[0] - selectionCommand.chart.yValues[1]) *(selectionCommand.chart.yValues[0] - selectionCommand.chart.yValues[1])));

					double alphaAngle = Math.acos(((r1*r1) + (r2*r2) - (d*d))/(2*r1*r2));

					// checks if the begin point rotated by alphaAngle reaches the end point
					double slope = (selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.cos(alphaAngle) - 
							(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.sin(alphaAngle) + selectionCommand.chart.zValues[0] - selectionCommand.chart.xValues[1];

					// if it misses by more than 0.02 use the reflex angle
					if (slope < -0.02 || slope > 0.02) {						
						alphaAngle = 6.2831852 - alphaAngle ; 
					}

					tmpX = (selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.cos(alphaAngle * progress) - 
							(selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.sin(alphaAngle * progress) + selectionCommand.chart.zValues[0];

					tmpY = (selectionCommand.chart.yValues[0] - selectionCommand.chart.xMinValues[0])*Math.cos(progress * alphaAngle) + 
							(selectionCommand.chart.xValues[0] - selectionCommand.chart.zValues[0])*Math.sin(progress * alphaAngle) + selectionCommand.chart.xMinValues[0];

					path.lineTo((float)tmpX, (float)tmpY);
				}
			}
			break;
		}
		case 113: {
			// double tmpX, double tmpY and two control points
			if (!isVisible) {				
				tmpX = selectionCommand.chart.minY;
				tmpY = selectionCommand.chart.minZ;
				double x1Start = selectionCommand.chart.controlX1;
				double x2Start = selectionCommand.chart.controlY1;
				double x1End = selectionCommand.chart.controlX2;
				double x2End = selectionCommand.chart.controlY2;	

				path.cubicTo((float)x1Start, (float)x2Start, (float)x1End, (float)x2End, (float)tmpX, (float)tmpY);
			} else {
				double x1Start = (selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress);
				double x2Start = (selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress);
		
				double x1End = (selectionCommand.chart.xMaxValues[0] * (1 - progress)) + (selectionCommand.chart.xMaxValues[1] * progress);
				double x2End = (selectionCommand.chart.yMinValues[0] * (1 - progress)) + (selectionCommand.chart.yMinValues[1] * progress);
				
				double x1EndControl = (selectionCommand.chart.yMaxValues[0] * (1 - progress)) + (selectionCommand.chart.yMaxValues[1] * progress);
				double x2EndControl = (selectionCommand.chart.xScaled[0] * (1 - progress)) + (selectionCommand.chart.xScaled[1] * progress);
				// The control points are blended first and the end point is passed last, as
				// Path.cubicTo expects.
				path.cubicTo((float)x1End, (float)x2End, (float)x1EndControl, (float)x2EndControl, (float)x1Start, (float)x2Start);
			}
			break;	
		}
		case 121: {
			RectF rect;
			if (!isVisible) {
				tmpX = selectionCommand.chart.minY;
				tmpY = selectionCommand.chart.minZ;
				double tmpWidth = selectionCommand.chart.maxX;
				double tmpHeight = selectionCommand.chart.maxY;
				rect = new RectF((float)tmpX, (float)tmpY, (float)tmpWidth + (float)tmpX, (float)tmpHeight + (float)tmpY);
				path.addRect(rect, Path.Direction.CCW);
			} else {
				tmpX = (selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] *progress);
				tmpY = (selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] *progress);
				double tmpWidth = (selectionCommand.chart.yScaled[0] * (1 - progress)) + (selectionCommand.chart.yScaled[1] *progress);
				double tmpHeight = (selectionCommand.chart.zScaled[0] * (1 - progress)) + (selectionCommand.chart.zScaled[1] *progress);
				rect = new RectF((float)tmpX, (float)tmpY, (float)tmpWidth + (float)tmpX, (float)tmpHeight + (float)tmpY);
				path.addRect(rect, Path.Direction.CCW);
			}
			break;
		}
		case 122: {
			// center, radius, start and end angle
			RectF arcRect;
			float arcRadius, arcStartAngle, arcSweepAngle;
			if (!isVisible) {				
				tmpX = selectionCommand.chart.minY;
				tmpY = selectionCommand.chart.minZ;
				arcRadius = (float) selectionCommand.chart.depthScale;
				arcStartAngle = (float) selectionCommand.chart.padding;
				arcSweepAngle = (float) selectionCommand.chart.radius - arcStartAngle;

				// Sweep angles are in radians. With rotation 1 the sweep is brought to zero or
				// below, otherwise to zero or above. Example: start 1.0 and end 0.5 give -0.5;
				// with rotation 0 this becomes about 5.78.
				if (selectionCommand.chart.rotation == 1) {
					while (arcSweepAngle > 0) {
						arcSweepAngle = (float)(arcSweepAngle - 6.2831852);
					}
				} else {
					while (arcSweepAngle < 0) {
						arcSweepAngle = (float)(arcSweepAngle + 6.2831852);
					}
				}

				arcRect = new RectF((float)tmpX - arcRadius, (float)tmpY - arcRadius, (float)tmpX + arcRadius, (float)tmpY + arcRadius);
				// Path.arcTo takes degrees, so the radian values are converted only at this point.
				path.arcTo(arcRect, (float)Math.toDegrees(arcStartAngle), (float)Math.toDegrees(arcSweepAngle));
			} else {

				tmpX = (selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] *progress);
				tmpY = (selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] *progress);
				arcRadius = (float)((selectionCommand.chart.startAngles[0] * (1 - progress)) + (selectionCommand.chart.startAngles[1] *progress));
				arcStartAngle = (float)((selectionCommand.chart.endAngles[0] * (1 - progress)) + (selectionCommand.chart.endAngles[1] *progress));
				arcSweepAngle = (float)((selectionCommand.chart.sweepAngles[0] * (1 - progress)) + (selectionCommand.chart.sweepAngles[1] * progress)) - arcStartAngle;

				if (selectionCommand.chart.rotation == 1) {					
					while (arcSweepAngle > 0) {		
						arcSweepAngle = (float)(arcSweepAngle - 6.2831852);
					}					
				} else {
					while (arcSweepAngle < 0) {
						arcSweepAngle = (float)(arcSweepAngle + 6.2831852);
					}					
				}

				arcRect = new RectF((float)tmpX - arcRadius, (float)tmpY - arcRadius, (float)tmpX + arcRadius, (float)tmpY + arcRadius);
				path.arcTo(arcRect, (float)Math.toDegrees(arcStartAngle), (float)Math.toDegrees(arcSweepAngle));
			}
			break;
		}
		case 132: {
			// marker shape moving on a circle around the center
			if (isVisible) {
				double angle = (selectionCommand.chart.angleValues[0] * (1 - progress)) + (selectionCommand.chart.angleValues[1] * progress);
				double orbit = selectionCommand.chart.orbitRadius;
				double centerX = selectionCommand.chart.zValues[0];
				double centerY = selectionCommand.chart.xMinValues[0];
				float shapeSize = (float) selectionCommand.chart.shapeSize;
				// The marker's center moves along a circle of radius orbitRadius. The sine is
				// negated because screen y grows downward.
				drawPolygon(c, buildShapePoints(selectionCommand.chart.shapeType,
						new PointF((float)(Math.cos(angle) * orbit + centerX), (float)(orbit * Math.sin(angle) * -1.0 + centerY)), shapeSize), false, false);
			}
			break;
		}
		case 302: {
			paint.setStrokeWidth((float)selectionCommand.chart.strokeWidth);
			break;
		}
		case 303: {
			strokeJoin = selectionCommand.chart.joinType;
			switch (strokeJoin) {
			case 0: paint.setStrokeJoin(Paint.Join.MITER);
			break;
			case 1: paint.setStrokeJoin(Paint.Join.BEVEL);
			break;
			case 2: paint.setStrokeJoin(Paint.Join.ROUND);
			break;
			default: break;
			}
			break;
		}
		case 401: {
			paint.setStyle(Paint.Style.FILL);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);
			break;
		}
		case 402: {
			paint.setStyle(Paint.Style.STROKE);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);
			break;
		}
		case 501: {
			// The style index is read from chart.flags, and styles must hold that index.
			// style.alpha is used as the alpha.
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			if (selectionCommand.chart.shadeMode != 1) {
				// Brightness scales each channel. Values above 1 can push a channel past 255.
				int red = (int)(Color.red(style.color) * selectionCommand.chart.brightness);
				int green = (int)(Color.green(style.color) * selectionCommand.chart.brightness);
				int blue = (int)(Color.blue(style.color) * selectionCommand.chart.brightness);
				paint.setARGB(style.alpha, red, green, blue);
				paint.setStyle(Paint.Style.FILL);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
			}
			break;
		}
		case 503: {
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			float left = (float)selectionCommand.chart.minY;
			float top = (float)selectionCommand.chart.minZ;
			float rectWidth = (float)selectionCommand.chart.maxX;
			float rectHeight = (float)selectionCommand.chart.maxY;
			float weight = (float)selectionCommand.chart.brightness;
			if (isVisible) {
				left = (float)((selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress));
				top = (float)((selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress));
				rectWidth = (float)((selectionCommand.chart.yScaled[0] * (1 - progress)) + (selectionCommand.chart.yScaled[1] * progress));
				rectHeight = (float)((selectionCommand.chart.zScaled[0] * (1 - progress)) + (selectionCommand.chart.zScaled[1] * progress));
			}
			// A rectangle less than one pixel wide or high is skipped. The bounds are floored to
			// whole pixels.
			if (!(rectWidth < 1) && !(rectHeight < 1)) {
				RectF bounds = new RectF(left, top, (float)Math.floor(rectWidth) + left, (float)Math.floor(rectHeight) + top);
				if (style.bevelType != 4) {
					drawGradientFill(c, style, bounds, weight);
				} else {
					drawHighlight(c, style);
					drawGradientFill(c, style, bounds, weight);
				}
			}
			break;
		}
		case 511: {
			// bevel along the inside of the polygon, split at self intersections
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			// The stored polygon is cloned, so the points blended below replace the list entries
			// without touching the stored list.
			ArrayList<PointF> points = (ArrayList<PointF>) selectionCommand.chart.polygons.get(0).clone();
			if (isVisible) {
				ArrayList<PointF> targetPoints = (ArrayList<PointF>) selectionCommand.chart.polygons.get(1).clone();
				int count = targetPoints.size();
				// The loop runs over the target size, so the start polygon must have at least as
				// many points as the target.
				for (int i = 0; i < count; i++) {
					points.set(i, new PointF((float)(points.get(i).x * (1.0 - progress) + targetPoints.get(i).x * progress),
							(float)(points.get(i).y * (1.0 - progress) + targetPoints.get(i).y * progress)));
				}
			}
			// removeDuplicatePoints reads the first element, so an empty polygon list fails here.
			ArrayList<PointF> outline = removeDuplicatePoints(points);
			ArrayList<PointF> polygon = (ArrayList<PointF>) outline.clone();
			// Each pass cuts off the part up to the first self intersection, bevels it, and then
			// goes on with the rest. The loop stops when fewer than three points remain, when no
			// inset is possible, or when no intersection is found.
			while (true) {
				int count = polygon.size();
				if (count < 3) {
					break;
				}
				ArrayList<PointF> firstPart = new ArrayList<PointF>();
				ArrayList<PointF> secondPart = new ArrayList<PointF>();
				boolean split = false;
				if (count > 3) {
					PointF crossPoint = new PointF(0, 0);
					for (int start = 0; start < count - 2 && !split; start++) {
						int last = count - 1;
						for (int j = start + 2; j < last; j++) {
							// Non-adjacent edges are tested (j starts at start + 2). Only
							// crossings inside both segments (type 1) split the polygon.
							// crossPoint is reused as the output point.
							IntersectionResult hit = intersectSegments(polygon.get(start), polygon.get(start + 1), polygon.get(j), polygon.get(j + 1), crossPoint, false);
							crossPoint = hit.point;
							if (hit.type != 1) {
								continue;
							}
							// firstPart is the polygon with the loop between the two crossing
							// edges cut out. Points equal to the crossing point are skipped so the
							// piece has no zero-length edge.
							for (int k = 0; k <= start; k++) {
								if (!pointsEqual(polygon.get(k), crossPoint)) {
									firstPart.add(polygon.get(k));
								}
							}
							firstPart.add(crossPoint);
							for (int k = j + 1; k < count; k++) {
								if (!pointsEqual(polygon.get(k), crossPoint)) {
									firstPart.add(polygon.get(k));
								}
							}
							secondPart.add(crossPoint);
							for (int k = j; k > start; k--) {
								if (!pointsEqual(polygon.get(k), crossPoint)) {
									secondPart.add(polygon.get(k));
								}
							}
							split = true;
							break;
						}
						// The closing edge from the last point to point 0 is only tested against
						// edges that do not touch point 0.
						if (start != 0 && !split) {
							// check against the closing edge
							IntersectionResult hit = intersectSegments(polygon.get(start), polygon.get(start + 1), polygon.get(0), polygon.get(last), crossPoint, false);
							crossPoint = hit.point;
							if (hit.type == 1) {
								for (int k = 0; k <= start; k++) {
									firstPart.add(polygon.get(k));
								}
								firstPart.add(crossPoint);
								secondPart.add(crossPoint);
								for (int k = last; k > start; k--) {
									secondPart.add(polygon.get(k));
								}
								split = true;
							}
						}
					}
				}
				if (split) {
					polygon = firstPart;
				}
				MinDistanceResult inset = computeInsetDistance(polygon, 0.0);
				if (!inset.valid) {
					break;
				}
				// bevelDepth is a percentage of the largest possible inset. Example: distance
				// 20 and bevelDepth 50 give a depth of 10.
				double depth = inset.distance * (style.bevelDepth * 0.01);
				ArrayList<PointF> innerPoints = new ArrayList<PointF>();
				ArrayList<PointF> outerPoints = new ArrayList<PointF>();
				int n = polygon.size();
				for (int k = 0; k < n; k++) {
					// Corners wrap around, so the first corner uses the last point as its
					// neighbour.
					ArrayList<PointF> corner = offsetCorner(polygon.get((k + n - 1) % n), polygon.get(k), polygon.get((k + 1) % n), depth);
					innerPoints.add(corner.get(0));
					outerPoints.add(corner.get(1));
				}
				for (int k = 0; k < n; k++) {
					PointF edge = new PointF(outerPoints.get(k).x - innerPoints.get(k).x, outerPoints.get(k).y - innerPoints.get(k).y);
					float edgeLength = (float)Math.sqrt(lengthSquared(edge));
					PointF unit = new PointF(edge.x / edgeLength, edge.y / edgeLength);
					// The light direction comes from lightAngle in degrees. Example: lightAngle 45
					// gives (540 - 45) % 360 = 135 degrees.
					double lightAngle = Math.toRadians((540 - style.lightAngle) % 360);
					double facing = dot(unit, new PointF((float)Math.cos(lightAngle), (float)Math.sin(lightAngle)));
					double shade, opacity;
					// Edges facing away from the light get a dark gray with lower opacity, and the
					// others a light gray. intensity is used as a percentage of the opacity.
					if (facing < -0.01) {
						shade = (facing + 1.0) * 0.1;
						opacity = (Math.abs(facing) + 1.0) * 0.2 * style.intensity * 0.01;
					} else {
						shade = 0.9 + 0.1 * facing;
						opacity = (facing * 0.2 + 0.8) * style.intensity * 0.01;
					}
					int next = k + 1;
					if (next == n) {
						next = 0;
					}
					path.reset();
					path.moveTo(polygon.get(k).x, polygon.get(k).y);
					path.lineTo(polygon.get(next).x, polygon.get(next).y);
					path.lineTo(innerPoints.get(next).x, innerPoints.get(next).y);
					path.lineTo(innerPoints.get(k).x, innerPoints.get(k).y);
					path.close();
					int gray = (int)Math.round(shade * 255.0);
					// The shade is drawn only when the gray level is between 0 and 255.
					if (gray <= 255 && gray >= 0) {
						// bevelType 1 fades each strip from the outer edge to the inner one,
						// clipped to the strip. Any other value gives a flat fill.
						if (style.bevelType == 1) {
							c.save();
							c.clipPath(path);
							int[] colors = {Color.argb((int)(opacity * 255.0), gray, gray, gray), Color.argb(0, gray, gray, gray)};
							float[] lengths = {0, 1};
							LinearGradient gradient = new LinearGradient(outerPoints.get(k).x, outerPoints.get(k).y,
									innerPoints.get(k).x, innerPoints.get(k).y, colors, lengths, Shader.TileMode.MIRROR);
							paint.setShader(gradient);
							paint.setFlags(Paint.ANTI_ALIAS_FLAG);
							drawPath2(c, path, paint);
							c.restore();
						} else {
							paint.setARGB((int)(opacity * 255.0), gray, gray, gray);
							paint.setFlags(Paint.ANTI_ALIAS_FLAG);
							drawPath2(c, path, paint);
						}
					}
				}
				if (!split) {
					break;
				}
				polygon = secondPart;
			}
			// The path is left holding the whole outline, so a later fill or stroke command covers
			// the full shape and not the last strip.
			if (outline.size() != 0) {
				path.reset();
				path.moveTo(outline.get(0).x, outline.get(0).y);
				for (int k = 1; k < outline.size(); k++) {
					path.lineTo(outline.get(k).x, outline.get(k).y);
				}
				path.close();
			}
			break;
		}
		case 512: {
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			float left, top, rectWidth, rectHeight;
			int frameMode;
			if (!isVisible) {
				left = (float)selectionCommand.chart.minY;
				top = (float)selectionCommand.chart.minZ;
				rectWidth = (float)selectionCommand.chart.maxX;
				rectHeight = (float)selectionCommand.chart.maxY;
				frameMode = selectionCommand.chart.animationFrame;
			} else {
				left = (float)((selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress));
				top = (float)((selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress));
				rectWidth = (float)((selectionCommand.chart.yScaled[0] * (1 - progress)) + (selectionCommand.chart.yScaled[1] * progress));
				rectHeight = (float)((selectionCommand.chart.zScaled[0] * (1 - progress)) + (selectionCommand.chart.zScaled[1] * progress));
				frameMode = 1;
			}
			float right = left + rectWidth;
			RectF bounds = new RectF(left, top, right, top + rectHeight);
			c.save();
			// Every gradient below is clipped to the current path. The restore at the end undoes
			// the clip.
			c.clipPath(path);

			LinearGradient gradient;
			if (style.bevelType == 3) {
				// Opacity is intensity as a percent times alpha as an alpha. Example: 50
				// and 255 give 0.5, which is alpha 127.
				double opacity = style.intensity * 0.01 * style.alpha / 255.0;
				double position = 1.0 - style.bevelDepth * 0.01;
				int alpha = (int)(opacity * 255.0);
				int black = Color.argb(alpha, 0, 0, 0);
				int[] colors = {black, black, Color.argb(alpha, 255, 255, 255), black};
				// The white band sits at position and its left shoulder at 0.2 of position.
				// Example: bevelDepth 25 gives stops 0, 0.15, 0.75 and 1.
				float[] lengths = {0, (float)(position * 0.2), (float)position, 1};
				gradient = new LinearGradient(left, top, right, top, colors, lengths, Shader.TileMode.MIRROR);
				paint.setShader(gradient);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
			} else {			
				int darkColor = style.color;
				PointF middle = new PointF(bounds.centerX(), bounds.centerY()); // center of the rectangle
				ArrayList<PointF> tmpPoints = gradientEndpoints(bounds, style.lightAngle, middle);
				PointF start = tmpPoints.get(0);
				PointF end = tmpPoints.get(1);
				//opacity of the filling
				float tmpTransparentOpacity = (float)(style.alpha / 255.0);
				float tmpDarkOpacity;
				// A non-zero fillType turns the middle color to a mid gray at half opacity and
				// leaves out the radial glow drawn later.
				if (style.fillType != 0) {
					double tmpNewFillOpacity = tmpTransparentOpacity;
					tmpTransparentOpacity = (float)(tmpNewFillOpacity * 0.8);
					darkColor = Color.rgb(128, 128, 128);
					tmpDarkOpacity = (float)(tmpNewFillOpacity * 0.5);
				} else {
					tmpDarkOpacity = tmpTransparentOpacity;
				}
				double edgeAlpha = tmpTransparentOpacity * 255.0;
				int outerAlpha = (int)edgeAlpha;
				// This makes the alpha of the inner stops grow more slowly than the outer.
				// Example: opacity 1 gives 255, opacity 0.5 gives 4.5 / 9.5 * 255, about 120.
				int innerAlpha = (int)(9.0f * tmpTransparentOpacity / (10.0f - tmpTransparentOpacity) * 255.0);
				
				// array of same size as color array
				float[] myNumbers = {0, (float)(style.intensity * 0.001 + 0.05), 0.5f, (float)((1.0 - style.intensity * 0.01) * 0.05 + 0.85), 1};
				
				// mirrored colors
				int[] myColors = {Color.argb(outerAlpha, 255, 255, 255), Color.argb(innerAlpha, 255, 255, 255),
						Color.argb((int)(tmpDarkOpacity * 255.0), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor)),
						Color.argb(innerAlpha, 0, 0, 0),
						Color.argb(outerAlpha, 0, 0, 0)};
				
				gradient = new LinearGradient(start.x, start.y, end.x, end.y, myColors, myNumbers, Shader.TileMode.MIRROR);
				paint.setShader(gradient);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
								
				drawPath2(c, path, paint);
						
				if (style.fillType == 0) {
					// The glow radius is half the larger side, scaled by (2 - intensity/100).
					// It is then multiplied by 0.75 while animating and by 2 otherwise. It is kept
					// positive because RadialGradient needs a radius above zero.
					float radius = (float)((float)(Math.max(rectWidth, rectHeight) * 0.5 * (2.0 - style.intensity * 0.01)) * (frameMode == 1 ? 0.75 : 2.0));
					// radius has to be greater than 0
					if (radius <= 0) {
						radius = 1;
					}

					int[] newColors = {Color.argb(outerAlpha, Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor)),
							Color.argb((int)(edgeAlpha / 2.0), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor)),
							Color.argb((int)(edgeAlpha / 10.0), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor)),
							Color.argb(0, Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor))};

					float[] newNumbers = {0,0.5f,0.8f,1};			
					RadialGradient gradient2 =  new RadialGradient(middle.x, middle.y, radius, newColors, newNumbers, Shader.TileMode.REPEAT);
					paint.setShader(gradient2);
					paint.setFlags(Paint.ANTI_ALIAS_FLAG);
					drawPath2(c, path, paint);							
				}
			}
			c.restore();			
			break;
		}
		case 513: {
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();	
			float centerX, centerY;
			if (!isVisible) {
				centerX = (float)selectionCommand.chart.centerX;
				centerY = (float)selectionCommand.chart.centerY;
			} else {
				centerX = (float)((selectionCommand.chart.centerXValues[0] * (1 - progress)) + (selectionCommand.chart.centerXValues[1] * progress));
				centerY = (float)((selectionCommand.chart.centerYValues[0] * (1 - progress)) + (selectionCommand.chart.centerYValues[1] * progress));
			}
			float innerRadius = (float)selectionCommand.chart.innerRadius;
			float outerRadius = (float)selectionCommand.chart.outerRadius;
			int gradientUsage = selectionCommand.chart.pointCount;
			int shadeMode = selectionCommand.chart.shadeMode;
			int highlightPosition, highlightOpacity;
			if (shadeMode == 1) {
				highlightPosition = selectionCommand.chart.highlightPosition;
				highlightOpacity = selectionCommand.chart.highlightOpacity;
			} else {
				highlightPosition = 0;
				highlightOpacity = 0;
			}
			// The radii are swapped so that innerRadius is never larger than outerRadius. The
			// gradient radii below rely on that.
			if (outerRadius < innerRadius) {
				float temp = innerRadius;
				innerRadius = outerRadius;
				outerRadius = temp;
			}

			switch (gradientUsage) {
			case 0: {
				double radialPoint1 = style.intensity * 0.01 * style.alpha / 255.0;
				float radialPoint2 = (float)(1.0 - style.bevelDepth * 0.01); // ratio to amount of white
				int alpha = (int)(radialPoint1 * 255.0);
				int[] newColors = {Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255), Color.argb(alpha, 0, 0, 0)};
				float[] newNumbers = {0, radialPoint2, 1};			
				// When the two radii are equal the radius here is 0, which RadialGradient does not
				// accept.
				RadialGradient gradient2 =  new RadialGradient(centerX, centerY, outerRadius - innerRadius, newColors, newNumbers, Shader.TileMode.REPEAT);
				paint.setShader(gradient2);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
				break; 	
			}
			case 1: {
				int alpha = (int)(style.intensity * 0.01 * style.alpha / 255.0 * 255.0);

				int[] colors = {Color.argb(alpha, 0, 0, 0), Color.argb(alpha,255,255,255)};						
				float[] lengths = {0, 1};

				RadialGradient gradient2 =  new RadialGradient(centerX, centerY, outerRadius - innerRadius, colors, lengths, Shader.TileMode.MIRROR);		
				paint.setShader(gradient2);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
				break;
			}
			case 2: {
				double radialPoint1, radialPoint2;
				if (shadeMode == 0) {
					radialPoint1 = style.intensity * 0.01 * style.alpha / 255.0;
					radialPoint2 = style.bevelDepth;
				} else {
					radialPoint1 = highlightOpacity * 0.01 * style.alpha / 255.0;
					radialPoint2 = highlightPosition;
				}							
				float position = (float)(radialPoint2 * 0.01);				
				int alpha = (int)(radialPoint1 * 255.0);

				// the center's transparency
				int[] colors = {Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255), Color.argb(alpha, 0, 0, 0)};
				// The stops are positions along outerRadius. Example: inner 10, outer 50 and
				// position 0.5 give 0, 0.2, 0.6 and 1, so the white ring sits halfway through the
				// band.
				float[] lengths = {0, innerRadius / outerRadius, (innerRadius + (outerRadius - innerRadius) * position) / outerRadius, 1};

				RadialGradient gradient3 =  new RadialGradient(centerX, centerY, outerRadius, colors, lengths, Shader.TileMode.MIRROR);
				paint.setShader(gradient3);							
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);					
				break;
			}
			default:
				break;
			}	
			break;		
		}
		case 514: {
			int[] colors = new int[3];
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			double opacity = style.intensity * 0.01 * style.alpha / 255.0;
			float position = (float)(1.0 - style.bevelDepth * 0.01);
			int alpha = (int)(opacity * 255.0);
			colors[0] = Color.argb(alpha, 0, 0, 0);
			colors[1] = Color.argb(alpha, 255, 255, 255);
			colors[2] = Color.argb(alpha, 0, 0, 0);
			float[] lengths = {0, position, 1};
			PointF start = selectionCommand.chart.startPoint;
			PointF end = selectionCommand.chart.endPoint;
			LinearGradient gradient = new LinearGradient(start.x, start.y, end.x, end.y, colors, lengths, Shader.TileMode.MIRROR);
			paint.setShader(gradient);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			c.save();
			c.clipPath(path);
			drawPath2(c, path, paint);
			c.restore();
			break;
		}
		case 515: {
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();

			double x = selectionCommand.chart.centerX;
			double y = selectionCommand.chart.centerY;				
			double radius = selectionCommand.chart.depthScale; // radius of the cylinder
			int tmpAppearance = selectionCommand.chart.polygonCount;
			
			// polygonCount picks the cylinder look: 2 is a gradient plus a glare stripe, 3 is a
			// three-stop gradient from an inner point, and any other value is a gradient across
			// the inner radius.
			if (tmpAppearance == 2) {
				double x1Start = x + Math.cos(3.92699075) * radius;
				double y1Start = y + Math.sin(3.92699075) * radius;					
				double x2Start = x + Math.cos(0.78539815) * radius;
				double y2Start = y + Math.sin(0.78539815) * radius;
				int alpha = 102;

				int[] colors = {Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255)};
				float[] lengths = {0, 1};
				LinearGradient gradient6  = new LinearGradient((float)x1Start, (float)y1Start, (float)x2Start, (float)y2Start, colors, lengths, Shader.TileMode.CLAMP);
				paint.setShader(gradient6);						
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);

				// glare stripe across the middle
				double glareRadius = radius * 0.3;
				int glareColor = style.color;
				double x1Glare = x + Math.cos(2.3561944500000003) * glareRadius;
				double y1Glare = y + Math.sin(2.3561944500000003) * glareRadius;
				double x2Glare = x + Math.cos(5.49778705) * glareRadius;
				double y2Glare = y + glareRadius * Math.sin(5.49778705);
				int[] newGlare = {Color.argb(0, Color.red(glareColor), Color.green(glareColor), Color.blue(glareColor)),
						Color.argb(255, Color.red(glareColor), Color.green(glareColor), Color.blue(glareColor)),
						Color.argb(255, Color.red(glareColor), Color.green(glareColor), Color.blue(glareColor)),
						Color.argb(0, Color.red(glareColor), Color.green(glareColor), Color.blue(glareColor))};
				LinearGradient gradient7 = new LinearGradient((float)x1Glare, (float)y1Glare, (float)x2Glare, (float)y2Glare, newGlare, new float[]{0, 0.2f, 0.8f, 1}, Shader.TileMode.CLAMP);
				paint.setShader(gradient7);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);								
				drawPath2(c, path, paint);
			} else if (tmpAppearance == 3) {
				double innerRadius = 0.2 * radius;
				double x1Start = x + Math.cos(3.92699075) * innerRadius;
				double y1Start = y + innerRadius * Math.sin(3.92699075);
				double x2Start = x + Math.cos(0.78539815) * radius;
				double y2Start = y + radius * Math.sin(0.78539815);
				int alpha = 153;

				int[] colors = {Color.argb(alpha, 255, 255, 255), Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255)};
				float[] lengths = {0, 0.3f, 1};
				LinearGradient gradient6  = new LinearGradient((float)x1Start, (float)y1Start, (float)x2Start, (float)y2Start, colors, lengths, Shader.TileMode.CLAMP);
				paint.setShader(gradient6);						
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
			} else {
				// The inner radius is reduced by the thickness. A thickness larger than the radius
				// flips the gradient direction.
				double innerRadius = radius - selectionCommand.chart.thickness;
				double x1Start = x + Math.cos(3.92699075) * innerRadius;
				double y1Start = y + Math.sin(3.92699075) * innerRadius;
				double x2Start = x + Math.cos(0.78539815) * innerRadius;
				double y2Start = y + innerRadius * Math.sin(0.78539815);
				int alpha = 102;

				int[] colors = {Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255)};
				float[] lengths = {0, 1};
				LinearGradient gradient6  = new LinearGradient((float)x1Start, (float)y1Start, (float)x2Start, (float)y2Start, colors, lengths, Shader.TileMode.CLAMP);
				paint.setShader(gradient6);						
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				drawPath2(c, path, paint);
			}
			break;
		}
		case 601: {
			style = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			int color = Color.red(style.color);
			int colorGreen = Color.green(style.color);
			int colorBlue = Color.blue(style.color);
			int tmpOpacity = style.alpha;
			paint.setARGB(tmpOpacity, color, colorGreen, colorBlue);
			paint.setStyle(Paint.Style.STROKE);
			int tmpJoin = strokeJoin;
			switch (tmpJoin) {
			case 0: 		paint.setStrokeJoin(Paint.Join.MITER);
			break;
			case 1: 		paint.setStrokeJoin(Paint.Join.BEVEL);
			break;
			case 2: 		paint.setStrokeJoin(Paint.Join.ROUND);
			break;
			default:  break;				 
			}

			int strokeWidth = style.thickness;
			// thickness is used as the stroke width and is never below 1.
			if (strokeWidth < 1) {
				strokeWidth = 1;
			} 
			paint.setStrokeWidth(strokeWidth);	

			// styleCode 0 means a solid line. Any other value indexes the dash tables of
			// GraphStyle.
			if (style.styleCode != 0) {
				DashPathEffect dashPath = new DashPathEffect(GraphStyle.DASH_PATTERNS[style.styleCode],GraphStyle.PATTERN_WIDTHS[style.styleCode]);
				paint.setPathEffect(dashPath);
			}
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);
			break;
		}
		case 701: {
			GraphStyle textStyle = styles.get(selectionCommand.chart.flags);
			paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			String fontFamily = textStyle.fontName;
			Typeface tf = FontManager.getTypeface(MstrApplication.getInstance().getAppContext(), fontFamily);
			paint.setTypeface(Typeface.create(tf, Typeface.NORMAL));

			// styleCode bits: 1 is bold, 2 is italic, 4 is underline and 8 is strike-through.
			// Bold and italic together give BOLD_ITALIC.
			if ((textStyle.styleCode & 0x1) != 0 && (textStyle.styleCode & 0x2) != 0) {
				paint.setTypeface(Typeface.create(tf, Typeface.BOLD_ITALIC));
			} else if ((textStyle.styleCode & 0x2) != 0) {
				paint.setTypeface(Typeface.create(tf, Typeface.ITALIC));
			} else if ((textStyle.styleCode & 0x1) != 0) {
				paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
			}

			int redStyle3 = Color.red(textStyle.textColor);
			int greenStyle3 = Color.green(textStyle.textColor);
			int blueStyle3 = Color.blue(textStyle.textColor);
			int tmpOpacity2 = textStyle.alpha;
			paint.setARGB(tmpOpacity2, redStyle3, greenStyle3, blueStyle3);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(textStyle.fontSize);	

			if ((textStyle.styleCode & 0xC) != 0) {
				if ((textStyle.styleCode & 0x4) != 0) {
					paint.setUnderlineText(true);
				}
				if ((textStyle.styleCode & 0x8) != 0) {
					paint.setStrikeThruText(true);
				}
			}			

			float textX = (float)selectionCommand.chart.minY;
			float textY = (float)selectionCommand.chart.minZ;

			int alignment = textStyle.alignment;
			// Alignment 0 draws at the given point. Alignments 2 to 6 draw relative to origin,
			// which only a translate command sets. Other values draw nothing.
			if (alignment == 0) {
				c.drawText(selectionCommand.chart.label, textX, textY, paint);
			} else if (alignment == 2 || alignment == 3 || alignment == 4 || alignment == 5 || alignment == 6) {
				// relative to the translated origin
				c.drawText(selectionCommand.chart.label, textX - origin.x, textY - origin.y, paint);
			}
			break;
		}
		case 801: {
			// beveled frame: light and dark sides between the outer and the inset rectangle
			paint = new Paint();
			float frameX, frameY, frameWidth, frameHeight;
			if (!isVisible) {
				frameX = (float)selectionCommand.chart.minY;
				frameY = (float)selectionCommand.chart.minZ;
				frameWidth = (float)selectionCommand.chart.maxX;
				frameHeight = (float)selectionCommand.chart.maxY;
			} else {
				frameX = (float)((selectionCommand.chart.xValues[0] * (1 - progress)) + (selectionCommand.chart.xValues[1] * progress));
				frameY = (float)((selectionCommand.chart.yValues[0] * (1 - progress)) + (selectionCommand.chart.yValues[1] * progress));
				frameWidth = (float)((selectionCommand.chart.yScaled[0] * (1 - progress)) + (selectionCommand.chart.yScaled[1] * progress));
				frameHeight = (float)((selectionCommand.chart.zScaled[0] * (1 - progress)) + (selectionCommand.chart.zScaled[1] * progress));
			}
			RectF outer = new RectF(frameX, frameY, frameWidth + frameX, frameHeight + frameY);
			double angle = selectionCommand.chart.frameAngle;
			int bevel = selectionCommand.chart.bevelSize;
			int lightColor = selectionCommand.chart.lightColor;
			int lightAlpha = selectionCommand.chart.lightAlpha;
			int darkColor = selectionCommand.chart.darkColor;
			int darkAlpha = selectionCommand.chart.darkAlpha;
			PointF center = new PointF(outer.centerX(), outer.centerY());
			RectF inner = new RectF(outer);
			// The inner rectangle is inset by the bevel size, but never by more than half its
			// width or height.
			insetRect(inner, bevel, bevel);

			ArrayList<PointF> outerCorners = new ArrayList<PointF>();
			outerCorners.add(rotatePoint(new PointF(outer.left, outer.top), center, angle));
			outerCorners.add(rotatePoint(new PointF(outer.right, outer.top), center, angle));
			outerCorners.add(rotatePoint(new PointF(outer.right, outer.bottom), center, angle));
			outerCorners.add(rotatePoint(new PointF(outer.left, outer.bottom), center, angle));

			ArrayList<PointF> innerCorners = new ArrayList<PointF>();
			innerCorners.add(rotatePoint(new PointF(inner.left, inner.top), center, angle));
			innerCorners.add(rotatePoint(new PointF(inner.right, inner.top), center, angle));
			innerCorners.add(rotatePoint(new PointF(inner.right, inner.bottom), center, angle));
			innerCorners.add(rotatePoint(new PointF(inner.left, inner.bottom), center, angle));

			// The light side covers the left and top strips between the outer and inner
			// rectangles. The dark side covers the bottom and right strips. Both are turned by
			// frameAngle around the center.
			ArrayList<PointF> lightSide = new ArrayList<PointF>();
			lightSide.add(rotatePoint(new PointF(outer.left, outer.bottom), center, angle));
			lightSide.add(rotatePoint(new PointF(inner.left, inner.bottom), center, angle));
			lightSide.add(rotatePoint(new PointF(inner.left, inner.top), center, angle));
			lightSide.add(rotatePoint(new PointF(inner.right, inner.top), center, angle));
			lightSide.add(rotatePoint(new PointF(outer.right, outer.top), center, angle));
			lightSide.add(rotatePoint(new PointF(outer.left, outer.top), center, angle));
			// drawPolygon rebuilds the shared path, so each side must be filled before the next
			// polygon is built.
			drawPolygon(c, lightSide, false, false);
			paint.setARGB(lightAlpha, Color.red(lightColor), Color.green(lightColor), Color.blue(lightColor));
			paint.setStyle(Paint.Style.FILL);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);

			ArrayList<PointF> darkSide = new ArrayList<PointF>();
			darkSide.add(rotatePoint(new PointF(outer.left, outer.bottom), center, angle));
			darkSide.add(rotatePoint(new PointF(inner.left, inner.bottom), center, angle));
			darkSide.add(rotatePoint(new PointF(inner.right, inner.bottom), center, angle));
			darkSide.add(rotatePoint(new PointF(inner.right, inner.top), center, angle));
			darkSide.add(rotatePoint(new PointF(outer.right, outer.top), center, angle));
			darkSide.add(rotatePoint(new PointF(outer.right, outer.bottom), center, angle));
			drawPolygon(c, darkSide, false, false);
			paint.setARGB(darkAlpha, Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
			paint.setStyle(Paint.Style.FILL);
			drawPath2(c, path, paint);

			paint.setStyle(Paint.Style.STROKE);
			// The outlines are stroked with a pale gray at half the light alpha. Moving points on
			// straight edges by half a pixel keeps the one-pixel lines sharp.
			paint.setARGB(lightAlpha / 2, 230, 230, 230);
			paint.setStrokeWidth(1.0f);
			drawPolygon(c, outerCorners, true, true);
			drawPath2(c, path, paint);
			drawPolygon(c, innerCorners, true, true);
			drawPath2(c, path, paint);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Waits for drawLock, so a reset never runs in the middle of a draw pass. An interrupted wait
	 * restores the interrupt flag and still resets.
	 */
	public void reset() {
		/**
		 * Resets the renderer
		 * Postconditions
		 *		the path is reset
		 *		the paint is replaced with a new paint instance
		 *		all parameters are reset
	 	 */
	
		Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Reset start!");
		try {
			drawLock.acquire();
		} catch (InterruptedException e) {
			TaggedLog.ignore(e);
			Thread.currentThread().interrupt();
		}		
		paint = new Paint();
		path.reset();
		resetState();
		drawLock.release();

		Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Reset finished!");
	}

	
	/**
	 * drawCached draws elements of the current layer up to index newLimit - 1.
	 */
	public void setPageLimit(int newLimit) {
		/**
		 * Sets the number of elements of the current layer that are drawn
	 	 */
	

		pageLimit = newLimit;
	}

	public void setCurrentIndex(int newIndex) {
		/**
		 * Sets the index of the current layer
	 	 */
	

		currentIndex = newIndex;
	}

	public void setController(GraphViewerController newController) {
		/**
		 * Sets controller
		 * Postconditions
		 *		controller is set to the argument
	 	 */
	
		controller = newController;
	}

	/**
	 * Sets progress
	 * @param newProgress Progress
	 */
	public void setProgress(double newProgress) {
		progress = newProgress;
	}

	
	public void setForceRedraw(boolean value) {
		forceRedraw = value;
	}
	
	public void drawHighlight (Canvas c, GraphStyle info) {		
		/**
		 * Fills the path in white with the opacity of the specified graph style
		 * Preconditions
		 *    info is the specified graph style
	 	 */
	
		int r2 = 255, g2 = 255, b2 = 255;
		paint.setARGB(info.alpha, r2, g2, b2);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		drawPath2(c, path, paint);
	}

	public void drawGradientFill(Canvas c, GraphStyle info, RectF rect, float weight) {
		/**
		 * Fills the path with a gradient between the two colors of the graph style, scaled by weight
		 * Preconditions
		 *    info is the specified graph style
		 *    rect is the bounding rectangle of the filled shape
		 *    weight is the specified weight
	 	 */
	
		//light color to draw in
		int loColor = (int)(Color.red(info.gradientStartColor) * weight);
		int loColorGreen = (int)(Color.green(info.gradientStartColor) * weight);
		int loColorBlue = (int)(Color.blue(info.gradientStartColor) * weight);
		int loColorGradient = Color.argb(info.alpha, loColor, loColorGreen, loColorBlue);

		int hiColor = (int)(Color.red(info.gradientEndColor) * weight);
		int hiColorGreen = (int)(Color.green(info.gradientEndColor) * weight);
		int hiColorBlue = (int)(Color.blue(info.gradientEndColor) * weight);
		int hiColorGradient = Color.argb(info.endAlpha, hiColor, hiColorGreen, hiColorBlue);

		int gradientType = info.gradientType;
		if (gradientType == 9) {
			PointF focus = new PointF(rect.left + rect.width() * info.focusX / 100.0f, rect.top + rect.height() * info.focusY / 100.0f);
			int[] myColors = {loColorGradient, hiColorGradient, hiColorGradient};
			float[] myNumbers = {0, 0.5f, 1};
			RadialGradient endpoint0 = new RadialGradient(focus.x, focus.y, rect.width() * 2.0f, myColors, myNumbers, Shader.TileMode.REPEAT);
			paint.setShader(endpoint0);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint); 
		} else if (gradientType == 10) {
			PointF focus = new PointF(rect.left + rect.width() * info.focusX / 100.0f, rect.top + rect.height() * info.focusY / 100.0f);
			int angle = info.gradientAngle % 90;
			// diagonal is the angle of the rectangle's diagonal in degrees. The angle is taken
			// modulo 90 and scaled against it before two crossing gradients are drawn.
			double diagonal = Math.toDegrees(Math.atan(rect.height() / rect.width()));
			double offset = angle * diagonal / 45.0;
			ArrayList<PointF> gradientParameters = gradientEndpoints(rect, (int)(angle * 2 - offset + 90.0 + diagonal), focus);
			PointF start = gradientParameters.get(0);
			PointF end = gradientParameters.get(1);
			float middle = gradientParameters.get(2).x;
			int lightOpacity = info.alpha;
			// Alpha is rescaled as o / (510 - o) * 255. Example: 255 stays 255, and 128 becomes
			// about 85.
			int lightColor = Color.argb((int)(lightOpacity * 1.0f / (510 - lightOpacity) * 255.0f), loColor, loColorGreen, loColorBlue);
			int darkOpacity = info.endAlpha;
			int darkColor = Color.argb((int)(darkOpacity * 1.0f / (510 - darkOpacity) * 255.0f), hiColor, hiColorGreen, hiColorBlue);
			int[] myColors = {darkColor, lightColor, darkColor};
			float[] myNumbers = {0, middle, 1};
			LinearGradient gradient = new LinearGradient(start.x, start.y, end.x, end.y, myColors, myNumbers, Shader.TileMode.MIRROR);
			paint.setShader(gradient);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);

			// second gradient across the other diagonal with the same colors
			gradientParameters = gradientEndpoints(rect, (int)(offset + 90.0 - diagonal), focus);
			start = gradientParameters.get(0);
			end = gradientParameters.get(1);
			Color.argb(info.alpha / 2, loColor, loColorGreen, loColorBlue);
			Color.argb(info.endAlpha / 2, hiColor, hiColorGreen, hiColorBlue);
			gradient = new LinearGradient(start.x, start.y, end.x, end.y, myColors, myNumbers, Shader.TileMode.MIRROR);
			paint.setShader(gradient);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);
		} else if (gradientType == 14) {
			int focusX = info.focusX;
			int angle = info.gradientAngle;
			// For angles in the second and fourth quadrants, the horizontal focus is mirrored to
			// 100 - focusX.
			int position = angle > 90 && angle < 180 || angle > 270 ? 100 - focusX : focusX;
			PointF focus = new PointF(rect.left + rect.width() * position / 100.0f, rect.top + rect.height() * info.focusY / 100.0f);
			ArrayList<PointF> gradientParameters = gradientEndpoints(rect, info.lightAngle, focus);
			float middle = gradientParameters.get(2).x;
			int[] myColors = {hiColorGradient, loColorGradient, hiColorGradient};
			float[] myNumbers = {0, middle, 1};
			// Only the middle stop follows the focus. The gradient itself always runs along the
			// top edge from left to right.
			LinearGradient gradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top, myColors, myNumbers, Shader.TileMode.MIRROR);
			paint.setShader(gradient);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			drawPath2(c, path, paint);
		}
	}
	
	protected void drawPath2(Canvas c, Path p, Paint paint) {
		// in offscreen mode the path is drawn behind the existing content
		if(offscreen) { 
			// A new full-size bitmap is made for every draw in offscreen mode. It is then placed
			// under what is already on the canvas.
			Bitmap offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas tmp = new Canvas(offBitmap);
			tmp.drawPath(p, paint);
			// This transfer mode is set on the paint that was passed in and stays on it for any
			// later draw with that paint.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			c.drawBitmap(offBitmap, 0, 0, paint);
		} else {
			c.drawPath(p, paint);
		}
	}

	public float cross(PointF a, PointF b) {
		return ((a.x * b.y) - (a.y * b.x));
	}

	public double distance(PointF a, PointF b) {	
		return (Math.sqrt(((a.x-b.x)*(a.x-b.x)) + ((a.y-b.y)*(a.y-b.y))));
	}

	public void drawPolyline(Canvas c, ArrayList<PointF> aList, boolean isClosed, boolean isInset) { 
		/**
		 * Builds a polyline in the path
		 * Preconditions
		 *    c is the Canvas object on which the items will be drawn
		 *    aList is the list of points to be used to construct the polyline
		 * Postconditions
		 *		the path is reset and a series of connected lines is added to it
	 	 * Asserts
		 *		aList and c are non-null
	 	 */
	
		int i;
		int n = aList.size();

		// An empty list leaves the path untouched. It is not reset.
		if (n <= 0) { // check for empty list
			return;
		}	

		path.reset(); // clear

		// set the starting point to the first element in the list of points
		pathMoveTo(c, aList.get(0).x, aList.get(0).y, isClosed, isInset);
	
		for (i = 1; i < n; i++) { // add remaining elements
			pathLineTo(c, aList.get(i).x, aList.get(i).y, isClosed, isInset);
		}	
	}

	public void drawPolygon(Canvas c, ArrayList<PointF> polyPoints, boolean isClosed, boolean isInset) {
		/**
		 * Builds a closed polygon in the path
		 * Preconditions
		 *    c is the Canvas object on which the items will be drawn
		 *    polyPoints is the list of points to be used to construct the polygon
		 * Postconditions
		 *		the path is reset, a series of connected lines is added to it and the path is closed
		 *		if isClosed and isInset are set, points on horizontal or vertical edges are moved by 0.5
	 	 * Asserts
		 *		polyPoints and c are non-null
	 	 */
	
		int i;
		int n = polyPoints.size();

		// With fewer than three points the path is not reset, so it still holds the previous
		// shape.
		if (n < 3) { // fewer than three points
			return;
		}	

		path.reset(); // clear

		if (isClosed && isInset) {
			ArrayList<PointF> newList = new ArrayList<PointF>(); // make new list to hold new points

			for (i = 0; i <n; i++) {
				newList.add(polyPoints.get(i));
			}

			int j = n - 1;
			// j = i++ keeps j as the index before i, so each point is compared with both of its
			// neighbours.
			for (i = 0; i <n; j = i++) {
				int k = i + 1;
				if (k == n) {
					k = 0;
				}
				// A point sharing x with a neighbour lies on a vertical edge and moves half a
				// pixel in x. The same rule applies to y.
				if (polyPoints.get(i).x == polyPoints.get(j).x || polyPoints.get(i).x == polyPoints.get(k).x) {
					newList.get(i).x += 0.5;
				}
				if (polyPoints.get(i).y == polyPoints.get(j).y || polyPoints.get(i).y == polyPoints.get(k).y) {
					newList.get(i).y += 0.5;
				}
			}

			drawPolyline(c, newList, false, isInset);
		} else {
			drawPolyline(c, polyPoints, false, isInset);
		}
		path.close();
	}

	/**
	 * Draws through the cache bitmap. Layers before currentIndex are drawn into it once. A visible
	 * current layer is drawn on a snapshot that is thrown away afterwards. A layer that is not
	 * visible is drawn in pages up to pageLimit.
	 */
	public boolean drawCached(Canvas c) {
		// With no valid current layer, the bitmap cached so far is shown and nothing new is drawn.
		if (!isCurrentLayerVisible()) {
			if (cacheBitmap != null) {
				c.drawBitmap(cacheBitmap, new Matrix(), null);
			}
			return true;
		}
		// forceRedraw only counts for one check. It is cleared here so later frames go back to the
		// layer's own visible flag.
		forceRedraw = false;		
		if ((layers.get(currentIndex).animated) && ((progress <= 0) || (progress > 1))) {
			if (cacheBitmap != null) {
				c.drawBitmap(cacheBitmap, new Matrix(), null);
			}
			return false;
		}
		Bitmap screenCache = null; 
		if (cacheBitmap == null) {
			// The bitmap is made once and then kept. width and height must already be positive,
			// because resetState leaves them at -1.
			cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
		}		
		if(layers.get(currentIndex).animated) {
			// Carries on from the last cached layer, and from the element after lastDrawn within
			// it, so no earlier element is drawn onto the cache twice.
			int startIndex = cachedIndex <= -1 ? 0: cachedIndex;
			for(int i = startIndex; i < currentIndex; i++){				
				for(int j = (i == startIndex ? lastDrawn + 1 : 0); j < layers.get(i).elements.size(); j ++)
					drawCommand(layers.get(i).elements.get(j), cacheCanvas, layers.get(i).animated);
			}
			cachedIndex = currentIndex;
			lastDrawn = -1;
			// This copy holds only the settled layers. It is put back after the frame is shown, so
			// an animated layer is never baked into the cache.
			screenCache = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
			path.reset();
			paint = new Paint();
			for(int i = currentIndex; i < layers.size(); i++){
				for(int j = 0; j < layers.get(i).elements.size(); j ++)
					drawCommand(layers.get(i).elements.get(j), cacheCanvas, layers.get(i).animated);
			}
		} else {	
			if(cachedIndex ==-1){
				path.reset();
				paint = new Paint();
			}
			// Only elements up to pageLimit - 1 are drawn. lastDrawn then records where the next
			// page starts.
			for(int i = lastDrawn+1; i < layers.get(currentIndex).elements.size() && i < (pageLimit); i++){
				drawCommand(layers.get(currentIndex).elements.get(i), cacheCanvas, layers.get(currentIndex).animated);
			}
			cachedIndex = currentIndex;
			lastDrawn = pageLimit - 1;
		}
		c.drawBitmap(cacheBitmap, new Matrix(), null);
		// Swaps the snapshot back in as the cache and points cacheCanvas at it, so the next frame
		// starts without the animated content.
		if(layers.get(currentIndex).animated && screenCache != null ) {
			cacheBitmap = screenCache.copy(Bitmap.Config.ARGB_8888, true);
			cacheCanvas.setBitmap(cacheBitmap);
		}

		return true;

	}
	
	public RectF expandRect(RectF r, float x, float y) {
		/**
		 * Expands the argument rectangle by the horizontal and vertical amounts on each side
		 * Postconditions
		 *		r is changed and returned
	 	 */	
	
		r.left   -= x;
		r.top    -= y;
		r.right  += x;
		r.bottom += y;
		return r;
	}
		
	public ArrayList<PointF> offsetCorner(PointF qPrev, PointF q, PointF qNext, double r) {
		/**
		 * Calculates the corner q offset by distance r
		 * Preconditions
		 *    qPrev, q, qNext describe the corner and r the offset distance
		 * Postconditions
		 *		qPrev, q, and qNext are not changed
		 *		returns two points: the offset point and the point on the line <q,qNext> it belongs to
	 	 */

		// create vector defined by qPrev, q, qNext
		PointF v1 = new PointF(qPrev.x-q.x, qPrev.y-q.y);
		PointF v2 = new PointF(qNext.x-q.x,qNext.y-q.y);

		// calculate the normal of v1 and v2
		float v1Length = (float)Math.sqrt(lengthSquared(v1));
		float v2Length = (float)Math.sqrt(lengthSquared(v2));
		PointF v1Norm = new PointF(v1.x / v1Length, v1.y / v1Length);
		PointF v2Norm = new PointF(v2.x / v2Length, v2.y / v2Length);

		double base, divisor;

		// When both unit vectors have nearly the same x, the y equation is solved instead, so the
		// divisor does not vanish.
		if (Math.abs(v1Norm.x - v2Norm.x) < 0.01) {
			base = r*(v1Norm.x + v2Norm.x);
			divisor = (v1Norm.y - v2Norm.y);
		} else {
			base = r*(v1Norm.y + v2Norm.y);
			divisor = (v2Norm.x - v1Norm.x);
		}

		// t is the distance from q along <q,qNext> to the foot of the offset point. The first
		// returned point is moved by r to the left of that edge.
		double t = base / divisor;

		PointF a1, a2;
		a1 = new PointF(0,0);
		a2 = new PointF(0,0);

		// find point B, the point on the line <q,qNext>
		a1.x = (float)(q.x + (t * v2Norm.x));
		a1.y = (float)(q.y + (t * v2Norm.y));

		// find point C, moved from B by r perpendicular to the line
		a2.x = (float)(a1.x + (-r * v2Norm.y));
		a2.y = (float)(a1.y + (r * v2Norm.x));

		ArrayList<PointF> cList = new ArrayList<PointF>();
		cList.add(a2); // c
		cList.add(a1); // b

		return cList;
	}
	
	public MinDistanceResult computeInsetDistance(ArrayList<PointF> Q, double r) {
		/**
		 * Finds the maximum distance by which a polygon can be inset
		 * Triangles use twice their signed area divided by the perimeter,
		 * other polygons the smallest limit found at their corners
		 * Postconditions
		 *		Q is not changed
		 *		the returned distance is 1E10 if no limit was found
	 	 */

		boolean found = false;
		double minDistance = 1E10, tmpDistance;

		int i, size = Q.size();

		if (size == 3) {
			double perimeter = distance(Q.get(0), Q.get(1)) + distance(Q.get(1), Q.get(2)) + distance(Q.get(2), Q.get(0));
			double area = triangleArea(Q.get(0), Q.get(1), Q.get(2));
			// triangleArea returns twice the signed area, and twice the area over the perimeter is
			// the inradius. Example: a 3-4-5 triangle gives 12 / 12 = 1. Clockwise winding gives a
			// negative value.
			minDistance = area/perimeter;
			found = true;
		} else {
			for(i = 0; i < size; i ++) {
				PointF qTmp = Q.get(i);
				PointF qPrev = Q.get((i + size - 1) % size);
				PointF qNext = Q.get((i + 1)  % size);
				PointF rNext = Q.get((i + 2) % size);

				PointF aList = new PointF(qPrev.x-qTmp.x,qPrev.y-qTmp.y);
				PointF bList = new PointF(qNext.x-qTmp.x,qNext.y-qTmp.y);
				PointF cList = new PointF(-bList.x, -bList.y);
				PointF dList = new PointF(rNext.x-qNext.x,rNext.y-qNext.y);
				TangentResult tmpTangentResult;
				MinDistanceResult tmpOffsetResult;
				// The sign of the cross product picks the corner kind. Corners below 0.01 are
				// handled with the tangent circle, and only when the next corner also turns that
				// way. Corners above 0.01 use the limit of the part seen from that corner. Nearly
				// straight corners add no limit.
				if (cross(aList, bList) < 0.01) {
					double rV = cross(cList,dList);
					if(rV < 0.01) {
						PointF a2 = new PointF(0,0);
						tmpTangentResult = computeTangentPoint(qPrev,qTmp,qNext,rNext,a2,0);
						tmpDistance = tmpTangentResult.value;
						if(tmpTangentResult.valid) {
							found = true;
							if(minDistance > tmpDistance){
								minDistance = tmpDistance;
							}
						}
					}
				} else if (cross(aList, bList) > 0.01) {
					tmpOffsetResult = computeOffsetLimit(computeCornerPoints(Q, i), 0);
					tmpDistance = tmpOffsetResult.distance;					
					if(tmpOffsetResult.valid) {
						found = true;
						if(minDistance > tmpDistance) {
							minDistance = tmpDistance;
						}
					}
				}
			}
		}
		MinDistanceResult newResult = new MinDistanceResult(found, minDistance);
		return newResult;
	}

	public TangentResult computeTangentPoint(PointF q1, PointF q2, PointF q3, PointF q4, PointF a2, double r) {
		/**
		 * Finds the center a2 and the radius of the circle touching the lines <q1,q2>, <q2,q3> and <q3,q4>
		 * Preconditions
		 *		q1, q2, q3, and q4 are PointF objects in sequence
		 * Postconditions
		 *		a2 is set to the center
		 *		q1, q2, q3 and q4 remain unchanged
		 *		the result is not valid if q1, q2 and q3 are collinear and <q1,q2> is parallel to <q3,q4>
	 	 */

		double s;
		PointF a = new PointF(q2.x-q1.x,q2.y-q1.y);
		PointF b = new PointF(q4.x-q3.x,q4.y-q3.y);

		PointF aList = new PointF(q3.x-q2.x,q3.y-q2.y);			
		double aListLength = Math.sqrt(lengthSquared(aList));

		double d = cross(a, b);

		// check if the outer lines intersect
		if (d > 0.01 || d < -0.01) {
			PointF tmpPoint = intersectSegments(q1,q2,q3,q4, new PointF(0,0), false).point;
			
			double U = distance(q2, tmpPoint);
			double V = distance(q3,tmpPoint);
			if (d < -0.01) { // incircle of the triangle q2, q3, intersection point
				s = aListLength + U + V;
				// The incenter is the vertices weighted by the lengths of the sides facing them.
				// The radius is again twice the area over the perimeter.
				a2.x = (float)((q2.x * V + q3.x * U + tmpPoint.x * aListLength) / s);
				a2.y = (float)((q2.y * V + U * q3.y + aListLength * tmpPoint.y) / s);
				r = triangleArea(q2, q3, tmpPoint) / s;
			} else {
				s = U + V - aListLength;

				// When the excircle perimeter term is close to zero, the formula is not used. The
				// center is placed on the normal at whichever end point lies on a straight
				// continuation.
				if (s < 0.01) { // degenerate triangle
					if (Math.abs(cross(a,aList)) < 0.01) {
						float length = (float)aListLength;
						PointF c = new PointF(-aList.x / length, -aList.y / length);
						float bLength = (float)Math.sqrt(lengthSquared(b));
						PointF maxInset = new PointF(b.x / bLength, b.y / bLength);
						r = (c.y - maxInset.y) * aListLength / (c.x + maxInset.x);
						a2.x = (float)(q2.x + c.y * r);
						a2.y = (float)(q2.y + -c.x * r);
					} else {
						float length = (float)aListLength;
						PointF c = new PointF(aList.x / length, aList.y / length);
						float aLength = (float)length(a);
						PointF maxInset = new PointF(-a.x / aLength, -a.y / aLength);
						r = (maxInset.y - c.y) * aListLength / (maxInset.x + c.x);
						a2.x = (float)(q3.x + -c.y * r);
						a2.y = (float)(q3.y + c.x * r);
					}
					return new TangentResult(r, true, a2);
				}
				// excircle opposite the intersection point
				a2.x = (float)((q2.x * V + q3.x * U - tmpPoint.x * aListLength) / s);
				a2.y = (float)((q2.y * V + U * q3.y - aListLength * tmpPoint.y) / s);			
				r = triangleArea(q2, tmpPoint, q3) / s;
			}
		} else {
			// With all three lines parallel and q1, q2 and q3 in line, no circle can touch all of
			// them, so the result is marked not valid.
			if (Math.abs(cross(a, aList)) < 0.01) { //check if q1, q2, and q3 are collinear
				return new TangentResult(0, false, a2);
			}

			// the outer lines are parallel: the center lies halfway between them
			float v1Magnitude = (float)Math.sqrt(lengthSquared(a));
			PointF v1Normalized = new PointF(-a.x / v1Magnitude, -a.y / v1Magnitude);
			a2.x = (float)((q2.x + q3.x + v1Normalized.x * aListLength) / 2.0);
			a2.y = (float)((q2.y + q3.y + aListLength * v1Normalized.y) / 2.0);
			// Half of the signed distance between the parallel lines is the radius.
			r = cross(aList, v1Normalized) / 2.0f;
		}
		return new TangentResult(r, true, a2);
	}
	

	ArrayList<PointF> buildShapePoints(int type, PointF center, float size) {
		ArrayList<PointF> points = new ArrayList<PointF>();
		// Type 4 has an empty template, so it is built directly as a square with half-side size.
		if (type == 4) {
			points.add(new PointF(center.x - size, center.y - size));
			points.add(new PointF(center.x + size, center.y - size));
			points.add(new PointF(center.x + size, center.y + size));
			points.add(new PointF(center.x - size, center.y + size));
			return points;
		}

		double[] templatePoints = getShapeTemplate(type);
		int numPoints = templatePoints.length / 2;
		int i;
		for (i = 0; i < numPoints; i++) {
			int offset = i * 2;
			// Template values are percent of size. Example: size 10 and template -100 put the
			// point 10 left of the center.
			float x = (float)((double)size * templatePoints[offset] / 100.0 + center.x);
			float y = (float)((double)size * templatePoints[offset + 1] / 100.0 + center.y);
			points.add(new PointF(x,y));
		}
		return points;
	
	}

	double[] getShapeTemplate(int type) {
		// type must be from 0 to 10, the number of templates minus one.
		return SHAPE_TEMPLATES[type];
	}

	public MinDistanceResult computeOffsetLimit(ArrayList<PointF> Q, double r) {
		/**
		 * Finds the maximum inset distance at the corner formed by the first edge and the closing edge of Q
		 * Preconditions
		 *		Q is an ArrayList of 3 or more points
		 * Postconditions
		 *		all points in Q are unchanged
	 	 */

		boolean found = false;
		int i, size;

		double minValue, tmpValue;

		minValue = 1E10; // large value

		size = Q.size();
		if (size == 3) {
			return computeInsetDistance(Q, r);
		}

		PointF v1, v2, v3, v1Inverse, v3Inverse, tmpPoint, A, B, a2;
		PointF qLast = Q.get(size-1);

		// v1 is a vector defined by q0 and q1 
		v1 = new PointF(Q.get(1).x-Q.get(0).x,Q.get(1).y-Q.get(0).y);
		v1Inverse = new PointF(-v1.x, -v1.y);
		// v3 is vector q0 - qn
		v3 = new PointF(qLast.x-Q.get(0).x,qLast.y-Q.get(0).y);
		v3Inverse = new PointF(-v3.x, -v3.y);		
		
		IntersectionResult tmpIntersection;
		TangentResult tmpTangentResult;
		
		for (i = 2; i < size; i++) {
			// v2 is vector q(i-1) to q(i)
			v2 = new PointF(Q.get(i).x-Q.get(i-1).x, Q.get(i).y-Q.get(i-1).y );
			if (cross(v1Inverse, v2) < -0.01) { // against the edge q0 to q1
				tmpIntersection = intersectSegments(Q.get(0), Q.get(1), Q.get(i-1), Q.get(i), new PointF(0,0), false);
				tmpPoint = tmpIntersection.point;
				// Only crossings ahead of q0 in the edge's own direction are counted.
				if (tmpIntersection.type > 0 && dot(v1, new PointF(tmpPoint.x-Q.get(0).x,tmpPoint.y-Q.get(0).y)) > 0.01) {
					B = new PointF(tmpPoint.x + v2.x, tmpPoint.y + v2.y);			
					tmpTangentResult = computeTangentPoint(qLast, Q.get(0), tmpPoint, B, new PointF(0,0), 0);
					a2 = tmpTangentResult.point;
					tmpValue = tmpTangentResult.value;

					if (tmpTangentResult.valid) {
						// only if the center is within the angle is it valid
						if (tmpValue < minValue && isWithinAngle(a2, Q.get(i - 2), Q.get(i-1), Q.get(i), Q.get((i+1) % size))) {							
							minValue = tmpValue;
						}								
						found = true;
					}
				}
			} else if (cross(v3Inverse, v2) < -0.01) { // against the edge q0 to qn
				tmpIntersection = intersectSegments(Q.get(0), qLast, Q.get(i-1), Q.get(i), new PointF(0,0), false);
				tmpPoint = tmpIntersection.point;
				if (tmpIntersection.type > 0 && dot(v3, new PointF(tmpPoint.x-Q.get(0).x,tmpPoint.y-Q.get(0).y)) > 0.01) {
					A = new PointF(tmpPoint.x - v2.x, tmpPoint.y - v2.y);		
					tmpTangentResult = computeTangentPoint(A, tmpPoint, Q.get(0), Q.get(1), new PointF(0,0), 0);
					a2 = tmpTangentResult.point;
					tmpValue = tmpTangentResult.value;
					// only if the center is within the angle is it valid
					if (tmpTangentResult.valid) {
						if (tmpValue < minValue && isWithinAngle(a2, Q.get(i - 2), Q.get(i-1), Q.get(i), Q.get((i+1) % size))) {
							minValue = tmpValue;
						}	
						found = true;
					}
				}
			}
		}	
		return new MinDistanceResult(found, minValue);
	}
	
	public float triangleArea(PointF a1, PointF a2, PointF a3) {
		/**
		 * Finds twice the signed area of a triangle constructed from 3 PointF objects
		 * Preconditions
		 *    a1, a2, and a3 are points
		 * Postconditions
		 *		a1, a2, and a3 are not changed
	 	 */
	
		return cross(a1, a2) + cross(a2, a3) + cross(a3, a1);
	}

	public RectF insetRect(RectF r, float x, float y)
	{
		/**
		 * Returns the argument rectangle inset by the horizontal and vertical amounts
		 * The inset is limited to half of the width and height
		 * Postconditions
		 *		r is changed and returned
	 	 */	
	
		//negative values of inset
		float newX = -x, newY = -y;	
		// The inset is limited so that the sides cannot cross. Example: width 10 and x 8 give an
		// inset of 5 on each side, so the width becomes 0.
		if(x*2 > r.width())
			newX= -(r.width()/2.0f);
		if(y*2 > r.height())
			newY= -(r.height()/2.0f);				
		return expandRect(r, newX, newY);
	}
	
	public ArrayList<PointF> computeCornerPoints(ArrayList<PointF> Q, int i) {
		/**
		 * Returns the part of the polygon Q seen from the corner i:
		 * the corner, the point where the extended previous edge meets the polygon,
		 * the following vertices and the point where the extended next edge meets the polygon
	 	 */
		
		ArrayList<PointF> returnPoints = new ArrayList<PointF>();
		
		int size = Q.size();
		int j, k, j1, k1, m1;

		PointF PointA, PointB, end1, Contact2, v1, vj, vk;

		j = (i+size-1) % size;
		k = (i+1) % size;
		PointA = Q.get(j);
		PointB = Q.get(k);

		end1 = new PointF(0,0);
		v1 = new PointF(Q.get(i).x-Q.get(j).x, Q.get(i).y-Q.get(j).y);

		k1 = (i+2) % size;
		while (true) {
			// If the previous edge, extended, meets no edge, the walk stops at index 0 and end1
			// stays at (0, 0).
			if (k1 == i) {
				k1 = 0;
				break;
			}
			j1 = k1-1;
			if(j1 < 0)
				j1 += size;
			vj = new PointF(Q.get(j1).x-Q.get(i).x,  Q.get(j1).y-Q.get(i).y);
			vk = new PointF(Q.get(k1).x-Q.get(i).x,  Q.get(k1).y-Q.get(i).y);
			
			// the extended previous edge crosses the edge <j1,k1>
			if(cross(v1,vj) < 0.01 && cross(v1,vk) > 0.01) {
				end1 = intersectSegments(PointA, Q.get(i), Q.get(j1), Q.get(k1), end1, false).point;
				break;
			}
			k1 = (k1+1) % size;
		}

		Contact2 = new PointF(0,0);
		v1 = new PointF(Q.get(i).x-Q.get(k).x, Q.get(i).y-Q.get(k).y);

		m1 = (i + size - 2) % size;

		while (true) {
			if (m1 == i) {
				m1 = 0;
				break;
			}
			j1 = m1+1;
			if(j1 >= size)
				j1-=size;
			vj = new PointF(Q.get(j1).x-Q.get(i).x, Q.get(j1).y-Q.get(i).y);
			vk = new PointF(Q.get(m1).x-Q.get(i).x, Q.get(m1).y-Q.get(i).y);

			// the extended next edge crosses the edge <m1,j1>
			if(cross(v1,vj) > -0.01 && cross(v1,vk) < -0.01) {
				Contact2 = intersectSegments(PointB, Q.get(i), Q.get(j1), Q.get(m1), Contact2, false).point;
				break;
			}

			m1-=1;
			m1 = (m1+size) % size;
		}

		returnPoints.add(Q.get(i));
		returnPoints.add(end1);

		// Collects the vertices from k1 onward, wrapping around, until m1 is reached. Then the
		// second contact point is added.
		while (true) {
			returnPoints.add(Q.get(k1));
			if(k1 == m1) {
				returnPoints.add(Contact2);
				return returnPoints;
			}
			k1 +=1;
			k1 %= size;
		}
	}

}
