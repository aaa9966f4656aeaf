/*
 * Edits one server from the shared server list in place. onCreateView binds name, port, path,
 * type, a remote flag, a "udc" switch and two authentication views directly to the server's
 * setting holders, then lists its projects followed by an add row. Clicking a row validates the
 * fields and starts a CheckLatencyTask against the server; on success, its ResponseCallback tells
 * the host through OnProjectUpdatedListener which project was chosen or added. Edits are also
 * committed in onPause and isSaveEnabled, and the action button removes the server and refreshes
 * the sessions.
 */
package app.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.TextItemAdapter;
import app.config2.Project;
import app.config2.ServerConfig;
import app.config2.ValueHolder;
import app.login.CheckLatencyTask;
import com.ralrerix.android.R;
import app.task.StatusCode;
import toast.ToastMaker;

import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.ServerAuthentication;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the server at the "index" argument in place and lists its projects; rows trigger a latency
 * check before the host is told about an added or chosen project.
 */
public class ServerSettingsFragment extends SettingsFragment {

    /**
     * Implemented by the host activity. idx is the server index from the arguments, position is
     * the project's place in the list, and isAdded is true only for a project just created through
     * the add row.
     */
    public interface OnProjectUpdatedListener {
        void onProjectUpdated(int idx, int position, boolean isAdded);
    }

    /**
     * The field views below are assigned in onCreateView. validateInput reads them, so it must not
     * run before the view exists; onPause checks this through projectAuth.
     */
    private IntegerSettingEditText portField;

    private SettingEditText nameField;

    private SettingEditText pathField;

    private Button saveButton;

    private ProjectAuthentication projectAuth;

    private ServerAuthentication serverAuth;

    /**
     * The server being edited, taken from the shared list in onCreateView. It is null before that,
     * and isSaveEnabled uses this to skip validation.
     */
    private ServerConfig server;

    /**
     * The latest latency check, kept so that a newer click or onDestroy can cancel it.
     */
    private CheckLatencyTask loadTask;

    /**
     * A snapshot of server.loadProjects(). Row indices point into it, and the add callback reloads
     * it to find the new project's position.
     */
    private Project[] projects;

    private OnProjectUpdatedListener listener;

