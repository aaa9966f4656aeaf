/*
 * Pixel sizes, 0–255 alpha values and a pixel offset that GraphTooltip uses when drawing highlight
 * circles and connector lines.
 */
package com.ralrerix.android.ui.view;

public final class TooltipConstants {
	protected static final float TOOLTIP_VIEWER_CIRCLE_CENTER_RADIUS = 2f;
	protected static final float TOOLTIP_VIEWER_CIRCLE_RADIUS = 5f;
	protected static final int TOOLTIP_VIEWER_HIGHLIGHT_ALPHA = 204;// 0.8*255
	protected static final int TOOLTIP_VIEWER_LINE_ALPHA = 255;
	protected static final float TOOLTIP_VIEWER_LINE_WIDTH = 2;
	protected static final int TOOLTIP_VIEWER_MOVING_VERTICAL_OFFSET = 5;
}
