/*
 * Downloads, caches and opens one media item of a multimedia widget, and serves as the network
 * callback for its own download. startDownload requests the file only when no encrypted cached
 * copy exists, and keeps the request id for cancelDownload; onProgress and returnResponse then
 * post view updates to the UI thread and detach the handler from the controller. openLocalFile
 * later finds the decrypted cached copy and opens it in the in-app viewer or in an external app,
 * chosen by suffix class.
 */
package com.ralrerix.android.ui.view.widget;

import app.data.ConfigIdComparer;
import app.data.IntentUtils;
import app.data.RestrictedAction;
import com.ralrerix.android.R;
import toast.ToastMaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.MultimediaLocalFileOpenActivity;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;

import java.util.Map;

public class MediaFileHandler implements ResponseCallback {

	private String downloadId;
	private MstrApplication mstrApp;
	private Context context;
	private MultimediaWidget itemView;
	private MultimediaWidgetController controller;
	private int itemIndex;

	public MediaFileHandler(MstrApplication app, Context context, MultimediaWidget itemView,
							MultimediaWidgetController controller, int itemIndex) {
		this.mstrApp = app;
		this.context = context;
		this.itemView = itemView;
		this.controller = controller;
		this.itemIndex = itemIndex;
	}

	public static boolean canOpenFile(String suffix) {
		return ConfigIdComparer.isSupported(suffix);
	}

