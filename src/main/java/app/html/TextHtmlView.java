/*
 * Renders the host's HTML string as styled text in a TextView. init sizes the view from the parent
 * and cell, then parses the HTML through HtmlConverter with this object as its HtmlHost. It
 * rebuilds the spans, routes URL spans to openLink and applies any line highlight.
 * HtmlImageDrawable objects register here while parsing and call invalidateContent once an image
 * arrives. That call, and every layout change, reapplies the text so the image spans are measured
 * again.
 */
package app.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.grid.CellDecoration;
import app.data.StyleUtils;
import app.grid.GridCellView;
import app.routing.LineHighlightSpan;
import executor.UiExecutor;

import com.ralrerix.android.ui.controller.ViewController;

import java.util.ArrayList;

/**
 * A html container which handles Html.parse and handles hyperlinks.
 *
 */
public class TextHtmlView extends HtmlView implements HtmlHost {

    /**
     * Created first in init, because getResources and the image callbacks triggered during parsing
     * read it.
     */
    private HtmlTextView textView;
    private MovementMethod movementMethod;

    /**
     * Filled by HtmlImageDrawable's constructor through addImageDrawable; refresh walks this list.
     */
    private ArrayList<HtmlImageDrawable> imageViews = new ArrayList<>();

    public TextHtmlView(Context context, HtmlContainer host) {
        super(host);
        init(context, host);
    }

    @Override
    public ViewController getViewerController() {
        return host == null ? null : host.getViewerController();
    }

    @Override
    public Bitmap getFailedImagePlaceHolder() {
        if(host!=null) {
            return host.getFailedImagePlaceHolder();
        }else{
            return null;
        }
    }

    private void init(Context context, HtmlContainer host) {
        textView = new HtmlTextView(context, this);

        // Example: a parent width of 300 is kept as 300 and left alone by computeContentSize,
        // while MATCH_PARENT becomes negative and is replaced by the cell's inner width.
        int engineWidth = host.getParentWidth();
        int engineHeight = host.getParentHeight();

        // MATCH_PARENT is turned into WRAP_CONTENT; any negative size is then replaced
        // by the inner size of the cell in computeContentSize().
        contentWidth =
                (engineWidth == ViewGroup.LayoutParams.MATCH_PARENT) ? ViewGroup.LayoutParams.WRAP_CONTENT : engineWidth;
        contentHeight =
                (engineHeight == ViewGroup.LayoutParams.MATCH_PARENT) ? ViewGroup.LayoutParams.WRAP_CONTENT : engineHeight;
        // Must run before setHtml, because image drawables read getContentWidth and
        // getContentHeight to resolve percentage sizes. It also requires the host to be a
        // GridCellView.
        computeContentSize();

        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(contentWidth, contentHeight);
        textView.setLayoutParams(layoutParams);

        textView.setGravity(host.getGravity());

        // Also kept in a field, because HtmlTextView.onTouchEvent forwards every touch to it
        // directly.
        movementMethod = LinkTouchMovement.getInstance();
        textView.setMovementMethod(movementMethod);

        setHtml(host.getHtmlString());

        // Each layout change reapplies the text and then tells the host, which lets the host react
        // to the new measured size.
        textView.addOnLayoutChangeListener(new LayoutChangeListener(this));
        textView.setHorizontallyScrolling(false);
    }

    /**
     * Holds its owner typed as HtmlView, so refreshText casts it back; only TextHtmlView instances
     * are ever passed in.
     */
    private static class LayoutChangeListener implements View.OnLayoutChangeListener {
        private HtmlView owner;

        public LayoutChangeListener(HtmlView owner) {
            this.owner = owner;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            refreshText(owner);
            owner.host.onHtmlViewLayoutChanged(owner);
        }
    }

    private static void refreshText(HtmlView htmlView) {
        ((TextHtmlView) htmlView).reapplyText();
    }

    /**
     * Setting the same text again makes the TextView rebuild its layout, so image spans whose
     * drawable bounds changed after loading get measured again. requestLayout then asks the
     * parents to remeasure.
     */
    private void reapplyText() {
        final CharSequence text = textView.getText();
        textView.setText(text);
        textView.requestLayout();
    }

