/*
 * Lists BackgroundTask entries held by the CacheManager singleton, through an adapter created in
 * onActivityCreated. A swipe refresh reloads the list from the cache after a delay, and an options
 * menu item empties both cache and list. Tapping an entry may hand it to the host via
 * OnProjectClickListener. The host must implement that interface and be a SettingActivity.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.IconListAdapter;
import app.data.CacheManager;
import com.ralrerix.android.R;
import app.task.BackgroundTask;

import com.ralrerix.android.ui.activity.SettingActivity;

public class ProjectListFragment extends ListFragment {

    public interface OnProjectClickListener {
        void onProjectChosen(BackgroundTask session);
    }

    private OnProjectClickListener projectListener;

    private IconListAdapter adapter;

    private MenuItem clearItem;

    /**
     * On refresh, waits 1000 ms, then stops the spinner and replaces the adapter contents with a
     * fresh snapshot of the cache entries.
     */
    private void setupSwipeRefresh(final SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The Handler is created on the thread calling onRefresh, so the delayed runnable
                // runs on that same looper.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);

                        // Clearing first makes this a replacement; without it each refresh would
                        // append the whole cache again.
                        adapter.clear();
                        adapter.addAll(CacheManager.getInstance().getEntries());
                    }
                }, 1000);

            }
        });
        refreshLayout.setColorScheme(R.color.refreshColor, R.color.refreshColor, R.color.refreshColor,
                R.color.refreshColor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((SettingActivity) getActivity()).setActionBarTitle(getString(R.string.projectListTitle));
        adapter = new IconListAdapter(getActivity(), CacheManager.getInstance().getEntries());

        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        projectListener = (OnProjectClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked and the clear item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added without an id, so the item is kept in a field and matched by reference in
        // onOptionsItemSelected.
        clearItem = menu.add(R.string.clearMenuTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.projectListLayout, container,
                false);
        // Swipe refresh is wired on both the list container and the empty view, so a pull works
        // whether or not there are entries.
        setupSwipeRefresh((SwipeRefreshLayout) view
                .findViewById(R.id.swipeRefreshLayout));

        // android.R.id.empty is the view ListFragment shows while the adapter is empty; the cast
        // requires the layout to make it a SwipeRefreshLayout.
        setupSwipeRefresh((SwipeRefreshLayout) view
                .findViewById(android.R.id.empty));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (clearItem == item) {
            // Clearing cache and adapter together keeps the visible list in step with the cache
            // without waiting for a refresh.
            CacheManager.getInstance().clear();
            adapter.clear();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BackgroundTask session = (BackgroundTask) l
                .getItemAtPosition(position);
        // Only failed entries open a report; the others are ignored without notice.
        if (session.isFailed()) {
            projectListener.onProjectChosen(session);
        }
    }

}
