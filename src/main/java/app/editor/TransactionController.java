/*
 * One controller serves several transaction cell views: createView picks the view by the model's
 * type, and the view reads data through the delegate interfaces implemented here. Most getters
 * cast the model to the field interface that holds the answer, so a getter works only for models
 * of that interface and throws ClassCastException otherwise. Values are stored in the host. For
 * range, step, labels and integer checks, a SliderInfo model is asked first, with
 * NumericRangeField or StringListField as the fallback.
 */
package app.editor;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.ralrerix.android.ui.view.transaction.BarcodeChoiceView;
import com.ralrerix.android.ui.view.transaction.ChoiceDelegate;
import com.ralrerix.android.ui.view.transaction.EditableCellDelegate;
import com.ralrerix.android.ui.view.transaction.ImageChoiceView;
import com.ralrerix.android.ui.view.transaction.LikertDelegate;
import com.ralrerix.android.ui.view.transaction.LikertView;
import com.ralrerix.android.ui.view.transaction.ListTextDelegate;
import com.ralrerix.android.ui.view.transaction.PairListDelegate;
import com.ralrerix.android.ui.view.transaction.RangeDelegate;
import com.ralrerix.android.ui.view.transaction.RatingSource;
import com.ralrerix.android.ui.view.transaction.SliderDelegate;
import com.ralrerix.android.ui.view.transaction.SliderView;
import com.ralrerix.android.ui.view.transaction.StarRatingView;
import com.ralrerix.android.ui.view.transaction.StarView;
import com.ralrerix.android.ui.view.transaction.StepperView;
import com.ralrerix.android.ui.view.transaction.ToggleView;

import app.fields.CheckboxInfo;
import app.fields.EditableField;
import app.fields.Field;
import app.fields.ValueRangeInfo;
import app.fields.NumericRangeField;
import app.fields.PairUnitField;
import app.fields.SliderInfo;
import app.fields.StarRatingInfo;
import app.fields.StringListField;

import java.util.ArrayList;

import org.json.JSONArray;

public class TransactionController extends BaseInputControl implements SliderDelegate, ChoiceDelegate, RatingSource, EditableCellDelegate, RangeDelegate, LikertDelegate, PairListDelegate, ListTextDelegate {

    public TransactionController(Field model, InputHost host) {
        super(model, host);
    }

    @Override
    public String getRightText() {
        // The right label is the range's max text, and getLeftText gives its min text; both need a
        // ValueRangeInfo model.
        return ((ValueRangeInfo)getModel()).getMaxText();
    }

    @Override
    public String getTitle() {
        return ((EditableField)getModel()).getTitle();
    }

    @Override
    public String getSubtitle() {
        return ((EditableField)getModel()).getSubtitle();
    }

    @Override
    public void setSelectedValue(String value, String key) {
        // The first argument always becomes the host's raw value. The second becomes the host's
        // value only when isInteger is true, otherwise it goes to setName. Non-slider models
        // always count as integer, so for them it reaches host.setValue. The input refreshes
        // either way.
        host.setRawValue(value);
        if (isInteger()) {
            host.setValue(key);
        } else {
            setName(key);
        }

        refreshInput();
    }

    @Override
    public ArrayList<Pair<String, String>> getOptionPairs() {
        return ((PairUnitField)getModel()).getValues();
    }

    @Override
    public View createView() {
        View view = null;

        // Types 12, 7, 13, 10, 4, 2 and 14 each get a view bound to this controller. Any other
        // type gets a bare View with no delegate.
        switch (getModel().getType()) {
            case 12:
                view = new StepperView(host.getCommander().getActivity(), this);
                break;
            case 7:
                view = new ImageChoiceView(host.getCommander().getActivity(), this);
                break;
            case 13:
                view = new BarcodeChoiceView(host.getCommander().getActivity(), this);
                break;
            case 10:
                view = new StarRatingView(host.getCommander().getActivity(), this);
                break;
            case 4:
                view = new SliderView(host.getCommander().getActivity(), this);
                break;
            case 2:
                view = new ToggleView(host.getCommander().getActivity(), this);
                break;
            case 14:
                view = new LikertView(host.getCommander().getActivity(), this);
                break;
            default:
                view = new View(host.getCommander().getActivity());
                break;
        }

        return view;
    }

