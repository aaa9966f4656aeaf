package app.report;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.ReportNode;
import app.core.TitledNode;

class PanelStackNode extends ContainerNode implements InfoWindowNode {// a container whose children are the panels of a panel stack
	private String selectedKey;
	private boolean autoSelect;
	
	public PanelStackNode() {
		autoSelect = true;
	}
	
	@Override
	public void setSelection(String panelKey) {
		selectedKey = panelKey;
	}
	
	@Override
	public String getInfoText() {
		return selectedKey;
	}
	
	@Override
	void parseJson(JSONObject source) {
		parsePanels(source, false);
	}
	
	/**
	 * With reload set, panels matching "k" and "wid" are updated in place and unmatched ones
	 * appended; without it every panel is appended. Existing children are never removed, so a
	 * non-reload parse of an already filled stack adds duplicates.
	 */
	void parsePanels(JSONObject source, boolean reload) {
		super.parseJson(source); // First read own attributes
		
		selectedKey = source.optString("selKey");

		if (children == null)
			children = new ArrayList<>();
		JSONArray panels = source.optJSONArray("panels");
		if (panels != null) {
			for (int i = 0; i < panels.length(); i++) {
				// On reload an existing panel is updated, otherwise a new one is created
				JSONObject widget = panels.optJSONObject(i);
				
				WidgetNode section = reload ? (WidgetNode)findChild(widget.optString("k"), widget.optInt("wid")) : null;
				if (reload && section != null)
					section.load(widget);
				else {
					SectionContainerNode panel = new SectionContainerNode();
					panel.setRepository(repository);
					panel.setDataset(dataset);
					panel.setPageId(pageId);
					panel.setName(key);
					panel.parent = this;
					panel.parseJson(widget);
					children.add(panel);
					
					// Clear the flag of a non-selected panel that carries no own fields
					if (!panel.getKey().equals(selectedKey) && !hasCustomFields(widget)) {
						TitledNode iw = ((TitledNode)repository.findNode(panel.getKey(), panel.getName()));
						if (iw!=null && iw.isReady())
							iw.setFlag(false);
					}
				}
			}
		}
	}
	
	private boolean hasCustomFields(JSONObject panel) {
		if (panel!=null && panel.length()>0) {
			Iterator<String> keys = panel.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!"k".equals(key) && !"wid".equals(key) && !"invisible".equals(key))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void load(JSONObject part) {
		// Throws on load when no "selKey" has been parsed before, because the earlier value is
		// null.
		String selectedBeforeLoad = selectedKey;
		parsePanels(part, true);
		
		// Enable the non-selected panels when the selection is unchanged and listed in the labels
		if (autoSelect && selectedBeforeLoad.equals(selectedKey) && dataset.getLabels()!=null && dataset.getLabels().contains(selectedKey)) {
			for (ReportNode child : children) {
				if (child != null && !selectedKey.equals(child.getKey())) {
					TitledNode target = ((TitledNode)repository.findNode(child.getKey(), child.getName()));
					if (target != null)
						target.setEnabled(true);
				}
			}
		} else
			autoSelect = true;
	}
	
	// No JSON key for it is known yet: a stack keeps its own size.
	@Override
	public boolean isSizedToContent() {
		return false;
	}

	@Override
	public boolean isOpen() {
		// A placement code of 4 counts as open; with no style the code is 0.
		return getPlacementCode() == 4;
	}

	@Override
	public int getPlacementCode() {
		InfoWindowSettings info = (InfoWindowSettings)getStyle();
		return (info != null) ? info.getPlacementValue() : 0;
	}

	@Override
	public void setOpen(boolean open) {
		autoSelect = open;
	}
}
