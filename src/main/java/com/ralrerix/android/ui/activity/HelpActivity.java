/*
 * Hands FragmentHostActivity the help address from resources as its content key, then titles the
 * action bar and turns on Up once the fragment is ready.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.R;

/**
 * Shows the app's help pages.
 */
public class HelpActivity extends FragmentHostActivity {
    @Override
    protected String getContentKey() {
        return getString(R.string.shell_help_url);
    }

    @Override
    protected void onFragmentReady() {
        setActionBarTitle(getString(R.string.shell_help_title));
        setDisplayHomeAsUpEnabled(true);
    }
}
