/*
 * Declares what HTML conversion and image drawables need from the text view: resources, content
 * size, unit and font scaling, cell formats, a placeholder for images that fail, and hooks to
 * register an image drawable and redraw the content.
 */
package app.html;

import android.content.res.Resources;
import android.graphics.Bitmap;

import app.grid.CellDecoration;

import com.ralrerix.android.ui.controller.ViewController;

/**
 * What the HTML converter and its image drawables need from the view that shows the text.
 */
public interface HtmlHost {
    public ViewController getViewerController();

    public Bitmap getFailedImagePlaceHolder();

    public Resources getResources();

    public int dpToPixel(int valueInDp);

    public int pixelToDp(int pixelValue);

    public int getContentWidth();

    public int getContentHeight();

    public void invalidateContent();

    public void addImageDrawable(HtmlImageDrawable drawable);

    public CellDecoration getCellFormats();

    public int scaleFontSize(float fontSize);
}
