/*
 * Adapts project JSON objects for a list, using each project's id as the selected label and the
 * configured project name as the description. Outside compact mode, a row is enabled only when the
 * subscription check accepts its object and project id.
 */
package app.adapter;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;

import org.json.JSONObject;

import app.config2.Project;
import app.data.SubscriptionUtils;

/**
 * List adapter for project JSON items.
 *
 */
public class ProjectItemAdapter extends JsonItemAdapter {

    public ProjectItemAdapter(Activity ctx) {
        super(ctx);
    }

    @Override
    protected String getSelectedLabel(JSONObject json) {
        return json.optString("projectID");
    }

    @Override
    protected String getDescription(JSONObject json) {
        // An unknown project id gives no description, which hides the subtitle.
        String pid = json.optString("projectID");
        // optString gives an empty string when the key is absent, so a missing id is looked up in
        // the configuration as an empty id.
        Project p = MstrApplication.getInstance().getConfigObject().findItem(pid);
        if (p == null) {
            return "";
        }
        return p.getProjectName();
    }

    @Override
    public boolean isEnabled(int position) {
        if (compactMode) {
            return true;
        }
        JSONObject object = (JSONObject) getItem(position);
        String pid = getSelectedLabel(object);
        return SubscriptionUtils.matchesSubscription(object, pid);
    }

}
