/*
 * Shows the most recent log entries in a list and lets the user reload, clear or export them.
 * onCreate reads the entry count from the fragment arguments and fills one adapter from
 * LogDispatcher; the refresh handlers, the text builder and the menu handlers all reuse that
 * adapter and count. Exporting writes the joined text to a zip under the external files path on a
 * background thread, then goes back to the UI thread to pass the activity to LogSender.
 */
package app.auth;

import app.data.FileUtils;
import app.data.RestrictedAction;
import app.data.LogSender;
import executor.BackgroundExecutor;
import executor.UiExecutor;
import app.logging.LogDispatcher;
import app.logging.LogEntry;
import com.ralrerix.android.R;
import app.routing.DeviceUtils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.MstrApplication;

public class LogFragment extends ListFragment {
	private ArrayAdapter<LogEntry> adapter;
	/**
	 * How many recent entries to ask LogDispatcher for; it is read once from the "count" argument
	 * and reused on every refresh.
	 */
	private int count;

	private void exportLogs() {
		// The file write runs off the UI thread, and only after it finishes is the send step
		// posted back to the UI thread.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				String path = MstrApplication.getInstance().getExternalFilesPath() + "/logs/";
				FileUtils.writeStringToZip(buildLogText(), path, "logs.txt");
				UiExecutor.execute(new Runnable() {
					public void run() {
						Activity activity = getActivity();
						// By the time the background work ends the fragment may be detached or its
						// activity closing, so the send step is skipped then.
						if (activity != null && !activity.isFinishing()) {
							LogSender.sendLogs(activity, DeviceUtils.getLogTarget(activity));
						}
					}
				});
			}
		});
	}

	/**
	 * Joins each entry's toString with a newline between entries and none after the last, so
	 * entries a, b, c give "a\nb\nc"; an empty adapter gives an empty string.
	 */
	private String buildLogText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(adapter.getItem(i).toString());
			if (i != adapter.getCount() - 1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	private void setupRefresh(final SwipeRefreshLayout refreshLayout) {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// Reload the log entries shortly after the pull gesture
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// The spinner is stopped first, then the list is replaced with a fresh
						// read of the same count.
						refreshLayout.setRefreshing(false);
						adapter.clear();
						adapter.addAll(LogDispatcher.getRecent(count));
					}
				}, 1000L);
			}
		});

		refreshLayout.setColorScheme(R.color.refreshColor, R.color.refreshColor, R.color.refreshColor, R.color.refreshColor);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DeviceUtils.forActivity(getActivity()).setLabelResource(R.string.logsTitle);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		count = args.getInt("count");

		// The adapter binds each entry's toString to the logItemText view inside each logListItem
		// row.
		adapter = new ArrayAdapter<LogEntry>(getActivity(), R.layout.logListItem, R.id.logItemText, LogDispatcher.getRecent(count));

		setListAdapter(adapter);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.logMenu, menu);

		// Hidden when e-mail is not allowed by policy; onOptionsItemSelected still handles the id if it is invoked.
		if (!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.Email)) {
			menu.findItem(R.id.emailLogs).setVisible(false);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logList, container, false);

		setupRefresh((SwipeRefreshLayout) view.findViewById(R.id.logRefresh));
		// The same listener is attached to the list's empty view as well, so pulling to refresh
		// also works while there are no entries.
		setupRefresh((SwipeRefreshLayout) view.findViewById(android.R.id.empty));
		return view;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.clearLogs) {
			// Clears the stored entries as well as the visible list, so a later refresh reads from
			// an emptied store.
			LogDispatcher.clear();
			adapter.clear();
			return true;
		}
		if (id == R.id.emailLogs) {
			exportLogs();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
