/*
 * Receives the bytes from a CachedResourceLoader request, decodes them into a bitmap and shows it
 * on an ImageView on the UI thread, hiding an optional progress bar. The decode path depends on
 * whether a target width and height were given and on scaleWithDensity. The view is held weakly,
 * so a pending load does not keep a discarded view alive and is dropped once that view has been
 * collected.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;

import java.lang.ref.WeakReference;

public class ImageLoadCallback implements CachedResourceLoader.ResourceListener {
    private final WeakReference<ImageView> imageViewRef;
    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Boxed so that null means no target size; only the four-argument constructor sets them.
     */
    private Integer width;
    private Integer height;
    private boolean scaleWithDensity = false;

    public ImageLoadCallback(ImageView imageView, Activity activity) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.activity = activity;
    }

    public ImageLoadCallback(ImageView imageView, Activity activity, int width, int height) {
        this(imageView, activity);
        this.width = width;
        this.height = height;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * This scales an image based on it's natural resolution and the device's density.
     * @param scaleWithDensity  Whether this should scale based on height and width, or based on the
     *                          bitmap's natural resolution and device density
     */
    public void setScaleWithDensity(boolean scaleWithDensity) {
        this.scaleWithDensity = scaleWithDensity;
    }

    @Override
    public void onFailed(ResourceInfo info, String msg) {
        // A null bitmap makes showBitmap only hide the progress bar and leave the image view as it
        // was.
        final Bitmap bitmap = null;
        showBitmap(bitmap);
    }

    @Override
    public void onSuccess(ResourceInfo info, byte[] buffer) {
        Bitmap bitmap = null;

        if (width != null && height != null) {
            if (scaleWithDensity) {
                BitmapFactory.Options bounds = ScaledBitmapCache.getBitmapBounds(buffer);
                // Only an image smaller than the target in both directions is enlarged by the
                // screen density, e.g. 100x80 with density 2 and a 300x300 target decodes at
                // 200x160; anything else is decoded to the target size.
                if (bounds.outHeight < height && bounds.outWidth < width) {
                    float density = Resources.getSystem().getDisplayMetrics().density;
                    int scaledHeight = (int) (bounds.outHeight * density);
                    int scaledWidth  = (int) (bounds.outWidth * density);
                    bitmap = ScaledBitmapCache.decodeScaled(buffer, scaledWidth, scaledHeight);
                } else {
                    bitmap = ScaledBitmapCache.decodeToSize(buffer, width, height);
                }
            } else {
                bitmap = ScaledBitmapCache.decodeToSize(buffer, width, height);
            }
        } else {
            // Without a target size the whole resource is decoded through
            // ScaledBitmapCache.decode, which also receives the resource info.
            bitmap = ScaledBitmapCache.decode(info, buffer);
        }

        showBitmap(bitmap);
    }

    public void showBitmap(final Bitmap bitmap) {
        // Android views may only be touched on the UI thread, so the work is posted through the
        // activity whichever thread calls this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (imageViewRef != null && bitmap != null) {
                    ImageView imageView = imageViewRef.get();
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

}
