/*
 * Looks up the project from the server and project indexes in its intent, hands it to an
 * OidcLoginHelper, and forwards the result of request 12 to that helper. The login starts only on
 * a fresh creation, so a recreated screen waits for the pending result instead of starting a
 * second login. Whenever the screen really finishes, MobileLoginManager is told the login is
 * complete.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.config2.Project;
import app.config2.ProjectConfig;

import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.infrastructure.OidcLoginHelper;

/**
 * Runs the OIDC login of one project through OidcLoginHelper: the browser's authorization result
 * comes back as request 12. OidcLoginHelper sets the result code; closing this screen releases
 * the waiting login thread.
 */
public class OidcLoginContainerActivity extends MstrBaseActivity {
    private OidcLoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isInitialized()) {
            return;
        }
        ProjectConfig config = myApp.getConfigObject();
        // A missing index extra reads as 0.
        Project project = config.getItem(getIntent().getIntExtra("com.ralrerix.android.webapp.serverIndex", 0),
                getIntent().getIntExtra("com.ralrerix.android.webapp.projectIndex", 0));
        if (project == null) {
            // Result code 2 is recorded before finishing, and onDestroy then signals completion as
            // on every other exit.
            MobileLoginManager.getInstance().setResultCode(2);
            finish();
            return;
        }
        loginHelper = new OidcLoginHelper(project);
        if (savedInstanceState == null) {
            loginHelper.startLogin(this);
        }
    }

    @Override
    protected boolean isActionBarSupported() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12 && loginHelper != null) {
            loginHelper.handleRedirect(this, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real close from a configuration change, so a rotation recreates the
        // screen without releasing the login.
        if (isFinishing()) {
            MobileLoginManager.getInstance().completeLogin();
        }
    }
}
