/*
 * A preload task resolves its project by params.projectID through the app configuration's
 * `findItem`. It copies the project's names and the server config's display name, owner and type
 * into the inherited fields. When no project matches, those fields stay null.
 */
package app.task;

import app.config2.JsonWrapper;
import app.config2.Project;

import com.ralrerix.android.MstrApplication;

import org.json.JSONObject;

public class PreloadTask extends BackgroundTask {
    public PreloadTask(String id, String taskId, String description, int status, JSONObject jsonObject) {
        super(id, taskId, description, status);
        loadFromJson(jsonObject);
    }

    private void loadFromJson(JSONObject jsonObject) {
        // `create` builds this class only after finding a preload taskId inside params, so
        // `jsonObject` is non-null on that path. `optString` gives "" if projectID is absent.
        String projectId = jsonObject.optString("projectID");
        Project project = MstrApplication.getInstance().getConfigObject().findItem(projectId);
        if (project != null) {
            projectName = (String) project.getStringSetting("pn").getValue();
            shortName = (String) project.getStringSetting("sn").getValue();
            JsonWrapper wrapper = project.getServerConfig();
            displayName = (String) wrapper.getStringSetting("nm").getValue();
            // The owner setting is an int and is stored as its decimal text, e.g. 7 becomes "7".
            owner = String.valueOf(wrapper.getIntSetting("po").getValue());
            projectType = (String) wrapper.getStringSetting("pt").getValue();
        }
    }
}
