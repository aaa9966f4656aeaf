/*
 * Freehand drawing mode: each touch is converted to canvas coordinates and down, move and up are
 * passed to the host's startDrawing, moveDrawing and finishDrawing. Confirming returns to the
 * select tool.
 */
package annotation.drawing;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralrerix.android.R;

public class FreehandTool extends TitledMode {

    public FreehandTool(AnnotationFragment host) {
        super(host);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF pt = new PointF(event.getX(), event.getY());
        pt = toCanvasPoint(pt);

        // Other actions are ignored, but the event is still reported as consumed.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            host.startDrawing(pt);
            break;

        case MotionEvent.ACTION_MOVE:
            host.moveDrawing(pt);
            break;

        case MotionEvent.ACTION_UP:
            host.finishDrawing();
            break;
        }

        return true;
    }

    @Override
    public void onConfirm() {
        host.setActiveTool(host.getSelectTool());
    }

    @Override
    public int getTitleRes() {
        return R.string.drawToolTitle;
    }
}
