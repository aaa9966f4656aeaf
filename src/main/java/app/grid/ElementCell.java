/*
 * Holds the measuring and drawing state for one grid cell. It sizes the content (wrapped text, a
 * bitmap, a fixed 20-pixel box or a checkbox) and builds the text Layout. measure and
 * measureHeight go through measureSize or buildLayout and add padding, border margins and icon
 * widths. setBounds or applyBounds store the rectangle that updateLayout wraps text to. For
 * elements reporting isPlainText, a bitmap comes either from a local file or through ContentCache,
 * whose onSuccess and onFailed callbacks end in setBitmap or a controller refresh. CellPool reads
 * the ready flag to decide reuse.
 */
package app.grid;

import app.data.FileUtils;
import app.data.StyleUtils;
import app.fields.FieldDefinition;
import app.fields.MultiLineDefinition;
import com.ralrerix.android.R;
import app.routing.BorderDrawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.Pair;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.view.PlaceholderBitmap;

import java.util.regex.Pattern;

public class ElementCell implements CachedResourceLoader.ResourceListener {

    /**
     * Matches a paired tag with attributes, a paired tag without attributes, a self-closing tag,
     * or an opening tag with attributes followed by anything.
     */
    static final Pattern HTML_TAG_PATTERN =
                Pattern.compile(".*<(\\w+?)\\s+[^>]*>.*</\\s*\\1\\s*>|<(\\w+?)\\s*>.*</\\s*\\2\\s*>|<\\w+\\s*/>|<\\w+\\s+[^>]*>.*");

    public CellData element;
    public GridCellView callback;
    public Bitmap image;
    public boolean ready;
    /**
     * When true, recycle leaves the bitmap alone instead of freeing it.
     */
    public boolean shared = false;
    private GridController controller;
    private ScaledBitmapCache pendingRequest;
    private ImageResource imageRequest;
    private Rect bounds;
    private FieldDefinition format;
    private int maxLength;
    public Layout layout;
    private String text;
    private boolean hasFormatText;
    private boolean hasImage;
    /**
     * Guards imageRequest and pendingRequest between the loading calls and the cache callbacks.
     */
    private Object lock = new Object();
    /**
     * Remembers the last text needsHtml checked and its result, so repeated measurement of the
     * same text skips the regex.
     */
    private Pair<String, Boolean> htmlCache = new Pair<>("", false);
    private boolean htmlMode = false;
    public int iconWidth;
    boolean loaded;

    public ElementCell(CellData element, GridController controller) {
        this.element = element;
        this.controller = controller;
        reset();
    }

    private void notifyHtmlMode(boolean enable) {
        if (callback != null) {
            if (enable) {
                callback.ensureHtmlView();
            } else {
                callback.removeHtmlView();
            }
        }
    }

    /**
     * If the text needs HTML but the controller has not measured its layout, htmlMode is set, the
     * view is asked for an HTML view, and the raw text is measured. Only a measured controller
     * gets a parsed Html span. In every other case the HTML view is removed.
     */
    private CharSequence toDisplayText(String text) {
        boolean need = needsHtml(text);
        boolean initialized = isControllerReady();
        htmlMode = need && !initialized;
        notifyHtmlMode(htmlMode);
        return need && initialized ? Html.fromHtml(text, 0) : text;
    }

    /**
     * Widens the size in place. An image indicator adds its intrinsic width and raises the height
     * to at least its own. Plain styling adds 22dp. A sort icon adds its width. A dic field adds a
     * square icon.
     */
    private Point addDecorationSize(Point p) {
        Context ctx = controller.getCommander().getContext();
        if (hasImage) {
            Drawable image;
            if (element.rawText.isEmpty())
                image = ctx.getResources().getDrawable(R.drawable.IMAGE_NO_TEXT);
            else
                image = ctx.getResources().getDrawable(R.drawable.IMAGE_WITH_TEXT);
                
            int width = image.getIntrinsicWidth();
            int height = image.getIntrinsicHeight();
            p.x += width;
            p.y = Math.max(p.y, height);
        }

        if (element.isPlainStyled()) {
            p.x += StyleUtils.dpToPixelsInt(ctx, 22);
        }
        
        iconWidth = (int)computeIconWidth(element, controller);
        p.x += iconWidth;

        if (controller.hasDicField(element)) {
            int resIcon = controller.getCommander().getContext().getResources().getDimensionPixelSize(R.dimen.CELL_ICON_SIZE);
            p.x += resIcon;
            p.y = Math.max(p.y, resIcon);
        }
        return p;
    }

