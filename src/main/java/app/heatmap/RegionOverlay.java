package app.heatmap;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polygon;

public class RegionOverlay
{

    // Gray (0xFF727272) used when the region is not a circle or polygon
    private int defaultValue = -9276814;
    private int size;
    private int index;
    private Bitmap icon;
    private Integer[] colors;
    private Object data;

    private int state;

    private LatLng[] points;
    private int height;

    private ShapeType type;
    private Object tag;

    /**
     * A null data or one that is neither a Circle nor a Polygon yields INDIVIDUAL,
     * and index and size are then overwritten with the gray default.
     */
    public RegionOverlay(Object data, Integer[] colors, int index, int size,  Object tag)
    {
        this.colors = colors;
        this.data = data;

        setIndex(index);
        setSize(size);
        if (this.data == null)
        {
            // Replaced with a placeholder so getData never returns null.
            this.data = new Object();
            type = ShapeType.INDIVIDUAL;
            setIndex(defaultValue);
            setSize(defaultValue);
        } else {
            if (this.data instanceof Circle) {
                type = ShapeType.CIRCLE;
            } else if (this.data instanceof Polygon) {
                type = ShapeType.POLYGON;
            } else {
                type = ShapeType.INDIVIDUAL;
                setIndex(defaultValue);
                setSize(defaultValue);
            }
        }
        this.tag = tag;
        // Every region starts in state 0.
        state = 0;
    }

    public Object getData(){
        return data;
    }

    public Integer[] getColors() {
        return colors;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap icon) {
        this.icon = icon;
    }
    public void setHeight(int height) {
        this.height = height;
    }

    public void setPoints(LatLng[] points) {
        this.points = points;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
