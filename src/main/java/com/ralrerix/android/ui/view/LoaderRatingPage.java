/*
 * Fetches an HTML page through the shared content cache and shows a star image and a rating text
 * taken from its body, with an indeterminate spinner until the fetch ends. loadRating builds one
 * listener per view and reuses it. The listener's callbacks post to the handler, where success
 * decodes the bytes as UTF-8 and parses them, and failure hides the stars and shows a fixed
 * message. Both paths then swap the spinner for the content.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.HtmlResource;
import com.ralrerix.android.infrastructure.ResourceInfo;

import java.io.UnsupportedEncodingException;

import app.data.TaggedLog;

public class LoaderRatingPage extends RelativeLayout {
	protected Context context;
	protected ProgressBar progressBar;
	protected LayoutInflater inflater;
	
	private Handler handler;
    private static String ratingsUnavailableText = "Ratings not available";
    
	protected LinearLayout container;
	
	protected ImageView starsImage;
	protected TextView ratingText;

	private com.ralrerix.android.infrastructure.HtmlResource request; 
	private com.ralrerix.android.infrastructure.CachedResourceLoader.ResourceListener listener;

	public LoaderRatingPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = new Handler();
		
		// No reference id is passed, so construction never starts a fetch.
		init(context, null);
	}
	
	/**
	 * Any lookup exception becomes -1. getIdentifier itself returns 0 for an unknown name, so
	 * callers treat only positive ids as found.
	 */
	private int getResourceId(String name, String defType, String defPackage){
		int id;
		try {
			id = getResources().getIdentifier(name, defType, defPackage);
		} catch(Exception e){
			TaggedLog.ignore(e);
			id = -1;
		}
		return id;
	}

	private void init(Context context, String ratingsReferenceId) {
		setGravity(Gravity.CENTER);
		this.context = context;
		this.container = new LinearLayout(context);
		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.container.setLayoutParams(containerLayoutParams);
		this.container.setGravity(Gravity.CENTER);

		this.starsImage = new ImageView(this.context);
		this.starsImage.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Ten pixels of right padding separate the stars from the text.
		this.starsImage.setPadding(0, 0, 10, 0);
		
		this.ratingText = new TextView(this.context);
		this.ratingText.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		this.ratingText.setTextSize(14);
		this.ratingText.setSingleLine(true);
		// Long rating text stays on one line and is cut with an ellipsis at the end.
		this.ratingText.setEllipsize(TextUtils.TruncateAt.END);

		this.container.addView(this.starsImage);
		this.container.addView(this.ratingText);
		
		this.progressBar = new ProgressBar(this.context);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.progressBar.setLayoutParams(progressBarLayoutParams);
		this.progressBar.setIndeterminate(true);

		addView(this.container);
		addView(this.progressBar);
		
		if (ratingsReferenceId != null) {
			loadRating(ratingsReferenceId, 0);
		}
	}
	
	/**
	 * Pulls values out with plain substring searches rather than an HTML parser. Empty content, or
	 * a page lacking either body tag, changes nothing.
	 */
	private void setContent(String content) {
		// parse html
		if (content.isEmpty()) return;		
		int start = content.indexOf("<body");
		int end = content.indexOf("</body>");
		if ((start < 0) || (end < 0)) return;
		
		// stars
		int starsStart = content.indexOf("stars", start);
		// The ".png" search starts at the "stars" marker, so the end never precedes the start.
		int starsEnd = content.indexOf(".png", starsStart);
		if ((starsStart >= 0) && (starsEnd >= 0)) {
	        // The name runs from the marker up to the extension; e.g. "img/stars_4.png" gives
	        // "stars_4", looked up as a drawable of this package.
	        int resourceID = getResourceId(content.substring(starsStart, starsEnd), "drawable", context.getPackageName());
	        if (resourceID > 0) {
	        	this.starsImage.setImageResource(resourceID);
	        	this.starsImage.setVisibility(View.VISIBLE);
	        } else {
	        	this.starsImage.setVisibility(View.GONE);
	        }
		} else {
			this.starsImage.setVisibility(View.GONE);
		}

		// ratings
		int spanStart = content.indexOf("<span>", start);
		int spanEnd = content.indexOf("</span>", start);
		
		if ((spanStart >= 0) && (spanEnd >= 0)) {
			// Skips the six characters of "<span>"; e.g. "<span>4.5</span>" starting at index 100
			// yields substring(106, 109), which is "4.5".
			spanStart += 6;
			
			String ratingString = content.substring(spanStart, spanEnd);
			this.ratingText.setText(ratingString);
		}
	}

	protected void showContent() {
		this.container.setVisibility(VISIBLE);
		this.progressBar.setVisibility(GONE);
	}
	
	public void loadRating(String ratingsReferenceID, int reference) {
		// The listener is built once and reused, so every request this view sends carries the same
		// listener object.
		if (this.listener == null) {
			this.listener = new CachedResourceLoader.ResourceListener() {

				@Override
				public void onSuccess(ResourceInfo info, final byte[] content) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Null content skips parsing, but the spinner is still replaced by the
							// container.
							if (content != null) {
								try {
									String strContent = new String(content, "UTF-8");
									setContent(strContent);
								} catch (UnsupportedEncodingException e) {
									// UTF-8 is a charset every Java platform must support, so this
									// branch is not expected to run.
									TaggedLog.ignore(e);
								}
							}
							showContent();
						}
					});
				}

				@Override
				public void onFailed(ResourceInfo info, String error) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							starsImage.setVisibility(View.GONE);
							ratingText.setText(ratingsUnavailableText);
							showContent();
						}
					});
				}				
			};
		}
		// An unfinished earlier request gets this listener attached again through the cache before
		// the field is replaced.
		if(this.request != null){
			ContentCache.getInstance().attachListener(this.request, this.listener);	
		}
		this.request = new HtmlResource(ratingsReferenceID, null); 
		ContentCache.getInstance().load(this.request, this.listener);
	}

}
