package annotation.drawing;

import android.graphics.PointF;
import android.view.View;

/**
 * Element of the annotation view that can be touched and dragged.
 */
public abstract class DraggableTool extends ViewHelper {

    protected PointF lastPoint;

    public DraggableTool(View view) {
        super(view);
    }

    public abstract void moveBy(float x, float y);

    /**
     * No implementation - optional method for
     * extra functionality
     */
    public void onTouchUp(PointF point) {
        // do nothing
    }

    /**
     * Moves by the change since the last touch point, then makes the new point the reference.
     * onTouchDown must run first or lastPoint is null.
     */
    public void onDrag(PointF point) {
        moveBy(point.x - lastPoint.x, point.y - lastPoint.y);
        lastPoint = point;
        view.invalidate();
    }

    public void onTouchDown(PointF point) {
        lastPoint = point;
    }

}
