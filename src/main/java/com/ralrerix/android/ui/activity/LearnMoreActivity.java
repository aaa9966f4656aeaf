/*
 * Hands FragmentHostActivity the learn-more address from resources as its content key, then titles
 * the action bar and turns on Up once the fragment is ready.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.R;

/**
 * Shows the "learn more" page about the app.
 */
public class LearnMoreActivity extends FragmentHostActivity {
    @Override
    protected String getContentKey() {
        return getString(R.string.shell_learn_more_url);
    }

    @Override
    protected void onFragmentReady() {
        setActionBarTitle(getString(R.string.shell_learn_more_title));
        setDisplayHomeAsUpEnabled(true);
    }
}
