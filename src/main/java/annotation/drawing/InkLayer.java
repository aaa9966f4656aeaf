/*
 * Holds the ink annotations drawn on one view, in creation order, and turns touch strokes into
 * them. addStroke decides whether a stroke starts a new annotation or joins the last one,
 * moveActive extends it, and startTimer marks the stroke's end and schedules its alpha change; the
 * last two need addStroke to have set activeAnnotation first.
 */
package annotation.drawing;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class InkLayer {
    private InkAnnotation activeAnnotation;
    private long lastTouchTime;
    private List<InkAnnotation> annotations = new ArrayList<>();
    private View view;

    public InkLayer(View _view) {
        view = _view;
    }

    private InkAnnotation createAnnotation() {
        InkAnnotation _result = new InkAnnotation(this);
        annotations.add(_result);
        return _result;
    }

    public void clear() {
        annotations.clear();
    }

    public void drawAll(Canvas _canvas) {
        for (InkAnnotation ink : annotations) {
            ink.drawContent(_canvas);
        }
    }

    public void startTimer() {
        lastTouchTime = System.currentTimeMillis();
        activeAnnotation.scheduleHide();
    }

    public View getView() {
        return view;
    }

    public InkAnnotation findAnnotationAt(PointF _ptDoc) {
        // Searched from the newest down, so the most recently created annotation wins where
        // several overlap.
        for (int i = annotations.size() - 1; i >= 0; i--) {
            InkAnnotation _ink = annotations.get(i);
            if (_ink.hitTest(_ptDoc)) {
                return _ink;
            }
        }
        return null;
    }

    public boolean hasAnnotations() {
        return annotations.size() > 0;
    }

    public void moveActive(PointF _ptDoc) {
        activeAnnotation.extendStroke(new PointF(_ptDoc.x, _ptDoc.y));
        view.invalidate();
    }

    public boolean removeAnnotation(InkAnnotation _annotation) {
        if (annotations.remove(_annotation)) {
            view.invalidate();
            return true;
        }
        return false;
    }

    // A stroke started within a second of the last one joins the previous annotation
    public void addStroke(PointF _ptDoc) {
        // If startTimer ran at 5000 ms, a stroke at 5600 ms (600 is not over 1000) joins the last
        // annotation, while one at 6200 ms (1200 > 1000) starts a new one.
        if ((annotations.size() == 0) || (System.currentTimeMillis() - lastTouchTime > 1000)) {
            activeAnnotation = createAnnotation();
        } else {
            activeAnnotation = annotations.get(annotations.size() - 1);
            // If the pending hide task can no longer be cancelled, the stroke starts a fresh
            // annotation instead.
            if (!activeAnnotation.cancelHide()) {
                activeAnnotation = createAnnotation();
            }
        }
        activeAnnotation.startStroke(_ptDoc);
        view.invalidate();
    }

    public void merge(InkLayer _layer) {
        for (InkAnnotation annotation : _layer.annotations) {
            // Each moved annotation is rebound to this layer and its view so later redraws and
            // removals go here.
            annotation.attachTo(this);
            annotations.add(annotation);
        }
        view.invalidate();
    }
}
