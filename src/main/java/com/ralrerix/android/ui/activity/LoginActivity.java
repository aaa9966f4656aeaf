package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.auth.BaseAuthFragment;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.MobileLoginManager;

import java.util.HashMap;

/**
 * Hosts the login fragment that MobileLoginManager picks (0 server login, 1 login from a login
 * scheme link, 2 change password) and shows its progress. It always ends the prompt through
 * MobileLoginManager.completeLogin, with result code 1 after a login and 2 when cancelled.
 */
public class LoginActivity extends MstrBaseActivity {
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
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int promptType = intent.getIntExtra(EXTRA_PROMPT_TYPE, intent.getData() != null ? 1 : 0);
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("com.ralrerix.android.webapp.serverIndex", intent.getIntExtra("com.ralrerix.android.webapp.serverIndex", 0));
            parameters.put("com.ralrerix.android.webapp.projectIndex", intent.getIntExtra("com.ralrerix.android.webapp.projectIndex", 0));
            if (intent.getData() != null) {
                parameters.put("url", intent.getDataString());
            }
            BaseAuthFragment fragment = MobileLoginManager.getInstance().getComponent(promptType, parameters);
            if (fragment == null) {
                finishLogin(false);
                return;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.loginFragmentContainer, fragment).commit();
        }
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

    public boolean isProgressShown() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    public void setProgressVisible(boolean visible) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showErrorMessage(int title, int message, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message != 0 ? getString(message) + (text != null ? "\n" + text : "") : text);
        builder.setPositiveButton(R.string.ok, null);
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
        finishLogin(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Closed without a result: the waiting login thread is released as cancelled.
            completeLogin(2);
        }
    }
}
