/*
 * Base for dialogs with one text field that submit on the field's IME action. onViewCreated finds
 * the field by the subclass's id and, on that action, stores the typed text in inputText and calls
 * onSubmit. The subclass then hands a JSON result to the listener through notifyResult.
 */
package app.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.data.JsonUtils;

import com.ralrerix.android.MstrApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEditFragment extends DialogFragment {

    public interface ResultListener {
        void onResult(JSONObject object);
    }

    private MstrApplication application;
    protected String inputText;
    protected ResultListener resultListener;
    protected EditText editText;
    protected boolean canSubmit = true;

    protected abstract int getEditTextId();

    protected abstract void onSubmit();

    /**
     * setResultListener must have been called with a non-null listener before this runs.
     */
    protected void notifyResult(JSONObject object) {
        resultListener.onResult(object);
    }

    /**
     * For success = true the format string gives {'success':true}, which is then parsed into a
     * JSONObject.
     */
    protected JSONObject successJson(boolean success) {
        return parseJson(String.format("{'%s':%b}", "success", success));
    }

    /**
     * A parse failure is logged and yields an empty object, so callers never get null.
     */
    protected JSONObject parseJson(String json) {
        try {
            return JsonUtils.parseJsonObject(json);
        } catch (JSONException e) {
            Log.e("DPCFragment", "Error while creating JSON from " + getClass().getName(), e);
            return new JSONObject();
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText =  view.findViewById(getEditTextId());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // canSubmit drops before onSubmit runs, so repeated actions are ignored until a
                // subclass sets it back to true. Returning true consumes every editor action,
                // whether or not it submits.
                if (actionId == v.getImeOptions() && canSubmit) {
                    canSubmit = false;
                    inputText = editText.getText().toString();
                    onSubmit();
                }
                return true;
            }
        });
    }

    protected MstrApplication getMstrApplication() {
        // Cached on first call, which needs the fragment attached to an activity at that point.
        if (application == null) {
            application = (MstrApplication) getActivity().getApplication();
        }
        return application;
    }
}
