/*
 * Turns the rows of a grid data source into media item maps and checks that the grid carries the
 * columns a media list needs. The constructor advances the source once; loadMediaItems then either
 * just records the page identifier, when the source is not collapsed, or reads every row with
 * readMediaItem and finishes with scanColumns, which sets the required-columns and empty flags.
 * Callers read the items back by index and set the layout numbers (rows, columns, item size)
 * themselves; those values are only stored and returned.
 */
package com.ralrerix.android.ui.view.widget;

import app.report.CellData;
import app.report.Grid;
import app.logging.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MediaListParser {
	private GridAxisModel dataSource;
	List<Map<String, String>> mediaItems;

	private int columnCount;
	private int rowCount;
	private int thumbHeight;
	private int thumbWidth;
	private boolean requiredColumnsFound;
	private boolean columnsScanned;
	private boolean empty;
	private String pageUrl;

	public MediaListParser(GridAxisModel dataSource) {
		columnCount = 0;
		rowCount = 0;
		thumbHeight = 100;
		thumbWidth = 100;
		requiredColumnsFound = false;
		columnsScanned = false;
		empty = true;

		this.dataSource = dataSource;
		dataSource.advance();
	}

	/**
	 * Reads the input in a US-locale pattern with weekday, day, month name, year, time and zone,
	 * and writes it in UTC with milliseconds, so a time given with offset +01:00 comes out one
	 * hour earlier; unparseable text gives an empty string.
	 */
	private String toUtcTimestamp(String timestamp) {
		DateFormat activitySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		DateFormat nativeSDF = new SimpleDateFormat("EEE,dd MMM yyyy HH:mm:ss ZZZZ", Locale.US); // default format
		Date date = new Date();
		try {
			date = nativeSDF.parse(timestamp);
		} catch (ParseException e) {
			AppLog.ignore(e);
			return "";
		}
		activitySDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return activitySDF.format(date);
	}

	/**
	 * The list is replaced on every call; for a source that is not collapsed it stays empty and
	 * columnsScanned is reset. readMediaItem never returns null, so each row adds one map.
	 */
	public void loadMediaItems() {
		mediaItems = new ArrayList<Map<String, String>>();
		if (!dataSource.isCollapsed()) {
			columnsScanned = false;
			pageUrl = dataSource.getIdentifier();
		} else if (dataSource.isCollapsed() && !dataSource.isEmpty()) {
			int count = dataSource.getTotalSize();
			for (int i = 0; i < count; ++i) {
				Map<String, String> item = readMediaItem(i);
				if (item != null) {
					mediaItems.add(item);
				}
			}
			scanColumns();
		}
	}

	/**
	 * Header names are compared in lowercase, from row 0 only; the url, name and modified-on
	 * columns set bits 0x01, 0x02 and 0x04, and requiredColumnsFound is true only when all three
	 * are set, so url and name alone give 0x03 and fail. The other recognised columns are
	 * optional. The empty flag changes only for a non-empty collapsed source, otherwise it keeps
	 * its earlier value, initially true.
	 */
	public void scanColumns() {
		columnsScanned = true;
		if (!dataSource.isEmpty() && dataSource.isCollapsed()) {
			int columnDepth = dataSource.getColumnDepth();
			int requiredColumns = 0;
			for (int i = 0; i < columnDepth; ++i) {
				Grid header = dataSource.getRowHeaderData(0, i);
				String headerName = header.getName().toLowerCase();
				if (headerName.equals("mw_url") || headerName.equals("url")) {
					requiredColumns |= 0x01;
				} else if (headerName.equals("mw_name") || headerName.equals("name")) {
					requiredColumns |= 0x02;
				} else if (headerName.equals("mw_thumbnailurl") || headerName.equals("mws_thumbnailurl") ||
					headerName.equals("iscollection")) {
					//optional
				} else if (headerName.equals("mw_modifiedon") || headerName.equals("mw_modifiedontext")) {
					requiredColumns |= 0x04;
				} else if (headerName.equals("mw_dbiguid") || headerName.equals("mwdbiguid") ||
						   headerName.equals("mww_dbiguid") || headerName.equals("mw_dbguid")) {
					//optional
				} else if (headerName.equals("mw_description")) {
					//optional
				}
			}
			requiredColumnsFound = ((requiredColumns & 0x07) == 0x07);
			if (dataSource.getTotalSize() == 0) {
				empty = true;
			} else {
				empty = false;
			}
		}
	}

	/**
	 * Builds one map per row under the media_* keys that MediaFileHandler reads; the url column
	 * also fills media_suffix. A non-empty mw_modifiedon always sets media_ts, while
	 * mw_modifiedontext fills it only when nothing is there yet, so the former wins regardless of
	 * column order. media_ts becomes an empty string when no date column gave one.
	 */
	public Map<String, String> readMediaItem(int indexInList) {
		Map<String, String> item = new HashMap<String, String>();
		int columnDepth = dataSource.getColumnDepth();
		for (int i = 0; i < columnDepth; ++i) {
			Grid header = dataSource.getRowHeaderData(indexInList, i);
			CellData content = dataSource.getCellLabelData(indexInList, i);
			String capitalHeaderName = header.getName();
			String headerName = capitalHeaderName.toLowerCase();
			String contentName = content.getName();

			if (headerName.equals("mw_url") || headerName.equals("url")) {
				item.put("media_url", contentName);
				item.put("media_suffix", getMediaSuffix(contentName));
			} else if (headerName.equals("mw_name") || headerName.equals("name")) {
				item.put("media_title", contentName);
			} else if (headerName.equals("mw_thumbnailurl") || headerName.equals("mws_thumbnailurl")) {
				item.put("media_icon_url", contentName);
			} else if (headerName.equals("iscollection")) {
				// ignored
			} else if (headerName.equals("mw_modifiedon")) {
				if (!contentName.isEmpty()) {
					item.put("media_ts", toUtcTimestamp(contentName));
				}
			} else if (headerName.equals("mw_modifiedontext")) {
				if (!item.containsKey("media_ts")) {
					item.put("media_ts", toUtcTimestamp(contentName));
				}
			} else if (headerName.equals("mw_dbiguid") || headerName.equals("mwdbiguid") ||
					   headerName.equals("mww_dbiguid") || headerName.equals("mw_dbguid")) {
				item.put("media_dbrole", contentName);
			} else if (headerName.equals("mw_description")) {
				item.put("media_details", contentName);
			}
		}
		if (item.get("media_ts") == null) {
			item.put("media_ts", ""); // handle case of missing date
		}
		return item;
	}

	/**
	 * Returns the width last passed to setItemWidth, 100 until then.
	 */
	public int getCellSize() {
		return thumbWidth;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isRequiredColumnsFound() {
		return requiredColumnsFound;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	/**
	 * Lowercases the path and returns a known extension with its dot, so "Report.PDF" gives
	 * ".pdf"; anything else falls back to the text from the last dot, so "a.tar.gz" gives ".gz",
	 * and a path without a dot gives an empty string. Testing ".htm" before ".html" is harmless
	 * because "x.html" does not end in ".htm".
	 */
	public String getMediaSuffix(String filePath) {
		String name = filePath.toLowerCase();
		if (name.endsWith(".txt")) {
			return ".txt";
		} else if (name.endsWith(".csv")) {
			return ".csv";
		} else if (name.endsWith(".xml")) {
			return ".xml";
		} else if (name.endsWith(".htm")) {
			return ".htm";
		} else if (name.endsWith(".html")) {
			return ".html";
		} else if (name.endsWith(".php")) {
			return ".php";
		} else if (name.endsWith(".png")) {
			return ".png";
		} else if (name.endsWith(".gif")) {
			return ".gif";
		} else if (name.endsWith(".jpg")) {
			return ".jpg";
		} else if (name.endsWith(".jpeg")) {
			return ".jpeg";
		} else if (name.endsWith(".bmp")) {
			return ".bmp";
		} else if (name.endsWith(".mp3")) {
			return ".mp3";
		} else if (name.endsWith(".wav")) {
			return ".wav";
		} else if (name.endsWith(".ogg")) {
			return ".ogg";
		} else if (name.endsWith(".mid")) {
			return ".mid";
		} else if (name.endsWith(".midi")) {
			return ".midi";
		} else if (name.endsWith(".amr")) {
			return ".amr";
		} else if (name.endsWith(".3gp")) {
			return ".3gp";
		} else if (name.endsWith(".m4a")) {
			return ".m4a";
		} else if (name.endsWith(".xls")) {
			return ".xls";
		} else if (name.endsWith(".xlsx")) {
			return ".xlsx";
		} else if (name.endsWith(".doc")) {
			return ".doc";
		} else if (name.endsWith(".docx")) {
			return ".docx";
		} else if (name.endsWith(".ppt")) {
			return ".ppt";
		} else if (name.endsWith(".pptx")) {
			return ".pptx";
		} else if (name.endsWith(".pdf")) {
			return ".pdf";
		} else if (name.endsWith(".epub")) {
			return ".epub";
		} else if (name.endsWith(".ibooks")) {
			return ".ibooks";
		} else if (name.endsWith(".key")) {
			return ".key";
		} else if (name.endsWith(".mp4")) {
			return ".mp4";
		} else if (name.endsWith(".mov")) {
			return ".mov";
		} else if (name.endsWith(".m2v")) {
			return ".m2v";
		} else if (name.endsWith(".m4v")) {
			return ".m4v";
		} else if (name.endsWith(".flac")) {
			return ".flac";
		}
		// any other suffix
		int i = name.lastIndexOf(".");
		if (i != -1) {
			return name.substring(i);
		}
		return "";
	}

	/**
	 * rowCount and columnCount start at 0 and change only through their setters.
	 */
	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Height of the grid content in item heights: one per row.
	 */
	public float getHeightRatio() {
		return rowCount;
	}

	/**
	 * The list is null until loadMediaItems runs, and indexes outside it throw.
	 */
	public Map<String, String> getMediaItem(int indexInList) {
		return mediaItems.get(indexInList);
	}

	public int getItemCount() {
		return mediaItems.size();
	}

	public boolean isColumnsScanned() {
		return columnsScanned;
	}

	public void setItemWidth(int width) {
		this.thumbWidth = width;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setItemHeight(int height) {
		this.thumbHeight = height;
	}
}
