/*
 * Shows a report element's text in a web page view, either by loading it as a URL or by wrapping
 * it as an HTML fragment in a generated body styled from the element's properties. createView
 * builds the web view, optionally wraps it in a corner-shaped layout for a drop shadow and in an
 * element view, then calls applyLayout. applyLayout loads the content and sets the border, padding
 * and layout parameters. For HTML, buildHtml rewrites the text through the static helpers: findTag
 * steps through opening tags in a buffer, while scaleAttribute and insertBaseUrl each rewrite one
 * tag's content.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.ModelCellInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.FontManager;
import app.data.StyleUtils;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.CornerShapeLayout;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.WebPageView;

import java.util.AbstractCollection;

import org.jsoup.Jsoup;

public class HtmlViewController extends ElementController {
	/**
	 * Inner text of one opening tag. start is the index just after '<', end is the index of the
	 * closing '>' or of a '/' right before it, and content is the text between them.
	 */
	public static class TagRange {
		public String content = null;
		public int start = -1;
		public int end = -1;

		/**
		 * A range is valid only when both bounds are set, end lies after start, and content is
		 * non-empty. findTag returns a default instance with -1 bounds when it finds nothing,
		 * which ends the scanning loops.
		 */
		public boolean isValid() {
			return (start >= 0 && end > 0 && end > start && content != null && content
					.length() > 0);
		}
	}

	private WebPageView webView;
	private CornerShapeLayout wrapper;

	HtmlViewController(Commander newContext, ReportNode source,
			ViewController newContainer) {
		super(newContext, source, newContainer);
	}

	/**
	 * Returns the outermost view that createView built: the element view if there is one, else the
	 * shadow wrapper, else the bare web view.
	 */
	@Override
	public Highlightable getDisplayView() {
		if (hasElementView()) {
			return elementView;
		}

		if (hasDropShadow()) {
			return wrapper;
		}

		return webView;
	}

	@Override
	public void refreshLayout() {
		super.refreshLayout();
		applyLayout();
	}

	public Commander getCommander() {
		return viewer;
	}

	@Override
	public Highlightable createView() {
		DocumentViewerActivity activity = viewer.getActivity();
		// Full-page mode is handed to the web view as its cache flag.
		boolean activateCache = viewer.isFullPageMode();
		Highlightable view;

		webView = new WebPageView(activity, this, activateCache);
		// This listener registration is undone in detachIfPending.
		activity.addActivityListener(webView);
		view = webView;

		if (hasDropShadow()) {
			wrapper = new CornerShapeLayout(activity);
			wrapper.addView(webView);
			view = wrapper;
		}

		if (hasElementView()) {
			elementView = createElementView();
			elementView.setNeedScroll(false);
			// The element view highlights whichever view is outermost so far, which is the wrapper
			// when a drop shadow exists.
			elementView.addHighlight(view);
		}

		applyLayout();
		if (elementView != null) {
			return elementView;
		}
		return view;
	}

	@Override
	public void detachIfPending() {
		if (webView != null) {
			DocumentViewerActivity activity = viewer.getActivity();

			// Pauses the web view and unregisters it from the activity before the base class
			// finishes detaching.
			webView.onActivityPaused(activity);
			activity.removeActivityListener(webView);
		}

		super.detachIfPending();
	}

	@Override
	public void applyLayout() {
		// Does nothing until createView has built the web view.
		if (webView == null) {
			return;
		}

		boolean has_element_view = hasElementView();
		ModelCellInfo style = (ModelCellInfo) model.getStyle();
		String text = ((ValueNode) model).getValue();

		// A style with no cells means the value is a URL to load; otherwise the value is HTML text
		// that needs wrapping.
		if (style.getCellCount() == 0) { // URL
			if (text.equalsIgnoreCase("about:blank")) {
				// The blank page is drawn with a software layer.
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webView.loadUrl(text);
		} else { // HTML string
			String html = buildHtml(text);

			webView.loadData(getBaseUrl(), html, "text/html", null);
		}

		DocumentViewerActivity activity = viewer.getActivity();
		ElementInfo info = getProperties();
		// The 3D border goes on the element view when one exists, otherwise on the web view, and
		// the padding is computed to fit it.
		Drawable border = StyleUtils.create3DBorderDrawable(info, activity);
		if (has_element_view) {
			StyleUtils.applyPadding(activity, elementView, info, border);
			elementView.setBackgroundDrawable(border);
		} else {
			StyleUtils.applyPadding(activity, webView, info, border);
			webView.setBackgroundDrawable(border);
		}

		// With a drop shadow the web view sits inside the wrapper, so it gets plain RelativeLayout
		// params and the wrapper takes the container's params.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (hasDropShadow() ? new RelativeLayout.LayoutParams(
				0, 0) : createLayoutParams());

		// Inside an element view the web view fills its parent; otherwise its size and margins
		// come from the scaled geometry getters.
		params.width = has_element_view ? ViewGroup.LayoutParams.MATCH_PARENT : getScaledX();
		params.height = has_element_view ? ViewGroup.LayoutParams.MATCH_PARENT : getScaledY();
		params.leftMargin = has_element_view ? 0 : getScaledWidth();
		params.topMargin = has_element_view ? 0 : getScaledHeight();

		if (hasDropShadow()) {
			// Right and bottom padding equal to the scaled shadow depth leave room for the shadow;
			// for example, depth 4 at ratio 1.5 gives 6 pixels.
			wrapper.setPadding(0, 0, Math.round(dropShadowDepth
					* container.getScaleRatio()), Math
					.round(dropShadowDepth * container.getScaleRatio()));
			ViewGroup.MarginLayoutParams wrapper_params = (ViewGroup.MarginLayoutParams) createLayoutParams();

			wrapper_params.width = has_element_view ? ViewGroup.LayoutParams.MATCH_PARENT
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapper_params.height = has_element_view ? ViewGroup.LayoutParams.MATCH_PARENT
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapper_params.topMargin = has_element_view ? 0 : getScaledHeight();
			wrapper_params.leftMargin = has_element_view ? 0 : getScaledWidth();

			wrapper.setLayoutParams(wrapper_params);
			wrapper.offset = Math.round(dropShadowDepth
					* container.getScaleRatio());
			// The wrapper now carries the position, so the inner view sits at the wrapper's
			// origin.
			params.topMargin = 0;
			params.leftMargin = 0;
		}

		webView.setLayoutParams(params);
		super.applyLayout();
	}

	@Override
	public Highlightable getControlView() {
		return webView;
	}

	/**
	 * Wraps the fragment in a body that carries the element's font, alignment, background,
	 * underline and strikeout. Before that, it scales size attributes and prefixes the base URL to
	 * relative image sources.
	 */
	private String buildHtml(String text) {
		/* resize inlined metrics */
		String body = text.replace("\r\n", " ");
		// CR-LF pairs become spaces, then the width and height values inside tags are converted
		// from dp to scaled pixels.
		body = scaleAttributes(body, "width=", getContainer());
		body = scaleAttributes(body, "height=", getContainer());

		/* replace relative image urls with the absolute ones */
		body = insertBaseUrls(body);

		/* turn off web-view rescaling when there is no meta tag */
		if (!hasTag(body, "meta") && webView != null) {
			webView.setUseWideViewPort(false);
		}

		/* try to apply original encoding of the custom font */

		ElementInfo info = getProperties();
		// The font lookup receives the original text. file names a bundled asset font and name
		// gives the family; either can be null.
		FontManager.FontMatch match = FontManager.findFontForFamily(viewer.getActivity(),
				text, info);
		String file = match.file;
		String family = match.name;

		boolean bold = info.hasAttr("Bold");
		boolean italic = info.hasAttr("Italic");
		// Size defaults to 10 before it is converted to pixels.
		int size = StyleUtils.toPx(info.isAttrSet("Size") ? StyleUtils
				.getDimensionValue(container.getContext(), info, "Size") : 10.0f,
				container);
		boolean showStrikeoutTextEffect = info.hasAttr("Strikeout");
		boolean showUnderlineTextEffect = info.hasAttr("Underline");
		boolean wrap = info.hasAttr("TextWrap");

		// Text colour defaults to opaque black. Only the low 24 bits are written, so 0xFF336699
		// becomes #336699.
		int colorProp = 0xFF000000;
		if (info.isAttrSet("color"))
			colorProp = StyleUtils.getColorProperty(container.getContext(),
					info, "color");
		String color = String.format("#%06X", (0xFFFFFF & colorProp));

		// Alignment code 1 means right and 2 means center. Any other value, including 0 when the
		// key is missing, means left.
		int index = info.toJson().optInt("Horizontal");

		/* build embedded style block */

		String font;
		if (family != null) {
			String weight = bold ? "font-weight:bold;" : "";
			String style = italic ? "font-style:italic;" : "";
			// nowrap is added only when the TextWrap attribute is absent.
			String spacing = !wrap ? "white-space: nowrap" : "";

			String embedding;
			if (file != null) {
				// The font file is loaded from the app's asset fonts folder through an @font-face
				// rule.
				String font_url = "'file:///android_asset/fonts/" + file + "'";
				embedding = "@font-face { " + "font-family :" + family + ";"
						+ "src: url(" + font_url + ")" + "}";
			} else {
				embedding = "";
			}

			String font_face = "font-family: \"" + family + "\";"
					+ "font-size: " + size + "px;" + weight + " " + style
					+ " " + "color: " + color + ";" + spacing + ";";

			// The style block is emitted only when a family was matched.
			font = "" + "<STYLE>" + embedding + "BODY{ " + font_face + " }"
					+ "</STYLE>";
		} else {
			font = "";
		}

		String alignment = " align=\"left\"";
		switch (index) {
		case 1:
			alignment = " align=\"right\"";
			break;
		case 2:
			alignment = " align=\"center\"";
			break;
		}

		String background = "";
		if (info.isAttrSet("FillColor")) {
			int backgroundColorProp = StyleUtils.getColorProperty(
					container.getContext(), info, "FillColor");
			// A fill colour of -1 adds no bgcolor attribute.
			if (backgroundColorProp != -1) {
				String backgroundColor = String.format("#%06X",
						(0xFFFFFF & backgroundColorProp));
				background = " bgcolor=\"" + backgroundColor + "\"";
			}
		}

		/* generate new text */

		String head = font + "<body" + alignment + background + ">";
		String tail = "</body>";

		// Each effect's closing tag is prepended to the tail, so the closing order mirrors the
		// opening order.
		if (showUnderlineTextEffect) {
			head += "<u>";
			tail = "</u>" + tail;
		}

		if (showStrikeoutTextEffect) {
			head += "<del>";
			tail = "</del>" + tail;
		}

		// When a family was matched, font family references inside the body are replaced with it.
		return head
				+ (family != null ? FontManager.replaceFontFamily(body, family)
						: body) + tail;
	}

	/**
	 * The session key hash serves as the base URL passed with loaded HTML and as the prefix for
	 * relative image sources.
	 */
	public static String getBaseUrl() {
		return MstrApplication.getInstance().getSessionKeyHash();
	}

	/**
	 * Rewrites each opening tag in turn, resuming the scan just past the rewritten tag so that
	 * inserted text is not scanned again.
	 */
	public static String insertBaseUrls(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}

		StringBuffer converted = new StringBuffer(text);
		TagRange tag = findTag(converted, 0);

		while (tag.isValid()) {
			String newContent = insertBaseUrl(tag.content);
			converted.replace(tag.start, tag.end, newContent);

			if (newContent != null) {
				tag = findTag(converted, tag.start + newContent.length());
			}
		}
		return converted.toString();
	}

	/**
	 * Prefixes the base URL to the first src value in one tag's content, but only when the value
	 * is quoted and has no "://".
	 */
	public static String insertBaseUrl(String newContent) {
		if (newContent == null || newContent.length() == 0) {
			return newContent;
		}

		StringBuffer converted = new StringBuffer(newContent);
		String newBaseUrl = getBaseUrl();
		int src_image_pos = converted.indexOf("src=");

		// A "data:" anywhere in the tag leaves the whole tag untouched.
		if (converted.indexOf("data:") >= 0) { // do not touch data:[Base64]
			return converted.toString();
		}
		// For example, with src="a.png" at index 0, the quote is at 4 and the closing quote is
		// found at 10. The old value is a.png, and the base URL is inserted at 5.
		if (src_image_pos >= 0 && src_image_pos < converted.length() - 5) {
			int src_begin_pos = -1;
			char src_marker = converted.charAt(src_image_pos + 4);
			if (src_marker == '"' || src_marker == '\'') {
				src_begin_pos = converted.indexOf(String.valueOf(src_marker),
						src_image_pos + 5);
			}
			if (src_begin_pos >= src_image_pos + 5
					&& src_begin_pos < converted.length()) {
				String old_src = converted.substring(src_image_pos + 5,
						src_begin_pos);

				if (!old_src.contains("://")) {
					converted.insert(src_image_pos + 5, newBaseUrl);
				}
			}
		}
		return converted.toString();
	}

	/**
	 * Parses the fragment with Jsoup and reports whether any element with that tag name exists.
	 * Empty input or an empty tag name gives false.
	 */
	public static boolean hasTag(String newContent, String tag) {
		if (TextUtils.isEmpty(newContent) || TextUtils.isEmpty(tag)) {
			return false;
		}

		AbstractCollection tags = Jsoup.parseBodyFragment(newContent).getElementsByTag(tag);
		return (tags != null && tags.size() > 0);
	}

	/**
	 * Uses the same scan-and-replace loop as insertBaseUrls, scaling one attribute name in each
	 * opening tag.
	 */
	public static String scaleAttributes(String text, String attribute,
			ViewController container) {
		if (text == null || text.length() == 0 || attribute == null
				|| attribute.length() == 0 || container == null) {
			return text;
		}

		StringBuffer converted = new StringBuffer(text);
		TagRange tag = findTag(converted, 0);

		while (tag.isValid()) {
			String newContent = scaleAttribute(tag.content, attribute,
					container);
			converted.replace(tag.start, tag.end, newContent);

			if (newContent != null) {
				tag = findTag(converted, tag.start + newContent.length());
			}
		}
		return converted.toString();
	}

	/**
	 * Replaces the first quoted numeric value of the attribute with its dp-to-pixel conversion,
	 * written as a float.
	 */
	public static String scaleAttribute(String newContent, String attribute,
			ViewController container) {
		if (newContent == null || newContent.length() == 0
				|| attribute == null || attribute.length() == 0
				|| container == null) {
			return newContent;
		}

		int attr_pos = newContent.indexOf(attribute);
		// Returns unchanged when the attribute is absent or too close to the end of the content to
		// be followed by a value.
		if (attr_pos < 0 || attr_pos >= newContent.length() - 1
				- attribute.length()) {
			return newContent;
		}

		int attr_val_pos = attr_pos + attribute.length();
		int attr_val_end = -1;
		char attr_val_marker = newContent.charAt(attr_val_pos);

		// Only single- or double-quoted values are handled. An unquoted value leaves attr_val_end
		// at -1, so the content is returned unchanged.
		if (attr_val_marker == '"' || attr_val_marker == '\'') {
			attr_val_end = newContent.indexOf(String.valueOf(attr_val_marker),
					attr_val_pos + 1);
		}

		if (attr_val_pos < 0 || attr_val_pos >= newContent.length() - 1
				|| attr_val_end <= 0 || attr_val_end >= newContent.length()) {
			return newContent;
		}

		// old_attr spans the attribute name, the value and both quotes.
		String old_attr = newContent.substring(attr_pos, attr_val_end + 1);
		String old_attr_val = newContent.substring(attr_val_pos + 1,
				attr_val_end);

		try {
			float scaled_value = Float.valueOf(old_attr_val);
			int pixel_value = StyleUtils.dpToPxScaledRounded(scaled_value,
					container);
			// For example, width="100" with a conversion result of 150 becomes width="150.0".
			String new_attr = attribute + attr_val_marker
					+ String.valueOf((float) pixel_value) + attr_val_marker;
			// replace changes every identical occurrence within this tag.
			newContent = newContent.replace(old_attr, new_attr);
		} catch (java.lang.NumberFormatException e) {
			return newContent;
		}
		return newContent;
	}

	/**
	 * Finds the first opening tag at or after startPos, skipping any '<' that is followed by '/'.
	 */
	public static TagRange findTag(StringBuffer newContent, int startPos) {
		final char tag_begin_marker = '<';
		final char tag_end_marker = '>';
		final char tag_quote_marker = '/';

		String tag_begin_string;
		int tag_begin_pos;
		int tag_end_pos;
		TagRange tag = new TagRange();

		if (newContent == null || startPos < 0
				|| startPos >= newContent.length()) {
			return tag;
		}

		tag_begin_string = String.valueOf(tag_begin_marker);
		tag_begin_pos = newContent.indexOf(tag_begin_string, startPos);

		while (tag_begin_pos >= 0
				&& tag_begin_pos < newContent.length() - 2) {
			if (newContent.charAt(tag_begin_pos + 1) != tag_quote_marker) { // skip closing tags
				tag_end_pos = newContent.indexOf(
						String.valueOf(tag_end_marker), tag_begin_pos + 1);

				// An empty '<>' is skipped. In "<br/>", start is 1 and the trailing '/' moves end
				// from 4 to 3, giving the content br.
				if (tag_end_pos > tag_begin_pos + 1) {
					tag.start = tag_begin_pos + 1;
					if (newContent.charAt(tag_end_pos - 1) == tag_quote_marker) {
						--tag_end_pos;
					}
					tag.end = tag_end_pos;
					tag.content = newContent.substring(tag.start, tag.end);
					break;
				}
			}
			// The next search starts two characters past the current '<'.
			tag_begin_pos = newContent.indexOf(tag_begin_string,
					tag_begin_pos + 2);
		}
		return tag;
	}

}
