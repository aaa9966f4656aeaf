/*
 * Draws a border with a separate width, colour and integer style code for each side, over an
 * optional inner drawable that fills the same bounds. Widths come from the explicit fields when
 * overrideWidths or fixedWidths is set, and otherwise from the style through computeStyleWidth.
 * draw() paints the inner drawable first. It then draws each side either as a filled mitred
 * trapezoid through drawCorners or as stroked lines through drawSide. Last, it strokes hairline
 * diagonals between filled neighbours that share a colour. The paint and path fields are reused
 * scratch objects that each helper reconfigures before use.
 */
package app.routing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BorderDrawable extends Drawable {
    private enum Side {
        Left, Top, Right, Bottom
    }
    /**
     * Uses the same table as computeStyleWidth: style 1 gives 2, styles 3, 4 and 7 give 1, styles
     * 5 and 6 give 3, and any other code, 0 included, gives 0.
     */
    public static int widthForStyle(int style) {
        float ret = 0;
        switch (style) {
        case 1: ret = 2; break;
        case 7: ret = 1; break;
        case 3:
        case 4: ret = 1; break;
        case 5:
        case 6: ret = 3; break;
        }
        
        return (int)ret;
    }
	/**
	 * Explicit widths, read only when overrideWidths or fixedWidths is set; drawCorners also
	 * writes the effective widths back into these fields.
	 */
	private int leftWidth = 0;
	private int rightWidth = 0;
	private int leftColor = Color.BLACK;
	private int rightColor = Color.BLACK;
	private int topWidth = 0;
	private int bottomWidth = 0;
	private int topColor = Color.BLACK;
	private int bottomColor = Color.BLACK;
    
    /**
     * Internal style codes: 0 draws nothing, 1, 5 and 7 are solid, 3 and 4 are dashed, 6 is
     * double, and other values draw nothing; setStyles maps into this range, while the single
     * setters and setRawStyles store values as given.
     */
    private int topStyle = 0;
    private int bottomStyle = 0;
    private int leftStyle = 0;
    private int rightStyle = 0;
    
    /**
     * overrideWidths selects the explicit widths, fills every side as a polygon whatever its
     * style, and keeps draw() going even when all widths are zero; fixedWidths only switches the
     * width source.
     */
    private boolean overrideWidths = false;
    private boolean fixedWidths = false;
    
    private Drawable innerDrawable = null;
    private Paint paint = new Paint();
    private Rect bounds = new Rect();
    private Path path = new Path();
    
    private Context context;
    
    public BorderDrawable(Context ctx) {
        this(null, ctx);
    }
    
    public BorderDrawable(Drawable inner, Context ctx)
    {
    	innerDrawable = inner;
    	context = ctx;
    }
    
    // Maps an external border style code to the internal style code
    public static int convertStyle(int htmlStyle)
    {
    	// For example, 2 becomes 3, which drawSegment dashes 5 on and 5 off, and 4 becomes 6,
    	// which is double; 1 stays 1, and any unlisted code becomes 0, so that side draws nothing.
    	switch (htmlStyle) {
    	case 1: 
    		htmlStyle = 1;
    		break;
    	case 2:
    		htmlStyle = 3;
    		break;
    	case 3:
    		htmlStyle = 4;
    		break;
    	case 4:
    		htmlStyle = 6;
    		break;
    	default:
    		htmlStyle = 0;
    	}
    	
    	return htmlStyle;
    }
    
    /**
     * Strokes one side for the non-filled styles. (l,t,r,b) runs along the side: for style 6 it
     * sits half a unit inside the outer edge, otherwise on the centre of the band. (l2,t2,r2,b2)
     * is used only by style 6: half a unit inside the inner edge, with its ends inset by the
     * neighbouring widths minus one. Example: with bounds.left 0 and a left width of 3, a double
     * border gives lines at x 0.5 and 2.5, while a dashed border of width 2 gives one stroke
     * centred at x 1.
     */
    private void drawSide(Canvas c, Side side)
    {
        int style;
        int width;
        int color;
        
        float l, t, r, b, l2, r2, t2, b2;
        
        switch (side) {
        case Left:
            width = getLeftWidth();
            style = leftStyle;
            color = leftColor;
            
            l2 = bounds.left + getLeftWidth() - 0.5f;
            l = bounds.left + (style == 6 ? 0.5f : 0.5f * getLeftWidth());
            
            t = bounds.top;
            t2 = bounds.top + getTopWidth() - 1;
            
            b2 = bounds.bottom - getBottomWidth() + 1;
            b = bounds.bottom;
            
            r = l;
            r2 = l2;
            
            break;
        case Right:
            width = getRightWidth();
            style = rightStyle;
            color = rightColor;
            
            r = bounds.right - (style == 6 ? 0.5f : 0.5f * getRightWidth());
            l = r;
            l2 = r2 = bounds.right - getRightWidth() + 0.5f;
            
            t = bounds.top;
            t2 = bounds.top + getTopWidth() - 1;
            
            b2 = bounds.bottom - getBottomWidth() + 1;
            b = bounds.bottom;
            
            break;
        case Top:
            width = getTopWidth();
            style = topStyle;
            color = topColor;
            
            t = bounds.top + (style == 6 ? 0.5f : 0.5f * getTopWidth());
            b = t;
            
            l = bounds.left;
            l2 = bounds.left + getLeftWidth() - 1;
            
            t2 = bounds.top + getTopWidth() - 0.5f;
            b2 = t2;
            
            r = bounds.right;
            r2 = bounds.right - getRightWidth() + 1;
            
            break;
        case Bottom:
            width = getBottomWidth();
            style = bottomStyle;
            color = bottomColor;
            
            b = bounds.bottom - (style == 6 ? 0.5f : 0.5f * getBottomWidth());
            
            l = bounds.left;
            t = b;
            t2 = b2 = bounds.bottom - getBottomWidth() + 0.5f;
            l2 = bounds.left + getLeftWidth() - 1;
            
            r = bounds.right;
            r2 = bounds.right - getRightWidth() + 1;
            
            break;
        // Java requires every local to be definitely assigned after the switch, so this branch
        // zeroes them.
        default: 
            style = 0;
            width = 0;
            color = 0;
            l = t = r = b = l2 = r2 = t2 = b2 = 0;
            break;
        }
        
        // A double border ignores the side width and draws two 1-unit lines.
        if (style == 6) {
            // double
            drawSolidLine(c, l - 0, t - 0, r - 0, b - 0, color, 1);
            drawSolidLine(c, l2 - 0, t2 - 0, r2 - 0, b2 - 0, color, 1);
        }
        else {
            drawSegment(c, style, color, l, t, r, b, width);
        }
    }
    
    /**
     * Fills one side as a rectangle with a triangle at each end, cut along the diagonals of the
     * corner boxes so that adjacent filled sides meet on a mitre. pts holds four boxes of four
     * points each: slots 0–3 are top-left, 4–7 top-right, 8–11 bottom-left and 12–15 bottom-right.
     * orders picks six points for fillPolygon, and a side of width zero is skipped.
     */
    private void drawCorners(Canvas c, Side side) {
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        
        int s = 0, i = 0;

        // The diagonals at the end of draw() read these fields directly; they only run for sides
        // that passed through here, so the fields are current.
        leftWidth = getLeftWidth();
        topWidth = getTopWidth();
        rightWidth = getRightWidth();
        bottomWidth = getBottomWidth();
        
        Point[] pts = new Point[16];
        int[] orders = null;

        switch (side) {
        case Left:
            if (leftWidth > 0) {
                s = 8;
                i = 0;
                paint.setColor(leftColor);
                setCornerPoints(pts, i, bounds.left, bounds.top, leftWidth, topWidth);
                setCornerPoints(pts, s, bounds.left, bounds.bottom - bottomWidth, leftWidth, bottomWidth);
                
                // With bounds 0,0,100,50 and all widths 4, this fills triangle (0,0),(4,4),(0,4),
                // rectangle 0,4 to 4,46, and triangle (4,46),(0,46),(0,50).
                orders = new int[] { 0 + i, 3 + i, 2 + i, 1 + s, 0 + s, 2 + s };
                fillPolygon(c, pts, orders);
            }
            break;
            
        case Right:
            if (rightWidth > 0) {
                i = 4;
                s = i + 8;
                paint.setColor(rightColor);
                setCornerPoints(pts, i, bounds.right - rightWidth, bounds.top, rightWidth, topWidth);
                setCornerPoints(pts, s, bounds.right - rightWidth, bounds.bottom - bottomWidth, rightWidth, bottomWidth);
                
                orders = new int[] { 1 + i, 3 + i, 2 + i, 1 + s, 3 + s, 0 + s };
                fillPolygon(c, pts, orders);
            }
            break;
            
        case Top:
            if (topWidth > 0) {
                paint.setColor(topColor);
                setCornerPoints(pts, i, bounds.left, bounds.top, leftWidth, topWidth);
                setCornerPoints(pts, i + 4, bounds.right - rightWidth, bounds.top, rightWidth, topWidth);
                
                // i is still 0, so the offsets add nothing: the triangle runs from the outer
                // top-left corner to (left+leftWidth,top+topWidth), and the last triangle ends at
                // (right,top).
                orders = new int[] { 0, 3, 1, 6 + i, 5 + i, 4 + i };
                fillPolygon(c, pts, orders);
            }
            break;
            
        case Bottom:
            if (bottomWidth > 0) {
                s = 8;
                paint.setColor(bottomColor);
                setCornerPoints(pts, i + s, bounds.left, bounds.bottom - bottomWidth, leftWidth, bottomWidth);
                setCornerPoints(pts, i + s + 4, bounds.right - rightWidth, bounds.bottom - bottomWidth, rightWidth, bottomWidth);
                
                orders = new int[] { 3+s, 2+s, 1+s, 2+s+4, 0+s+4, 3+s+4 };
                fillPolygon(c, pts, orders);
            }
            break;
        }
    }
    
    /**
     * Stores top-left, top-right, bottom-left and bottom-right at slots i to i+3; the order arrays
     * in drawCorners depend on this layout.
     */
    private void setCornerPoints(Point[] pts, int i, int left, int top, int width, int height) {
        pts[i] = new Point(left, top);
        pts[i+1] = new Point(left + width, top);
        
        pts[i+2] = new Point(left, top + height);
        pts[i+3] = new Point(left + width, top + height);
    }
    
    /**
     * Style 3 dashes 5 on and 5 off, style 4 dashes 2 on and 2 off, and styles 1, 5 and 7 are
     * solid; 0 and any other code draw nothing.
     */
    private void drawSegment(Canvas c, int style, int color, float l, float t, float r, float b, int width) {
        switch (style) {
        case 0:
            break;
        case 4:
        case 3:
            drawDashedLine(c, l, t, r, b, color, width, style == 4 ? 2 : 5);
            break;
        case 7:
        case 1:
        case 5:
            drawSolidLine(c, l, t, r, b, color, width);
            break;
        }
    }
    
    /**
     * reset() clears the fill style, anti-aliasing and colour left by drawCorners. Equal on and
     * off lengths with phase 0 start the pattern with a dash at (l,t).
     */
    private void drawDashedLine(Canvas c, float l, float t, float r, float b, int color, int width, float dashlen) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setPathEffect(new DashPathEffect(new float[] { dashlen,dashlen }, 0));
        
        Path p = new Path();
        p.moveTo(l, t);
        p.lineTo(r, b);
        
        c.drawPath(p, paint);
    }
    
    private void drawSolidLine(Canvas c, float l, float t, float r, float b, int color, int width) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setPathEffect(null);
        
        c.drawLine(l, t, r, b, paint);
    }
    
    /**
     * Draws orders[0..2] as a triangle, then the axis-aligned rectangle with opposite corners
     * pts[orders[2]] and pts[orders[3]], then orders[3..5] as a triangle; all six indices must
     * point at filled slots.
     */
    private void fillPolygon(Canvas c, Point[] pts, int[] orders) {
        fillCornerPath(c, pts, orders, 0);
        
        c.drawRect(
            pts[orders[2]].x, pts[orders[2]].y,
            pts[orders[3]].x, pts[orders[3]].y,
            paint
        );
        
        fillCornerPath(c, pts, orders, 3);
    }
    
    /**
     * Resets the shared path first so that an earlier triangle is not drawn again.
     */
    private void fillCornerPath(Canvas c, Point[] pts, int[] orders, int i) {
        Path p = path;
        int j;
        
        p.reset();
        p.moveTo(pts[orders[i]].x, pts[orders[i]].y);
        for (j = i + 1; j < i + 3; ++j) {
            p.lineTo(pts[orders[j]].x, pts[orders[j]].y);
        }
        
        p.close();
        c.drawPath(p, paint);
    }
    
    private int computeStyleWidth(int style) {
        float ret = 0;
        switch (style) {
        case 1: ret = 2; break;
        case 7: ret = 1; break;
        case 3:
        case 4: ret = 1; break;
        case 5:
        case 6: ret = 3; break;
        }
        
        return (int)ret;
    }
    
    /**
     * True for the solid styles, which draw() fills as polygons.
     */
    private boolean isCornerDrawn(int style) {
        return style == 7 || style == 1 || style == 5 || overrideWidths;
    }
    
    /**
     * These values are ignored by the getters unless overrideWidths or fixedWidths is set.
     */
    public void setWidths(int left, int top, int right, int bottom) {
    	leftWidth = left;
    	topWidth = top;
    	rightWidth = right;
    	bottomWidth = bottom;
    }
    
    public void setBottomStyle(int bottomStyle) {
        this.bottomStyle = bottomStyle;
    }
    
    public void setFixedWidths(boolean fixedWidths)
    {
    	this.fixedWidths = fixedWidths; 
    }
    
    public void setLeftStyle(int leftStyle) {
        this.leftStyle = leftStyle;
    }
    
    public void setStyles(int left, int top, int right, int bottom) {
    	leftStyle = convertStyle(left);
    	topStyle = convertStyle(top);
    	rightStyle = convertStyle(right);
    	bottomStyle = convertStyle(bottom);
    }
    
    
    public void setRightStyle(int rightStyle) {
        this.rightStyle = rightStyle;
    }
    
    public void setTopStyle(int topStyle) {
        this.topStyle = topStyle;
    }
    
    @Override
    public void draw(Canvas c) {
        // Taken afresh on each draw, so the inner drawable and all the geometry follow the current
        // bounds.
        bounds = copyBounds();
        
        if (innerDrawable != null) {
            innerDrawable.setBounds(bounds);
            innerDrawable.draw(c);
        }
        
        // Skips the border when every effective width is zero and overrideWidths is off.
        if (!overrideWidths && 
                getLeftWidth() == 0 && 
                getTopWidth() == 0 && 
                getBottomWidth() == 0 && 
                getRightWidth() == 0) {
            return;
        }
        
        c.save();
        
        // Sides are drawn left, top, right, bottom, so a later side paints over an earlier one
        // wherever they overlap.
        if (isCornerDrawn(leftStyle))
            drawCorners(c, Side.Left);
        else
        	drawSide(c, Side.Left);
        
        if (isCornerDrawn(topStyle))
        	drawCorners(c, Side.Top);
        else
        	drawSide(c, Side.Top);
        
        if (isCornerDrawn(rightStyle))
        	drawCorners(c, Side.Right);
        else
        	drawSide(c, Side.Right);
        
        if (isCornerDrawn(bottomStyle))
        	drawCorners(c, Side.Bottom);
        else
        	drawSide(c, Side.Bottom);
        
        
        paint.setPathEffect(null);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        
        // Strokes the shared diagonal of two same-coloured filled neighbours, from the outer
        // corner to the inner corner of their corner box, over the edge where their anti-aliased
        // triangles meet.
        if (leftColor == topColor && isCornerDrawn(leftStyle) && isCornerDrawn(topStyle)) {
            paint.setColor(leftColor);
            c.drawLine(bounds.left, bounds.top, bounds.left + leftWidth, bounds.top + topWidth, paint);
        }
        
        if (leftColor == bottomColor && isCornerDrawn(leftStyle) && isCornerDrawn(bottomStyle)) {
            paint.setColor(leftColor);
            c.drawLine(bounds.left, bounds.bottom, bounds.left + leftWidth, bounds.bottom - bottomWidth, paint);
        }
        
        if (topColor == rightColor && isCornerDrawn(rightStyle) && isCornerDrawn(topStyle)) {
            paint.setColor(topColor);
            c.drawLine(bounds.right, bounds.top, bounds.right - rightWidth, bounds.top + topWidth, paint);
        }
        
        if (rightColor == bottomColor && isCornerDrawn(rightStyle) && isCornerDrawn(bottomStyle)) {
            paint.setColor(rightColor);
            c.drawLine(bounds.right, bounds.bottom, bounds.right - rightWidth, bounds.bottom - bottomWidth, paint);
        }
        
        c.restore();
    }

    /**
     * 0 is the value of PixelFormat.UNKNOWN.
     */
    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }
    public Drawable getInnerDrawable() {
        return innerDrawable;
    }
    public int getBottomStyle() {
        return bottomStyle;
    }
    /**
     * Returns the explicit width when either flag is set and the style-derived width otherwise;
     * the other width getters follow the same rule.
     */
    public int getBottomWidth() {
        if (overrideWidths || fixedWidths)
            return bottomWidth;
        else
            return computeStyleWidth(bottomStyle);
    }
    public int getLeftStyle() {
        return leftStyle;
    }
    public int getLeftWidth() {
        if (overrideWidths || fixedWidths)
            return leftWidth;
        else 
            return computeStyleWidth(leftStyle);
    }
    public int getRightStyle() {
        return rightStyle;
    }
    public int getRightWidth() {
        if (overrideWidths || fixedWidths)
            return rightWidth;
        else
            return computeStyleWidth(rightStyle);
    }
    public int getTopStyle() {
        return topStyle;
    }
    public int getTopWidth() {
        if (overrideWidths || fixedWidths)
            return topWidth;
        else
            return computeStyleWidth(topStyle);
    }
    public void setOverrideWidths(boolean overrideWidths) {
        this.overrideWidths = overrideWidths;
    }
    /**
     * backType 0 gives a flat frColor, 2 gives a linear gradient, and anything else clears the
     * background; linearDir 0 runs the gradient left to right, and any other value runs it top to
     * bottom.
     */
    public void createInnerDrawable(int backType, int frColor, int toColor, int linearDir, int alp1, int alp2) {
        if (backType == 0) {
            innerDrawable = new ColorDrawable(frColor);
        }
        else if (backType == 2) {
        	boolean horizontal = linearDir == 0;

        	// When either alp value is 50, the gradient goes frColor, toColor, frColor.
        	if (alp1 == 50 || alp2 == 50)
            	innerDrawable = new GradientDrawable(horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
        			frColor, toColor, frColor
                });
            else {
            	// && binds tighter than ||, so the ends swap for linearDir 0 with alp1 100, or for
            	// linearDir 90 with alp2 100. For example, linearDir 0 and alp1 100 put toColor at
            	// the left.
            	if (linearDir == 0 && alp1 == 100 || linearDir == 90 && alp2 == 100) {
            		int temp = frColor;
            		frColor = toColor;
            		toColor = temp;
            	}
            	innerDrawable = new GradientDrawable(horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            			frColor, toColor
    	            });
            }
        }
        else {
        	innerDrawable = null;
        }
    }
	public void setInnerDrawable(Drawable innerDrawable) {
		this.innerDrawable = innerDrawable;
	}
	public void setColors(int leftColor, int topColor, int rightColor, int bottomColor) {
		this.leftColor = leftColor;
		this.topColor = topColor;
		this.rightColor = rightColor;
		this.bottomColor = bottomColor;
	}
	public void setRawStyles(int left, int top, int right, int bottom) {
		leftStyle = left;
		topStyle = top;
		rightStyle = right;
		bottomStyle = bottom;
	}
}
