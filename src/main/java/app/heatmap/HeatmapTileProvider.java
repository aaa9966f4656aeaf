/*
 * Renders the points added through addPoints as red-to-transparent radial spots on 256-pixel map
 * tiles, one PNG per tile the map asks for. getTile projects every stored point with the Web
 * Mercator formulas into the tile's own pixel frame. It skips the points whose spot cannot reach
 * the tile and paints the rest one over another onto a bitmap created at the first hit, so
 * overlapping spots build up. addPoints, clear and getTile share the point list under the object's
 * lock, so a tile is drawn from a whole list and never from one that is being changed.
 */
package app.heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the density overlay of a map widget: each point is a soft spot on Web Mercator tiles, its
 * strength scaled by the intensity, so that close points add up to a hotter colour.
 */
public class HeatmapTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;
    // radius of one point's spot, in tile pixels
    private static final int RADIUS = 20;

    private final List<LatLng> points = new ArrayList<>();
    private int intensity = 1;
    private Projection projection;

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public synchronized void addPoints(List<LatLng> latLngs) {
        if (latLngs != null)
            points.addAll(latLngs);
    }

    // The map's projection when the overlay was (re)added; tiles are placed by their own
    // coordinates, so it is only kept for the map's current view.
    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public synchronized void clear() {
        points.clear();
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        // Width of the whole world in pixels at this zoom: at zoom 2 it is 256 * 4 = 1024, and
        // tile (1, 0) then starts at left 256, top 0.
        double scale = TILE_SIZE * Math.pow(2, zoom);
        double left = (double) x * TILE_SIZE;
        double top = (double) y * TILE_SIZE;
        Bitmap bitmap = null;
        Canvas canvas = null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha at each spot's centre: intensity 1 gives 60 and 4 gives 240, 5 or more is capped
        // at 255, and zero or negative is raised to 1 so a spot still shows.
        int alpha = Math.max(1, Math.min(255, 60 * intensity));
        for (LatLng point : points) {
            // Longitude maps linearly onto x: longitude 0 at zoom 0 lands 0.5 * 256 = 128 pixels
            // from the tile's left edge.
            double px = (point.longitude + 180.0) / 360.0 * scale - left;
            double sin = Math.sin(Math.toRadians(point.latitude));
            // Clamping keeps the log below finite at the poles, where a sine of exactly 1 or -1
            // would divide by zero or take the log of zero.
            sin = Math.max(-0.9999, Math.min(0.9999, sin));
            // Mercator y: latitude 0 gives sin 0 and log 1 = 0, so py = 0.5 * scale - top, the
            // vertical middle of the world.
            double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale - top;
            // A spot counts if its centre lies within RADIUS of the tile, so points just past the
            // edge still paint their overlap and spots join up across tile seams.
            if (px < -RADIUS || py < -RADIUS || px > TILE_SIZE + RADIUS || py > TILE_SIZE + RADIUS)
                continue;
            // The bitmap is made only when a spot reaches the tile, so empty tiles allocate
            // nothing.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            paint.setShader(new RadialGradient((float) px, (float) py, RADIUS,
                    Color.argb(alpha, 255, 0, 0), Color.argb(0, 255, 200, 0), Shader.TileMode.CLAMP));
            canvas.drawCircle((float) px, (float) py, RADIUS, paint);
        }
        // NO_TILE tells the map there is nothing to draw on this tile.
        if (bitmap == null)
            return NO_TILE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The PNG bytes are already in the stream, so the bitmap's memory is released here.
        bitmap.recycle();
        return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
    }
}
