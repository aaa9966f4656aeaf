/*
 * Mode that shows the main menu and action bar. A touch-down records the element under the finger
 * in hoveredItem, and the down event in onTouchEvent then hands that element to the host's
 * text-tool DrawMode and activates it. Back and the home button ask to leave: with no elements the
 * editor closes at once, otherwise a confirm dialog comes first. Menu items switch to the draw or
 * note tool, or share a snapshot of the canvas.
 */
package annotation.drawing;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.R;
import app.data.ImageShare;

public class ExitMode extends BaseMode {
    /**
     * Element found by the last onTouchDown, or null when it hit empty space; onTouchEvent acts
     * only when it is set.
     */
    private AnnotationElement hoveredItem;

    public ExitMode(AnnotationFragment _host) {
        super(_host);
    }

    static void closeFromDialog(ExitMode _this) {
        _this.closeEditor();
    }

    private void onExitRequested() {
        if (this.host.hasElements()) {
            showExitDialog();
        } else {
            closeEditor();
        }
    }

    /**
     * Annotations are cleared before the activity finishes, so nothing is kept after closing.
     */
    private void closeEditor() {
        this.host.clearAnnotations();
        this.activity.finish();
    }

    private void shareImage() {
        View _container = this.layout.findViewById(R.id.annotationCanvas);
        // The snapshot takes the canvas view's current size; Bitmap.createBitmap throws
        // IllegalArgumentException if that width or height is zero, as before layout.
        Bitmap _snapshot = Bitmap.createBitmap(
                _container.getWidth(), _container.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas _canvas = new Canvas(_snapshot);
        _container.draw(_canvas);
        ImageShare.shareBitmap(this.activity.getDocumentTitle(), _snapshot, this.activity);
    }

    private void showExitDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activity);
        builder.setMessage(R.string.exitDialogMessage).setTitle(R.string.exitDialogTitle);
        builder.setPositiveButton(R.string.exitDialogConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The positive button closes the editor; the negative button's empty listener just
                // lets the dialog dismiss.
                closeFromDialog(ExitMode.this);
            }
        });
        builder.setNegativeButton(R.string.exitDialogCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    @Override
    public void setUp() {
        ActionBar _actionBar = this.activity.getSupportActionBar();
        _actionBar.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.mainActionBarBackground));
        _actionBar.setDisplayOptions(7, 31);
        _actionBar.setLogo(R.drawable.mainActionBarImage);
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onBack() {
        onExitRequested();
        return true;
    }

    @Override
    public boolean onTouchDown(MotionEvent _event) {
        this.hoveredItem = this.host.findElementAt(this.toCanvasPoint(new PointF(_event.getX(), _event.getY())));
        // Returning false declines the gesture when no element is under the finger.
        return this.hoveredItem != null;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem _item) {
        int _id = _item.getItemId();
        if (_id == R.id.drawItem) {
            this.host.setActiveTool(this.host.getDrawTool());
            return true;
        } else if (_id == R.id.noteItem) {
            this.host.setActiveTool(this.host.getNoteTool());
            return true;
        } else if (_id == R.id.shareItem) {
            shareImage();
            return true;
        } else if (_id == 16908332) { // android.R.id.home
            onExitRequested();
            return true;
        } else {
            // Unknown ids return false so other handlers can process the item.
            return false;
        }
    }

    @Override
    public void onCreateMenu(Menu _menu) {
        _menu.clear();
        this.activity.inflateMenu(R.menu.mainMenu, _menu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent _event) {
        if (_event.getAction() == 0 && this.hoveredItem != null) {
            DrawMode mode = this.host.getTextTool();
            // setTool runs before setActiveTool so the mode already holds the element and its drag
            // handler when it becomes active.
            mode.setTool(this.hoveredItem, this.toCanvasPoint(new PointF(_event.getX(), _event.getY())));
            this.host.setActiveTool(mode);
        }
        return true;
    }
}
