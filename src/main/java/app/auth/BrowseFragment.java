/*
 * Shows a swipe-to-refresh list of folder items and passes item taps and pull-to-refresh gestures
 * to the hosting activity through BrowseListener. The swipe gesture is enabled only when the
 * current adapter permits refreshing and the application reports online access. setAdapter, the
 * network listener and onCreateView each recompute this from the refreshAllowed flag. onRefresh
 * disables the gesture until stopRefreshing re-enables it. A network listener and a local
 * broadcast receiver are registered in onCreate and removed in onDestroy.
 */
package app.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FolderListAdapter;
import app.adapter.ItemListAdapter;
import app.adapter.JsonItemAdapter;
import app.adapter.ProjectItemAdapter;
import app.adapter.ReportItemAdapter;
import broadcast.LocalBroadcaster;
import app.data.LocationCallbacks;
import com.ralrerix.android.R;

import com.ralrerix.android.MstrApplication;

import org.json.JSONObject;

public class BrowseFragment extends ListFragment
        implements
            SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate, so it is available to onCreateView and to updateRefreshEnabled once the
     * view exists.
     */
    MstrApplication app;
    SwipeRefreshLayout swipeRefresh;
    private BrowseListener listener;
    private FolderListAdapter adapter;
    private JSONObject objectJson;
    /**
     * Last value passed to updateRefreshEnabled; it is combined with the online state whenever the
     * swipe gesture is re-enabled.
     */
    private boolean refreshAllowed;

    /**
     * Called by the application on connectivity changes; both targets may be null before
     * onCreateView or setAdapter, hence the checks.
     */
    private LocationCallbacks.LocationUpdateListener networkListener = new LocationCallbacks.LocationUpdateListener() {

        @Override
        public void onNetworkConnectivityChanged(boolean isOnline) {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(refreshAllowed && isOnline);
            }

            if (adapter != null) {
                adapter.setCompactMode(isOnline);
            }
        }
    };
    /**
     * Redraws the list on the "FolderCachingChanged" local broadcast, but only for JSON-backed
     * adapters.
     */
    private BroadcastReceiver folderCacheReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null && adapter instanceof JsonItemAdapter) {
                adapter.notifyDataSetChanged();
            }

        }
    };


    public void clearSelection() {
        if (adapter != null) {
            // -1 marks no selected row.
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    public FolderListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Also installs the adapter on the ListView; item, report and project adapters turn the
     * refresh gesture off, and any other adapter turns it on.
     */
    public void setAdapter(FolderListAdapter adapter) {
        this.adapter = adapter;
        setListAdapter(adapter);

        if(this.adapter instanceof ItemListAdapter || this.adapter instanceof ReportItemAdapter || this.adapter instanceof ProjectItemAdapter){
            updateRefreshEnabled(false);
        }
        else {
            updateRefreshEnabled(true);
        }


    }

    /**
     * Stores the flag even before the view exists, so onCreateView can apply it later; once the
     * view exists, the gesture is enabled only if the app is also online, e.g. allowed but offline
     * leaves it disabled.
     */
    private void updateRefreshEnabled(boolean refreshAllowed){

        this.refreshAllowed = refreshAllowed;

        if(swipeRefresh != null) {
            swipeRefresh.setEnabled(refreshAllowed && app.isOnlineAccessible());
        }
    }


    public JSONObject getObjectJson() {
        return objectJson;
    }

    /**
     * Requires onCreateView to have run, since swipeRefresh is read without a null check.
     */
    public boolean isRefreshing() {
        return swipeRefresh.isRefreshing();
    }

    public void selectPosition(final int selection) {
        if (adapter != null) {
            adapter.setSelectedPosition(selection);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement BrowseListener leaves listener null, and taps and
        // refreshes are then ignored.
        if (activity instanceof BrowseListener) {
            listener = (BrowseListener) activity;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        app = MstrApplication.getInstance();
        // Paired with removeNetworkListener and unregisterReceiver in onDestroy; dropping either side
        // leaks this fragment through the application listener list.
        app.addNetworkListener(networkListener);

        LocalBroadcaster.getInstance(getActivity()).registerReceiver(folderCacheReceiver, new IntentFilter("FolderCachingChanged"));
    }

    @Override
    public void onRefresh() {
        // Without a listener nothing reloads, so the gesture stays enabled.
        if (listener != null) {
            listener.onRefreshFragment(this);

            // do not refresh again while in progress
            swipeRefresh.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.browseFragment, container, false);

        // Setup refresh listener which triggers new data loading
        swipeRefresh  = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);;

        swipeRefresh.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeRefresh.setColorScheme(
                R.color.refreshColor,
                R.color.refreshColor,
                R.color.refreshColor,
                R.color.refreshColor
        );

        // enabled only when refreshing is allowed and the app is online
        swipeRefresh.setEnabled(refreshAllowed && app.isOnlineAccessible());

        // Gives the list a light background and an opaque gray divider one pixel high.
        final ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setBackgroundResource(android.R.color.background_light);
        listView.setDivider(new ColorDrawable(0xff666666));
        listView.setDividerHeight(1);

        // Inflate the layout for this fragment
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(folderCacheReceiver);
        MstrApplication.getInstance().removeNetworkListener(networkListener);

    }

    @Override
    public void onListItemClick(final ListView l, final View view, final int position, final long id) {
        // Passes objectJson, the parent object set through setObjectJson, along with this fragment
        // so the listener can tell which list was tapped.
        if (listener != null) {
            listener.onItemClicked(l, view, position, id, objectJson, this);
        }
    }

    public void setObjectJson(final JSONObject object) {
        objectJson = object;
    }

    /**
     * Ends the spinner and turns the gesture back on after the listener finishes a reload started
     * in onRefresh.
     */
    public void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);
    }

    /**
     * Implemented by the host activity and picked up in onAttach.
     */
    public interface BrowseListener {
        void onItemClicked(ListView l, View v, int position, long id, JSONObject data,
                BrowseFragment source);

        void onRefreshFragment(Fragment source);
    }
}
