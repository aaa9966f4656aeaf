package app.editor;

import android.util.Pair;
import android.view.View;

import app.fields.FieldBase;
import app.fields.ListField;

import com.ralrerix.android.ui.view.transaction.ChoiceView;
import com.ralrerix.android.ui.view.transaction.ListDelegate;

import java.util.List;

import org.json.JSONArray;

/**
 * List control backed by a ListField; its items come from the host by the field's key.
 */
public class ValueController extends DelegatingController implements ListDelegate {

    public ValueController(FieldBase model, InputHost host) {
        super(model, host);
    }

    private ListField getListField() {
        return (ListField)getModel();
    }

    @Override
    public JSONArray getJsonData() {
        // Fetching through the host means the data reflects the host's current list for that key.
        return getHost().fetchList(getListField().getKey());
    }

    @Override
    public int getSelectionMode() {
        return getListField().getSelectionMode();
    }

    @Override
    public View createView() {
        return new ChoiceView(host.getCommander().getActivity(), this);
    }

    @Override
    public double getMinimumValue() {
        return getListField().getMinimumValue();
    }

    @Override
    public double getMaximumValue() {
        return getListField().getMaximumValue();
    }

    @Override
    public List<Pair<String, String>> getEntries() {
        return getListField().getEntries();
    }

    @Override
    public double getStepValue() {
        return getListField().getStepValue();
    }

    @Override
    public String getSelectedValue() {
        return getListField().getSelectedValue();
    }

    @Override
    public int getColumnCount() {
        return getListField().getColumnCount();
    }

    @Override
    public int getSelectedIndex() {
        return getListField().getSelectedIndex();
    }
}
