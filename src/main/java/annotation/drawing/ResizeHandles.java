/*
 * Selection box for a CommentBubble with four corner handles placed at the box bounds during
 * construction. CommentBubble.getDrawable builds a new instance on each call, so the handles start
 * at the current corners.
 */
package annotation.drawing;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection box of a CommentBubble with a resize handle at each corner.
 */
public class ResizeHandles extends SelectionBox<CommentBubble> {
    private List<CornerHandle> handles = new ArrayList<CornerHandle>();

    public ResizeHandles(CommentBubble hostComment) {
        super(hostComment);
        addCornerHandles();
    }

    /**
     * A point counts as inside when the box contains it or when it lies within the touch radius of
     * any corner handle.
     */
    public boolean contains(PointF point) {
        boolean result = super.contains(point);
        if( !result ){
            for( CornerHandle handle : handles ){
                if( handle.isHit(point) ){
                    return true;
                }
            }
        }
        return result;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        for( CornerHandle handle : handles ){
            handle.draw(canvas);
        }
    }

    /**
     * Each handle moves by the same offset as the box, so the handles stay on its corners.
     */
    @Override
    public void move(float x, float y) {
        super.move(x, y);
        for( CornerHandle handle : handles ){
            handle.translate(x, y);
        }
    }

    /**
     * Each handle passes its drag deltas to the matching resize method; dragging the top-left
     * handle by (5, 5) calls resizeTopLeft, which adds 5 to both margins and subtracts 5 from the
     * width and the height.
     */
    public void addCornerHandles(){
        handles.add(new CornerHandle(bounds.left, bounds.top, target){
            public void moveBy(float x, float y) {
                owner.resizeTopLeft(x, y);
            }
        });

        handles.add(new CornerHandle(bounds.left, bounds.bottom, target){
            public void moveBy(float x, float y) {
                owner.resizeBottomLeft(x, y);
            }
        });

        handles.add(new CornerHandle(bounds.right, bounds.top, target){
            public void moveBy(float x, float y) {
                owner.resizeTopRight(x, y);
            }
        });

        handles.add(new CornerHandle(bounds.right, bounds.bottom, target){
            public void moveBy(float x, float y) {
                owner.resizeBottomRight(x, y);
            }
        });
    }

    /**
     * Checks the handles in the order they were added (top-left, bottom-left, top-right,
     * bottom-right) and returns the first one hit, or null if none is.
     */
    public CornerHandle findHandle(PointF point) {
        for( CornerHandle handle : handles ){
            if( handle.isHit(point) ){
                return handle;
            }
        }
        return null;
    }
}