    /**
     * With both image and format text, text is cut to maxLength: maxLength 5 turns "abcdefgh" into
     * "abcde". With an image and no format text, nothing is shown.
     */
    private String getDisplayText() {
        if (hasImage) {
            if (hasFormatText) {
                if (element.rawText.length() > maxLength)
                    return element.rawText.substring(0, maxLength);
                else
                    return element.rawText;
            } else {
                return "";
            }
        } else {
            return element.rawText;
        }
    }

    /**
     * Width is the font size in pixels plus padding on both sides. For example, a 12px font with
     * 4px padding gives 12 + 8 = 20. This is 0 unless the grid is sorted by this element and a
     * popover action is set.
     */
    private static float computeIconWidth(CellData element, GridController controller) {
        if (controller.isSortedBy(element) && controller.popoverState.actionType != -1) {
            Context ctx = MstrApplication.getInstance();
            float textWidth = StyleUtils.ptToPxScaled(element.decoration.fontSize, controller.getViewer());
            // If the textWidth is <= 0.0f, this means the style did not contain a valid fontSize.
            // Therefore we use a default font size instead.
            if (textWidth <= 0.0f) {
                textWidth = ctx.getResources().getDimension(R.dimen.DEFAULT_FONT_SIZE);
            }
            float iconHeight = textWidth;
            float iconWidth = ctx.getResources().getDimension(R.dimen.SORT_ICON_PADDING) * 2;
            return iconWidth + iconHeight;
        } else {
            return 0f;
        }
    }

    private Layout buildLayout(int width) {
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        // Alignment codes: 1 centers and 2 uses the opposite edge. Any other value keeps normal
        // alignment.
        switch (element.decoration.horizontalAlign) {
            case 1:
                align = Layout.Alignment.ALIGN_CENTER;
                break;

            case 2:
                align = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }
        CharSequence displayText = toDisplayText(text);
        // Also stored in the layout field, so measuring overwrites whatever layout drawing last
        // used.
        layout = new StaticLayout(displayText, element.paint, width, align, 1.0f, 0, true);
        return layout;
    }

    /**
     * Leaves hasImage, format, maxLength and the HTML cache as they were.
     */
    private void reset() {
        callback = null;
        ready = false;
        image = null;
        pendingRequest = null;
        imageRequest = null;
        loaded = false;
    }

    private boolean isControllerReady() {
        return null != controller && controller.isLayoutMeasured();
    }

    private boolean needsHtml(String text) {
        // When the controller supports HTML tags, the indent decides and no text is inspected.
        // Otherwise empty text never needs HTML, and a text color alone forces it.
        if (element.kind != 2) return false;
        if (controller != null && controller.isHtmlTagSupported()) {
            return element.getIndent() == 1;
        }
        if (TextUtils.isEmpty(text)) return false;
        if (TextUtils.equals(text, htmlCache.first)) return htmlCache.second;
        boolean is = HTML_TAG_PATTERN.matcher(text).find() || element.textColor != null;
        htmlCache = new Pair<>(text, is);
        return is;
    }

    private boolean canFetchImage() {
        return element.rowSpan <= 1 || element.depth == 0;
    }
    
