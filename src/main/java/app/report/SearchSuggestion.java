/*
 * Holds one element read from JSON, either by parseJson from a JSONObject or by readJson from a
 * streaming JsonReader, and exposes it through CellData getters; for example getUnit returns oid,
 * getLength returns art and getScale returns type. art is recomputed by countSeparators whenever
 * value is read. Equality and hashing use value alone, and clone copies every field into a new
 * instance.
 */
package app.report;

import android.util.JsonReader;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A prompt element: a suggestion or an answer.
 */

class SearchSuggestion implements CellData {
    private String value;
    private String name;
    private String oid;
    private int type;
    private String icon;
    private int emt;        //DataType
    private int art;        // Number of unescaped separators in the value
    private String rawValue;
    private int metricFormatType = 0;

    // Counts the ":" separators, not counting escaped "*:".
    static int countSeparators(String content) {
        // Each loop ends one pass after its last match, so starting at -1 leaves the match count;
        // "a:b*:c" has 2 colons and 1 "*:", giving 1, while null or text without ':' gives 0.
        if (content == null) return 0;
        int escapedCount = -1;
        int separatorCount = -1;
        int i = 0, j = 0;
        while (i >= 0) {
            separatorCount++;
            i = content.indexOf(":", i);
            if (i >= 0) i++;
        }
        while (j >= 0) {
            escapedCount++;
            j = content.indexOf("*:", j);
            if (j >= 0) j++;
        }
        return separatorCount - escapedCount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String getUnit() {
        return oid;
    }


    @Override
    public int getDataType() {
        return emt;
    }

    @Override
    public int getLength() {
        return art;
    }

    @Override
    public int getPrecision() {
        return metricFormatType;
    }

    void parseJson(JSONObject json) {
        // name comes from "n", else from "en", and is "" when neither key exists.
        if (json.has("n")) {
            name = json.optString("n");
        } else {
            name = json.optString("en");
        }
        // value takes the first present key of "v", "ei", "id", "dssid"; with none it keeps what
        // it held, null on a new instance, and art is counted from that.
        if (json.has("v")) {
            value = json.optString("v");
        } else if (json.has("ei")) {
            value = json.optString("ei");
        } else if (json.has("id")) {
            value = json.optString("id");
        } else if (json.has("dssid")) {
            value = json.optString("dssid");
        }
        art = countSeparators(value);
        type = json.optInt("t");
        // "tp" overrides "t" when both are present.
        if (json.has("tp")) {
            type = json.optInt("tp");
        }
        icon = json.optString("icon");
        // emt defaults to 1 when the key is missing.
        emt = json.optInt("emt", 1);

        if (json.has("oid")) {
            oid = json.optString("oid");
        }

        if (json.has("rv")) {
            rawValue = json.optString("rv");
        } else {
            rawValue = name;
        }
        // Only 0 or 1 are accepted; any other number leaves the current value, 0 on a new
        // instance.
        if (json.has("metricFormatType")) {
            int tmp = json.optInt("metricFormatType");
            if (tmp >= 0 && tmp < 2) {
                metricFormatType = tmp;
            }
        }
    }


    @Override
    public int getScale() {
        return type;
    }

    @Override
    public String getEmptyText() {
        return "";
    }

    @Override
    public Integer getColor() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return icon;
    }

    @Override
    public String getValue() {
        return value;
    }

    void readJson(JsonReader reader) throws IOException {
        // Reads only "n", "v" and "t" and skips every other key, so fields such as icon and
        // rawValue are left unchanged.
        reader.beginObject();
        while (reader.hasNext()) {
            String nm = reader.nextName();
            if ("n".equals(nm)) {
                name = reader.nextString();
            } else if ("v".equals(nm)) {
                value = reader.nextString();
                art = countSeparators(value);
            } else if ("t".equals(nm)) {
                type = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }


    @Override
    public boolean equals(Object obj) {
        // Matches any CellData with an equal value, including two null values, so entries with
        // different names but one value are equal.
        boolean result = false;
        if (obj instanceof CellData) {
            CellData e = (CellData) obj;
            if (value == null && e.getValue() == null) {
                result = true;
            } else if ((value != null) && value.equals(e.getValue())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public SearchSuggestion clone() {
        SearchSuggestion ret = new SearchSuggestion();
        ret.value = value;
        ret.name = name;
        ret.type = type;
        ret.icon = icon;
        ret.oid = oid;
        ret.emt = emt;
        ret.rawValue = rawValue;
        ret.art = art;
        ret.metricFormatType = metricFormatType;
        return ret;
    }
}
