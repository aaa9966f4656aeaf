/*
 * Picks the prompt type, builds the chosen fragment once, and offers that fragment progress, error
 * dialogs and finishLogin. The loginCompleted flag makes sure MobileLoginManager receives only the
 * first result code, however the screen ends.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.auth.BaseAuthFragment;
import app.config2.Project;
import app.config2.ServerConfig;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.network.CredentialStore;

import java.util.HashMap;

/**
 * Hosts the login fragment that MobileLoginManager picks (0 server login, 1 login from a login
 * scheme link, 2 change password) and shows its progress. It always ends the prompt through
 * MobileLoginManager.completeLogin, with result code 1 after a login and 2 when cancelled.
 */
public class LoginActivity extends MstrBaseActivity {
    /**
     * An explicit value here overrides the type chosen from the intent's data and the stored
     * credential flags.
     */
    public static final String EXTRA_PROMPT_TYPE = "com.ralrerix.android.webapp.promptType";
    private View progress;
    private boolean loginCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isInitialized()) {
            return;
        }
        setContentView(R.layout.shell_login);
        progress = findViewById(R.id.loginProgress);
        // When the activity is recreated, the fragment manager brings back the existing fragment,
        // so a new one is built only on the first start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int serverIndex = intent.getIntExtra("com.ralrerix.android.webapp.serverIndex", 0);
            int projectIndex = intent.getIntExtra("com.ralrerix.android.webapp.projectIndex", 0);
            // Without the extra, a login link in the intent data gives 1, otherwise an expired
            // password gives 2, otherwise 0; for example, no data and flag 8192 set on the project
            // give 2.
            int promptType = intent.getIntExtra(EXTRA_PROMPT_TYPE,
                    intent.getData() != null ? 1 : isPasswordExpired(serverIndex, projectIndex) ? 2 : 0);
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("com.ralrerix.android.webapp.serverIndex", serverIndex);
            parameters.put("com.ralrerix.android.webapp.projectIndex", projectIndex);
            if (intent.getData() != null) {
                // Only login links carry a url parameter; server logins get just the two indices.
                parameters.put("url", intent.getDataString());
            }
            BaseAuthFragment fragment = MobileLoginManager.getInstance().getComponent(promptType, parameters);
            if (fragment == null) {
                // No fragment for this prompt type ends the prompt as cancelled, with result code
                // 2.
                finishLogin(false);
                return;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.loginFragmentContainer, fragment).commit();
        }
    }

    /**
     * Whether the project's last login was refused for an expired password: BaseTask.parseResponse
     * marks its credentials with revision 3 (flag 8192), and the change password prompt is shown.
     */
    private boolean isPasswordExpired(int serverIndex, int projectIndex) {
        ServerConfig server = myApp.getConfigObject().getServer(serverIndex);
        Project project = server != null ? server.getProjectAt(projectIndex) : null;
        return project != null && (CredentialStore.getFlags(project) & 8192) != 0;
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    public void showProgress() {
        setProgressVisible(true);
    }

    public void hideProgress() {
        setProgressVisible(false);
    }

    /**
     * False when the layout had no progress view or when the screen never got past the
     * initialization check.
     */
    public boolean isProgressShown() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /**
     * May be called from the login's background thread (BaseAuthFragment.onRequestResult): the
     * view is changed on the UI thread.
     */
    public void setProgressVisible(final boolean visible) {
        if (progress != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public void showErrorMessage(int title, int message, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != 0) {
            builder.setTitle(title);
        }
        // With message 0 only text is shown; with both, the resource string comes first and the
        // text follows on a new line.
        builder.setMessage(message != 0 ? getString(message) + (text != null ? "\n" + text : "") : text);
        builder.setPositiveButton(R.string.ok, null);
        // A dialog is not shown on a window that is already closing.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Reports the prompt's result to the waiting login thread and closes the screen.
     */
    public void finishLogin(boolean success) {
        completeLogin(success ? 1 : 2);
        finish();
    }

    private void completeLogin(int resultCode) {
        // finishLogin and a later onDestroy both end up here, so only the first result code
        // counts.
        if (loginCompleted) {
            return;
        }
        loginCompleted = true;
        MobileLoginManager manager = MobileLoginManager.getInstance();
        manager.setResultCode(resultCode);
        manager.completeLogin();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: it ends the prompt as cancelled, and finishLogin closes the
        // screen.
        finishLogin(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy for a configuration change is not finishing and leaves the prompt open for the
        // recreated screen.
        if (isFinishing()) {
            // Closed without a result: the waiting login thread is released as cancelled.
            completeLogin(2);
        }
    }
}
