/*
 * Contract for the container of an input control. It owns the raw and display values, display
 * settings such as font size, scale, alignment, placeholder and indicators, cell and child
 * geometry, list data fetched by key, and attaching and detaching controllers.
 */
package app.editor;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;

import org.json.JSONArray;

public interface InputHost {

    Commander getCommander();

    String getFormatString();

    String getRawValue();

    String getValue();

    boolean hasValue();

    boolean hasIndicator();

    boolean showsIndicator();

    String getPlaceholder();

    int getHorizontalAlignment();

    void onEditStart();

    int getDataInputControlRenderStyle();

    int getDataType();

    boolean isFocusable();

    boolean isEditable();

    float getFontSize();

    float getScaleRatio();

    /**
     * The controllers here that write both values call setRawValue before setValue.
     */
    void setRawValue(String raw);

    void setValue(String value);

    Rect getChildRect(BaseInputControl child);

    Rect getCellRect(int offset, int height);

    JSONArray fetchList(String key);

    void attachController(BaseInputControl controller);

    void detachController(BaseInputControl controller);
}
