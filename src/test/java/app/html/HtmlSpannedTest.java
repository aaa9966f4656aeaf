package app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import app.grid.CellDecoration;

import com.ralrerix.android.ui.controller.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpannedTest {

    /** A cell with the default formats, at one pixel per dp. */
    private final HtmlHost host = new HtmlHost() {
        public ViewController getViewerController() { return null; }
        public Bitmap getFailedImagePlaceHolder() { return null; }
        public Resources getResources() { return RuntimeEnvironment.getApplication().getResources(); }
        public int dpToPixel(int valueInDp) { return valueInDp; }
        public int pixelToDp(int pixelValue) { return pixelValue; }
        public int getContentWidth() { return 200; }
        public int getContentHeight() { return 100; }
        public void invalidateContent() { }
        public void addImageDrawable(HtmlImageDrawable drawable) { }
        public CellDecoration getCellFormats() { return new CellDecoration(); }
        public int scaleFontSize(float fontSize) { return Math.round(fontSize); }
    };

    @Test
    public void boldTagBecomesBoldSpanOverItsText() {
        Spanned spanned = HtmlConverter.parse(host, "<b>Total</b> sales");

        assertNotNull(spanned);
        String text = spanned.toString();
        assertTrue(text, text.startsWith("Total sales"));
        boolean bold = false;
        for (StyleSpan span : spanned.getSpans(0, spanned.length(), StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) {
                assertEquals(0, spanned.getSpanStart(span));
                assertEquals("Total".length(), spanned.getSpanEnd(span));
                bold = true;
            }
        }
        assertTrue(bold);
    }
}
