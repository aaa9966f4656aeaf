/*
 * Represents a report node identified by a key and a slice id, holding the page id, dataset and
 * repository it was placed with. getStyle looks up its definition in the repository and caches it.
 * isSelected fetches the node's data from the server when the node is marked for reload, then
 * parses the reply into this node or, for an XtabVisualization, passes it on as text.
 */
package app.report;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PageHistory;
import com.ralrerix.android.network.PreloadResult;

import app.core.DocumentPage;
import app.core.ElementNode;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.ReportNode;
import app.core.SectionNode;
import app.core.TextNode;
import app.logging.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A report node with a key and slice id, whose data can be loaded from the server.
 */
class WidgetNode implements ReportNode {
	/**
	 * True by default; markForReload clears it and a successful fetch in isSelected sets it again.
	 * isHidden returns it.
	 */
	protected boolean loaded;
	protected String rawData;
	protected DocumentPage repository;
	protected int sliceId;
	protected String pageId;
	protected NodeProperties dataset;
	protected ElementNode definition;
	protected String key;
	protected ReportNode parent;
	private boolean visible;
	
	public WidgetNode() {
		loaded = true;
		visible = true;
	}

	@Override
	public String getName() {
		return pageId;
	}

	@Override
	public NodeProperties getDefinition() {
		return dataset;
	}

	@Override
	public int getIndex() {
		return sliceId;
	}

	@Override
	public ReportNode getParent() {
		return parent;
	}

	@Override
	public ElementNode getStyle() {
		// The first non-null repository lookup is cached; a null result is looked up again on the
		// next call.
		return definition != null ? definition : repository != null ? (definition = repository.findNode(key, pageId)) : null;
	}

	@Override
	public SectionNode getContent() {
		return dataset.getData().getSectionByName(getName());
	}

	@Override
	public String getKey() {
		return key;
	}

	void parseJson(JSONObject source) {
		if (source == null)
			return;
		key = source.optString("k");
		sliceId = source.optInt("wid", 0);
		// "invisible" is inverted, so a node without it is visible.
		visible = !source.optBoolean("invisible", false);
	}

	public void load(JSONObject part) {
		// Nodes that implement NodeContainer skip the parse here; others re-read their key, slice
		// id and visibility.
		if (this instanceof NodeContainer) {
			;
		} else {
			parseJson(part);
		}
	}

	@Override
	public boolean isHidden() {
		return loaded;
	}

	@Override
	public void markForReload() {
		loaded = false;
	}

	void setPageId(String pageId) {
		this.pageId = pageId;
	}

	void setDefinition(ElementNode rdn) {
		this.definition = rdn;
	}

	@Override
	public boolean isVisible() {
		return this.visible; 
	}
	
	@Override
	public boolean isSelected() {
		// A node that is already loaded answers true without sending any request.
		if (loaded)
			return true;

		if (this instanceof GroupNode) {
			String groupState = ((TextNode)definition).getTextLabel().split("\u001e")[1];
		}

		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "getNodeData");
			params.put("nodeKey", key);
			params.put("sliceId", sliceId);
			
			JSONObject data = new JSONObject();
			params.put("hostUrl", MstrApplication.getInstance().getSessionKey());
			params.put("currentDocument", PageHistory.getPreviousPageKey());
			// The parameters are nested as a JSON object under "params" in the body sent to
			// "NativeMain".
			data.put("params", new JSONObject(params));
			
			PreloadResult download = MstrApplication.getInstance().getHttpTransport().synchronousServerRequest("NativeMain",data.toString());
			if (download.success) {
				// A JSONException from parsing is logged, and the node is still marked loaded.
				try {
					if (this instanceof XtabVisualization)
						((XtabVisualization)this).setJsonText(download.response);
					else
						parseJson(new JSONObject(download.response));
				} catch (JSONException ex) {
					AppLog.ignore(ex);
				}
				loaded = true;
				return true;
			} else {
				// On failure, an XtabVisualization gets a small JSON text with the reply's
				// "message" under "eg", and other nodes keep the raw reply in rawData. loaded
				// stays false, so the next call requests again.
				if (this instanceof XtabVisualization)
					((XtabVisualization)this).setJsonText("{ \"eg\": \"" + new JSONObject(download.response).optString("message") +"\"}");
				else
					rawData = download.response;
				return false;
			}
		
			
		} catch (Exception ex) {
			// Any exception returns false, and an interrupt is set again on the thread so its
			// status is not lost.
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			return false;
		}
	}

	void setDataset(NodeProperties dataset) {
		this.dataset = dataset;
	}
	
	void setRepository(DocumentPage repository) {
		this.repository = repository;
	}
}
