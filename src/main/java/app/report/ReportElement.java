/*
 * Declares the link, drill, highlight and threshold accessors that DrillNode implements on top of
 * ElementNode, including the per-text format lookup.
 */
package app.report;

import app.core.ElementInfo;
import app.core.ElementNode;
import org.json.JSONObject;

public interface ReportElement extends ElementNode {

    String getHyperlinkUrl();

    String getIfw();

    int getBottomHighlightCount();

    JSONObject getDrillLinkObject();

    int getFrontHighlightCount();

    int getDrillPosition();

    boolean hasThresholds();

    boolean isTop();

    String getUrl();

    String getTooltip();

    ElementInfo getFormatFor(String displayText);

    String getNameUrl();
}
