/*
 * Robolectric tests that build input controls from JSON field definitions over a fake grid cell.
 * The first drives a required five-digit text field through an invalid, an empty and a valid edit,
 * each confirmed with the Done action; the second checks which view class each field type code
 * creates.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.fields.FieldDefinition;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.view.transaction.BarcodeChoiceView;
import com.ralrerix.android.ui.view.transaction.ChoiceView;
import com.ralrerix.android.ui.view.transaction.ImageChoiceView;
import com.ralrerix.android.ui.view.transaction.LikertView;
import com.ralrerix.android.ui.view.transaction.SignatureTransactionView;
import com.ralrerix.android.ui.view.transaction.SliderView;
import com.ralrerix.android.ui.view.transaction.StarRatingView;
import com.ralrerix.android.ui.view.transaction.StepperView;
import com.ralrerix.android.ui.view.transaction.TextInputView;
import com.ralrerix.android.ui.view.transaction.ToggleView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A grid cell's text field: the edit is checked by the field's validators and only a valid one reaches the cell. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldEditTest {

    /** The cell that holds the value, as the grid cell view does. */
    static class Cell implements InputHost {
        /**
         * A real Commander, so the test can give it an activity.
         */
        final Commander commander = new Commander();
        /**
         * raw stays null until the control writes a value, and hasValue reads it that way.
         */
        String raw;
        String value = "";

        @Override public Commander getCommander() { return commander; }
        @Override public String getFormatString() { return null; }
        @Override public String getRawValue() { return raw; }
        @Override public String getValue() { return value; }
        @Override public boolean hasValue() { return raw != null; }
        @Override public boolean hasIndicator() { return false; }
        @Override public boolean showsIndicator() { return false; }
        @Override public String getPlaceholder() { return "Zip code"; }
        @Override public int getHorizontalAlignment() { return 0; }
        @Override public void onEditStart() { }
        @Override public int getDataInputControlRenderStyle() { return 0; }
        /**
         * Data type 9 matches the dt of the zip definition below.
         */
        @Override public int getDataType() { return 9; }
        @Override public boolean isFocusable() { return true; }
        @Override public boolean isEditable() { return true; }
        @Override public float getFontSize() { return 14f; }
        @Override public float getScaleRatio() { return 1f; }
        /**
         * The control reports an accepted edit through these two setters, and the test reads the
         * fields directly.
         */
        @Override public void setRawValue(String raw) { this.raw = raw; }
        @Override public void setValue(String value) { this.value = value; }
        /**
         * Fixed sizes: 200 wide and 40 high for a child, and the asked height for the cell.
         */
        @Override public Rect getChildRect(BaseInputControl child) { return new Rect(0, 0, 200, 40); }
        @Override public Rect getCellRect(int offset, int height) { return new Rect(0, 0, 200, height); }
        @Override public JSONArray fetchList(String key) { return null; }
        @Override public void attachController(BaseInputControl controller) { }
        @Override public void detachController(BaseInputControl controller) { }
    }

    @Test
    public void onlyAValidEditIsKeptInTheCell() throws Exception {
        // Required, with pattern [0-9]{5}, so only five digits pass.
        FieldDefinition definition = FieldDefinition.createFromJson(new JSONObject(
                "{\"t\":1,\"k\":\"zip\",\"req\":1,\"dt\":9,\"vm\":5,\"rgx\":\"[0-9]{5}\",\"ml\":5}"));
        Cell cell = new Cell();
        DocumentViewerActivity activity = Robolectric.buildActivity(DocumentViewerActivity.class).get();
        // The commander gets a built activity before any control is created from this cell.
        cell.commander.setActivity(activity);
        BaseInputControl control = BaseInputControl.create(definition, cell);
        // InputFieldDelegate receives the control before its view is read.
        new InputFieldDelegate().setView(control);
        TextInputView view = (TextInputView) control.getView();
        EditText editor = view.getTextEditor();

        editor.setText("1234a");
        // Done commits the edit; 1234a fails the pattern, so the cell's raw value stays null and
        // the pattern_mismatch text is shown.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(cell.raw);
        TextView message = view.findViewById(R.id.errorMessage);
        assertEquals(activity.getString(R.string.pattern_mismatch), message.getText().toString());

        editor.setText("");
        // An empty edit fails the required rule instead, and the same error view now shows
        // value_required.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(cell.raw);
        assertEquals(activity.getString(R.string.value_required), message.getText().toString());

        editor.setText("12345");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the five-digit edit reaches the cell, as both the raw and the display value.
        assertEquals("12345", cell.raw);
        assertEquals("12345", cell.value);
    }

    @Test
    public void eachFieldTypeGetsTheWidgetItsFieldServes() throws Exception {
        Cell cell = new Cell();
        cell.commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).get());
        // Every definition shares min, max, itv and a two-item vls list, so each widget type finds
        // what it may need.
        String options = ",\"min\":1,\"max\":9,\"itv\":2,\"vls\":[{\"v\":\"off\",\"n\":\"Off\"},{\"v\":\"on\",\"n\":\"On\"}]}";
        // Pairs of type code and the view class that create must give for it.
        Object[][] widgets = {{2, ToggleView.class}, {3, ChoiceView.class}, {4, SliderView.class}, {7, ImageChoiceView.class},
                {9, SignatureTransactionView.class}, {10, StarRatingView.class}, {12, StepperView.class},
                {13, BarcodeChoiceView.class}, {14, LikertView.class}};
        for (Object[] widget : widgets) {
            FieldDefinition definition = FieldDefinition.createFromJson(new JSONObject("{\"t\":" + widget[0] + options));
            // The message names the type code, so a failure shows which mapping broke.
            assertEquals("type " + widget[0], widget[1], BaseInputControl.create(definition, cell).getView().getClass());
        }
    }
}