    @Override
    public double getMinValue() {
        // Sliders supply their own bounds; any other model must be a NumericRangeField.
        if (getModel() instanceof SliderInfo) {
            return ((SliderInfo)getModel()).getMin();
        }

        return ((NumericRangeField)getModel()).getMin();
    }

    @Override
    public double getMaxValue() {
        if (getModel() instanceof SliderInfo) {
            // Uses the same slider-first rule as getMinValue.
            return ((SliderInfo)getModel()).getMax();
        }

        return ((NumericRangeField)getModel()).getMax();
    }

    @Override
    public ArrayList<String> getTickLabels() {
        // Tick labels come from the slider's values, otherwise from a StringListField's values.
        if (getModel() instanceof SliderInfo) {
            return ((SliderInfo)getModel()).getValues();
        }

        return ((StringListField)getModel()).getValues();
    }

    @Override
    public double getStep() {
        if (getModel() instanceof SliderInfo) {
            return ((SliderInfo)getModel()).getInterval();
        }

        return ((NumericRangeField)getModel()).getInterval();
    }

    @Override
    public boolean isInteger() {
        // Only sliders can be non-integer; every other model counts as integer.
        if (getModel() instanceof SliderInfo) {
            // For sliders the answer is the model's isDisplayed flag. That flag also decides
            // whether setSelectedValue sends the key to host.setValue or to setName.
            return ((SliderInfo)getModel()).isDisplayed();
        }

        return true;
    }

    @Override
    public int getDataType() {
        return getModel().getDataType();
    }

    @Override
    public String getRawValue() {
        return host.getRawValue();
    }

    @Override
    public ArrayList<Pair<String, String>> getItems() {
        return ((ValueRangeInfo)getModel()).getValues();
    }

    @Override
    public boolean isRequired() {
        return ((EditableField)getModel()).isRequired();
    }

    @Override
    public double getValue() {
        // Read from the model's label width, not from the host, and valid only for SliderInfo
        // models.
        return ((SliderInfo)getModel()).getLabelWidth();
    }

    @Override
    public boolean isContinuous() {
        // Continuous movement follows the slider model's unrestricted-input flag.
        return ((SliderInfo)getModel()).isUnrestrictedInput();
    }

    @Override
    public JSONArray parseJsonArray(String key) {
        // Delegates to the host's fetchList with the given key; no parsing happens in this class.
        return getHost().fetchList(key);
    }

    @Override
    public ArrayList<Pair<String, String>> getPairs() {
        // The list sources differ by view: star-rating pairs come from StarRatingInfo, getItems
        // reads ValueRangeInfo, and getOptionPairs reads PairUnitField.
        return ((StarRatingInfo)getModel()).getValues();
    }

    @Override
    public String getSelectedKey() {
        // The selected key is the PairUnitField's unit.
        return ((PairUnitField)getModel()).getUnit();
    }

    @Override
    public boolean hasValue() {
        return host.hasValue();
    }

    @Override
    public Rect getCellRect(int offset, int height) {
        return host.getCellRect(offset, height);
    }

    @Override
    public String getValueText() {
        // The value text comes from CheckboxInfo, and hasValueText returns that model's checked
        // flag.
        return ((CheckboxInfo)getModel()).getText();
    }

    @Override
    public boolean hasValueText() {
        return ((CheckboxInfo)getModel()).isChecked();
    }

    @Override
    public float getFontSize() {
        return host.getFontSize();
    }

    @Override
    public StarView.StarStyle getStarStyle() {
        return ((StarRatingInfo)getModel()).getStarStyle();
    }

    @Override
    public String getLeftText() {
        return ((ValueRangeInfo)getModel()).getMinText();
    }

    @Override
    public boolean isMultiSelect() {
        // Multi-select follows the StringListField's stacked flag.
        return ((StringListField)getModel()).isStacked();
    }
}
