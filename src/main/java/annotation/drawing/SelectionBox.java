/*
 * Draws an outlined, translucent gradient-filled rectangle around an annotation element and
 * hit-tests against it. The rectangle is copied from the target's bounds once, at construction,
 * and afterwards only moves, so a caller that moves the target must call move with the same
 * offsets.
 */
package annotation.drawing;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ralrerix.android.R;

public class SelectionBox<T extends AnnotationElement> extends ViewHelper {
    protected RectF bounds;
    private Paint fillPaint = new Paint(1);
    private Paint strokePaint;
    protected T target;

    public SelectionBox(T _target) {
        super(_target.getView());
        this.target = _target;
        this.bounds = new RectF(_target.getBounds());
        int _radius = this.resources.getDimensionPixelSize(R.dimen.selectionPadding);
        // A negative inset grows the box: bounds 10,10,50,30 with a padding of 8 become
        // -2,2,58,38.
        this.bounds.inset(-_radius, -_radius);
        this.strokePaint = new Paint(1);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(this.resources.getColor(R.color.selectionBorder));
    }

    private void drawFill(Canvas _canvas) {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(51);
        Paint paint = this.fillPaint;
        RectF rect = this.bounds;
        float left = rect.left;
        float top = rect.top;
        float bottom = rect.bottom;
        // Vertical white-to-black gradient over the box
        paint.setShader(new LinearGradient(left, top, left, bottom, -1, -16777216, Shader.TileMode.CLAMP));
        Path _p = new Path();
        _p.addRect(this.bounds, Path.Direction.CW);
        _canvas.drawPath(_p, this.strokePaint);
        _canvas.drawRect(this.bounds, this.fillPaint);
    }

    public boolean contains(PointF _pt) {
        // RectF.contains counts the left and top edges as inside but not the right and bottom.
        return this.bounds.contains(_pt.x, _pt.y);
    }

    public void draw(Canvas _canvas) {
        drawFill(_canvas);
    }

    public void move(float _dx, float _dy) {
        this.bounds.offset(_dx, _dy);
    }
}
