/*
 * Edits the settings of one project on one configured server, both chosen by index through the
 * fragment arguments. An existing project shows its server and project names in disabled spinners.
 * A new project fetches the server's project list in a background task and fills two linked
 * spinners: picking a server rebuilds the project choices, and picking a project writes its name
 * and id into the project settings. A credentials switch chooses which configuration the
 * authentication view edits. Submitting saves through the server and, on success, refreshes the
 * project session and leaves the screen; leaving with changed authentication also refreshes the
 * session.
 */
package app.auth;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;

import app.adapter.TextItemAdapter;
import app.config2.Project;
import app.config2.ServerConfig;
import app.config2.ValueHolder;
import app.data.JsonUtils;
import app.logging.AppLog;
import com.ralrerix.android.R;
import app.task.TaskGroup;
import app.task.TaskOption;

import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSettingsFragment extends SettingsFragment {

    private ProjectAuthentication authentication;
    private SettingSpinner projectSpinner;
    private SettingSpinner serverSpinner;
    private ServerConfig server;
    private Project project;

    /**
     * Holds the "udc" setting; authEnabled keeps its value from view creation so onPause can
     * detect a toggle.
     */
    private ValueHolder<Boolean> authSetting;
    private ValueHolder<String> projectNameSetting;
    private ValueHolder<String> serverNameSetting;
    /**
     * Built by the server spinner listener and read by the project spinner listener, so a project
     * can be picked only after a server.
     */
    private ArrayAdapter<TaskOption> projectAdapter;
    private LoadProjectsTask loadTask;
    private boolean authEnabled;

    private int getProjectIndex() {
        return getArguments().getInt("projectIndex");
    }

    private int getServerIndex() {
        return getArguments().getInt("serverIndex");
    }

    private boolean isNewProject() {
        return getArguments().getBoolean("isNew");
    }

    /**
     * Both indices must be valid for the session's servers and for that server's loaded projects,
     * or onCreateView throws ArrayIndexOutOfBoundsException.
     */
    public static ProjectSettingsFragment newInstance(final int serverIndex, final int projectIndex, final boolean isNew) {

        final ProjectSettingsFragment pageFragment = new ProjectSettingsFragment();
        final Bundle arguments = new Bundle();

        arguments.putInt("serverIndex", serverIndex);
        arguments.putInt("projectIndex", projectIndex);
        arguments.putBoolean("isNew", isNew);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                   final ViewGroup container,
                   final Bundle savedInstanceState) {

        // Returns no view while the controller is busy, so every field below stays null and later
        // callbacks such as isSaveEnabled or onPause must allow for that.
        if (isSessionMissing())
            return null;

        final View view = inflater.inflate(R.layout.projectSettings, null);

        server = session.getServers()[getServerIndex()];
        project = server.loadProjects()[getProjectIndex()];

        serverSpinner = (SettingSpinner) view.findViewById(R.id.serverSpinner);
        serverSpinner.setTitle(R.string.serverTitle);
        serverNameSetting = project.getStringSetting("sn");

        projectSpinner = (SettingSpinner) view.findViewById(R.id.projectSpinner);
        projectSpinner.setTitle(R.string.projectTitle);
        projectNameSetting = project.getStringSetting("pn");

        // For an existing project the spinners hold just the saved names and cannot be changed.
        if (!isNewProject()) {
            List<TaskGroup> serverList = new ArrayList();
            TaskGroup serverGroup = new TaskGroup(serverNameSetting.getValue());
            serverList.add(serverGroup);

            serverSpinner.setAdapter(new TextItemAdapter(getActivity(), serverList));
            serverSpinner.setSpinnerEnabled(false);

            List<TaskOption> projectList = new ArrayList();
            TaskOption projectItem = new TaskOption(projectNameSetting.getValue());
            projectList.add(projectItem);

            projectSpinner.setAdapter(new TextItemAdapter(getActivity(), projectList));
            projectSpinner.setSpinnerEnabled(false);
        } else {
            // A new project waits for LoadProjectsTask to fill the spinners.
            loadProjects();
        }

        authSetting = project.getBooleanSetting("udc");
        authEnabled = authSetting.getValue();
        authentication = (ProjectAuthentication) view.findViewById(R.id.projectAuthentication);
        updateAuthentication(authEnabled);

        bindAuthSwitch((SettingSwitch) view.findViewById(R.id.credentialsSwitch), authSetting);

        final Button submit = (Button) view.findViewById(R.id.submitButton);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // If saveProject returns false, the user stays on this screen and nothing is
                // refreshed.
                if (server.saveProject(project)) {
                    SessionManager.getInstance().refreshProjectSession(project);

                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        hideKeyboardOnTouch(view);
        return view;
    }

    /**
     * Saves pending project changes as a side effect and always returns true; project is null when
     * no view was built, which skips the save.
     */
    @Override
    public boolean isSaveEnabled() {

        if (project != null && project.hasChanges())
            server.saveProject(project);

        return true;
    }

    @Override
    protected void setupActionBar(final androidx.appcompat.app.ActionBar actionBar) {

        if (isNewProject()) {
            setToolbarTitle(getString(R.string.newProjectTitle));
        } else {
            // Reads project, so this must run after onCreateView has loaded it.
            setToolbarTitle(project.getStringSetting("pn").getValue());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the spinners are
        // not touched after destruction.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both fields are null when onCreateView returned no view.
        if (authSetting == null || authentication == null)
            return;

        // Refreshes when credentials were edited or the switch ends in a different state than at
        // creation; switching off and on again counts as unchanged.
        boolean authChanged = authEnabled != authSetting.getValue();
        if (authentication.isChanged() || authChanged) {
            SessionManager.getInstance().refreshProjectSession(project);
        }
    }

    private void loadProjects() {

        loadTask = new LoadProjectsTask();
        // The empty string makes doInBackground skip the server parameter.
        loadTask.execute("");
    }

    private void populateSpinners(List<TaskGroup> servers) {

        final TextItemAdapter<TaskGroup> serverAdapter = new TextItemAdapter(getActivity(), servers);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {

                // Choosing a server stores its name and replaces the project list with that
                // server's options.
                TaskGroup option = serverAdapter.getItem(position);
                serverNameSetting.setValue(option.toString());

                List<TaskOption> projectList = new ArrayList(option.getItems());
                projectAdapter = new TextItemAdapter(getActivity(), projectList);
                projectSpinner.setAdapter(projectAdapter);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {

                TaskOption option = projectAdapter.getItem(position);
                // Stores both the display name and the project id from the chosen option.
                projectNameSetting.setValue(option.toString());

                project.getStringSetting("pid").setValue(option.getValue());

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

    }

    private void updateAuthentication(final boolean userInputRequired) {

        // True binds the server's web service configuration and false binds the project's profile
        // configuration, both under the same title.
        if (userInputRequired) {
            bindPreference(authentication, server.getWebServiceConfig(), false, R.string.authenticationTitle);
        } else {
            bindPreference(authentication, project.getProfileConfig(), true, R.string.authenticationTitle);
        }

    }

    private void bindAuthSwitch(final SettingSwitch view, final ValueHolder<Boolean> setting) {

        view.setChecked(setting.getValue());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                // Writes the new state first, then rebinds the authentication view to the matching
                // configuration.
                setting.setValue(isChecked);
                updateAuthentication(isChecked);
            }
        });
    }

    private class LoadProjectsTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // Indeterminate dialog that stays up while the request runs.
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressTitle),
                    getString(R.string.progressMessage),
                    true);
        }

        @Override
        protected String doInBackground(final String... serverAddr) {

            final String serverUrl = server.buildServiceUrl(false);

            final ServerRequest request =
                    new ServerRequest("", serverUrl, "",
                            "", "");

            request.addParam("taskId", "getProjects");
            request.addParam("dataFlag", "0");

            // Adds the server parameter only for a non-blank value.
            if (serverAddr[0] != null && serverAddr[0].trim().length() > 0)
                request.addParam("server", serverAddr[0]);

            final SynchronousHttpRequest xmlrequest =
                    new SynchronousHttpRequest(request, getActivity());
            // The returned string is handed to onPostExecute for parsing.
            return xmlrequest.executeForString();
        }

        @Override
        protected void onPostExecute(final String results) {

            // Dismissed first so the dialog closes even when parsing fails.
            progressDialog.dismiss();

            final List<TaskGroup> taskList = new ArrayList();
            try {
                // Expects an object whose "servers" array holds entries with a "name" and a
                // "projects" array of objects with "name" and "id"; each server becomes a
                // TaskGroup with one TaskOption per project.
                final JSONObject jsonData =
                        JsonUtils.parseJsonObject(results);

                final JSONArray serversJson = jsonData.getJSONArray("servers");

                for (int i = 0; i < serversJson.length(); i++) {
                    final JSONObject serverJson = serversJson.getJSONObject(i);

                    final TaskGroup taskGroup = new TaskGroup(serverJson.getString("name"));
                    taskList.add(taskGroup);

                    final JSONArray projectsJson = serverJson.getJSONArray("projects");

                    for (int j = 0; j < projectsJson.length(); j++) {
                        final JSONObject projectJson = projectsJson.getJSONObject(j);

                        taskGroup.addItem(new TaskOption(
                                projectJson.getString("name"), projectJson.getString("id")));
                    }

                }

                populateSpinners(taskList);

            } catch (JSONException e) {
                // Any parse error is logged and ignored, and populateSpinners is not called, so
                // the spinners get no entries even if some servers had already been read.
                AppLog.ignore(e);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Skips dismissing when the activity is gone or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
