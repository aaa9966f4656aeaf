/*
 * Stores one dataset entry as the string form of the JSON object it was parsed from; a null object
 * clears the stored text.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An attribute or a measure of a document dataset, as listed under "att" and "mx".
 */
class DatasetObject implements Serializable {
    private String json;

    void parseJson(JSONObject obj) {
        // Kept as text, so the entry stays serializable with the document.
        json = obj == null ? null : obj.toString();
    }
}
