/*
 * Abstract draggable handle for a CommentBubble corner; each subclass supplies moveBy, and draw
 * centers the corner handle drawable on the handle position.
 */
package annotation.drawing;

import com.ralrerix.android.R;

import android.graphics.PointF;

/**
 * Handle at a corner of a comment bubble.
 */
public abstract class CornerHandle extends PointHandle<CommentBubble> {

    public CornerHandle(float x, float y, CommentBubble owner) {
        super(x, y, owner);
    }

    public CornerHandle(PointF position, CommentBubble owner){
        super(position, owner);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.cornerHandle;
    }
}
