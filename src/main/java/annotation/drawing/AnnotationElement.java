package annotation.drawing;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.View;

/**
 * Base class for selectable annotation elements.
 */
public abstract class AnnotationElement extends DraggableTool {
    // Selection state
    protected boolean selected;

    public AnnotationElement(View view) {
        super(view);
    }

    public abstract DraggableTool findChild(PointF pt);

    /**
     * Type of this element.
     */
    public abstract int getType();

    /**
     * Kind of this element.
     */
    public abstract int getKind();

    /**
     * Remove element selection.
     */
    public boolean clearSelection() {
        // Returns whether anything changed, so callers can skip work if nothing was selected.
        if (selected) {
            selected = false;
            view.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Obtain bounds for this element.
     */
    public abstract RectF getBounds();

    public void drawElement(Canvas dc) {
        // The selection box is drawn first so the content stays on top of it.
        if (selected) {
            getDrawable().draw(dc);
        }
        drawContent(dc);
    }

    /**
     * Draw shape specific content.
     */
    public abstract void drawContent(Canvas dc);

    /**
     * Obtain element selection box.
     */
    public abstract SelectionBox<? extends AnnotationElement> getDrawable();

    /**
     * Whether the point hits this element.
     */
    public boolean containsPoint(PointF pt) {
        // By default whole object is touchable
        return true;
    }

    /**
     * Set selection state for this element.
     */
    public void select() {
        selected = true;
        view.invalidate();
    }

    /**
     * Allows subclass convey implementation specific menu handling.
     */
    public abstract boolean onMenuAction(DrawMode activeTool, MenuItem item);

    /**
     * {@code true} if {@code el} has a different type than this element.
     */
    public boolean isDifferentType(AnnotationElement el) {
        // Compares getType() only; getKind() is not considered.
        return el.getType() != getType();
    }
}
