/*
 * Base activity that hosts one web-page fragment, with its URL taken from the subclass's
 * getContentKey. onCreate creates the fragment and swaps it into the container, then calls
 * onFragmentReady. Back presses walk the fragment's page history before they leave the activity.
 */
package com.ralrerix.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.auth.SoftwareWebPageFragment;
import app.auth.WebPageFragment;
import com.ralrerix.android.R;

public abstract class FragmentHostActivity extends MstrBaseActivity {
    WebPageFragment fragment;

    protected abstract String getContentKey();

    protected abstract void onFragmentReady();

    WebPageFragment createFragment() {
        WebPageFragment webPageFragment = new SoftwareWebPageFragment();
        webPageFragment.setUrl(getContentKey());
        return webPageFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment field stays null if onCreate skipped setup, so back then goes straight to
        // the default handling.
        if (this.fragment != null && this.fragment.canGoBack()) {
            this.fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base activity is not initialized, no layout or fragment is set up and
        // onFragmentReady is never called.
        if (isInitialized()) {
            setContentView(R.layout.fragment_container);
            setupActionBarIfNecessary();
            this.fragment = createFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, this.fragment).commitAllowingStateLoss();
            // Called after the transaction is committed, though the commit may not have run yet.
            onFragmentReady();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is android.R.id.home, the action bar's up button.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        // Calls the inherited back handling directly, so the up button leaves the activity even
        // when the page has history.
        super.onBackPressed();
        return true;
    }
}
