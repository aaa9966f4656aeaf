/*
 * Reads info window settings from a node's JSON after the superclass parse and exposes them
 * through the InfoWindowSettings getters. Each getter returns its field as coded: for example,
 * getOpacity returns the "sInW" value, getScale the "sInH" value and isFixed the "sw" flag.
 */
package app.report;

import org.json.JSONObject;

import app.core.InfoWindowSettings;

class ControlNode extends FormatNode implements InfoWindowSettings {// info window settings read from the node JSON
	private String name;
	private String title;
	private int titleSource;
	private boolean showWindow;
	private boolean inFrame;
	private boolean showFullPage;
	/**
	 * Set from "partialScreen" and "psType"; isVisibleWindow and getPlacementValue return them.
	 */
	private boolean partialScreen;
	private float inWidth;
	private float inHeight;
	private int partialScreenType;
	private boolean displayInWindow;
	private String titleOverride;
	private PlacementType windowPlacement;
	private PositionType windowPosition;
	private WindowMode windowMode;
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getAnchor() {
		return title;
	}

	@Override
	public int getOffset() {
		return titleSource;
	}

	@Override
	public float getScale() {
		return inHeight;
	}

	@Override
	public float getOpacity() {
		return inWidth;
	}

	@Override
	public boolean isPinned() {
		return showFullPage;
	}

	@Override
	public boolean isAutoPlacement() {
		return inFrame;
	}

	@Override
	public boolean isFixed() {
		return showWindow;
	}

	@Override
	public boolean isVisibleWindow() {
		return partialScreen;
	}
	
	@Override
	public int getPlacementValue() {
		return partialScreenType;
	}

	@Override
	public PlacementType getPlacement() {
		return windowPlacement;
	}

	@Override
	public PositionType getPosition() {
		return windowPosition;
	}

	@Override
	public WindowMode getMode() {
		return windowMode;
	}

	@Override
	public boolean isMovable() {
		return displayInWindow;
	}

	// No JSON key for these three is known yet: until one is, a window pops up once, has no
	// header offset and is not embedded.
	@Override
	public boolean allowsRepeatedPopup() {
		return false;
	}

	@Override
	public boolean hasHeaderOffset() {
		return false;
	}

	@Override
	public boolean isEmbedded() {
		return false;
	}

	@Override
	public void setSelection(String value) {
		titleOverride = value;
	}
	
	@Override
	void parseJson(JSONObject source) {
		// Superclass fields are parsed first, then the window fields from the same object.
		super.parseJson(source);
		
		name = source.optString("n");
		title = source.optString("ttl");
		// A missing "ttlSrc" gives 1, while an explicit 0 stays 0.
		titleSource = source.has("ttlSrc") ? source.optInt("ttlSrc") : 1;
		showWindow = source.optBoolean("sw");
		inFrame = source.optBoolean("ifw");
		showFullPage = source.optBoolean("sfp");
		// Absent placement, position and mode keys are passed to fromCode as 0.
		windowPlacement = PlacementType.fromCode(source.optInt("iwpl"));
		windowPosition = PositionType.fromCode(source.optInt("iwp"));
		windowMode = WindowMode.fromCode(source.optInt("iwm"));
		displayInWindow = source.has("diw") ? source.optBoolean("diw") : false;
		// Missing partial screen keys give type 0 and false.
		partialScreenType = source.optInt("psType", 0);
		partialScreen = source.optBoolean("partialScreen", false);
		// Sizes are narrowed from double to float; missing keys give 0.0.
		inWidth = (float)source.optDouble("sInW", 0.0);
		inHeight = (float)source.optDouble("sInH", 0.0);
	}
}
