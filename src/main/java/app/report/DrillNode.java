/*
 * Holds the link, drill and threshold settings of a report element, all read from one JSON object
 * by parseJson after the base class has parsed it. parseJson fills the URL, drill link,
 * thresholds, tooltip and name, then hands the same object to readDrill for the drill position and
 * highlight settings. getFormatFor uses the stored thresholds to pick a per-text format and merges
 * it with the parent element's format.
 */
package app.report;

import java.util.Iterator;

import app.core.ElementInfo;
import app.logging.AppLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Node with link, drill and threshold settings.
 */
public class DrillNode extends BaseNode implements ReportElement {
    private JSONObject thresholdFormats;
    private JSONObject drillLink = null;
    private String ifw;
    private String url;
    private String name = null;
    private String nameUrl;
    private int bottomHighlight = 0;
    private int frontHighlight = 0;
    private String hyperlinkUrl;
    private String tooltip;
    private int feature = 0;
    private boolean top;
    private int drillPosition = -1;

    /**
     * Reads nothing unless "dpst" is present, so a node without a drill position keeps -1 and zero
     * highlight counts. Inside that branch, a missing "hlurl" or "nmurl" resets that URL to null,
     * while a missing "bhlc", "fhlc" or "fe" leaves the earlier value in place.
     */
    private void readDrill(JSONObject object) {
        if (object.has("dpst")) {
            drillPosition = object.optInt("dpst");
            if (object.has("bhlc")) {
                bottomHighlight = object.optInt("bhlc");
            }

            if (object.has("fhlc")) {
                frontHighlight = object.optInt("fhlc");
            }

            if (object.has("hlurl")) {
                this.hyperlinkUrl = object.optString("hlurl");
            } else {
                this.hyperlinkUrl = null;
            }

            if (object.has("nmurl")) {
                nameUrl = object.optString("nmurl");
            } else {
                nameUrl = null;
            }
            if (object.has("fe")) {
                feature = object.optInt("fe");
            }
        }
    }

    @Override
    public String getHyperlinkUrl() {
        return hyperlinkUrl;
    }

    @Override
    public String getIfw() {
        return ifw;
    }

    @Override
    public int getBottomHighlightCount() {
        return bottomHighlight;
    }

    @Override
    public JSONObject getDrillLinkObject() {
        return drillLink;
    }

    @Override
    public int getFrontHighlightCount() {
        return frontHighlight;
    }

    @Override
    public int getDrillPosition() {
        return drillPosition;
    }

    @Override
    public boolean hasThresholds() {
        return thresholdFormats != null;
    }

    /**
     * Returns the name.
     *
     * @return The string value.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        // optString yields an empty string for a missing "url", so both the empty and the null
        // case come back as null here.
        return (url != null && url.length() > 0) ? url : null;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String getNameUrl() {
        return nameUrl;
    }

    @Override
    public boolean isTop() {
        return top;
    }

    @Override
    void parseJson(JSONObject object) {
        super.parseJson(object);
        // optString returns an empty string rather than null when the key is missing, so the
        // length check below cannot fail on null.
        url = object.optString("url");

        ifw = object.has("ifw") ? object.optString("ifw") : null;
        // The drill link is read only when there is no URL; with a URL, drillLink keeps its
        // current value, which is null on the first parse.
        if (url.length() <= 0) {
            if (object.has("dl")) {
                drillLink = object.optJSONObject("dl");
            }
        }

        if (object.has("thresholds")) {
            thresholdFormats = object.optJSONObject("thresholds");
        }
        if (object.has("topc")) {
            top = object.optBoolean("topc");
        }
        tooltip = object.optString("tooltip");
        if (object.has("n")) {
            name = object.optString("n");
        }
        readDrill(object);
    }

    /**
     * With a threshold format for displayText, returns a new format that is the threshold merged with the
     * parent format. Keys from the parent fill only the gaps, and the threshold's own values win.
     * Without one, the parent format is returned unchanged.
     */
    @Override
    public ElementInfo getFormatFor(String displayText) {
        JSONObject fmtJson = null;

        if (this.thresholdFormats != null) {
            fmtJson = this.thresholdFormats.optJSONObject(displayText);
        }

        // fmtJson is the object held inside thresholdFormats, so putOpt below writes the parent's
        // keys into it, and they stay there for later calls with the same text.
        if (fmtJson != null) {
            JSONObject selfObject = this.getElementParent().toJson();
            for (Iterator<String> iterator = selfObject.keys(); iterator.hasNext(); ) {
                String fmtKey = iterator.next();
                // opt returns null only for absent keys; a key holding JSON null counts as present
                // and is not overwritten by the parent.
                if (fmtJson.opt(fmtKey) == null) {
                    try {
                        Object item = selfObject.opt(fmtKey);

                        fmtJson.putOpt(fmtKey, item);
                    } catch (JSONException e) {
                        AppLog.ignore(e);
                    }
                }
            }

            ElementFormat fmt = new ElementFormat();

            fmt.parseJson(fmtJson);
            return fmt;
        }
        return this.getElementParent();
    }
}
