/*
 * Holds a content id, tracking type and UTM value read by load from a JSON object; missing keys
 * give an empty string and zeros.
 */
package app.report;

import org.json.JSONObject;

public class TrackingInfo {
    private String contentId;
    private int trackingType;
    private long utmValue;

    public String getContentId() {
        return contentId;
    }

    public int getTrackingType() {
        return trackingType;
    }

    public long getUtmValue() {
        return utmValue;
    }

    void load(JSONObject object) {
        contentId = object.optString("cid");
        trackingType = object.optInt("tp");
        utmValue = object.optLong("utm");
    }
}
