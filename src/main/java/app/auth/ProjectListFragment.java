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
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.task.BackgroundTask;

import com.ralrerix.android.ui.activity.SettingActivity;

/**
 * Lists cached entries; tapping a selectable entry hands it to the host activity, which must
 * implement OnProjectClickListener.
 */
public class ProjectListFragment extends ListFragment {

    public interface OnProjectClickListener {
        void onProjectChosen(BackgroundTask session);
    }

    private OnProjectClickListener projectListener;

    private IconListAdapter adapter;

    private MenuItem clearItem;

    private void setupSwipeRefresh(final SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void w() {
                // The reload runs one second after the pull, on the thread that created the
                // Handler, and stops the spinner before refilling from the cache.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);

                        // Clear before addAll so the list mirrors the cache exactly, with no
                        // duplicates of earlier entries.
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
    public void L0(Bundle savedInstanceState) {
        super.L0(savedInstanceState);

        ((SettingActivity) U()).setActionBarTitle(ResourceIds2.projectListTitle);
        adapter = new IconListAdapter(U(), CacheManager.getInstance().getEntries());

        n2(adapter);
    }

    @Override
    public void N0(Activity activity) {
        super.N0(activity);

        // Throws ClassCastException on attach if the host activity does not implement
        // OnProjectClickListener.
        projectListener = (OnProjectClickListener) activity;
    }

    @Override
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);

        // Needed so the clear item from the menu callback is shown at all.
        Y1(true);
    }

    @Override
    public void U0(Menu menu, MenuInflater inflater) {
        clearItem = menu.add(ResourceIds2.clearMenuTitle);
    }

    @Override
    public View V0(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.projectListLayout, container,
                false);
        setupSwipeRefresh((SwipeRefreshLayout) view
                .findViewById(R.id.swipeRefreshLayout));

        // The empty view gets the same refresh behaviour, so a pull still works when the list has
        // no entries.
        setupSwipeRefresh((SwipeRefreshLayout) view
                .findViewById(android.R.id.empty));

        return view;
    }

    @Override
    public boolean f1(MenuItem item) {
        // Compared by identity against the item created in the menu callback; any other item goes
        // to the superclass.
        if (clearItem == item) {
            CacheManager.getInstance().clearEntries();
            adapter.clear();

            return true;
        }
        return super.f1(item);
    }

    @Override
    public void m2(ListView l, View v, int position, long id) {
        BackgroundTask session = (BackgroundTask) l
                .getItemAtPosition(position);
        // Unselectable entries are ignored without notice.
        if (session.isSelectable()) {
            projectListener.onProjectChosen(session);
        }
    }

}
