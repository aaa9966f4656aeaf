package annotation.drawing;

import com.ralrerix.android.R;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The path consists of a series of line segments. For selection purposes, a number of locations are
 * calculated at regular intervals along the path. This allows a translation between given
 * (x,y) coordinates and `path space`.
 */
public class FreehandPath extends ViewHelper {

    private Path path;
    private List<PointF> points;
    private List<PointF> measuredPoints;

    public FreehandPath(InkAnnotation parent) {
        super(parent.getView());
        points = new ArrayList<PointF>();
        path = new Path();
    }

    /**
     * Samples positions along the path at a fixed spacing. Example: length 95 with spacing 10
     * gives 10 points, at 0 through 90. A spacing of 0 would loop forever.
     */
    private List<PointF> samplePoints(){
        int divisions = resources.getDimensionPixelSize(R.dimen.pathSampleSpacing);

        // (Re)set the measured points list
        measuredPoints = new ArrayList<PointF>();
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        float[] pos = new float[2];
        for (float i = 0; i <= length; i += divisions) {
            measure.getPosTan(i, pos, null);
            measuredPoints.add(new PointF(pos[0], pos[1]));
        }

        return measuredPoints;
    }

    public RectF getBounds(){
        RectF F = new RectF();
        path.computeBounds(F, true);
        return F;
    }

    /**
     * Use a given drawing location point and determine if it collides with a
     * point on this path.
     * @param point location to test
     * @param accuracy maximum distance to a sampled point
     * @return the sampled point hit, or {@code null}
     */
    public PointF findPointNear(PointF point, float accuracy) {
        // Sampling is redone on every call, so points follow translations, at the cost of a fresh
        // pass each time.
        for (PointF pointRef : samplePoints() ) {
            // Returns the first sampled point within the given accuracy, not the closest one.
            if (Math.pow(point.x - pointRef.x, 2) + Math.pow(point.y - pointRef.y, 2) <= Math.pow(accuracy, 2)) {
                return pointRef;
            }
        }

        return null;
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    public boolean isNear(PointF point) {
        PointF result = findPointNear(point, resources.getDimensionPixelSize(R.dimen.touchRadius));
        return result != null ? true : false;
    }

    public void lineTo(PointF PointF) {
        path.lineTo(PointF.x, PointF.y);
        points.add(PointF);
    }

    /**
     * Only the path moves; the recorded points keep their original coordinates.
     */
    public void translate(float x, float y) {
        path.offset(x, y);
    }

    public void moveTo(PointF point) {
        path.moveTo(point.x, point.y);
        points.add(point);
    }
}
