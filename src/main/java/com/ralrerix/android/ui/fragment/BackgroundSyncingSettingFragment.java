/*
 * Builds a single switch as the whole page and shows the stored background-sync choice; every
 * toggle first saves the new value under ReconcilerService.PREF_BACKGROUND_SYNC, then schedules or
 * cancels the periodic sync to match.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ReconcilerService;

/**
 * Turns background syncing on or off: stores the choice and schedules or cancels the periodic
 * sync.
 */
public class BackgroundSyncingSettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        Switch toggle = new Switch(getActivity());
        toggle.setText(R.string.shell_background_sync);
        // The initial state is set before the listener is attached, so showing the stored value
        // does not save or reschedule anything.
        toggle.setChecked(ReconcilerService.isBackgroundSyncEnabled(context));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(ReconcilerService.PREF_BACKGROUND_SYNC, checked).apply();
                if (checked) {
                    ReconcilerService.scheduleBackgroundSync(context);
                } else {
                    ReconcilerService.cancelBackgroundSync(context);
                }
            }
        });
        return toggle;
    }
}
