/*
 * Holds one overlay region as a type code plus a flat list of numbers, and paints it as a
 * two-pixel white outline. draw returns at once unless the state is one of three codes. It then
 * builds a path for the type: polygon, rectangle, circle with a colored ring, ring sector, pie
 * slice, or a band between two arcs offset vertically; other types paint nothing. getCenter reads
 * the same list to pick an anchor point, and equals and hashCode compare every field.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class Shape {	
	protected int type = 0;
	/**
	 * Flat numbers whose count and meaning depend on type. The list passed in is stored as is, so
	 * later changes to it alter the drawing.
	 */
	protected ArrayList<Double> points = null;
	private int owner = 0;
	private int sequence = 0;
	private int state = 0;
	private boolean selected = false;
	/**
	 * Read only by the circle type, for its outer ring.
	 */
	private int color = 0;

	/**
	 * Every new shape starts unselected.
	 */
	public Shape(ArrayList<Double> points, int type, int sequence, int state, int owner, int color) {
		this.type = type;
		this.points = points;

		this.owner = owner;
		this.sequence = sequence;
		this.state = state;

		this.selected = false;
		this.color = color;
	}

	public void draw(Canvas canvas){
		// only shapes in one of the visible states are painted
		boolean canDraw = (state == 286 || state == 259 || state == 341);
		if(!canDraw)
			return;

		Path path = new Path();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int type = getType();
		ArrayList<Double> points = getPoints();
		switch (type) {
		// POLYGON
		case 6:
		{
			// Values alternate x and y, so a list of 6 gives 3 vertices and an odd trailing value
			// is dropped. close joins the last vertex to the first; e.g. (0,0),(10,0),(10,10)
			// outlines a triangle.
			int size = points.size();
			size = size/2;
			path.moveTo(points.get(0).floatValue(), points.get(1).floatValue());
			for(int i = 1; i < size; i++){
				path.lineTo(points.get(i*2).floatValue(), points.get(i*2+1).floatValue());
			}
			path.close();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);

		}
		break;

		case 7: {
			// Values are left, top, right, bottom; intValue truncates, so 10.9 becomes 10.
			int left = points.get(0).intValue();
			int top = points.get(1).intValue();
			int right = points.get(2).intValue();
			int bottom = points.get(3).intValue();
			path.addRect(left, top, right, bottom, Path.Direction.CCW);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
		break;

		case 100: {			
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			float r = points.get(2).floatValue();
			path.addCircle(cx, cy, r, Path.Direction.CCW);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);		
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);	

			// Reuses the stroked paint with the shape's red, green and blue at full alpha. The
			// circle drawn is 2 units larger, so a colored ring sits outside the white one.
			paint.setARGB(0xFF, Color.red(this.color), Color.green(this.color), Color.blue(this.color));			
			canvas.drawCircle(cx, cy, r + 2, paint); //border
		}
		break;	

		case 101: {

			// Values are center x and y, inner radius, outer radius, then start and end angles in
			// radians.
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			float r1 = points.get(2).floatValue();
			float r2 = points.get(3).floatValue();
			float arcStart = points.get(4).floatValue();
			float arcEnd = points.get(5).floatValue(); 
			
			RectF rects = new RectF(cx-r2, cy-r2, cx+r2, cy+r2);  
			// arcTo takes degrees, so the radian angles are converted; e.g. start 0 and end π/2
			// give a 90 degree sweep from 0.
			float sweepAngle = (float) Math.toDegrees(arcEnd - arcStart);
			float startAngle = (float) Math.toDegrees(arcStart);
			
			path.arcTo(rects, startAngle, sweepAngle);				
			// Steps inward along the end angle to the inner circle. That circle's arc is then
			// swept backwards to the start angle, and close draws the last side back to the outer
			// arc.
			path.lineTo((float)(cx + r1*Math.cos(arcEnd)), (float)(cy + r1*Math.sin(arcEnd)));

			rects = new RectF(cx-r1, cy-r1, cx+r1, cy+r1);  
			startAngle = (float) Math.toDegrees(arcEnd);
			sweepAngle = -(float) Math.toDegrees(arcEnd - arcStart);
			path.arcTo(rects, startAngle, sweepAngle);
			path.close();
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);		
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
		break;	
		
		case 102: {

			// Values start with center x and y, radius, then start and end angles in radians.
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			float r0 = points.get(2).floatValue();
			float arcStart = points.get(3).floatValue();
			float arcEnd = points.get(4).floatValue(); 
			float z = points.get(5).floatValue();
			
			RectF rects = new RectF(cx-r0, cy-r0, cx+r0, cy+r0);  
			float sweepAngle = (float) Math.toDegrees(arcEnd - arcStart);
			float startAngle = (float) Math.toDegrees(arcStart);
			
			path.arcTo(rects, startAngle, sweepAngle);				
			// Returning to the center and closing makes a wedge; e.g. start 0 and end π/2 outline
			// a quarter circle.
			path.lineTo(cx, cy);

			path.close();
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);		
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
		break;	
		
		
		case 103: {

			// Values are center x and y, radius, start and end angles in radians, then a vertical
			// offset d.
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			float r0 = points.get(2).floatValue();
			float arcStart = points.get(3).floatValue();
			float arcEnd = points.get(4).floatValue(); 
			float d = points.get(5).floatValue();
			float z = points.get(6).floatValue();
			
			RectF rects = new RectF(cx-r0, cy-r0, cx+r0, cy+r0);  
			float sweepAngle = (float) Math.toDegrees(arcEnd - arcStart);
			float startAngle = (float) Math.toDegrees(arcStart);
			
			path.arcTo(rects, startAngle, sweepAngle);				
			// Moves straight up by d from the arc end to the same angle on a copy of the circle
			// raised by d. That copy's arc runs backwards to the start angle, and close adds the
			// matching vertical side.
			path.lineTo((float)(cx + r0*Math.cos(arcEnd)), (float)(cy + r0*Math.sin(arcEnd)-d));

			rects = new RectF(cx-r0, cy-d-r0, cx+r0, cy-d+r0);  
			startAngle = (float) Math.toDegrees(arcEnd);
			sweepAngle = -(float) Math.toDegrees(arcEnd - arcStart);
			path.arcTo(rects, startAngle, sweepAngle);
			path.close();
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);		
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
		break;	

		default: 
			break;
		}			
	}

	// Region relative points
	public ArrayList<Double> getPoints(){
		return points;
	}

	//point relative center
	public PointF getCenter(){
		// Stays (0,0) for types without a case.
		PointF position = new PointF(0f, 0f);
		int type = getType();
		ArrayList<Double> points = getPoints();
		switch (type) {
		// POLYGON
		case 6: {
			int size = points.size();
			size = size/2;
			// Uses the midpoint of the vertices' bounding box, not their average; e.g.
			// (0,0),(10,0),(10,10) gives a box from 0 to 10 on both axes and center (5,5).
			RectF rect = new RectF(
					points.get(0).floatValue(), points.get(1).floatValue(),
					points.get(0).floatValue(), points.get(1).floatValue());
			for(int i = 1; i < size; i++){
				if(points.get(i*2).floatValue() > rect.right)
					rect.right = points.get(i*2).floatValue();
				if(points.get(i*2).floatValue() < rect.left)
					rect.left = points.get(i*2).floatValue();
				if(points.get(i*2+1).floatValue() > rect.bottom)
					rect.bottom = points.get(i*2+1).floatValue();
				if(points.get(i*2+1).floatValue() < rect.top)
					rect.top = points.get(i*2+1).floatValue();
			}
			position.x = rect.centerX();
			position.y = rect.centerY();			
		}
		break;

		case 7: {
			RectF rect = new RectF(points.get(0).intValue(), points.get(1).intValue(), points.get(2).intValue(), points.get(3).intValue());
			position.x = rect.centerX();
			position.y = rect.centerY();			
		}
		break;	

		// CIRCLE
		case 100: {
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			position.x = cx;
			position.y = cy;	
        }
		break;
		
		case 101: {
			double startAngle = points.get(4).doubleValue();
			double endAngle = points.get(5).doubleValue(); 
			// Takes the mean angle and mean radius; e.g. radii 10 and 20 with angles 0 and π/2
			// give radius 15 at π/4, about (10.6, 10.6) from the center.
			double mitAngle = (startAngle + endAngle) / 2;
			double midRadius = (points.get(2).doubleValue() + points.get(3).doubleValue()) /2; 
			float dx = (float) (midRadius * Math.cos(mitAngle));
			float dy = (float) (midRadius * Math.sin(mitAngle));
			position.x = points.get(0).floatValue() + dx;
			position.y = points.get(1).floatValue() + dy;	
        }
		break;
		
		case 102: {
			double startAngle = points.get(3).doubleValue();
			double endAngle = points.get(4).doubleValue(); 
			double mitAngle = (startAngle + endAngle) / 2;
			// Goes half the radius along the middle angle; e.g. radius 20 with angles 0 and π/2
			// lands about (7.07, 7.07) from the center.
			double halfRadius = (points.get(2).doubleValue()) /2;
			float dx = (float) (halfRadius * Math.cos(mitAngle));
			float dy = (float) (halfRadius * Math.sin(mitAngle));
			position.x = points.get(0).floatValue() + dx;
			position.y = points.get(1).floatValue() + dy;	
        }
		break;
		
		case 103: {
			// Returns the circle center, ignoring the angles and the offset.
			float cx = points.get(0).floatValue();
			float cy = points.get(1).floatValue(); 
			position.x = cx;
			position.y = cy;	

        }
		break;
		default: {
		};
		}
		return position;
	}

	public int getType() {
		return type;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Shape shape = (Shape) o;

		if (owner != shape.owner) return false;
		if (sequence != shape.sequence) return false;
		if (state != shape.state) return false;
		if (color != shape.color) return false;
		if (selected != shape.selected) return false;
		if (type != shape.type) return false;
		return !(points != null ? !points.equals(shape.points) : shape.points != null);

	}

	/**
	 * Affects equality and hash but not drawing, since draw never reads this flag.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int hashCode() {
		// Folds the same fields as equals using the multiply-by-31 pattern, so equal shapes get
		// equal hashes.
		int result = owner;
		result = 31 * result + sequence;
		result = 31 * result + state;
		result = 31 * result + color;
		result = 31 * result + (selected ? 1 : 0);
		result = 31 * result + (points != null ? points.hashCode() : 0);
		result = 31 * result + type;
		return result;
	}
}