    /**
     * Builds the trailing row that adds a project. It reads no project data, so it works even when
     * the list is empty.
     */
    private SettingText createAddRow() {
        SettingText view = new SettingText(getActivity());
        view.setText(R.string.addProjectText);
        view.setTextColor(getActivity().getResources().getColor(
                R.color.addTextColor));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = validateInput();
                if (result == null) {
                    // -1 marks the add row; on a successful check the callback appends a new
                    // project rather than reusing one.
                    startLoad(-1);
                } else {
                    showMessage(result);
                }
            }
        });
        return view;
    }

    /**
     * index is final, so each row's listener keeps its own position in projects.
     */
    private SettingTwoLineText createProjectRow(final int index) {
        SettingTwoLineText view = new SettingTwoLineText(getActivity());

        view.setTitle(projects[index].getStringSetting("pn").getValue());
        view.setDescription(projects[index].getStringSetting("sn").getValue());

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = validateInput();
                if (result == null) {
                    // Input is validated and committed before every check, so the check runs
                    // against the values just typed.
                    startLoad(index);
                } else {
                    showMessage(result);
                }
            }
        });

        return view;
    }

    /**
     * cancel(true) allows the running task to be interrupted. A null task, because no check has
     * started yet, is skipped.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * The list order gives spinner positions 0 and 1, which match the codes given to each
     * StatusCode.
     */
    private ArrayAdapter<StatusCode> createServerTypes() {
        List<StatusCode> items = new ArrayList<StatusCode>();
        items.add(new StatusCode(0, "J2EE"));
        items.add(new StatusCode(1, "ASP.Net"));

        return new TextItemAdapter<StatusCode>(getActivity(), items);
    }

    private int getIndex() {
        // Bundle.getInt gives 0 when the argument is absent. Because the arguments are restored
        // with the fragment, the index survives recreation.
        return getArguments().getInt("index");
    }

    private boolean isNewServer() {
        // Bundle.getBoolean gives false when the argument is absent, so a fragment built without
        // it is treated as editing an existing server.
        return getArguments().getBoolean("isNew");
    }

    private void startLoad(int index) {
        // Only one check runs at a time; a pending one is cancelled so its callback cannot report
        // a stale index.
        cancelLoad();

        // A fresh task every time, since an AsyncTask can run only once.
        loadTask = new CheckLatencyTask();
        // The task gets the server object itself, so it sees the values that validateInput has
        // just committed.
        loadTask.setSession(server);
        loadTask.setCallback(new ResponseCallback(index));

        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks rather than queue
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[] {
                    null
                });
    }

    /**
     * With UDC login the server authentication shows the shared UDC settings (third argument
     * false); otherwise the server's own, with true.
     */
    private void applyAuthMode(boolean isUsingUdcLogin) {
        // Called at first display and again from the switch listener, so it rebinds the same
        // serverAuth view each time the mode changes.
        if (isUsingUdcLogin) {
            bindPreference(serverAuth, AppHolder.getInstance().getCredentials(), false,
                    R.string.serverAuthenticationTitle);
        } else {
            bindPreference(serverAuth, server.getWebServiceConfig(), true,
                    R.string.serverAuthenticationTitle);
        }
    }

    private void bindIntCheckBox(SettingCheckBox view,
            final ValueHolder<Integer> holder) {
        // The stored integer uses 1 for checked and 0 for unchecked; any other value shows as
        // unchecked.
        view.setChecked(holder.getValue().intValue() == 1);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Written on every change, not held back until pause or save.
                holder.setValue(isChecked ? 1 : 0);
            }
        });
    }

    private void bindUdcSwitch(SettingSwitch view, final ValueHolder<Boolean> holder) {
        // The stored Boolean is unboxed, so a null "udc" value throws here.
        view.setChecked(holder.getValue().booleanValue());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.setValue(Boolean.valueOf(isChecked));
                // Switching refreshes the authentication view at once, not only on save.
                applyAuthMode(isChecked);
            }
        });
    }

    /**
     * Returns the first error from name then port, or null. The path result is not kept, and
     * authentication is committed even when a field fails.
     */
    private String validateInput() {
        // Name
        String errMsg = validateString(nameField, server.getStringSetting("nm"));
        // Port
        if (errMsg == null) {
            // Runs only if the name passed. For example, an empty name together with port 70000
            // reports the name's error, and the port field is not checked.
            errMsg = validateInteger(portField, server.getIntSetting("po"));
        }
        // Path
        if (errMsg == null) {
            validateString(pathField, server.getStringSetting("pt"));
        }
        // Authentication
        serverAuth.commitChanges();

        return errMsg;
    }

    @Override
    public boolean isSaveEnabled() {
        // Before onCreateView has set a server there is nothing to validate, so saving is allowed.
        if (server == null) {
            return true;
        }
        // validateInput also commits the fields, so leaving this screen keeps the edits even when
        // an error is reported.
        String error = validateInput();

        // A new server that does not validate is dropped again
        if (error != null) {
            if (isNewServer()) {
                // Only a new server is removed; an existing one keeps whatever validateInput
                // committed. True is returned in both cases.
                AppHolder.getInstance().removeServer(server);
                ToastMaker.makeText(getActivity(),
                        (getString(R.string.invalidServerMessage) + " " + error), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnProjectUpdatedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so a wrong host is easy to identify.
            throw new ClassCastException(activity.toString() + " must implement OnProjectSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (isSessionMissing()) {
            return null;
        }

        View view = inflater.inflate(R.layout.serverSettingsLayout,
                container, false);

        // The "index" argument must be a valid position in the server array, or this throws.
        server = AppHolder.getInstance().getServers()[getIndex()];

        // Server name
        nameField = (SettingEditText) view
                .findViewById(R.id.serverNameField);
        bindEditText(nameField, server.getStringSetting("nm"), R.string.serverNameTitle);
        if (isNewServer()) {
            nameField.setHint("<" + getString(R.string.requiredHint) + ">");
        }

        // Port
        portField = (IntegerSettingEditText) view
                .findViewById(R.id.serverPortField);
        // Port accepts 0 to 65535, the full TCP port range.
        bindIntegerEditText(portField, server.getIntSetting("po"), 0, 65535, R.string.portTitle);

        // Path
        pathField = (SettingEditText) view
                .findViewById(R.id.serverPathField);
        bindEditText(pathField, server.getStringSetting("pt"), R.string.pathTitle);

        // Server type
        SettingSpinner typeSpinner = (SettingSpinner) view
                .findViewById(R.id.serverTypeSpinner);
        bindSpinner(typeSpinner, createServerTypes(), server.getIntSetting("ty"), R.string.serverTypeTitle);

        SettingCheckBox remoteSetting = (SettingCheckBox) view
                .findViewById(R.id.remoteCheckBox);
        // "rt" is stored as 1 or 0 through bindIntCheckBox.
        bindIntCheckBox(remoteSetting, server.getIntSetting("rt"));

        // UDC
        final ValueHolder<Boolean> udcHolder = server.getBooleanSetting("udc");
        SettingSwitch udcSetting = (SettingSwitch) view
                .findViewById(R.id.udcSwitch);

        serverAuth = (ServerAuthentication) view
                .findViewById(R.id.serverAuthentication);
        // Apply the auth mode before binding the switch so the view matches the stored flag on
        // first display.
        applyAuthMode(udcHolder.getValue().booleanValue());
        bindUdcSwitch(udcSetting, udcHolder);
        
        projectAuth = (ProjectAuthentication) view
                .findViewById(R.id.projectAuthentication);
        // Project authentication always edits the server's own default profile, with the third
        // argument true, whatever the "udc" switch shows.
        bindPreference(projectAuth, server.getDefaultProfileConfig(), true, R.string.projectAuthenticationTitle);

        // Rows are added in projects order, so row i matches projects[i] and position i in the
        // callback.
        LinearLayout list = (LinearLayout) view.findViewById(R.id.projectListContainer);
        projects = server.loadProjects();
        // A null result from loadProjects adds no project rows.
        if (projects != null) {
            for (int i = 0; i < projects.length; i++) {
                View row = createProjectRow(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                list.addView(row, lp);
            }
        }

        // The add row always comes last, after any project rows, even when there are no projects.
        View row = createAddRow();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        list.addView(row, lp);

        saveButton = (Button) view.findViewById(R.id.serverActionButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Projects are pushed to the session and the screen popped only if the server was
                // removed.
                if (AppHolder.getInstance().removeServer(server)) {
                    SessionManager.getInstance().refreshSessions(
                            server.loadProjects());
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        messageView = (TextView) view.findViewById(R.id.messageText);

        hideKeyboardOnTouch(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any running check so its callback does not reach a detached fragment.
        cancelLoad();
    }

    @Override
    public void onPause() {
        super.onPause();

        // projectAuth is null when onCreateView returned early because the session was missing. In
        // that case nothing is bound, so nothing is committed.
        if (projectAuth == null) {
            return;
        }

        // Commits edits when the fragment pauses; validation errors are ignored here.
        validateInput();

        // Only when commitChanges returns true are the server's projects reloaded and passed to
        // the session manager. A null project array is sent as an empty one.
        if (projectAuth.commitChanges()) {
            Project[] loaded = server.loadProjects();
            List<Project> projects = java.util.Arrays.asList(loaded != null ? loaded : new Project[0]);
            SessionManager.getInstance().refreshSessions(projects.toArray(
                    new Project[projects.size()]));
        }
    }

    @Override
    protected void setupActionBar(androidx.appcompat.app.ActionBar actionBar) {
        // For an existing server, the title is its "nm" value as it stands when the action bar is
        // set up.
        if (isNewServer()) {
            setToolbarTitle(getString(R.string.newServerTitle));
        } else {
            setToolbarTitle(server.getStringSetting("nm").getValue());
        }
    }

    /**
     * "index" selects the server; "isNew" changes the hint, the title, and whether back drops an
     * invalid server.
     */
    public static ServerSettingsFragment newInstance(int index,
            boolean isNew) {
        ServerSettingsFragment fragment = new ServerSettingsFragment();
        // The values go in the arguments Bundle rather than the constructor, so they come back
        // when the framework recreates the fragment.
        Bundle b = new Bundle();
        b.putInt("index", index);
        b.putBoolean("isNew", isNew);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Serves one check. index is the clicked project row, or -1 for the add row.
     */
    private class ResponseCallback implements
            com.ralrerix.android.network.ResponseCallback {

        private int index;

        public ResponseCallback(int index) {
            this.index = index;
        }

        @Override
        public void returnResponse(String result, boolean isSucceeded) {
            // Succeeded
            if (isSucceeded && result != null && 0 == result.length()) {
                if (index == -1) {
                    // addProject appends to the server. Reloading the array gives the new count,
                    // which is used to compute the position.
                    server.addProject();
                    projects = server.loadProjects();
                    // The new project's position is the last one, e.g. 3 projects after adding
                    // gives position 2.
                    listener.onProjectUpdated(getIndex(), projects.length - 1, true);
                } else {
                    listener.onProjectUpdated(getIndex(), index, false);
                }
            } else {
                // The failure message names the server by its "nm" value, through the
                // connectionFailedFormat string.
                showMessage(String.format(
                        getString(R.string.connectionFailedFormat), server.getStringSetting("nm").getValue()));
            }
        }

        @Override
        public void onProgress(int percent) {

        }
    }

}
