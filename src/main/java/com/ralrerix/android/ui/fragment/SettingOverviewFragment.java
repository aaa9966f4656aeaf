/*
 * Builds a scrolling column of clickable text rows and forwards each click to the hosting
 * activity, which must implement Callbacks. onCreateView creates the empty column and fills it
 * through refreshAuthentication. The host may call that again later to rebuild every row from the
 * current ProjectConfig. Server rows report their position in the server list. The new-server row
 * first adds an entry to that list and then reports the new last index.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.config2.ServerList;

/**
 * The first settings page: one row per configured server, a row that adds a server, then the
 * pages the settings screen opens (request list, background syncing, certificate, settings,
 * about). Each row calls the host's Callbacks.
 */
public class SettingOverviewFragment extends Fragment {

    public interface Callbacks {
        void onAddServer();

        void onServerSelected(int index, boolean isNew);

        void onSyncToggled();

        void onCertificateInfo();

        void onResetClicked();

        void onEditServer();
    }

    private Callbacks callbacks;
    /**
     * Set in onCreateView; until then refreshAuthentication does nothing.
     */
    private LinearLayout rows;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks;
        // every row click relies on this field.
        callbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        refreshAuthentication();
        return scroll;
    }

    /**
     * Rebuilds the rows, so server names and credentials changed elsewhere show.
     */
    public void refreshAuthentication() {
        if (rows == null) {
            return;
        }
        // All rows are removed first, so repeated calls never add duplicates.
        rows.removeAllViews();
        ProjectConfig config = MstrApplication.getInstance().getConfigObject();
        // Without a config object no server rows are shown, but the fixed rows below still are.
        ServerConfig[] servers = config != null ? config.getServers() : new ServerConfig[0];
        for (int i = 0; i < servers.length; i++) {
            // Each listener captures its own final copy of the loop index, so a click reports the
            // position of its own server.
            final int index = i;
            addRow(servers[i].getHost(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onServerSelected(index, false);
                }
            });
        }
        addRow(getString(R.string.newServerTitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config is read again at click time, since it may have changed after the rows
                // were built; without one the click does nothing.
                ProjectConfig current = MstrApplication.getInstance().getConfigObject();
                if (current == null) {
                    return;
                }
                ServerList list = current.getServerConfig();
                list.addCurrentServer();
                // Reports the last index of the list after addCurrentServer, with isNew true: a
                // list that then holds three servers gives index 2.
                callbacks.onServerSelected(list.getServers().length - 1, true);
            }
        });
        // The fixed rows call these callbacks: project list calls onAddServer, background sync
        // onSyncToggled, certificate onCertificateInfo, settings onResetClicked, about
        // onEditServer.
        addRow(getString(R.string.projectListTitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onAddServer();
            }
        });
        addRow(getString(R.string.shell_background_sync), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onSyncToggled();
            }
        });
        addRow(getString(R.string.certificateTitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onCertificateInfo();
            }
        });
        addRow(getString(R.string.shell_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onResetClicked();
            }
        });
        addRow(getString(R.string.aboutTitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onEditServer();
            }
        });
    }

    private void addRow(String text, View.OnClickListener listener) {
        // Inflated with the column as parent but not attached, so the row gets LinearLayout layout
        // params; addView then attaches it.
        TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, rows, false);
        row.setText(text);
        row.setOnClickListener(listener);
        rows.addView(row);
    }
}
