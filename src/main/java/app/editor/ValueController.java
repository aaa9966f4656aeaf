/*
 * Serves a ChoiceView as its ListDelegate. Each list question is answered from the model cast to
 * PairRangeInfo, and list data is fetched from the host under the field's key. Value writes, the
 * raw value and cell geometry are inherited from DelegatingController.
 */
package app.editor;

import android.util.Pair;
import android.view.View;

import app.fields.Field;
import app.fields.PairRangeInfo;

import com.ralrerix.android.ui.view.transaction.ChoiceView;
import com.ralrerix.android.ui.view.transaction.ListDelegate;

import java.util.List;

import org.json.JSONArray;

/**
 * List control backed by a PairRangeInfo; its items come from the host by the field's key.
 */
public class ValueController extends DelegatingController implements ListDelegate {

    public ValueController(Field model, InputHost host) {
        super(model, host);
    }

    private PairRangeInfo getListField() {
        // Every list getter goes through this cast, so a model that is not a PairRangeInfo fails
        // with ClassCastException on first use.
        return (PairRangeInfo)getModel();
    }

    @Override
    public JSONArray getJsonData() {
        return getHost().fetchList(getListField().getKey());
    }

    @Override
    public int getSelectionMode() {
        // The selection mode is the field's input type, read straight from the model.
        return getListField().getInputType();
    }

    @Override
    public View createView() {
        return new ChoiceView(host.getCommander().getActivity(), this);
    }

    @Override
    public double getMinimumValue() {
        return getListField().getMin();
    }

    @Override
    public double getMaximumValue() {
        return getListField().getMax();
    }

    @Override
    public List<Pair<String, String>> getEntries() {
        return getListField().getValues();
    }

    @Override
    public double getStepValue() {
        return getListField().getInterval();
    }

    @Override
    public String getSelectedValue() {
        return getListField().getUnit();
    }

    @Override
    public int getColumnCount() {
        // The column count is the field's precision, and getSelectedIndex returns its status.
        return getListField().getPrecision();
    }

    @Override
    public int getSelectedIndex() {
        return getListField().getStatus();
    }
}