    /**
     * The paint's text size is scaled by zoom over devScale and restored before returning. For
     * example, 30px at devScale 1.5 and zoom 1 measures at 20px. measure passes devScale, which
     * leaves the size unchanged.
     */
    private Point measureSize(float zoom) {
        Point p = new Point(0,0);

        float devScale = controller.getViewer().getZoomScale();
        float fontSize = element.paint.getTextSize();
        element.paint.setTextSize(fontSize / devScale * zoom);

        if (element.isHtmlCell()) {
            String rawText = getDisplayText();
            text = rawText;
            float desiredWidth = Layout.getDesiredWidth(rawText, element.paint);
            int iwidth = (int) Math.ceil(desiredWidth);
            Layout layout = buildLayout(iwidth);
            // While HTML rendering waits for the controller, a fixed 20×20 size stands in for the
            // text.
            if (isHtmlMode()) {
                p.x = 20;
                p.y = 20;
            } else {
                p.x = layout.getWidth();
                p.y = layout.getHeight();
            }
        } else if (element.isPlainText()) {
            Bitmap bitmap = this.image;
            // Until a bitmap arrives, or after a failed load, the placeholder's size is used.
            if (bitmap == null) {
                p.x = (int)PlaceholderBitmap.width;
                p.y = (int)PlaceholderBitmap.height;
            } else {
                p.x = bitmap.getWidth();
                p.y = bitmap.getHeight();
            }
        } else if (element.styleType == 2) {
            p.x = 20;
            p.y = 20;
        } else if (element.styleType == 4) {
            Point size = controller.getCheckBoxSize();
            p.set(size.x, size.y);
        }

        int pl = getPadding(0), pt = getPadding(1), pr = getPadding(2), pb = getPadding(3);
        int ml = scaledMargin(0), mt = scaledMargin(1), mr = scaledMargin(2), mb = scaledMargin(3);
        // Padding and margins are scaled the same way as the font, so the whole size follows the
        // zoom.
        p.x += (pl + pr + ml + mr) / devScale * zoom;
        p.y += (pt + pb + mt + mb) / devScale * zoom;

        element.paint.setTextSize(fontSize);

        return addDecorationSize(p);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // A rotated cell gets width and height swapped around the same center. For example,
        // (0,0,100,40) becomes (30,-30,70,70), which is 40 wide and 100 tall.
        if (element.decoration.rotation == 0) {
            bounds = new Rect(left, top, right, bottom);
        } else {
            int cx = (left + right) / 2;
            int cy = (top + bottom) / 2;
            int hw = (right - left) / 2;
            int hh = (bottom - top) / 2;
            bounds = new Rect(cx - hh, cy - hw, cx + hh, cy + hw);
        }
        if (null != callback) callback.updateBounds();
    }

    public void applyBounds(Rect bounds) {
        if (element.decoration.rotation == 0) {
            this.bounds = new Rect(bounds);
        } else {
            this.bounds = new Rect(bounds.centerX() - bounds.height() / 2, bounds.centerY() - bounds.width() / 2,
                    bounds.centerX() + bounds.height() / 2, bounds.centerY() + bounds.width() / 2);
        }
        if (null != callback) callback.updateBounds();
    }

    public void loadImage() {
        if (!element.isPlainText()) return;
        if (!canFetchImage()) return;
        synchronized (lock) {
            // A locally found drawable is applied synchronously. Otherwise an asynchronous request
            // is made with this cell as listener.
            Drawable drawable = FileUtils.loadDrawable(element.getPlainText());
            if (drawable != null) {
                // A bitmap loaded directly is marked shared so recycle() does not free it.
                setBitmap(((BitmapDrawable) drawable).getBitmap(), true);
            } else {
                imageRequest = new ImageResource(element.getPlainText(), null);
                ContentCache.getInstance().load(imageRequest, this);
            }
        }
    }

    public void updateLayout() {
        // Needs bounds set first by setBounds or applyBounds, because the wrap width comes from
        // them.
        int width = getBounds().width();
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        switch (element.decoration.horizontalAlign) {
            case 1:
                align = Layout.Alignment.ALIGN_CENTER;
                break;

            case 2:
                align = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }
        text = getDisplayText();
        layout = new StaticLayout(toDisplayText(text), element.paint, width, align, 1.0f, 0, true);
        controller.onCellContentLoaded(ElementCell.this);
    }

    @Override
    public void onSuccess(ResourceInfo resourceInfo, byte[] data) {
        Bitmap original = ScaledBitmapCache.decodeForDisplay(resourceInfo, data,
                controller.getViewer());
        // A bitmap that cannot be decoded is handled exactly like a failed download.
        if (original == null) {
            onFailed(resourceInfo, null);
        } else {
            setBitmap(original, false);
        }
    }

    public void recycle() {
        // An outstanding request gets this cell re-registered as its listener before the bitmap is
        // freed.
        synchronized (lock) {
            if (imageRequest != null)
                ContentCache.getInstance().attachListener(imageRequest, this);
        }
        if (callback != null) callback.refreshHtmlView();
        if (null != image && !shared) {
            image.recycle();
            image = null;
        }
    }

