/*
 * Declares what an HTML view asks of the cell that holds it: the HTML text, the parent's bounds,
 * gravity and formats, the surrounding viewer and commander, dp and pixel conversion, a
 * failed-image placeholder, and a callback for layout changes.
 */
package app.html;

import android.graphics.Bitmap;

import app.grid.CellDecoration;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ViewController;

/**
 * The cell that holds an HtmlView: the HTML, its bounds and formats, and the viewer around it.
 */
public interface HtmlContainer {
    public String getHtmlString();

    public Commander getCommander();

    public ViewController getViewerController();

    public Bitmap getFailedImagePlaceHolder();

    public int getParentWidth();

    public int getParentHeight();

    public int getGravity();

    public CellDecoration getCellFormats();

    public void onHtmlViewLayoutChanged(HtmlView view);

    public int dpToPixel(int valueInDp);

    public int pixelToDp(int pixelValue);
}
