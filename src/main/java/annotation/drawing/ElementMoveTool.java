/*
 * Moves a comment bubble by drag. Each drag step is tested against the view's visible rectangle,
 * and every translation asks the owner to recompute its layout through onResize.
 */
package annotation.drawing;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Handle that moves its owner only while the new position stays inside the visible area.
 */
public class ElementMoveTool extends CornerHandle {

	public ElementMoveTool(PointF position, CommentBubble owner) {
		super(position, owner);
	}

	@Override
	public void moveBy(float deltaX, float deltaY) {
		// Routing through translate makes programmatic moves trigger owner.onResize too.
		translate(deltaX, deltaY);
	}

	@Override
	public void onDrag(PointF pt) {
		// Tentative position is the current position plus the delta since the last point. For
		// example, (50, 50) dragged from (10, 10) to (15, 12) gives (55, 52).
		PointF tempPos = new PointF(position.x, position.y);		
		tempPos.offset(pt.x - lastPoint.x, pt.y - lastPoint.y);

		Rect drawingRect = new Rect();
		Point globalOffset = new Point();
		
		boolean isDrawingVisible = view.getGlobalVisibleRect(drawingRect, globalOffset);
		if (isDrawingVisible) {
			// getGlobalVisibleRect reports screen coordinates, and subtracting the offset makes
			// the rectangle local. If the view is not visible at all, the drag step is dropped.
			drawingRect.offset(-globalOffset.x, -globalOffset.y);
			if (drawingRect.contains(Math.round(tempPos.x), Math.round(tempPos.y))) {
				super.onDrag(pt);
			}
		}
	}

	@Override
	public void translate(float deltaX, float deltaY) {
		super.translate(deltaX, deltaY);
		owner.onResize();
	}
}
