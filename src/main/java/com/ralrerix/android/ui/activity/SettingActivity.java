/*
 * Settings screen that swaps setting fragments in and out of one container and keeps each swap on
 * the back stack. On large screens the activity is styled as a dimmed floating window at 80% of
 * the display. Each fragment callback the activity implements opens the matching next fragment
 * through showFragment. Back and up are refused while the current SettingsFragment reports that
 * saving is not enabled.
 */
package com.ralrerix.android.ui.activity;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;

import app.auth.AboutFragment;
import app.auth.CertificateFragment;
import app.auth.ErrorReportFragment;
import app.auth.LegalFragment;
import app.auth.LogFragment;
import app.auth.ProjectListFragment;
import app.auth.ProjectSettingsFragment;
import app.auth.ServerSettingsFragment;
import app.auth.SettingsFragment;
import app.auth.LogSettingsFragment;
import com.ralrerix.android.R;
import app.task.BackgroundTask;

public class SettingActivity extends MstrBaseActivity implements SettingOverviewFragment.Callbacks, ServerSettingsFragment.OnProjectUpdatedListener, LogSettingsFragment.ViewLogListener, AboutFragment.OnAboutItemClickListener, ProjectListFragment.OnProjectClickListener {
    /**
     * Uses the default display's size, not the window's, so the 80% sizing scales with the whole
     * screen.
     */
    private Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private void enableHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setDisplayHomeAsUpEnabled(true);
    }

    private void showFragment(Fragment f) {
        // Adding to the back stack lets back pop to the previous settings page. Allowing state
        // loss keeps the commit from throwing after state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.setting_fragment_container, f, null).addToBackStack(null).commitAllowingStateLoss();
    }

    private void applyDialogSize() {
        if (((MstrApplication) getApplication()).isLargeScreen()) {
            Point size = getDisplaySize();
            // For example, a 1200x1920 display gives a 960x1536 window. Rounding avoids truncating
            // fractions.
            int width = Math.round(((float) size.x) * 0.8f);
            int height = Math.round(((float) size.y) * 0.8f);
            getWindow().setLayout(width, height);
        }
    }

    /**
     * Back is allowed for an empty container or any other fragment type, and only a
     * SettingsFragment can refuse it.
     */
    private boolean canCloseFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.setting_fragment_container);
        if (f == null || !(f instanceof SettingsFragment)) {
            return true;
        }
        return ((SettingsFragment) f).isSaveEnabled();
    }

    @Override
    public void onSyncToggled() {
        showFragment(new BackgroundSyncingSettingFragment());
    }

    @Override
    public void onAddServer() {
        showFragment(new ProjectListFragment());
    }

    public void refreshOverview() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.setting_fragment_container);
        if (f instanceof SettingOverviewFragment) {
            ((SettingOverviewFragment) f).refreshAuthentication();
        }
    }

    /**
     * Must run before super.onCreate and setContentView, because window features can only be
     * requested before content is added.
     */
    public void setupDialogWindow() {
        if (((MstrApplication) getApplication()).isLargeScreen()) {
            setFinishOnTouchOutside(false);
            // 8 is Window.FEATURE_ACTION_BAR.
            requestWindowFeature(8);
            // 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND, and dimAmount below sets how dark
            // the dim is.
            getWindow().setFlags(2, 2);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);
            applyDialogSize();
        }
    }

    @Override
    public void onServerSelected(int orderId, boolean isOffline) {
        showFragment(ServerSettingsFragment.newInstance(orderId, isOffline));
    }

    @Override
    public void onProjectUpdated(int orderId, int odometer, boolean isOffline) {
        showFragment(ProjectSettingsFragment.newInstance(orderId, odometer, isOffline));
    }

    @Override
    public void onMaxSizeSelected(int count) {
        Fragment fragment = new LogFragment();
        Bundle args = new Bundle();
        // The chosen value reaches the log fragment through its arguments under the key "count".
        args.putInt("count", count);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public void onCertificateInfo() {
        showFragment(new CertificateFragment());
    }

    @Override
    public void onBackPressed() {
        // If the current settings page refuses, the press is ignored and nothing is popped.
        if (canCloseFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the floating size because the display's width and height change with
        // rotation.
        applyDialogSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupDialogWindow();
        super.onCreate(savedInstanceState);
        if (isInitialized()) {
            setContentView(R.layout.setting_view);
            setupActionBarIfNecessary();
            // After recreation the fragment manager restores the fragments itself, so adding again
            // here would stack a duplicate.
            if (savedInstanceState == null) {
                // When launched from the status link, the screen opens on the project list instead
                // of the overview.
                getSupportFragmentManager().beginTransaction().add(R.id.setting_fragment_container, getIntent().getBooleanExtra("com.ralrerix.android.webapp.FromStatusLink", false) ? new ProjectListFragment() : new SettingOverviewFragment(), null).commitAllowingStateLoss();
            }
            enableHomeAsUp();
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isConnected) {
        // The floating large-screen window shows no offline indicator in its action bar.
        if (!((MstrApplication) getApplication()).isLargeScreen()) {
            setActionBarOfflineIndicatorVisibility(!isConnected);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items are reported as unhandled without going to the base class.
        if (item.getItemId() != 16908332) {
            return false;
        }
        // Goes through this class's onBackPressed, so the save check also applies to the up
        // button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        // The application's session is restored each time this screen is paused.
        super.onPause();
        ((MstrApplication) getApplication()).restoreSession();
    }

    @Override
    public void onEditServer() {
        // Despite its name, this callback opens the about page.
        showFragment(new AboutFragment());
    }

    @Override
    public void onProjectChosen(BackgroundTask task) {
        // The chosen task is handed to an error-report fragment.
        showFragment(ErrorReportFragment.newInstance(task));
    }

    @Override
    public void onSettingsClick() {
        showFragment(new LegalFragment());
    }

    @Override
    public void onResetClicked() {
        showFragment(new LogSettingsFragment());
    }
}
