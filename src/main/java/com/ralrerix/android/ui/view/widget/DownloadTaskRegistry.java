package com.ralrerix.android.ui.view.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * A container of download handlers keyed by id
 */
public class DownloadTaskRegistry {
	
	/**
	 * Keyed by id; each value is the handler that owns one download.
	 */
	private Map<String, MediaFileHandler> downloadTasks = new HashMap<String, MediaFileHandler>();
}
