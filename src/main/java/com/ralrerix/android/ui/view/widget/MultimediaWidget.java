/*
 * Three flags, offline, downloaded and downloading, decide what a tap does and how the cell looks.
 * The MediaFileHandler built for this cell and position checks the cache and opens files, while
 * the controller receives that handler to queue a download or toggle one off. Completion and
 * failure arrive through setProgress, showDownloaded and showDownloadFailed. Each clears
 * downloading, setProgress only at 100 or more. Nothing in this class sets downloaded back to
 * false.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;

import java.util.Map;

/**
 * One cell of the multimedia grid: shows a media item's title and details, its download progress
 * and state. A tap opens a downloaded item, queues a download through the controller, or cancels
 * one in flight. Offline, items that are not downloaded are dimmed and cannot be fetched.
 */
public class MultimediaWidget extends LinearLayout implements View.OnClickListener {
	private final MultimediaWidgetController controller;
	private final MediaFileHandler fileHandler;
	private final TextView titleView;
	private final TextView detailView;
	private final TextView stateView;
	private final ProgressBar progressBar;
	/**
	 * Null until setDataToView; taps before then are ignored.
	 */
	private Map<String, String> item;
	private boolean offline = false;
	private boolean downloaded = false;
	private boolean downloading = false;

	public MultimediaWidget(Context context, MstrApplication app, MultimediaWidgetController controller,
							int cellSize, int position) {
		super(context);
		this.controller = controller;
		this.fileHandler = new MediaFileHandler(app, context, this, controller, position);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		addView(titleView);
		detailView = new TextView(context);
		detailView.setTextColor(Color.LTGRAY);
		addView(detailView);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		progressBar.setVisibility(GONE);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		stateView = new TextView(context);
		stateView.setTextColor(Color.YELLOW);
		addView(stateView);

		setViewWidth(cellSize);
		setOnClickListener(this);
	}

	public void setViewWidth(int width) {
		// Uses AbsListView.LayoutParams, the type an AbsListView parent such as a grid expects for
		// its children.
		setLayoutParams(new android.widget.AbsListView.LayoutParams(width, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Binds a media item read by MediaListParser; an item already in the cache shows as downloaded,
	 * and a new one is marked so.
	 */
	public void setDataToView(Map<String, String> item) {
		this.item = item;
		titleView.setText(item.get("media_title"));
		detailView.setText(item.get("media_details"));
		// A non-empty cached path counts as downloaded.
		downloaded = !fileHandler.getEncryptedLocalPath(item.get("media_url"), item.get("media_ts"),
				item.get("media_dbrole")).isEmpty();
		if (downloaded) {
			showDownloaded();
		} else if (fileHandler.checkAndMarkNew(item)) {
			stateView.setText("NEW");
		}
	}

	@Override
	public void onClick(View v) {
		if (item == null) {
			return;
		}
		if (downloaded) {
			fileHandler.openLocalFile(item);
		} else if (downloading) {
			downloading = false;
			hideProgress();
			controller.toggleWidget(fileHandler);
		} else if (!offline) {
			downloading = true;
			// Shows the bar at 0 right away, before the controller reports any progress.
			setProgress(0);
			controller.addWidget(fileHandler);
		}
	}

	public void setProgress(int progress) {
		progressBar.setVisibility(VISIBLE);
		progressBar.setProgress(progress);
		// A value of 100 or more finishes the download: the bar is hidden, the state text is
		// cleared and the cell counts as downloaded.
		if (progress >= 100) {
			downloading = false;
			hideProgress();
			showDownloaded();
		}
	}

	public void hideProgress() {
		progressBar.setVisibility(GONE);
	}

	public void showDownloaded() {
		downloading = false;
		downloaded = true;
		stateView.setText("");
		// Full opacity undoes any offline dimming, since a downloaded item can still be opened.
		setAlpha(1f);
	}

	public void showDownloadFailed() {
		downloading = false;
		hideProgress();
		stateView.setText("!");
	}

	public boolean getIsOffline() {
		return offline;
	}

	public void markOffline() {
		offline = true;
		if (!downloaded) {
			// Downloaded items stay at full opacity while offline because a tap can still open
			// them.
			setAlpha(0.5f);
		}
	}

	public void markOnline() {
		offline = false;
		// Clears the dimming for every item, downloaded or not.
		setAlpha(1f);
	}
}