    private void setHtml(String htmlString) {
        final Spanned spanned = HtmlConverter.parse(this, htmlString);
        // When parsing fails the view keeps no text.
        if (spanned == null) {
            return;
        }

        // Every span is removed and then re-added with its original start, end and flags but in
        // reversed order, so spans that came later are inserted first.
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
        // Remove all spans for changing its position.
        final Object[] objs = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), Object.class);
        int[] start = new int[objs.length];
        int[] end = new int[objs.length];
        int[] flag = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            start[i] = spannableStringBuilder.getSpanStart(objs[i]);
            end[i] = spannableStringBuilder.getSpanEnd(objs[i]);
            flag[i] = spannableStringBuilder.getSpanFlags(objs[i]);
            spannableStringBuilder.removeSpan(objs[i]);
        }
        // Add the spans again in reverse order.
        for (int i = objs.length-1; i >= 0; i--) {
            spannableStringBuilder.setSpan(objs[i], start[i], end[i], flag[i]);
        }
        // Add our URL handler to all URL spans
        URLSpan[] spans = spannableStringBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            replaceUrlSpan(spannableStringBuilder, span);
        }
        LineHighlightSpan[] highlightSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), LineHighlightSpan.class);
        BackgroundColorSpan[] bgColorSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), BackgroundColorSpan.class);
        // The highlight is handled only when both a LineHighlightSpan and a BackgroundColorSpan
        // exist; otherwise the spans are left as they are.
        if (highlightSpans!= null && highlightSpans.length > 0) {
            if (bgColorSpans!= null && bgColorSpans.length > 0) {
                LineHighlightSpan lhs = highlightSpans[0];
                // With highlightScope 2, the first highlight span's paddings move onto the view
                // and the first background span is dropped; any other scope drops the highlight
                // span instead. Shadow example: left 6 and right 10 give radius 10, and equal
                // values use the left one.
                if (((GridCellView) host).getCellFormats().highlightScope == 2) {
                textView.setPadding(0, lhs.getTopPadding(), 0, lhs.getBottomPadding());

                spannableStringBuilder.removeSpan(bgColorSpans[0]);

                // transparent shadow with the larger of the left and right paddings as radius
                if (lhs.getRightPadding() > lhs.getLeftPadding())
                    textView.setShadowLayer(lhs.getRightPadding(), 0, 0, Color.TRANSPARENT);
                else textView.setShadowLayer(lhs.getLeftPadding(), 0, 0, Color.TRANSPARENT);

                textView.setPadding(lhs.getLeftPadding(), lhs.getTopPadding(), lhs.getRightPadding(), lhs.getBottomPadding());
                }
                else
                {
                    spannableStringBuilder.removeSpan(lhs);
                }
            }
        }
        textView.setText(spannableStringBuilder);
    }

    @Override
    public Resources getResources() {
        return textView.getResources();
    }

    @Override
    public int dpToPixel(int valueInDp) {
        return host.dpToPixel(valueInDp);
    }

    // Convert the pixel value to device independent value.
    @Override
    public int pixelToDp(int pixelValue) {
        return host.pixelToDp(pixelValue);
    }

    @Override
    public int getContentWidth() {
        // Used for percentage image sizes: "50%" with a content width of 400 gives 200.
        return contentWidth;
    }
    @Override
    public int getContentHeight() {
        return contentHeight;
    }

    @Override
    public void invalidateContent() {
        // Image callbacks may arrive off the UI thread, so the text reapply is posted to it.
        UiExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshText(TextHtmlView.this);
            }
        });
    }

    @Override
    public void addImageDrawable(HtmlImageDrawable HtmlImageDrawable) {
        imageViews.add(HtmlImageDrawable);
    }

    @Override
    public CellDecoration getCellFormats() {
        return host.getCellFormats();
    }

    @Override
    public int scaleFontSize(float fontSize) {
        // The viewer controller is null when there is no host.
        return StyleUtils.toPx(fontSize, getViewerController());
    }

    /**
     * An inner class so that it can reach the enclosing view's movementMethod.
     */
    private class HtmlTextView extends TextView {

        private HtmlView owner;

        public HtmlTextView(Context context, HtmlView owner) {
            super(context);
            this.owner = owner;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (TextHtmlView.this.movementMethod != null) {
                // Bypasses TextView's own touch handling entirely; the cast requires getText() to
                // be Spannable.
                return TextHtmlView.this.movementMethod.onTouchEvent(this, (Spannable) this.getText(), event);
            }
            return false;
        }

        @Override
        public void invalidate() {
            super.invalidate();
        }
    }

    @Override
    public void refresh() {
        // Each drawable with a pending request re-attaches itself as listener on that cache
        // request; those without one return at once.
        for (int i = 0; i < imageViews.size(); ++i) {
            imageViews.get(i).cancelLoad();
        }
    }

    @Override
    public Point getSize() {
        // Both values are zero until the view has been measured.
        return new Point(textView.getMeasuredWidth(), textView.getMeasuredHeight());
    }

    @Override
    public View getView() {
        return textView;
    }

    /**
     * Create a new ClickableSpan and then remove original one.
     * Using this new ClickableSpan to handle URLSpan's click event.
     *
     * @param spanBuilder SpannableStringBuilder which is loaded of Spanned from HTML
     * @param oldURLSpan original URLSpan. It will removed after creating new ClickableSpan.
     */
    protected void replaceUrlSpan(SpannableStringBuilder spanBuilder, URLSpan oldURLSpan) {
        // Get URLSpan information, such as where it starts, where it ends,...
        final int spanStart = spanBuilder.getSpanStart(oldURLSpan);
        final int spanEnd = spanBuilder.getSpanEnd(oldURLSpan);
        final int spanFlags = spanBuilder.getSpanFlags(oldURLSpan);

        // The URL is read from the old span when the click happens, and openLink sends it through
        // the host's commander.
        ClickableSpan newURLSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                String href = oldURLSpan.getURL();
                openLink(href, widget);
            }
        };

        // The new span copies the old range and flags, so the link's text position and extent are
        // unchanged after the URLSpan is removed.
        spanBuilder.setSpan(newURLSpan, spanStart, spanEnd, spanFlags);
        spanBuilder.removeSpan(oldURLSpan);
    }
}
