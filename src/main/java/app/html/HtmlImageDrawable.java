package app.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.Log;

import app.data.FileUtils;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;

import java.util.Map;

/**
 * Builds the drawable for one img tag. It returns an empty level 0 at once, then swaps in level 1
 * when the bitmap arrives from file or cache.
 */
public class HtmlImageDrawable implements CachedResourceLoader.ResourceListener {
    private ImageResource pendingRequest;
    private HtmlHost host;

    /**
     * -1 means the tag gave no size. Percentages are resolved against the host content size.
     */
    protected int specifiedWidth;
    protected int specifiedHeight;
    // 0 = fill, 1 = contain, 2 = cover, 3 = none, 4 = scale-down
    protected int fitMode;
    protected int width;
    protected int height;

    private LevelListDrawable levelDrawable; // Used for displaying the loaded Bitmap as ImageSpan.
    private ScaledBitmapCache loader;

    /**
     * Registers with the host so that a refresh can reach this drawable's pending load.
     */
    public HtmlImageDrawable(HtmlHost host) {
        this.host = host;
        host.addImageDrawable(this);
        loader = null;
        pendingRequest = null;
        specifiedWidth = -1;
        specifiedHeight = -1;
    }

    /**
     * Style width and height are read after the attributes, so they win. The fit mode is set only
     * when a style attribute is present and otherwise keeps its previous value.
     */
    public Drawable getDrawable(String src, TagAttributes attrs) {
        levelDrawable = new LevelListDrawable();
        levelDrawable.addLevel(0, 0, null);
        // Pass width and height from Html tag
        String strWidth = attrs.getAttribute("", "width");
        String strHeight = attrs.getAttribute("", "height");
        // Parsing the width and height to int
        specifiedWidth = parseDimension(strWidth, host.getContentWidth(), specifiedWidth);
        specifiedHeight = parseDimension(strHeight, host.getContentHeight(), specifiedHeight);

        String strStyle = attrs.getAttribute("", "style");
        if (strStyle != null) {
            // Parse the style attribute into a map
            Map<String, String> styleMap = HtmlView.parseStyle(strStyle);
            // Parse width and height value to Integer
            // Width and height from the style override the values from the tag attributes.
            specifiedWidth = parseDimension(styleMap.get("width"), host.getContentWidth(), specifiedWidth);
            specifiedHeight = parseDimension(styleMap.get("height"), host.getContentHeight(), specifiedHeight);
            // Get fit mode from style
            String strFitMode = styleMap.get("object-fit");
            fitMode = parseObjectFit(strFitMode);
        }
        // Loading image
        loadImage(src);

        return levelDrawable;
    }

    /**
     * For cover, takes the centre of the scaled bitmap. Example: width 300 into a frame of 200
     * gives an x offset of 50. The crop runs only when one axis overflows and the other does not
     * underflow.
     */
    private Bitmap cropToFit(Bitmap originalBitmap) {
        Bitmap result = originalBitmap;
        if (fitMode == 2) {
            // Get the image offset to crop fit mode cover.
            int xDim = (width - specifiedWidth) / 2;
            int yDim = (height - specifiedHeight) / 2;
            // Bitmap created by crop.
            if ( (xDim > 0 && yDim >= 0) || (xDim >=0 && yDim > 0)) {
                result = Bitmap.createBitmap(originalBitmap, xDim, yDim, specifiedWidth, specifiedHeight);
            }
        }
        return result;
    }

    /**
     * Reads the leading digits only, so "40px" gives 40. A value ending in "%" scales max instead:
     * 50% of 600 gives 300. Text with no leading digit fails to parse, which is logged, and
     * destValue is returned unchanged.
     */
    private int parseDimension (String strValue, int max, int destValue) {
        if (strValue != null) {
            try {
                String strNewValue = leadingDigits(strValue);
                destValue = Integer.parseInt(strNewValue);
                // Image width or height is a percentage value.
                if (strValue.endsWith("%")) {
                    destValue = (int) (destValue / 100.0 * max);
                } else {
                    // Convert the destValue from original to device independent pixels.
                    destValue = host.pixelToDp(destValue);
                }
            } catch (NumberFormatException ne) {
                Log.e("HTML Tag", "Wrong image width/height value format, exception message: " + ne);
            }
        }
        return destValue;
    }

    /**
     * Extract the starting digits in a string.
     *
     * If no starting digits are found, an empty string is returned.
     *
     * @param str a string.
     * @return starting digits in the string.
     */
    private String leadingDigits(String str) {
        if (str == null) {
            return null;
        }

        int idx = 0;
        while (idx < str.length()) {
            char c = str.charAt(idx);
            if (c < '0' || c > '9') {
                break;
            }
            idx++;
        }
        String newStr = str.substring(0, idx);

        return newStr;
    }

    /**
     * Unknown or missing values fall back to 0 (fill).
     */
    private int parseObjectFit(String strFitMode) {
        int result = 0;
        if (strFitMode != null) {
            if (strFitMode.equalsIgnoreCase("fill")) {
                result = 0;
            } else if (strFitMode.equalsIgnoreCase("contain")) {
                result = 1;
            } else if (strFitMode.equalsIgnoreCase("cover")) {
                result = 2;
            } else if (strFitMode.equalsIgnoreCase("none")) {
                result = 3;
            } else if (strFitMode.equalsIgnoreCase("scale-down")) {
                result = 4;
            }
        }
        return result;
    }

