/*
 * Shows an image named by a URL, with an indeterminate spinner stacked over an image view in a
 * relative layout. loadImage first tries a drawable from local files. When none comes back, it
 * asks the shared content cache for an image resource with this view as listener, and the
 * callbacks either decode the returned bytes or fall back to the default resource. Every view
 * change from these paths is posted through a handler created with the view, so it runs on the
 * thread that built it.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;

import app.data.FileUtils;

public class LoaderImageView extends RelativeLayout implements CachedResourceLoader.ResourceListener {
	protected Bitmap image;
	protected String imageUrl;
	protected Context context;
	protected ImageView imageView;
	protected ProgressBar progressBar;
	protected ScaledBitmapCache pendingLoad;
	
	/**
	 * Request last sent to the cache; both callbacks reset it to null.
	 */
	protected ImageResource request; 
	
	/**
	 * Resource shown after a failed load and, in loading-image mode, while a load runs; it is -1
	 * until set.
	 */
	protected int defaultImageResource = -1;
	/**
	 * Chooses what resetView shows during a load: the default image when true, the spinner when
	 * false.
	 */
	protected boolean loadingEnabled = false;
	private Handler handler = new Handler();
	private String projectId;

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// No URL is passed here, so nothing loads until loadImage is called.
		init(context, null);
	}

	private void init(Context context, String imageUrl) {
		setGravity(Gravity.CENTER);
		this.context = context;

		this.imageView = new ImageView(this.context);
		this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		progressBar = new ProgressBar(this.context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(true);

		addView(this.imageView);
		addView(progressBar);
		
		if (imageUrl != null) {
			loadImage(imageUrl, 0);
		}
	}

	@Override
	public void onSuccess(ResourceInfo info, byte[] content) {
		// Clearing the request first means a later loadImage call does not reattach this view to a
		// finished request.
		pendingLoad = null;
		request = null;
		
		final byte[] data = content;
		final ResourceInfo i = info;
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(ScaledBitmapCache
						.decode(i, data));
				showImage();
			}
		});
	}
	
	protected void showImage() {
		imageView.setVisibility(VISIBLE);
		progressBar.setVisibility(GONE);
	}

	public void loadImage(String url, int reference) {
		// Resetting first keeps the spinner or default image up until the local drawable or a
		// callback replaces it.
		this.resetView();
		
		final Drawable drawable = FileUtils.loadDrawable(url);
		
		if (drawable != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(drawable);
					showImage();
				}
			});
		} else {
			// An unfinished earlier request gets this view attached again through the cache before
			// the field is overwritten.
			if (this.request != null) {
				ContentCache.getInstance().attachListener(this.request, this);
			}
			
			// Uses the project id last given to setProjectID, or null if none was set.
			this.request = new ImageResource(url, projectId);
			ContentCache.getInstance().load(this.request, this);
		}
	}

	protected void resetView() {
		if (loadingEnabled) {
			imageView.setImageResource(defaultImageResource);
			imageView.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
		} else {
			progressBar.setVisibility(VISIBLE);
			imageView.setVisibility(GONE);
		}
	}

	@Override
	public void onFailed(ResourceInfo info, String error) {
		pendingLoad = null;
		request = null;
		
		// show default icon
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageResource(defaultImageResource);
				showImage();				
			}
		});
	}

	public Bitmap getImage() {
		if (image != null) {
			return image;
		}

		// Without a stored bitmap, this falls back to the image view's drawing cache.
		if (imageView != null) {
			return imageView.getDrawingCache();
		}

		return null;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setDefaultImageResource(int defaultImageResource) {
		this.defaultImageResource = defaultImageResource;
	}

	public void setLoadingImageEnabled(boolean loadingEnabled) {
		this.loadingEnabled = loadingEnabled;
	}

	public void setProjectID(String projectID) {
		this.projectId = projectID;
	}
}
