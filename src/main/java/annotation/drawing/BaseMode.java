/*
 * Abstract base for the interaction modes of the annotation screen. Each mode reacts to touches,
 * the back key and the options menu, and builds its own action bar in setUp. The constructor
 * caches the host fragment, its layout and its activity, so a mode must be built while the
 * fragment is attached to an AnnotationActivity.
 */
package annotation.drawing;

import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.annotation.AnnotationFragmentLayout;

public abstract class BaseMode {
    protected AnnotationFragment host;
    protected AnnotationFragmentLayout layout;
    protected AnnotationActivity activity;

    public BaseMode(AnnotationFragment _host) {
        this.host = _host;
        this.layout = _host.getFragmentLayout();
        this.activity = (AnnotationActivity) _host.getActivity();
    }

    protected PointF toCanvasPoint(PointF _pt) {
        return this.host.toImageCoords(_pt);
    }

    /**
     * The default accepts every touch-down; subclasses return false to decline the gesture.
     */
    public boolean onTouchDown(MotionEvent _event) {
        return true;
    }

    public abstract boolean onBack();

    public abstract boolean onMenuItemSelected(MenuItem menuItem);

    public abstract void onCreateMenu(Menu menu);

    public abstract void setUp();

    public abstract boolean onTouchEvent(MotionEvent motionEvent);
}
