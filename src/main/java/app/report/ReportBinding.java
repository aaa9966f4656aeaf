/*
 * Declares a serializable binding with a name, subtitle, title setter, sort order, key name and a
 * JsonWriter hook.
 */
package app.report;

import java.io.Serializable;

import app.json.JsonWriter;

public interface ReportBinding extends Serializable {
    String getName();

    String getSubtitle();

    void attachListener(JsonWriter jsonWriter);

    void setTitle(String title);

    int getSortOrder();

    String getKeyName();
}
