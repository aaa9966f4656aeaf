/*
 * A RelativeLayout that also paints a CommentBubble. setComment stores the bubble and invalidates
 * the view, and each onDraw draws it after the layout's own drawing, doing nothing while no bubble
 * is set.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import annotation.drawing.CommentBubble;

/**
 * The view of a comment's speech bubble: draws the bubble it is given behind its text field.
 */
public class CommentView extends RelativeLayout {

    private CommentBubble comment;

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setComment(CommentBubble comment) {
        this.comment = comment;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (comment != null) {
            comment.drawElement(canvas);
        }
    }
}