    /**
     * Tries a local file first. If that gives nothing, it asks the shared content cache and waits
     * for the listener callback.
     */
    private void loadImage(String url) {
        final Drawable drawable = FileUtils.loadDrawable(url);

        if (drawable == null) {
            pendingRequest = new ImageResource(url, null);
            ContentCache.getInstance().load(pendingRequest, this);
        } else {
            // The local drawable is assumed to be a BitmapDrawable. It is passed as cached so that
            // showBitmap never recycles it.
            showBitmap(((BitmapDrawable) drawable).getBitmap(), true);
        }
    }

    @Override
    public void onSuccess(ResourceInfo info, byte[] response) {
        Bitmap bitmap;
        // computeSize must run before decodeScaledBitmap. It fills a missing side from the image
        // ratio, and cropToFit relies on the width and height it sets.
        if (specifiedWidth > 0 || specifiedHeight > 0) {
            BitmapFactory.Options bounds = ScaledBitmapCache.getBitmapBounds(response);
            // Calculate the width and height of htmlImageDrawable by ratios.
            computeSize(bounds.outWidth, bounds.outHeight);
            Bitmap scaledBitmap = ScaledBitmapCache.decodeScaled(response, width, height);
            bitmap = cropToFit(scaledBitmap);
        }
        else {
            bitmap = ScaledBitmapCache.decodeForDisplay(info, response, host == null ? null : host.getViewerController());
        }
        if (bitmap == null) {
            onFailed(info, null);
        } else {
            showBitmap(bitmap, false);
        }
    }

    public void cancelLoad() {
        if( pendingRequest == null ) return;
        ContentCache.getInstance().attachListener(pendingRequest, this);
    }

    @Override
    public void onFailed(ResourceInfo info, String message) {
        // Shows the placeholder only if the host has one. The content is invalidated either way.
        final Bitmap errorBitmap = host.getFailedImagePlaceHolder();

        if (errorBitmap != null) {
            final Drawable imageDrawable = new BitmapDrawable(host.getResources(), errorBitmap);
            levelDrawable.addLevel(1, 1, imageDrawable);
            levelDrawable.setBounds(0, 0, errorBitmap.getWidth(), errorBitmap.getHeight());
            levelDrawable.setLevel(1);
        }

        host.invalidateContent();
    }

    /**
     * Stretches the bitmap to the specified size when that differs. The source is recycled only
     * when it did not come from the cache, because a cached bitmap may be shared.
     */
    public void showBitmap(Bitmap bitmap, boolean fromCache) {
        int w, h;

        w = (specifiedWidth == -1) ? bitmap.getWidth() : specifiedWidth;
        h = (specifiedHeight == -1) ? bitmap.getHeight() : specifiedHeight;

        if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, w, h, false);

            // Recycle the original bitmap if it does not comes from cache
            if (fromCache == false) {
                bitmap.recycle();
            }

            bitmap = bitmapResized;
        }

        if (bitmap != null) {
            final Drawable imageDrawable = new BitmapDrawable(host.getResources(), bitmap);
            levelDrawable.addLevel(1, 1, imageDrawable);
            levelDrawable.setBounds(0, 0, w, h);
            levelDrawable.setLevel(1);
            // Update parent view in order to render the image span.
            host.invalidateContent();
        }
    }

    /**
     * Sets width and height for the fit mode. Scale-down becomes none when the image is smaller
     * than the frame on both sides, and contain otherwise. With only one side given, the other is
     * derived from the image ratio. Example: width 200 with a 4:3 image gives height 150.
     */
    protected void computeSize(int imgOriginalWidth, int imgOriginalHeight) {
        double imgRatio = imgOriginalWidth * 1.0 / imgOriginalHeight;
        double specifiedRatio = specifiedWidth * 1.0 / specifiedHeight;
        if (specifiedWidth > 0 && specifiedHeight > 0) {
            if (fitMode == 4) { // scale-down
                if (imgOriginalHeight < specifiedHeight && imgOriginalWidth < specifiedWidth) {
                    fitMode = 3;
                } else {
                    fitMode = 1;
                }
            }
            if (fitMode == 1) { // Zooms the image fit to frame instead of stretching it
                if (imgRatio > specifiedRatio) { // image is wider relative to frame
                    width = specifiedWidth;
                    height = (int)(width / imgRatio);
                } else { // image is higher relative to frame, or equal
                    height = specifiedHeight;
                    width = (int)(height * imgRatio);
                }
            } else if (fitMode == 2) { // Image fill whole frame and cropped
                if (imgRatio > specifiedRatio) { // image is wider relative to frame
                    height = specifiedHeight;
                    width = (int) (height * imgRatio);
                } else { // image is higher relative to frame, or equal
                    width = specifiedWidth;
                    height = (int) (width / imgRatio);
                }
            } else if (fitMode == 3) { // none
                width = imgOriginalWidth;
                height = imgOriginalHeight;
            } else { // fill
                width = specifiedWidth;
                height = specifiedHeight;
            }
        } else if (specifiedWidth >=0 || specifiedHeight >=0) {
            if (specifiedHeight < 0) {
                specifiedHeight = (int) (specifiedWidth / imgRatio);
            } else if (specifiedWidth < 0)  {
                specifiedWidth = (int) (specifiedHeight * imgRatio);
            }
            width = specifiedWidth;
            height = specifiedHeight;
        } else {
            width = imgOriginalWidth;
            height = imgOriginalHeight;
        }
    }
}
