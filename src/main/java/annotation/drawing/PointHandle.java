package annotation.drawing;

import com.ralrerix.android.R;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Pivot point to control edges of a drawing or annotation.
 */
public abstract class PointHandle<T extends AnnotationElement> extends DraggableTool {
    protected T owner;

    protected PointF position;

    /**
     *
     * @param x starting X position of the point/pivot.
     * @param y starting Y position of the point/pivot. Note: Distance from the top goes downwards
     * @param owner annotation element the handle belongs to.
     */
    public PointHandle(float x, float y, T owner) {
        // The handle draws into its owner's view.
        super(owner.getView());
        this.owner = owner;
        this.position = new PointF(x, y);
    }

    public PointHandle(PointF position, T owner){
        super(owner.getView());
        this.owner = owner;
        // The given point is stored as is, so later translate calls change that caller's PointF
        // object.
        this.position = position;
    }

    public abstract int getDrawableRes();

    public void draw(Canvas canvas) {
        BitmapDrawable handle = (BitmapDrawable) resources.getDrawable(getDrawableRes());
        int width = handle.getIntrinsicWidth();
        int height = handle.getIntrinsicHeight();

        handle.setBounds(
                new Rect( (int)position.x - width / 2, (int)position.y -  height / 2,
                        (int)position.x + width / 2, (int)position.y + height / 2)
        );

        handle.draw(canvas);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    /**
     * Circular hit test: squared distance compared with the squared touch radius, which avoids a
     * square root.
     */
    public boolean isHit(PointF point) {
        return ( Math.pow(point.x - position.x, 2) + Math.pow(point.y - position.y, 2))
                <= (Math.pow(resources.getDimensionPixelSize(R.dimen.touchRadius), 2));
    }

    public void translate(float x, float y) {
        position.offset(x, y);
    }
}
