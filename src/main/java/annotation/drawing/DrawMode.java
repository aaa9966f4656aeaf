/*
 * Edit mode for one selected annotation element, held as currentTool. onTouchDown sorts each
 * gesture into touchState, and onTouchEvent acts on it: a down on an element moves the selection
 * there, a down on empty space confirms, and moves and lifts go to the element's drag handler. The
 * menu and title are read from currentTool, so setTool must run before either is built.
 */
package annotation.drawing;

import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public class DrawMode extends TitledMode {
    protected AnnotationElement currentTool;
    /**
     * Drag target for the current gesture, taken from currentTool.findChild at the touch point;
     * while it is null, moves and lifts are ignored.
     */
    private DraggableTool touchHandler;
    // 1: touch on empty space, 2: touch on an element
    private int touchState;

    public DrawMode(AnnotationFragment _host) {
        super(_host);
    }

    /**
     * Returns false only when an element is found at the point but its containsPoint rejects it,
     * and touchState then keeps its previous value.
     */
    @Override
    public boolean onTouchDown(MotionEvent _event) {
        PointF _ptDown = this.toCanvasPoint(new PointF(_event.getX(), _event.getY()));
        AnnotationElement _child = this.host.findElementAt(_ptDown);
        if (_child == null) {
            this.touchState = 1;
            return true;
        } else if (_child.containsPoint(_ptDown)) {
            this.touchState = 2;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem _item) {
        return this.currentTool.onMenuAction(this, _item);
    }

    @Override
    public void onCreateMenu(Menu _menu) {
        _menu.clear();
        this.setTitle(getTitleRes());
        // The tool's type doubles as its menu resource; zero means the tool has no menu, so the
        // cleared menu stays empty.
        int _menuRes = this.currentTool.getType();
        if (_menuRes != 0) {
            this.activity.inflateMenu(_menuRes, _menu);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent _event) {
        PointF _ptMove = this.toCanvasPoint(new PointF(_event.getX(), _event.getY()));
        // Actions follow MotionEvent: down (0) re-targets or confirms by touchState, up (1) and
        // cancel (3) end the drag, and move (2) drags.
        switch (_event.getAction()) {
            case 0:
                if (this.touchState == 2) {
                    switchTool(this.host.findElementAt(_ptMove), _ptMove);
                }
                if (this.touchState == 1) {
                    onConfirm();
                    break;
                }
                break;
            case 1:
            case 3:
                if (this.touchHandler != null) {
                    this.touchHandler.onTouchUp(_ptMove);
                    break;
                }
                break;
            case 2:
                if (this.touchHandler != null) {
                    this.touchHandler.onDrag(_ptMove);
                    break;
                }
                break;
        }
        return true;
    }

    @Override
    public void onConfirm() {
        if (this.currentTool != null) {
            this.currentTool.clearSelection();
        }
        this.host.setActiveTool(this.host.getSelectTool());
    }

    @Override
    public int getTitleRes() {
        return this.currentTool.getKind();
    }

    public void setTool(AnnotationElement _elem, PointF _pointDoc) {
        this.currentTool = _elem;
        this.touchHandler = this.currentTool.findChild(_pointDoc);
        this.currentTool.select();
    }

    protected boolean switchTool(AnnotationElement _newTool, PointF _ptDoc) {
        if (_newTool == null) {
            return false;
        }
        if (this.currentTool == _newTool) {
            this.touchHandler = this.currentTool.findChild(_ptDoc);
            return false;
        }
        // The type is checked before the switch because the options menu depends only on type, so
        // moving between two elements of the same type keeps the current menu.
        boolean _typeChanged = _newTool.isDifferentType(this.currentTool);
        this.currentTool.clearSelection();
        setTool(_newTool, _ptDoc);
        if (_typeChanged) {
            this.activity.invalidateOptionsMenu();
        }
        return true;
    }
}
