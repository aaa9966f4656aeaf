/*
 * Renders a view through draw onto a new ARGB_8888 bitmap of its size. createBitmap rejects zero
 * sizes, so a view not yet laid out gives a 1x1 bitmap.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a laid-out view into a new bitmap of the view's size.
 */
public class ViewBitmapHelper {

    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
