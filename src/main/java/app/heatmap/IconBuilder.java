/*
 * Renders a round bubble bitmap for a map marker from the size, colour and selection last set on
 * the builder, in density-scaled pixels. Callers set the fields and then call build, and the
 * settings stay in effect for every later build on the same builder; the shared instance from
 * getInstance carries them from one caller to the next. The bitmap side depends only on maxSize,
 * so bubbles of different sizes all share the same centre.
 */
package app.heatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Draws one bubble marker: a filled circle of the given radius and colour, ringed when its row is
 * selected, on a square that fits the largest bubble so that all bubbles share one anchor.
 */
public class IconBuilder {

    // room around the largest bubble for the selection ring, in dp
    private static final int MARGIN = 4;

    /**
     * Pixels per dp, read once when the builder is made.
     */
    private final float density;
    /**
     * Bubble radius in dp; build cuts it down to maxSize.
     */
    private int size;
    private int color;
    private boolean selected;
    private boolean enabled = true;

    // the builder that the map widget shares while it loads its markers
    private static IconBuilder instance;

    private IconBuilder(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return a builder, or null without a context to measure with.
     */
    public static IconBuilder create(Context context) {
        return context == null ? null : new IconBuilder(context);
    }

    /**
     * Made once, from the application context when there is one, so the shared builder holds no
     * activity; contexts passed on later calls are ignored.
     */
    public static synchronized IconBuilder getInstance(Context context) {
        if (instance == null)
            instance = new IconBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    // Turned off while a widget loads its markers; nothing reads it yet.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @param maxSize the radius of the largest bubble, in dp, which sets the bitmap side
     */
    public BitmapDescriptor build(int maxSize) {
        // Diameter of the largest bubble plus the margin on both sides: maxSize 10 at density 2
        // gives round(2 * 14 * 2) = 56 pixels, and never less than 1 so createBitmap gets a valid
        // size.
        int side = Math.max(1, Math.round(density * (maxSize + MARGIN) * 2));
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = side / 2f;
        // A size above maxSize is cut to it so the circle stays inside the bitmap.
        float radius = density * Math.min(size, maxSize);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        canvas.drawCircle(center, center, radius, fill);

        if (selected) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(2 * density);
            ring.setColor(Color.DKGRAY);
            // The 2 dp stroke is centred one dp outside the fill, so the ring covers from the
            // bubble's edge to 2 dp beyond it, inside the 4 dp margin.
            canvas.drawCircle(center, center, radius + density, ring);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
