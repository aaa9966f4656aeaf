/*
 * Shows one configured image in a PlaceholderImageView. createView reads the JSON config, then
 * takes the bitmap from a local drawable or loads it asynchronously through ContentCache, with
 * onSuccess as the callback. With no scale (-1), the bitmap is shown as is with FIT_CENTER.
 * Otherwise a BitmapScaleTask crops it around the centre, so the scaled result fits within the
 * largest window dimension, then scales it on a background thread. The task records renderedSize
 * and lastScale, and needsRefresh compares them with fresh computations to decide whether
 * refreshIfChanged must rerun it.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.FileUtils;
import app.data.StyleUtils;
import app.routing.DeviceUtils;

import com.ralrerix.android.infrastructure.CachedResourceLoader.ResourceListener;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.PlaceholderImageView;

import org.json.JSONObject;

public class ImageViewController implements ResourceListener {
    private boolean enabled = false;
    private String imageSource;
    /**
     * -1 means show the bitmap unscaled; otherwise a factor from the config percent.
     */
    private float scale = -1;
    private PlaceholderImageView imageView;
    private Bitmap bitmap;

    /**
     * Starts at -1 and becomes the larger window dimension on the first computeMaxSize call.
     */
    private int maxSize = -1;
    /**
     * Once true, computeMaxSize stops re-reading the window. It turns true the first time the
     * window's larger side differs from the stored maxSize. For example, stored 1080 and window
     * 1920 sets maxSize to 1920 and freezes it; a window of 1080 after 1920 keeps 1920 and
     * freezes.
     */
    private boolean sizeCapped = false;
    /**
     * Written on the background thread in doInBackground and on the UI thread in the task
     * callbacks; -1 marks no valid render.
     */
    final int[] renderedSize = { -1, -1 };
    private float lastScale = -1;
    BitmapScaleTask task;

    private JSONObject json;
    private Commander host;

    public ImageViewController(Commander host, JSONObject json) {
        this.host = host;
        this.json = json;
    }

    /**
     * True when sizeA is valid and either sizeB is invalid or sizeA covers sizeB in both
     * dimensions.
     */
    private boolean sizeFits(int[] sizeA, int[] sizeB) {
        return isValidSize(sizeA) && (!isValidSize(sizeB) || (sizeA[0] >= sizeB[0] && sizeA[1] >= sizeB[1]));
    }

    /**
     * Centres a crop so that each scaled side stays within maxSize. For example, width 1000, scale
     * 2 and maxSize 1080 give 2000 ≥ 1080, so cropWidth = ceil(1080/2) = 540 and left = 230;
     * height 400 scales to 800 and is kept whole. Any non-positive input returns null.
     */
    private Rect computeCropRect(int width, int height, float scale, int maxSize) {
        if (width > 0 && height > 0 && !(scale <= 0) && maxSize > 0) {
            int cropWidth = (width * scale) < maxSize ? width : (int) Math.ceil(maxSize / (float) scale);
            int cropHeight = (height * scale) < maxSize ? height : (int) Math.ceil(maxSize / (float) scale);
            if (cropWidth != 0 && cropHeight != 0) {
                int left = (width - cropWidth) / 2;
                int top = (height - cropHeight) / 2;
                return new Rect(left, top, left + cropWidth, top + cropHeight);
            }
        }
        return null;
    }

    private int computeMaxSize() {
        if (sizeCapped == false) {
            int windowWidth = DeviceUtils.getWindowWidth(host.getActivity(), true);
            int windowHeight = DeviceUtils.getWindowHeight(host.getActivity());
            int windowSize = windowWidth > windowHeight ? windowWidth : windowHeight;
            sizeCapped = maxSize != -1 && maxSize != windowSize;
            maxSize = maxSize >= windowSize ? maxSize : windowSize;
        }
        return maxSize;
    }

    /**
     * The load factor is StyleUtils.dpToPxScaled of the bitmap width divided by that width, times
     * the configured scale. For example, a factor of 2 and a scale of 0.5 give 1.0. Returns -1
     * with no bitmap or no scale.
     */
    private float computeScale() {
        float loadScale = bitmap == null ? -1f : StyleUtils.dpToPxScaled(bitmap.getWidth(), host.getRootController()) / bitmap.getWidth();
        return bitmap == null || scale == -1 ? -1 : loadScale * scale;
    }

    /**
     * Predicts the output size of cropAndScale without creating bitmaps; either side is -1 when no
     * crop rectangle results.
     */
    private int[] computeRenderedSize() {
        if (bitmap == null)
            return null;
        int[] size = new int[2];
        float scale = computeScale();
        Rect fit = computeCropRect(bitmap.getWidth(), bitmap.getHeight(), scale, computeMaxSize());
        size[0] = fit != null ? (int) Math.ceil(fit.width() * scale) : -1;
        size[1] = fit != null ? (int) Math.ceil(fit.height() * scale) : -1;
        return size;
    }

    /**
     * Crops first, so that only the part that fits maxSize is scaled; returns null if any step
     * yields no valid size.
     */
    private Bitmap cropAndScale(Bitmap source, float scale, int maxSize) {
        if (source != null && scale > 0 && maxSize > 0) {
            Rect fit = computeCropRect(source.getWidth(), source.getHeight(), scale, maxSize);
            if (fit != null) {
                Bitmap croppedBitmap = Bitmap.createBitmap(source, fit.left, fit.top, fit.width(), fit.height());
                int width = croppedBitmap != null ? (int) Math.ceil(croppedBitmap.getWidth() * scale) : -1;
                int height = croppedBitmap != null ? (int) Math.ceil(croppedBitmap.getHeight() * scale) : -1;
                if (height > 0 && width > 0) {
                    return Bitmap.createScaledBitmap(croppedBitmap, width, height, false);
                }
            }
        }
        return null;
    }

    /**
     * Only config type 3 is read; any other type leaves enabled false, so createView returns null.
     * A percent of -1 stays -1, and 150 becomes 1.5. A missing imgScale reads as 0, which disables
     * the image.
     */
    private void parseConfig(JSONObject imageConfig) {
        int type = imageConfig.optInt("tp");
        switch (type) {
        case 3:
            imageSource = imageConfig.optString("imgSrc");
            int scalePercent = imageConfig.optInt("imgScale");
            scale = scalePercent == -1 ? scalePercent : scalePercent / 100f;
            enabled = imageSource != null && scale != 0;
            break;
        default:
            break;
        }
    }

    @Override
    public void onSuccess(ResourceInfo resourceInfo, byte[] imageData) {
        // Decoding runs on the callback's thread, and only the view update is moved to the UI
        // thread.
        bitmap = ScaledBitmapCache.decode(resourceInfo, imageData);
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadImage();
            }
        });
    }

    /**
     * On failure the view stays without a bitmap.
     */
    @Override
    public void onFailed(ResourceInfo resourceInfo, String error) {
    }

    private void applyBitmap(Bitmap bitmapBackground) {
        if (bitmapBackground == null || imageView == null) {
            return;
        }
        imageView.setImageBitmap(bitmapBackground);
        imageView.animate().alpha(1f).setDuration(100);
        ImageView.ScaleType type = imageView.getScaleType();
        // An unscaled bitmap is fitted to the view, while a pre-scaled one is shown centred at its
        // own pixel size; setScaleType is called only when the type differs.
        if (scale == -1 && type != ImageView.ScaleType.FIT_CENTER) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (scale != -1 && type != ImageView.ScaleType.CENTER) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    private void reloadImage() {
        if (imageView != null && bitmap != null) {
            // Without scaling, the bitmap is applied once, only while the view has no drawable
            // yet.
            if (scale == -1) {
                if (imageView.getDrawable() == null) {
                    applyBitmap(bitmap);
                }
            } else {
                // Cancelling the running task means only the newest result is applied, and
                // onCancelled recycles the stale result.
                if (task != null) {
                    task.cancel(true);
                }
                task = new BitmapScaleTask();
                task.execute(bitmap);
            }
        }
    }

    private boolean isValidSize(int[] size) {
        return size != null && size.length == 2 && size[0] > 0 && size[1] > 0;
    }

    /**
     * Must run before refreshIfChanged or needsRefresh can do anything, since both need imageView.
     */
    public Highlightable createView() {
        parseConfig(json);
        if (enabled) {
            imageView = new PlaceholderImageView(host.getActivity());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            Drawable drawable = FileUtils.loadDrawable(imageSource);
            if (drawable != null) {
                // Assumes the local drawable is a BitmapDrawable, or this cast throws.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadImage();
                    }
                });
            } else {
                // Asynchronous load; the result arrives through onSuccess or onFailed on this
                // controller.
                ImageResource resourceInfo = new ImageResource(imageSource, null);
                ContentCache.getInstance().load(resourceInfo, ImageViewController.this);
            }
        }
        return imageView;
    }

    public Highlightable getView() {
        return imageView;
    }

    public void refreshIfChanged() {
        if (needsRefresh()) {
            reloadImage();
        }
    }

    /**
     * True when the scale changed since the last task, or when it is unchanged but the last render
     * no longer covers the size computed now. For example, rendered 540x400 against a computed
     * 960x400 fails sizeFits, so the image is rebuilt.
     */
    public boolean needsRefresh() {
        if (imageView == null || scale == -1 || bitmap == null) {
            return false;
        }
        float newScale = computeScale();
        return newScale == -1 ? false : ((lastScale != newScale) || (lastScale == newScale && !sizeFits(renderedSize, computeRenderedSize())));
    }

    public class BitmapScaleTask extends AsyncTask<Bitmap, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... bitmapList) {
            int size = bitmapList.length;
            Bitmap result = null;
            if (!isCancelled() && size >= 1) {
                // Records the expected size before scaling, so needsRefresh sees the target while
                // the task is still running.
                int[] rSize = computeRenderedSize();
                if (rSize != null) {
                    renderedSize[0] = rSize[0];
                    renderedSize[1] = rSize[1];
                    // Scales the last bitmap passed to execute.
                    result = cropAndScale(bitmapList[size - 1], computeScale(), computeMaxSize());
                }
            }
            return result;
        }

        @Override
        protected void onCancelled(Bitmap _bitmap) {
            if (_bitmap != null && _bitmap != ImageViewController.this.bitmap) {
                // A bitmap produced by a cancelled task is never shown, so it is recycled here,
                // unless it is the shared source bitmap itself.
                _bitmap.recycle();
            }
            // Clearing the size makes sizeFits fail on the next check, so needsRefresh asks for a
            // new render whenever a valid size can be computed.
            renderedSize[0] = -1;
            renderedSize[1] = -1;
            lastScale = computeScale();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isCancelled() && bitmap != null) {
                // Stores the real output size, which may differ from the predicted size recorded
                // in doInBackground.
                renderedSize[0] = bitmap.getWidth();
                renderedSize[1] = bitmap.getHeight();
                applyBitmap(bitmap);
            } else {
                renderedSize[0] = -1;
                renderedSize[1] = -1;
            }
            // Updated whether or not a bitmap came back, so an unchanged scale needs a size
            // mismatch before it triggers another run.
            lastScale = computeScale();
        }
    }

}
