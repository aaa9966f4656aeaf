/*
 * Runs HTML snippets through HtmlConverter.parse with a fixed HtmlHost and checks the Spanned text
 * and the spans placed over it: inline styles, a style sheet rule, a bold tag, a link and nested
 * colours. The host maps dp to pixels one to one and reports a 12-point cell font, so span sizes
 * can be compared as plain numbers. only() finds the single span of a kind at an exact range, and
 * colorAt() resolves overlapping colours the way drawing would.
 */
package app.html;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;

import app.grid.CellDecoration;

import com.ralrerix.android.ui.controller.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpannedTest {

    /** A cell in a 12 point font, at one pixel per dp. */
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
        // A fresh decoration is built on every call with only fontSize set, so a span with no size
        // of its own gets 12.
        public CellDecoration getCellFormats() {
            CellDecoration formats = new CellDecoration();
            formats.fontSize = 12;
            return formats;
        }
        // Rounding without any scaling keeps a requested size as it is, so 20px comes back as 20.
        public int scaleFontSize(float fontSize) { return Math.round(fontSize); }
    };

    @Test
    public void inlineStylesBecomeSpansOverTheirText() {
        Spanned spanned = HtmlConverter.parse(host, "Total <span style=\"color:#ff0000; font-weight:bold\">sales</span>"
                + " <strong>now</strong> <a href=\"http://host/doc\">more</a>");

        assertEquals("Total sales now more", spanned.toString());
        // Offsets count in the plain text: "Total " is 6 characters, so "sales" is 6..11, "now" is
        // 12..15 and "more" is 16..20.
        TextAppearanceSpan styled = only(spanned, 6, 11, TextAppearanceSpan.class);
        assertEquals(Typeface.BOLD, styled.getTextStyle());
        assertEquals(0xFFFF0000, styled.getTextColor().getDefaultColor());
        // The inline style has no font-size, so the size comes from the host's 12.
        assertEquals(12, styled.getTextSize());
        // The strong tag gives its own bold StyleSpan over "now".
        assertEquals(Typeface.BOLD, only(spanned, 12, 15, StyleSpan.class).getStyle());
        assertEquals("http://host/doc", only(spanned, 16, 20, URLSpan.class).getURL());
    }

    @Test
    public void styleSheetRuleAppliesToItsTagAndInlineStyleWins() {
        Spanned spanned = HtmlConverter.parse(host, "<style>span{font-size:20px;color:blue}</style>"
                + "<span>a</span> <span style=\"color:red\">b</span>");

        assertEquals("a b", spanned.toString());
        // The span rule from the style sheet gives the first span size 20 and blue.
        assertEquals(20, only(spanned, 0, 1, TextAppearanceSpan.class).getTextSize());
        assertEquals(0xFF0000FF, only(spanned, 0, 1, TextAppearanceSpan.class).getTextColor().getDefaultColor());
        // For "b", the inline red wins over the rule's blue.
        assertEquals(0xFFFF0000, only(spanned, 2, 3, TextAppearanceSpan.class).getTextColor().getDefaultColor());
    }

    @Test
    public void anInnerSpanColoursOnlyItsOwnText() {
        Spanned spanned = HtmlConverter.parse(host,
                "<span style=\"color:#ff0000\">a<span style=\"color:#0000ff\">b</span>c</span>");

        assertEquals("abc", spanned.toString());
        // Index 1 lies inside both spans. Blue there means either the inner span is applied after
        // the outer one or the outer one is split around it.
        assertEquals(0xFFFF0000, colorAt(spanned, 0));
        assertEquals(0xFF0000FF, colorAt(spanned, 1));
        assertEquals(0xFFFF0000, colorAt(spanned, 2));
    }

    /** The text colour at the index, with its spans applied in the order they are drawn. */
    private static int colorAt(Spanned spanned, int index) {
        TextPaint paint = new TextPaint();
        // The spans over that one character are applied in the order getSpans returns them. Each
        // updateDrawState overwrites the paint's colour, so the last one applied wins.
        for (TextAppearanceSpan span : spanned.getSpans(index, index + 1, TextAppearanceSpan.class)) {
            span.updateDrawState(paint);
        }
        return paint.getColor();
    }

    /** The one span of the kind that covers exactly start..end. */
    private static <T> T only(Spanned spanned, int start, int end, Class<T> kind) {
        // getSpans also returns spans that merely overlap, so the checks require exactly one span
        // and that it starts and ends at the given offsets.
        T[] spans = spanned.getSpans(start, end, kind);
        assertEquals(1, spans.length);
        assertEquals(start, spanned.getSpanStart(spans[0]));
        assertEquals(end, spanned.getSpanEnd(spans[0]));
        return spans[0];
    }
}
