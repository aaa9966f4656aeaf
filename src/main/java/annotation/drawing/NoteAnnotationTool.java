/*
 * Mode that places one note per touch and ends its editing. onTouchDown sets mode to ADD when
 * there is no current note and to EDIT when the touch is inside it. It returns false for touches
 * outside the current note. onTouchEvent then acts on ACTION_DOWN. ADD creates a note if the point
 * is on the image and not on another note. EDIT confirms, which ends the edit and switches the
 * host to the select tool. While a note exists, the title is 0 and the content layout comes from
 * the superclass.
 */
package annotation.drawing;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralrerix.android.R;

public class NoteAnnotationTool extends TitledMode {
    // Current note
    private CommentBubble note;
    // Preview of a note
    private ImageView preview;
    // touch down mode
    private int mode;

    /**
     * Values stored in mode by onTouchDown and read by onTouchEvent. mode starts at 0, so neither
     * branch runs before the first onTouchDown.
     */
    static final int EDIT = 1;
    static final int ADD = 2;

    public NoteAnnotationTool(AnnotationFragment host) {
        super(host);
    }

    private void createNote(PointF pt) {
        note = host.addNote(pt);
        // setUp runs again once the note is set, so it sees hasNote() as true.
        setUp();
    }

    private void clearNote() {
        note = null;
    }

    private boolean hasNote() {
        return note != null;
    }

    @Override
    public boolean onTouchDown(MotionEvent ev) {
        if (hasNote()) {
            // Check hit
            PointF pt = new PointF(ev.getX(), ev.getY());
            pt = toCanvasPoint(pt);

            // Exit if we are outside this note
            if (note.containsPoint(pt)) {
                mode = EDIT;
                return true;
            } else {
                // A touch outside the current note is not claimed by this tool.
                return false;
            }
        } else {
            mode = ADD;
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PointF pt = new PointF(event.getX(), event.getY());
            pt = toCanvasPoint(pt);

            // Confirming ends the edit, clears the note and leaves this tool for the select tool.
            if (mode == EDIT) {
                onConfirm();
            }
                       
            // isPointInsideImage rejects points beyond the image and points that hit an existing
            // note.
            if (mode == ADD && host.isPointInsideImage(pt)) {
                createNote(pt);
            }
        }

        return true;
    }

    @Override
    public void onConfirm() {
        if (hasNote()) {
            note.endEdit();
            clearNote();
        }
        removePreview();
        host.setActiveTool(host.getSelectTool());
    }

    private void removePreview() {
        if (preview != null) {
            layout.removeView(preview);
        }
    }

    @Override
    public int getTitleRes() {
        // While a note is being edited the title resource is 0 rather than the tool title.
        if (hasNote()) {
            return 0;
        }
        return R.string.noteToolTitle;
    }

    @Override
    public int getContentLayout() {
        if (hasNote()) {
            return super.getContentLayout();
        } else {
            return R.layout.noteToolContent;
        }
    }
}