    public final Bitmap getContent() {
        return image;
    }

    public int scaledMargin(int index) {
        // Border style converted to a width, scaled by the viewer's ratio and rounded. Indices 0–3
        // are used as left, top, right and bottom.
        return Math.round(BorderDrawable.convertStyle(element.decoration.borderStyles[index]) * controller.getViewer().getScaleRatio());
    }

    public FieldDefinition getEditor() {
        return format;
    }

    @Override
    public void onFailed(ResourceInfo resourceInfo, String errorMessage) {
        // Marks the load finished with no bitmap, so measurement falls back to the placeholder
        // size.
        loaded = true;
        image = null;
        controller.refreshCell(this);
    }

    public int getCellType() {
        // 0 when no field has been set.
        return null != format ? format.getType() : 0;
    }

    public Rect getBounds() {
        return bounds;
    }

    public GridController getController() {
        return controller;
    }

    public int getPadding(int index) {
        return element.decoration.paddings[index];
    }

    public GridController getOwner() {
        return controller;
    }

    public boolean needsMeasure() {
        return element.rowSpan == element.width;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isHtmlMode() {
        return htmlMode;
    }

    public boolean isPending() {
        return element.maxValue == element.height;
    }

    public Point measure() {
        float devScale = controller.getViewer().getZoomScale();
        Point p = measureSize(devScale);
        // When zoomed in, a single-column cell takes the column's base width times the zoom. For
        // example, base 80 at zoom 1.5 gives 120. If the grid is loading or the base width is
        // unknown, the unzoomed measured width is used as the base instead.
        if (devScale > 1 && element.colSpan == 1) {
            float maxw = controller.getBaseColumnWidth(element.column);
            if (controller.isLoading() || maxw <= 0)
                maxw = measureSize(1).x;
            p.x = Math.round(maxw * controller.getViewer().getZoomScale());
        }
        return p;
    }

    public int measureHeight(int width) {
        if (controller.hasDicField(element))
            width -= controller.getCommander().getContext().getResources().getDimensionPixelSize(R.dimen.CELL_ICON_SIZE);

        int height = 0;
        if (element.isHtmlCell()) {
            if (element.decoration.rotation == 0) {
                // The wrap width is the given width minus the dic icon, horizontal padding,
                // margins and the sort icon, clamped at 0. The resulting layout height becomes the
                // content height.
                height = width - (getPadding(0) + getPadding(2) + scaledMargin(0) + scaledMargin(2));
                iconWidth = (int)computeIconWidth(element, controller);
                height -= iconWidth;
                height = height < 0 ? 0 : height;
                text = getDisplayText();
                Layout lo = buildLayout(height);

                height = lo.getHeight();
            } else {
                // For rotated cells the measured width serves as height, matching the swap in
                // setBounds.
                height = measure().x;
            }
        } else if (element.isPlainText()) {
            height = image == null ? (int)PlaceholderBitmap.height : image.getHeight();
        } else if (element.styleType == 2) {
            height = 20;
        } else if (element.styleType == 4) {
            height = controller.getCheckBoxSize().y;
        }
        height += getPadding(1) + getPadding(3) + scaledMargin(1) + scaledMargin(3);
        return height;
    }

    public void setBitmap(Bitmap bitmap, boolean shared) {
        loaded = true;
        this.image = bitmap;
        this.shared = shared;
        // The controller is refreshed before the pending requests are cleared under the lock.
        controller.refreshCell(this);
        synchronized (lock) {
            pendingRequest = null;
            imageRequest = null;
        }
    }

    public void setField(FieldDefinition format) {
        this.format = format;
        // Only type 8 updates hasImage, hasFormatText and maxLength. maxLength changes only when
        // the field is spaced, and otherwise keeps its earlier value.
        if (format.getType() == 8) {
            hasImage = ((MultiLineDefinition) this.format).isStackedInColumn();
            if ((hasFormatText = ((MultiLineDefinition) this.format).isSpaced()))
                maxLength = ((MultiLineDefinition) this.format).getPageLength();
        }
    }
}
