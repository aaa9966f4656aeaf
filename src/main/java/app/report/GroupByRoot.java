/*
 * Keeps the group-by items of one document section and requests their data from the server. The
 * first applyJson call builds the item list by streaming "groupbys" through readFrom. Later calls
 * match items by key and merge in either a selection change or, when a status from 0 to 3 is
 * given, a slice replacement or page merge. renderView and fetchGroupByElements need a listener
 * from setListener. Each one sends a request, applies the "gbys" part of a successful reply, and
 * reports to the callback on the UI thread.
 */
package app.report;

import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.GroupbySelectionController.EmptyResponseListener;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ExportItem;
import app.core.NodeProperties;
import app.core.ReportDocumentView;
import app.core.ReportNode;
import app.core.ElementNode;
import app.core.SectionNode;
import app.logging.AppLog;

/**
 * A selector that supports group by function
 */
class GroupByRoot implements ReportDocumentView {

	/**
	 * Serves both as getName and as the section key that getContent looks up.
	 */
	private String baseUrl;
	/**
	 * Null until a "groupbys" array has been read. Every entry is a GroupByItem, which clone
	 * relies on when it casts.
	 */
	private List<ExportItem> groups;
	/**
	 * Required for every server request. After clear sets it to null, renderView and fetches send
	 * nothing.
	 */
	private NodeProperties listener;
	private boolean loaded = false;


	public GroupByRoot(String url) {
		baseUrl = url;
	}


