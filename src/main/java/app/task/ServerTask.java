/*
 * A login task resolves its project by matching the project name and server taken from params. It
 * copies the project's names and the server config's display name, owner and type into the
 * inherited fields. When no project matches, those fields stay null.
 */
package app.task;

import app.config2.JsonWrapper;
import app.config2.Project;

import com.ralrerix.android.MstrApplication;

import org.json.JSONObject;

public class ServerTask extends BackgroundTask {
    public ServerTask(String id, String taskId, String description, int status, JSONObject jsonObject) {
        super(id, taskId, description, status);
        loadFromJson(jsonObject);
    }

    private void loadFromJson(JSONObject jsonObject) {
        String server = jsonObject.optString("server");
        String name = jsonObject.optString("project");
        // Only the second and third keys are supplied, namely the project name and the server.
        // Missing params keys arrive as "" from `optString` rather than null.
        Project project = MstrApplication.getInstance().getConfigObject().findItemByKeys(null, name, server, null);
        if (project != null) {
            projectName = (String) project.getStringSetting("pn").getValue();
            shortName = (String) project.getStringSetting("sn").getValue();
            JsonWrapper wrapper = project.getServerConfig();
            displayName = (String) wrapper.getStringSetting("nm").getValue();
            owner = String.valueOf(wrapper.getIntSetting("po").getValue());
            projectType = (String) wrapper.getStringSetting("pt").getValue();
        }
    }
}
