/*
 * Turns touches on a TextView's text into link clicks. ACTION_DOWN selects the span's range as a
 * highlight, ACTION_UP fires its onClick, and a touch away from any link clears the selection. The
 * same lazily created instance is handed to every caller.
 */
package app.html;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * MovementMethod will check the clickable spans in textview to determine the highlight
 * status when the user touches the spans.
 *
 */
public class LinkTouchMovement extends LinkMovementMethod {

    private static LinkTouchMovement instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovement();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into the text layout's coordinates by
            // removing padding and adding the scroll offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Before the first layout pass there is no Layout to map the point, so the event is
            // left unconsumed.
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length query returns every clickable span that covers the touched character
            // offset.
            ClickableSpan[] link = buffer.getSpans(off, off,
                    ClickableSpan.class);

            if (link.length != 0) {
                // check with the touching event.
                if (action == MotionEvent.ACTION_UP) {
                    // When spans overlap, only the first one returned is clicked or highlighted.
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        // Moves, cancels and touches off a link all return false without passing the event to the
        // superclass.
        return false;
    }

}