	private void notifyResponse(final DocumentViewerActivity activity, final GroupbySelectionController.EmptyResponseListener responseCallback,
			final String msg, final boolean isSuccess) {
		// Notify the view after parse the response
		if (responseCallback != null) {
			// Calls the callback directly on the main thread and otherwise posts it with
			// runOnUiThread, so replies handled elsewhere still reach it on the main thread. A
			// null callback skips both.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				responseCallback.returnResponse(msg, isSuccess);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						responseCallback.returnResponse(msg, isSuccess);
					}
				});
			}
		}
	}


	/**
	 * Searches linearly by key, and the first match wins if keys repeat. A null or empty key
	 * returns null without searching.
	 */
	private ExportItem findGroupBy(String elementId) {
		if (groups == null || groups.size() == 0)
			return null;

		if (elementId == null || elementId.equals(""))
			return null;

		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getKey().equals(elementId))
				return groups.get(i);
		}

		return null;
	}


	/**
	 * These four codes are the actions Slice.update acts on. Any other value, including the -1
	 * default used by applyJson, sends the data down the selection-only path.
	 */
	private boolean isValidStatus(int status) {
		return status == 0 || status == 1 || status == 2
				|| status == 3;
	}


	/**
	 * Static so the anonymous response handlers can pass GroupByRoot.this explicitly.
	 */
	static void notifyCallback(GroupByRoot groupbyRoot, DocumentViewerActivity activity, GroupbySelectionController.EmptyResponseListener callback, String response,
			boolean success) {
		groupbyRoot.notifyResponse(activity, callback, response, success);
	}


	private void applyGroupBys(JSONArray array) throws JSONException {
		if (array == null)
			return;
		// Reads at most as many entries as there are items, and matches entries by "k", not by
		// position; an entry without "k" matches nothing. A non-object entry makes getJSONObject
		// throw and stops the rest, and applyJson logs the exception.
		final int nBy = groups.size();
		for (int i = 0; i < array.length() && i < nBy; i++) {
			JSONObject by = array.getJSONObject(i);
			String elementId = by.optString("k", null);
			ExportItem item = findGroupBy(elementId);
			if (item != null)
				item.readJson(by);
		}
	}


	/**
	 * Apply group by results from the server to the matching group by items
	 */
	private void applyGroupByResults(JSONArray array, int status) throws JSONException {
		if (array == null)
			return;

		for (int i = 0; i < array.length(); i++) {
			JSONObject by = array.optJSONObject(i);
			// A missing "k" yields "", which findGroupBy treats as no match, so that entry is
			// skipped.
			String elementId = by.optString("k");
			ExportItem item = findGroupBy(elementId);
			if (item != null)
				item.writeItem(array.getJSONObject(i), status);
		}
	}


	void setListener(NodeProperties listener) {
		this.listener = listener;
	}


	void readGroups(JsonReader reader) throws IOException {
		// Replaces any earlier list rather than adding to it.
		groups = new ArrayList<ExportItem>();
		reader.beginArray();
		while (reader.hasNext()) {
			GroupByItem item = new GroupByItem();
			item.readFrom(reader);
			groups.add(item);
		}
		reader.endArray();
	}


	@Override
	public String renderView(DocumentViewerActivity activity, String groupbyKey, String groupbyToken, final EmptyResponseListener callback) {
		// Without a listener no request is made and null is returned. Otherwise the request call's
		// return value is passed back.
		if (listener != null) {
			MstrApplication application = MstrApplication.getInstance();
			try {
				return ServerRequests.groupByElements(application, listener, groupbyKey, groupbyToken, true, new ResponseCallback() {
					@Override
					public void onProgress(int percent) {
					}

					@Override
					public void returnResponse(String response, boolean success) {
						// A failed reply shows its "message" and still reaches the callback with
						// success false. A reply that fails to parse, or throws while being
						// applied, shows a generic error, and the callback is not notified.
						try {
							if (success) {
								JSONObject result = new JSONObject(response);
								JSONObject groups = result.optJSONObject("gbys");
								if (groups != null)
									applyJson(groups);
							} else
								activity.handleError(new JSONObject(response).optString("message"), true);
							notifyCallback(GroupByRoot.this, activity, callback, response, success);
						} catch (JSONException e) {
							activity.handleError("JSON Error", false);
							AppLog.ignore(e);
						} catch (Exception e) {
							activity.handleError("Error", false);
							AppLog.ignore(e);
						}
					}
				});
			} catch (ServiceException e) {
				activity.handleError(e.getMessage(), false);
			}
		}
		return null;
	}


	@Override
	public ExportItem getViewItem(int index) {
		// index must be in range whenever at least one group exists.
		return getViewCount() == 0 ? null : groups.get(index);
	}


	@Override
	public NodeProperties getDefinition() {
		return listener;
	}


	/**
	 * Fetch groupby elements from server
	 * 
	 * @param activity
	 *            DocumentViewerActivity
	 * @param groupbyKey
	 *            groupby key
	 * @param elementIndex
	 *            element index
	 * @param groupbyName
	 *            groupby name
	 * @param elementId
	 *            element id
	 * @param callback
	 *            EmptyResponseListener
	 */
	public String fetchGroupByElements(final DocumentViewerActivity activity, final String groupbyKey, final int elementIndex, final String groupbyName,
			final String elementId, final EmptyResponseListener callback) {
		// When no item has this key, nothing is requested or notified and null is returned. When
		// the index is outside the loaded range but no listener is set, the callback is not
		// notified either.
		ExportItem groupbyItem = findGroupBy(groupbyKey);
		if (groupbyItem != null) {
			final int start = groupbyItem.getExportSet().getStartIndex();
			final int end = groupbyItem.getExportSet().getEndIndex();

			// The element is already loaded, notify the callback
			if (elementIndex >= start && elementIndex <= end) {
				notifyResponse(activity, callback, "", true);
			} else if (listener != null) {
				// Each request asks for a page of up to 50 elements next to the loaded range. With
				// start 100 and end 149, index 30 requests 50 to 99 and index 200 requests 150 to
				// 199. With start 20 and index 5, the request is clamped to 0 to 19.
				int newStart = -1;
				int newEnd = -1;
				if (elementIndex < start) {
					newStart = Math.max(0, start - 50);
					newEnd = Math.max(0, start - 1);
				} else if (elementIndex > end) {
					newStart = end + 1;
					newEnd = end + 50;
				}

				try {
					return ServerRequests.groupByIncrementalFetch(MstrApplication.getInstance(), listener, groupbyKey, newStart, newEnd, groupbyName, elementId,
							new ResponseCallback() {
								@Override
								public void onProgress(int percent) {
								}

								@Override
								public void returnResponse(String response, boolean success) {
									try {
										if (success) {
											JSONObject jsonObject = new JSONObject(response);
											JSONObject groups = jsonObject.optJSONObject("gbys");
											if (groups != null)
												applyJson(groups);
											// The method calls itself after merging, so it keeps
											// fetching pages until the element falls in range. If
											// the loaded range did not change, the callback is notified.
											ExportItem updated = findGroupBy(groupbyKey);
											// When the range did not move, the callback receives
											// success false even though the request itself
											// succeeded.
											if (updated != null && (updated.getExportSet().getStartIndex() != start
													|| updated.getExportSet().getEndIndex() != end))
												fetchGroupByElements(activity, groupbyKey, elementIndex, groupbyName, elementId, callback);
											else
												notifyCallback(GroupByRoot.this, activity, callback, response, false);
										} else {
											activity.handleError(new JSONObject(response).optString("message"), true);
											notifyCallback(GroupByRoot.this, activity, callback, response, success);
										}
									} catch (JSONException e) {
										activity.handleError("JSON Error", false);
										AppLog.ignore(e);
									} catch (Exception e) {
										activity.handleError("Error", false);
										AppLog.ignore(e);
									}
								}
							});
				} catch (ServiceException e) {
					activity.handleError(e.getMessage(), false);
				}
			}
		}
		return null;
	}


	/**
	 * This and the other fixed-value overrides below (isVisible, isSelected, getKey, getParent,
	 * getIndex, getStyle) return constants that do not depend on any state.
	 */
	@Override
	public boolean isHidden() {
		return true;
	}


	@Override
	public void clear() {
		// Only the listener is dropped; groups and the loaded flag stay as they are.
		listener = null;
	}


	@Override
	public String renderItem(DocumentViewerActivity activity, String groupbyKey, int elementIndex, String groupbyName, String elementId,
			EmptyResponseListener callback) {
		return fetchGroupByElements(activity, groupbyKey, elementIndex, groupbyName, elementId, callback);
	}


	@Override
	public String getKey() {
		return "";
	}


	@Override
	public ReportNode getParent() {
		return null;
	}


	@Override
	public int getIndex() {
		return 0;
	}


	@Override
	public boolean isVisible() {
		return true;
	}


	@Override
	public List<ExportItem> getViewItems() {
		return groups;
	}


	@Override
	public String getName() {
		return baseUrl;
	}

	/**
	 * The layout this group-by belongs to, found by its key in the document's data.
	 */
	@Override
	public SectionNode getContent() {
		return listener != null && listener.getData() != null ? listener.getData().getSectionByName(baseUrl) : null;
	}


	@Override
	public ElementNode getStyle() {
		return null;
	}


	@Override
	public int getViewCount() {
		return groups == null ? 0 : groups.size();
	}


	/**
	 * Parse group by information from response
	 */
	public void applyJson(JSONObject json) {
		// The first call parses the object as a whole. If it has no "groupbys" array, groups stays
		// null and the next call parses again instead of merging.
		if (groups == null) {
			parseJson(json);
		} else {
			// Obtain status from json
			int status = json.optInt("status", -1);
			// Without a status from 0 to 3, only the selected index of each matching item changes.
			// With one, each matching item's slice is updated using that status as the action.
			if (!isValidStatus(status)) {
				// No valid status code, apply the values to the existing group bys
				try {
					applyGroupBys(json.optJSONArray("groupbys"));
				} catch (JSONException e) {
					AppLog.ignore(e);
				}
			} else {
				JSONArray jsonArray = json.optJSONArray("groupbys");
				try {
					applyGroupByResults(jsonArray, status);
				} catch (JSONException e) {
					AppLog.ignore(e);
				}
			}
		}
	}


	@Override
	public boolean isSelected() {
		return true;
	}


	void readFrom(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Only "groupbys" is read, and a null value leaves groups as it was.
			if ("groupbys".equals(name) && reader.peek() != JsonToken.NULL) {
				readGroups(reader);
			} else
				reader.skipValue();
		}
		reader.endObject();
	}


	/**
	 * @return If the {@link ReportDocumentView} is loaded already
	 */
	@Override
	public boolean isRendered() {
		return loaded;
	}

	@Override
	public void markForReload() {
		loaded = false;
	}


	void parseJson(JSONObject json) {
		// The object is serialized and read back through JsonReader so the streaming readFrom path
		// handles this case too. On IOException the groups read before the failure remain, because
		// readGroups assigns the list before filling it.
		Reader r = new StringReader(json.toString());
		JsonReader reader = new JsonReader(r);
		try {
			readFrom(reader);
		} catch (IOException e) {
			AppLog.ignore(e);
		}
	}


	@Override
	public ReportDocumentView clone() {
		GroupByRoot ret = new GroupByRoot(baseUrl);
		// The listener is shared with the copy while each group is cloned, so the two copies'
		// selections and pages change independently.
		ret.listener = listener;
		ret.loaded = loaded;

		if (groups != null) {
			List<ExportItem> storedGroups = new ArrayList<ExportItem>();
			for (int i = 0; i < groups.size(); i++)
				storedGroups.add(((GroupByItem) groups.get(i)).clone());
			ret.groups = storedGroups;
		}

		return ret;
	}

}
