/*
 * Draws one horizontal or vertical line across a fixed intrinsic size, measured from the canvas
 * origin, in one of several dash styles. The constructor configures the shared paint once: style 2
 * dashes at three times the line width, style 3 dashes at the line width, style 4 draws two thin
 * parallel lines, and other styles draw one solid line. direction 0 is horizontal, and any other
 * value is vertical.
 */
package app.routing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DashedLineDrawable extends Drawable {

    private int lineWidth;
    private int direction;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dashStyle;
    private int intrinsicWidth;
    private int intrinsicHeight;
    
    public DashedLineDrawable(int dashStyle, int direction, int lineWidth, int width, int height) {
        intrinsicWidth = width;
        intrinsicHeight = height;
        this.lineWidth = lineWidth;
        this.direction = direction;
        this.dashStyle = dashStyle;
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        // Style 4 splits the width into thirds: each of its two lines is a third wide, centred at
        // one sixth and five sixths. With lineWidth 6 they cover 0–2 and 4–6, leaving a gap of 2.
        paint.setStrokeWidth(dashStyle == 4 ? lineWidth / 3f : lineWidth);
        
        if (dashStyle == 2) {
            paint.setStyle(Paint.Style.STROKE);
            float dashlen = 3 * lineWidth;
            float[] intervals = new float[] { dashlen, dashlen };
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        } else if (dashStyle == 3) {
            paint.setStyle(Paint.Style.STROKE);
            float dashlen = lineWidth;
            float[] intervals = new float[] { dashlen, dashlen };
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
    }
    
    public void setColor(int color) {
        // Forces the alpha byte to 0xFF so the line is always opaque; 0x00336699 becomes
        // 0xFF336699.
        paint.setColor(color | 0xFF000000);
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Single lines are centred half a width in from the edge so the whole stroke fits inside;
        // dashed styles go through a Path so the dash effect runs along it.
        if (direction == 0) {
            if (dashStyle == 4) {
            	canvas.drawLine(0, lineWidth / 6f, intrinsicWidth * 1f, lineWidth / 6f, paint);
            	canvas.drawLine(0, lineWidth * 5 / 6f, intrinsicWidth * 1f, (lineWidth * 5) / 6f, paint);
            }
            else if (dashStyle == 3 || dashStyle == 2) {
                Path p = new Path();
                p.moveTo(0, lineWidth * 0.5f);
                p.lineTo(intrinsicWidth * 1f, (lineWidth * 0.5f));
                canvas.drawPath(p, paint);
            }
            else
                canvas.drawLine(0, lineWidth * 0.5f, intrinsicWidth * 1f, lineWidth * 0.5f, paint);
        }
        else {
            if (dashStyle == 4) {
            	canvas.drawLine(lineWidth / 6f, 0, lineWidth / 6f, intrinsicHeight * 1f, paint);
            	canvas.drawLine((lineWidth * 5) / 6f, 0, (lineWidth * 5) / 6f, intrinsicHeight * 1f, paint);
            }
            else if (dashStyle == 3 || dashStyle == 2) {
                Path p = new Path();
                p.moveTo(lineWidth * 0.5f, 0);
                p.lineTo(lineWidth * 0.5f, intrinsicHeight * 1f);
                canvas.drawPath(p, paint);
            }
            else
            	canvas.drawLine(lineWidth * 0.5f, 0, lineWidth * 0.5f, intrinsicHeight * 1f, paint);
        }
    }
    
    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }
    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }
    
    @Override
    public int getOpacity() {
        return 0;
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A size of -1 means it is taken from the bounds. Because of the else, only the width is
        // filled when both are -1, and the height is filled on a later bounds change.
        if (intrinsicWidth == -1)
            intrinsicWidth = bounds.width();
        else if (intrinsicHeight == -1)
            intrinsicHeight = bounds.height();
    }
    
    @Override
    public void setAlpha(int alpha) {
        
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }
}
