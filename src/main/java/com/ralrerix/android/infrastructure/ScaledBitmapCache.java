/*
 * Loads image resources through the cached loader base and turns their bytes into bitmaps sized
 * for the screen. For names ending in @2x, download and cache lookup try several variants of the
 * path: first without the suffix, then with the device density suffix, then the original. The
 * resource URL is rewritten as they go, so the cache path follows the variant tried. Static
 * helpers decode in two passes: bounds first, to pick a power-of-two sample size, then the decode
 * and an optional resize to an exact size capped by the display. All loaders share one static
 * thread pool, which resetExecutor replaces.
 */
package com.ralrerix.android.infrastructure;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.routing.DeviceUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.ViewController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScaledBitmapCache extends CachedResourceLoader {

    /**
     * Shared by every instance through getExecutor; resetExecutor replaces it rather than
     * reconfiguring it.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Compared against the upper-cased extension, so tif and Tif also match.
     */
    private static final List<String> tifExtensions = Arrays.asList("TIF");

    ScaledBitmapCache(ResourceInfo info) {
        super(info);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, after division, at or
     * above the requested ones, or 1 when the image already fits. For a 4000x3000 image and a
     * 1000x750 request the loop goes 1, 2, 4 and stops, since 1500/4 is below 750, giving a
     * 1000x750 decode.
     */
    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int realHeight = height;
        final int realWidth = width;
        int inSampleSize = 1;

        if (realHeight > reqHeight || realWidth > reqWidth) {

            final int halfHeight = realHeight / 2;
            final int halfWidth = realWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Matches names with a density qualifier before the extension, such as icon_mdpi.png,
     * icon_hdpi.png or icon_xxxhdpi.PNG; at most three x characters may precede h.
     */
    public static boolean isDensityVariantName(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        final String regex = "(.+)(?:_((m|M)|((x|X){0,3}(h|H)))(d|D)(p|P)(i|I))(\\.[^\\.]+)$";
        return key.matches(regex);
    }

    /**
     * Decodes and resizes to exactly width by height, after capping that size to the screen.
     */
    public static Bitmap decodeScaled(byte[] data, int width, int height) {
        return decodeBitmap(data, width, height, true);
    }

    public static Bitmap decode(ResourceInfo resource, byte[] data) {
        return decodeForDisplay(resource, data, null);
    }

    /**
     * Returns null for null data. The target is the image's own size times the controller and
     * density ratios; if decoding at that size runs out of memory, it retries sampled toward the
     * screen size, without the final resize.
     */
    public static Bitmap decodeForDisplay(ResourceInfo resource, byte[] data, ViewController controller) {
        if (data == null) {
            return null;
        }

        Point size = getScaledSize(resource, data, controller);
        Bitmap ret;
        try {
            ret = decodeBitmap(data, size.x, size.y, true);
        } catch (OutOfMemoryError err) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            ret = decodeToSize(data, dm.widthPixels, dm.heightPixels);
        }

        return ret;
    }

    /**
     * Only sampled by a power of two, not resized, so the result can differ from width by height.
     */
    public static Bitmap decodeToSize(byte[] data, int width, int height) {
        return decodeBitmap(data, width, height, false);
    }

    /**
     * Returns null for null data or a non-positive size. A request larger than the display is
     * first shrunk by the smaller of the two screen ratios: 2160x1440 on a 1080x1920 screen gives
     * 0.5 and 1.33, so the target becomes 1080x720.
     */
    private static Bitmap decodeBitmap(byte[] data, int inWidth, int inHeight, boolean scale) {
        if (data == null || inWidth <= 0 || inHeight <= 0) {
            return null;
        }

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int width = inWidth;
        int height = inHeight;

        if (screenWidth > 0 && screenHeight > 0 && (inWidth > screenWidth || inHeight > screenHeight)) {
            float rw = screenWidth / (float) width;
            float rh = screenHeight / (float) height;
            float ratio = Math.min(rw, rh);
            width = Math.round(width * ratio);
            height = Math.round(height * ratio);
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, which the
        // sample size calculation needs.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int realHeight = opts.outHeight;
        int realWidth = opts.outWidth;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = calculateSampleSize(realWidth, realHeight, width, height);

        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        // With scale set, a sampled bitmap that misses the target is resized to it and the sampled
        // one recycled, so the target's aspect ratio wins over the image's.
        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0 && scale) {
            if (bmp.getWidth() != width || bmp.getHeight() != height) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
                bmp.recycle();
                bmp = scaled;
            }
        }

        return bmp;
    }

    public static String resolveDensityPath(String source, boolean density) {
        if (!TextUtils.isEmpty(source) && !isGuid(source)) {
            return source.replaceAll("(.+)@2(?:x|X)(\\.[^\\.]+)$", density ? "$1" + DeviceUtils.getDensitySuffix() + "$2" : "$1$2");
        }

        return source;
    }

    public static BitmapFactory.Options getBitmapBounds(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return opts;
    }

    public static boolean is2xImagePath(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }

        // Needs at least one character before @2x and an extension after it, so @2x.png alone does
        // not match.
        final String regex = "(.+)@2(?:x|X)(\\.[^\\.]+)$";
        return source.matches(regex);
    }

    public static boolean needsDensityScaling(ResourceInfo resource) {
        return resource != null &&
                is2xImagePath(resource.getKey()) &&
                !is2xImagePath(resource.getUrl()) &&
                !isDensityVariantName(resource.getUrl());
    }

    /**
     * Starts from the controller's scale ratio, or 1 without a controller, and for resources
     * needing density scaling multiplies by densityDpi/640. On a 320 dpi screen, a 400x200 image
     * with ratio 1 becomes 200x100.
     */
    protected static Point getScaledSize(ResourceInfo resource, byte[] data, ViewController viewController) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        float ratio = viewController == null ? 1f : viewController.getScaleRatio();
        if (needsDensityScaling(resource)) {
            Context context = MstrApplication.getInstance().getAppContext();
            if (context != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                ratio *= (float) context.getResources().getDisplayMetrics().densityDpi / 640.0F;
            }
        }

        Point retval = new Point(Math.round(opts.outWidth * ratio), Math.round(opts.outHeight * ratio));
        return retval;
    }

    /**
     * Installs the new pool before shutting down the old one, so later getExecutor calls get the
     * new pool; shutdownNow interrupts tasks still running on the old one.
     */
    public static void resetExecutor() {
        ExecutorService old = threadPool;
        threadPool = Executors.newCachedThreadPool();
        old.shutdownNow();
    }

    /**
     * Ignores the extension and keys the cache file on the resource URL, which prepareImagePath
     * may have rewritten.
     */
    @Override
    protected String getCachePath(String extension) {
        return super.getCachePath(resource.getUrl());
    }

    protected String prepareImagePath(String path, boolean density) {
        if (is2xImagePath(path)) {
            path = resolveDensityPath(path, density);
            resource.setUrl(path);
        }

        return path;
    }

    /**
     * Cancellation is rechecked after each lookup, so a cancelled load returns null rather than a
     * found path.
     */
    @Override
    protected String getValidCachedPath(String source) {
        if (isCancelled()) {
            return null;
        }

        String originalPath = source;
        String path = prepareImagePath(source, false);
        String ret = super.getValidCachedPath(path);
        if (isCancelled()) {
            return null;
        }

        if (ret == null && !TextUtils.equals(originalPath, path)) {
            prepareImagePath(source, true);
            ret = super.getValidCachedPath(path);
        }

        if (isCancelled()) {
            return null;
        }

        if (ret == null && !TextUtils.equals(originalPath, path)) {
            // Restores the resource URL, which prepareImagePath rewrote, before looking up the
            // original path.
            resource.setUrl(source);
            ret = super.getValidCachedPath(source);
        }

        return ret;
    }

    /**
     * Account name and id are ignored, so all accounts share the images directory.
     */
    @Override
    protected String buildCacheDir(String accountName, String accountId) {
        return getBaseDir() + '/';
    }

    @Override
    protected CachedResourceLoader createLoader(ResourceInfo resource) {
        return new ScaledBitmapCache(resource);
    }

    @Override
    protected int getCacheMaxAgeMs() {
        return -1;
    }

    @Override
    protected ExecutorService getExecutor() {
        return threadPool;
    }

    @Override
    protected String getBaseDir() {
        return MstrApplication.getInstance().getImagesDir();
    }

    /**
     * TIF files, judged by the text after the last dot of the key, are checked by the base loader.
     * Anything else counts as data only if BitmapFactory can decode it, which allocates the full
     * bitmap.
     */
    @Override
    public boolean hasData(byte[] updateData) {
        if (updateData == null) {
            return false;
        }

        String path = resource.getKey();
        String ext = null;

        int pos = path.lastIndexOf(".");
        if (pos >= 0 && pos < path.length() - 1) {
            ext = path.substring(pos + 1);
        }

        if (ext != null && tifExtensions.contains(ext.toUpperCase())) {
            return super.hasData(updateData);
        } else {
            return BitmapFactory.decodeByteArray(updateData, 0, updateData.length) != null;
        }
    }

    @Override
    protected byte[] download(String source) {
        if (isCancelled()) {
            return null;
        }

        String originalPath = source;
        // Try the path without the @2x suffix
        String path = prepareImagePath(source, false);
        byte[] ret = super.download(path);

        if (isCancelled()) {
            return null;
        }

        // Then try the path with the device density suffix
        if (ret == null && !TextUtils.equals(originalPath, path)) {
            path = prepareImagePath(source, true);
            ret = super.download(path);
        }

        if (isCancelled()) {
            return null;
        }

        // Finally try the original path
        if (ret == null && !TextUtils.equals(originalPath, path)) {
            // The URL is restored first because the earlier attempts rewrote it, and getCachePath
            // reads the URL.
            resource.setUrl(source);
            ret = super.download(source);
        }

        return ret;
    }
}