	/**
	 * View updates must run on the UI thread, so the progress is posted through the host activity;
	 * nothing happens without a controller. startDownload also calls this with 100 when the file
	 * is already cached.
	 */
	@Override
	public void onProgress(final int progress) {
		if (controller != null) {
			controller.getHost().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					itemView.setProgress(progress);
				}
			});
		}
	}

	public void cancelDownload(Map<String, String> item) {
		if (downloadId != null && !downloadId.equals("")) {
			try {
				ServerRequests.cancelRequest(mstrApp, downloadId);
			} catch (ServiceException e) {
				Log.v("MultimediaWidget", "cancelDownload failed");
			}
		}
	}

	/**
	 * Gives the open mode used by openLocalFile: 1 for text, web pages and images, 3 for audio, 2
	 * for video including ".m4a", and 4 for any other suffix, e.g. ".pdf", which goes to an
	 * external app. Matching is exact, so suffixes must be lowercase with their dot.
	 */
	public int classifySuffix(String suffix) {
		if (suffix.equals(".txt") ||
		    suffix.equals(".csv") ||
		    suffix.equals(".xml") ||
		    suffix.equals(".htm") ||
		    suffix.equals(".html") ||
		    suffix.equals(".php") ||
		    suffix.equals(".png") ||
		    suffix.equals(".gif") ||
		    suffix.equals(".bmp") ||
		    suffix.equals(".jpeg") ||
		    suffix.equals(".jpg")) {
			return 1; //web
		} else if (suffix.equals(".mp3") ||
	        suffix.equals(".wav") ||
	        suffix.equals(".ogg") ||
	        suffix.equals(".mid") ||
	        suffix.equals(".midi") ||
	        suffix.equals(".flac") ||
	        suffix.equals(".amr")) {
			return 3; //audio
		} else if (suffix.equals(".m4a") ||
			suffix.equals(".3gp") ||
			suffix.equals(".mp4")) {
			return 2; //video
		}
		return 4; //3rd party
	}

	/**
	 * Both cache lookups return an empty string when the server call throws; callers read that as
	 * "no cached copy".
	 */
	public String getDecryptedLocalPath(String url, String timestamp, String dbrole) {
		String result = "";
		try {
			result = ServerRequests.getCachedWebDavContent(mstrApp, url, dbrole);
		} catch (ServiceException e) {
			Log.v("MultimediaWidget", "getLocalDecryptedFilePath failed");
		}
		return result;
	}

	public String getEncryptedLocalPath(String url, String timestamp, String dbrole) {
		String result = "";
		try {
			result = ServerRequests.checkWebDavCache(mstrApp, url, timestamp, dbrole);
		} catch (ServiceException e) {
			Log.v("MultimediaWidget", "getLocalEncryptedFilePath failed");
		}
		return result;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	/**
	 * A failed newness check is logged and counts as not new, so the ribbon time is recorded only
	 * after a successful check that reports the item as new.
	 */
	public boolean checkAndMarkNew(Map<String, String> item) {
		String url = item.get("media_url");
		String timestamp = item.get("media_ts");
		boolean isNew = false;
		try {
			isNew = ServerRequests.isCacheItemNew(mstrApp, url, timestamp);
		} catch (ServiceException e) {
			Log.v("MultimediaWidget", "isFileNew failed");
		}
		if (isNew) {
			try {
				ServerRequests.setNewRibbonTimeForCache(mstrApp, url);
			} catch (ServiceException e) {
				Log.v("MultimediaWidget", "setNewRibbonTimeForCacheWithURL failed");
			}
		}
		return isNew;
	}

	/**
	 * Missing keys become empty strings so later calls never receive null values.
	 */
	public void openLocalFile(Map<String, String> item) {
		try {
			String url = "";
			if (item.containsKey("media_url")) {
				url = item.get("media_url");
			}
			String timestamp = "";
			if (item.containsKey("media_ts")) {
				timestamp = item.get("media_ts");
			}
			String suffix = "";
			if (item.containsKey("media_suffix")) {
				suffix = item.get("media_suffix");
			}
			String title = "";
			if (item.containsKey("media_title")) {
				title = item.get("media_title");
			}
			String dbrole = "";
			if (item.containsKey("media_dbrole")) {
				dbrole = item.get("media_dbrole");
			}
			String localPath = getDecryptedLocalPath(url, timestamp, dbrole);
			if (!localPath.equals("")) {
				Intent intent = null;
				int openType = classifySuffix(suffix);
				// Drops as many trailing characters as the title has and appends the encoded
				// title, so "/cache/d/My File" with title "My File" becomes "/cache/d/My%20File";
				// a title longer than the path throws and ends in the outer catch.
				String basePath = localPath.substring(0, localPath.length() - title.length());
				String encodedTitle = Uri.encode(title, "utf-8");
				String renamedPath = basePath + encodedTitle;

				// Mode 4 is allowed only when the restriction check passes; otherwise a toast is
				// shown and the method returns before the transition animation.
				if (4 == openType) {
					if (MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.DisablePreventDataLeakage)) {
						// The MIME lookup takes the extension without its dot, so ".pdf" is
						// queried as "pdf".
						String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.substring(1));
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setType(mime);
						Uri mediaFile = IntentUtils.getFileUriFromPath(localPath);
						intent.setDataAndType(mediaFile, mime);
					} else {
						ToastMaker.makeText(context, R.string.openingDisabledMessage, Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (2 == openType ||
					3 == openType ||
					1 == openType) {
					intent = new Intent(context, MultimediaLocalFileOpenActivity.class);
					intent.putExtra("openurl", url);
					intent.putExtra("opensuffix", suffix);
					intent.putExtra("openlocalpath", "file://" + localPath);
					intent.putExtra("opentype", openType);
					intent.putExtra("openname", title);
				}
				// The controller gets the renamed path before the activity starts with request
				// code 11; a missing handler app only produces a toast. The transition animation
				// is applied whenever a cached path was found, even if no activity started.
				if (null != intent) {
					try {
						controller.startViewFile(renamedPath, suffix, url);
						((Activity) context).startActivityForResult(intent, 11);
					} catch (ActivityNotFoundException anfe) {
						ToastMaker.makeText(context, R.string.noAppToOpenMessage, Toast.LENGTH_SHORT).show();
					}
				}
				((Activity) context).overridePendingTransition(R.anim.enterAnimation, R.anim.exitAnimation);
			}
		} catch (Exception e){
			Log.v("MultimediaWidget", "openLocalfile failed");
		}
	}

	public void startDownload(Map<String, String> item) {
		String url = "";
		if (item.containsKey("media_url")) {
			url = item.get("media_url");
		}
		String timestamp = "";
		if (item.containsKey("media_ts")) {
			timestamp = item.get("media_ts");
		}
		String dbrole = "";
		if (item.containsKey("media_dbrole")) {
			dbrole = item.get("media_dbrole");
		}
		// Only a missing encrypted copy triggers a request; this handler is passed as its callback
		// and downloadState becomes 0 while it runs.
		if (getEncryptedLocalPath(url, timestamp, dbrole).isEmpty()) {
			try {
				downloadId = ServerRequests.requestWcDataService(mstrApp, url, timestamp, dbrole, controller.getModel().getDefinition().getBorderStyle(), this);
				downloadState = 0;
			} catch (ServiceException e) {
				Log.v("MultimediaWidget", "startDownload failed");
			}
		} else {
			onProgress(100);
		}
	}

	/**
	 * Success sets downloadResult to 1 and replaces the progress bar with the downloaded mark;
	 * failure sets it to 0 and shows the failed state. Both remove the handler from the
	 * controller, and downloadState becomes 1 even without a controller.
	 */
	@Override
	public void returnResponse(String body, boolean success) {
		if (success) {
			downloadResult = 1;
			if (controller != null) {
				controller.getHost().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getItemView(MediaFileHandler.this).hideProgress();
						getItemView(MediaFileHandler.this).showDownloaded();
					}
				});
				controller.removeWidget(this);
			}
		} else {
			downloadResult = 0;
			if (controller != null) {
				controller.getHost().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getItemView(MediaFileHandler.this).showDownloadFailed();
					}
				});
				controller.removeWidget(this);
			}
		}
		downloadState = 1;
	}

	static MultimediaWidget getItemView(MediaFileHandler fileHandler) {
		return fileHandler.itemView;
	}

	/**
	 * downloadState is -1 before any request, 0 while one is pending and 1 after the response;
	 * downloadResult stays -1 until a response arrives.
	 */
	public int downloadState = -1;
	public int downloadResult = -1;
	private static DownloadTaskRegistry taskRegistry = new DownloadTaskRegistry();
}
