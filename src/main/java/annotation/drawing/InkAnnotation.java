/*
 * A freehand ink annotation made of strokes, each a FreehandPath begun by startStroke and grown by
 * extendStroke. All strokes share one lazily built Paint whose color is copied from the static
 * lastColor at construction, so a new annotation starts in the color last picked. scheduleHide
 * posts a one-second task that raises the stroke alpha from 153 to 204, and cancelHide lets
 * InkLayer stop it so a quick next stroke can join this annotation.
 */
package annotation.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import com.ralrerix.android.R;

public class InkAnnotation extends AnnotationElement {
    private SelectionBox<InkAnnotation> selectionBox;
    private List<FreehandPath> strokes = new ArrayList<>();
    private InkLayer layer;
    private Paint strokePaint;
    // Color picked last; new annotations start with it
    private static int lastColor = Color.parseColor("#ff0000");
    private int color = lastColor;
    private FutureTask<Void> hideTask;
    private FreehandPath currentStroke;
    public static void resetDefaultColor() {
        lastColor = Color.parseColor("#ff0000");
    }

    public InkAnnotation(InkLayer contextLayer) {
        super(contextLayer.getView());
        layer = contextLayer;
    }

    static void onHideTimeout(InkAnnotation _this) {
        _this.fadeOut();
    }

    private void fadeOut() {
        getStrokePaint().setAlpha(204);
        view.invalidate();
    }

    private Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint(1);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.inkStrokeWidth));
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setPathEffect(new CornerPathEffect(resources.getDimensionPixelSize(R.dimen.inkCornerRadius)));
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(this.color);
            // Alpha is set after the color because Paint.setColor replaces the alpha along with
            // the color.
            strokePaint.setAlpha(153);
        }
        return strokePaint;
    }

    public void extendStroke(PointF _pt) {
        // Needs startStroke to have run first; currentStroke is null before it.
        currentStroke.lineTo(_pt);
    }

    public void startStroke(PointF _pt) {
        currentStroke = new FreehandPath(this);
        currentStroke.moveTo(_pt);
        strokes.add(currentStroke);
    }

    @Override
    public void moveBy(float _dx, float _dy) {
        for (FreehandPath path : strokes) {
            path.translate(_dx, _dy);
        }
        // The selection box keeps its own copy of the bounds, so it is offset here too rather than
        // recomputed.
        getDrawable().move(_dx, _dy);
    }

    @Override
    public void drawContent(Canvas _canvas) {
        for (FreehandPath path : strokes) {
            path.draw(_canvas, getStrokePaint());
        }
    }

    @Override
    public DraggableTool findChild(PointF _canvasPoint) {
        // The whole annotation is its own drag handler, whatever part of it was touched.
        this.onTouchDown(_canvasPoint);
        return this;
    }

    @Override
    public int getKind() {
        return R.string.inkTitle;
    }

    @Override
    public int getType() {
        return R.menu.inkMenu;
    }

    @Override
    public SelectionBox<InkAnnotation> getDrawable() {
        if (selectionBox == null) {
            selectionBox = new SelectionBox<>(this);
        }
        return selectionBox;
    }

    @Override
    public RectF getBounds() {
        RectF _result = new RectF();
        // RectF.union skips empty arguments and copies the first non-empty one, so the starting
        // zero rectangle never pulls in the origin; with no strokes the result stays empty.
        for (FreehandPath path : strokes) {
            _result.union(path.getBounds());
        }
        return _result;
    }

    @Override
    public boolean onMenuAction(DrawMode _controller, MenuItem _item) {
        int id = _item.getItemId();
        if (id == R.id.thirdInkColorItem) {
            setColor(R.color.thirdInkColor);
            return true;
        } else if (id == R.id.firstInkColorItem) {
            setColor(R.color.firstInkColor);
            return true;
        } else if (id == R.id.fourthInkColorItem) {
            setColor(R.color.fourthInkColor);
            return true;
        } else if (id == R.id.secondInkColorItem) {
            setColor(R.color.secondInkColor);
            return true;
        } else if (id == R.id.deleteInkItem) {
            layer.removeAnnotation(this);
            // After deletion the controller confirms, which clears the selection and returns the
            // host to its select tool.
            _controller.onConfirm();
            return true;
        }
        return false;
    }

    public boolean cancelHide() {
        if (this.hideTask == null) {
            return true;
        }
        // FutureTask.cancel returns false once the task has run or was already cancelled; with no
        // task scheduled there is nothing to stop, so true.
        return this.hideTask.cancel(false);
    }

    public boolean setColor(int _res) {
        int _newColor = this.resources.getColor(_res);
        if (this.color != _newColor) {
            this.color = _newColor;
            getStrokePaint().setColor(_newColor);
            getStrokePaint().setAlpha(204);
            // Picking a color also sets lastColor for the next new annotation; picking the current
            // color returns false without a redraw.
            lastColor = _newColor;
            this.view.invalidate();
            return true;
        }
        return false;
    }

    public void attachTo(InkLayer targetLayer) {
        layer = targetLayer;
        view = targetLayer.getView();
    }

    public boolean hitTest(PointF _ptCanvas) {
        // A selected annotation is hit anywhere inside its padded selection box; otherwise the
        // point must be near one of its strokes.
        if (selected) {
            return getDrawable().contains(_ptCanvas);
        }
        for (FreehandPath path : strokes) {
            if (path.isNear(_ptCanvas)) {
                return true;
            }
        }
        return false;
    }

    // Changes the stroke alpha one second after the stroke ends unless cancelled
    public void scheduleHide() {
        // Each call replaces hideTask, so cancelHide only reaches the latest one; a cancelled
        // FutureTask does nothing when the posted runnable later runs.
        hideTask = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                onHideTimeout(InkAnnotation.this);
            }
        }, null);
        view.postDelayed(hideTask, 1000);
    }
}
