/*
 * Keeps the offline transactions waiting for the server, grouped by key and id, and drives their
 * submission. loadFromJson rebuilds the shared static groups and pendingIds from a server reply,
 * and the accessors expose groups and their entries by position to an expandable list adapter.
 * submitPending claims the submitting flag and sends one request per pending key. Each reply is
 * handled on the main thread, where a key that succeeded is dropped and the queue is fetched
 * again. Count listeners are held weakly and are told the group count whenever the group list
 * changes size.
 */
package action;

import app.logging.AnalyticsTracer;
import app.logging.AppLog;
import app.logging.LogFeatureNames;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseExpandableListAdapter;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.OfflineTransaction)
public class OfflineTransactionQueue {
    /**
     * Every call in this class passes the number of groups, not the number of transactions.
     */
    public interface CountListener {
        public void onCountChanged(int count);
    }

    /**
     * Called once a fetched reply has been parsed; success is true only when no pending keys
     * remain after the reload.
     */
    public interface SubmitFinishedListener {
        public void onFinished(boolean success);
    }

    /**
     * One id under a group key, with its display name and its entries keyed by timestamp.
     */
    private class TransactionGroup {
        private String id;
        private String key;
        private String name;
        /**
         * Uses the reverse comparator set up in loadFromJson, so child position 0 is the largest
         * timestamp string.
         */
        private TreeMap<String, TransactionEntry> transactions;

        public TreeMap<String, TransactionEntry> getTransactions() {
            return transactions;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setKey(String key) {
            this.key = key;
        }

    }

    /**
     * A single queued transaction: pending is true for entries from the server's pending array and
     * false for those from its failed array.
     */
    private class TransactionEntry {
        private String timestamp;
        private boolean pending;

        TransactionEntry(String _timestamp, boolean _pending) {
            this.timestamp = _timestamp;
            this.pending = _pending;
        }
    }

    /**
     * Static, so the data outlives any one instance; null until the first loadFromJson and
     * replaced whole on each load.
     */
    private static ArrayList<TransactionGroup> groups;
    /**
     * Holds group keys, not ids: each key that had at least one id in the last load, minus any
     * keys later dropped by removeGroup.
     */
    static Set<String> pendingIds;
    private static OfflineTransactionQueue instance;
    private MstrApplication app;
    /**
     * Guards only the submitting flag; the listener list is guarded by the instance monitor
     * instead.
     */
    private static final Object lock = new Object();
    /**
     * True from a successful tryBeginSubmit until the last reply of that round has been handled.
     */
    private Boolean submitting = false;
    /**
     * Bound to the main looper, so posted reply handlers run on the UI thread, where they change
     * groups and the adapter.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    BaseExpandableListAdapter adapter;
    /**
     * Weak references, so a listener does not keep its owner alive; cleared references are pruned
     * when a listener is added or removed.
     */
    private ArrayList<WeakReference<CountListener>> listeners;

    private OfflineTransactionQueue() {
        app = MstrApplication.getInstance();
    }

    /**
     * Claims the submitting flag. The flag is checked and set under the lock, so only one of two
     * callers can pass.
     */
    private boolean tryBeginSubmit() {
        MstrApplication app = MstrApplication.getInstance();
        // When offline no claim is made and the flag is left unchanged.
        if (!app.isOnlineAccessible()){
            return false;
        }
        synchronized (lock) {
            if (submitting) {
                return false;
            }

            ArrayList<String> pendingIdList = this.getPendingIdList();
            if (pendingIdList == null || pendingIdList.size() == 0) {
                this.setSubmitting(false);
                return false;
            } else {
                // setSubmitting takes the same lock again, which a Java monitor allows because it
                // is reentrant.
                this.setSubmitting(true);
                return true;
            }
        }
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static OfflineTransactionQueue getInstance() {

        if (instance == null) {
            instance = new OfflineTransactionQueue();
        }
        return instance;
    }

    /**
     * Adds up entry counts across all groups, so groups holding 2 and 3 entries give 5; returns 0
     * before any load.
     */
    int countTransactions() {
        if (groups == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            TransactionGroup g = groups.get(i);
            TreeMap<String, TransactionEntry> trans = g.getTransactions();
            count += trans == null ? 0 : trans.size();
        }

        return count;
    }

    /**
     * Only these two activity types get their options menus rebuilt; any other current activity is
     * left alone.
     */
    void refreshOptionsMenu() {
        Activity activity = MstrApplication.getInstance().getCurrentActivity();
        if (activity instanceof DocumentViewerActivity
                || activity instanceof FolderBrowseActivity) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Cleared references are skipped here but stay in the list until the next add or remove.
     */
    private void notifyListeners(int count) {
        synchronized (this) {
            if (listeners != null) {
                for (WeakReference<CountListener> listener : listeners) {
                    CountListener l = listener.get();
                    if (l != null) {
                        l.onCountChanged(count);
                    }
                }
            }
        }
    }

    /**
     * Builds a new list rather than removing in place, leaving out both the given listener and any
     * cleared reference.
     */
    public void removeListener(CountListener listener) {
        synchronized (this) {
            if (listeners != null) {
                ArrayList<WeakReference<CountListener>>_listeners = new ArrayList<WeakReference<CountListener>>();

                for (WeakReference<CountListener> _listener : listeners) {
                    CountListener l = _listener.get();
                    if (l == null || l == listener) {
                        continue;
                    }

                    _listeners.add(_listener);
                }

                listeners = _listeners;
            }
        }

    }

    public void setAdapter(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only setting true has side effects: a current TranspendingActivity is finished and the
     * options menu is refreshed.
     */
    public void setSubmitting(boolean _submitting) {
        synchronized (lock) {
            Boolean submit_old = submitting;
            submitting = _submitting;
            Activity activity = MstrApplication.getInstance().getCurrentActivity();
            if (submitting) {
                if (activity instanceof TranspendingActivity) {
                    activity.finish();
                }
                refreshOptionsMenu();
            }
        }
    }

    /**
     * Sends one request per pending key and counts replies in a shared list. A key with no
     * matching config object, or whose request cannot be sent, is counted as a failed reply.
     */
    public void submitPending(final SubmitFinishedListener listener) {
        // Returns without doing anything when offline, when a round is already running, or when
        // nothing is pending.
        if (!tryBeginSubmit()) {
            return;
        }

        AppLog.info("Internet connected. Transactions are submitting on the way.");
        AnalyticsTracer.startTrace(LogFeatureNames.offlineTransactionName, LogFeatureNames.offlineTransactionName);
        // This copy is also the allIds list that every callback of the round shrinks and compares
        // against, so pendingIds itself is never iterated here.
        final ArrayList<String> tempPendingIds = this.getPendingIdList();
        // Shared by every callback of this round: each reply appends its key, and the reply that
        // makes this list as long as the key list counts as the last one.
        final ArrayList<String> completed = new ArrayList<String>(1);

        for (String id : tempPendingIds) {
            Object tempGroup = MstrApplication.getInstance().getConfigObject().findItem(id);
            // A key the config object cannot find is reported as failed at once, so the round can
            // still reach its last reply.
            if (tempGroup == null) {
                new PerTransactionSubmitCallback(this, completed, id, tempPendingIds, listener).returnResponse("", false);
                continue;
            }

            try {
                ServerRequests.submitOfflineTransaction(app, id, new PerTransactionSubmitCallback(this, completed, id, tempPendingIds, listener));
            } catch (ServiceException e) {
                AppLog.ignore(e);
                // A request that cannot be sent is counted as a failed reply, like a key with no
                // project.
                new PerTransactionSubmitCallback(this, completed, id, tempPendingIds, listener).returnResponse("", false);
            }
        }
    }

    /**
     * finishSubmit is passed on to the reply parser, which then closes the analytics trace. A
     * request that cannot be sent is only logged, and the listener is never called.
     */
    public void fetchFromServer(SubmitFinishedListener listener, boolean finishSubmit) {

        try {
            ServerRequests.getOfflineTransaction(app, new FetchResponseCallback(this, listener, finishSubmit));
        } catch (ServiceException e) {
            AppLog.ignore(e);
        }
    }

    /**
     * Adding the same listener twice keeps a single reference; a null listener only creates the
     * empty list.
     */
    public void addListener(CountListener listener) {
        synchronized (this) {
            if (listeners == null) {
                listeners = new ArrayList<WeakReference<CountListener>>();
            }

            if (listener != null) {
                ArrayList<WeakReference<CountListener>> _listeners = new ArrayList<WeakReference<CountListener>>();
                boolean added = false;
                for (WeakReference<CountListener> _listener : listeners) {
                    CountListener l = _listener.get();
                    if (l != null) {
                        _listeners.add(_listener);
                    }
                    if (l == listener) {
                        added = true;
                    }
                }

                if (!added) {
                    _listeners.add(new WeakReference<CountListener>(listener));
                }

                listeners = _listeners;
            }
        }
    }

    /**
     * Removes every group with this key, since one key can hold several ids, and drops the key
     * from pendingIds.
     */
    public void removeGroup(String key) {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            TransactionGroup g = groups.get(i);
            if (g.key.equals(key)) {
                boolean removed = groups.remove(g);
                if (adapter != null && removed) {
                    adapter.notifyDataSetChanged();
                }
                // Runs once for each matching group; removing the key a second time has no effect.
                pendingIds.remove(key);

                if (removed) {
                    count++;
                    // the next group has moved into this index
                    i--;
                }
            }
        }

        // Listeners hear of the new group count only if at least one group was removed.
        if (count > 0) {
            notifyListeners(groups.size());
        }

    }

    /**
     * Child positions follow descending timestamp order: entries "100" and "200" are listed as
     * "200", "100", so childPosition 0 removes "200".
     */
    public void removeTransaction(int groupPosition, int childPosition) {
        TransactionGroup g = getGroup(groupPosition);
        TreeMap<String, TransactionEntry> _transactions = g.getTransactions();
        String to_del_time = ((TransactionEntry) _transactions.values().toArray()[childPosition])
                .timestamp;
        g.transactions.remove(to_del_time);
        // An emptied group is dropped from the list, and listeners get the new group count.
        if (g.transactions.size() == 0) {
            groups.remove(groupPosition);
            notifyListeners(groups.size());
        }
    }

    public String getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    public String getGroupName(int groupPosition) {
        TransactionGroup g = getGroup(groupPosition);
        return g.getName();
    }

    public TransactionGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Matches on id, not key, and returns -1 when no group has that id.
     */
    public int indexOfGroup(String groupId) {
        for (int i = 0; i < groups.size(); i++) {
            TransactionGroup g = groups.get(i);
            if (groupId.equals(g.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for entries loaded from the pending array and false for those from the failed array.
     */
    public Boolean isPending(int groupPosition, int childPosition) {
        TransactionGroup g = getGroup(groupPosition);
        TreeMap<String, TransactionEntry> _transactions = g.getTransactions();
        TransactionEntry t = (TransactionEntry) _transactions.values()
                .toArray()[childPosition];
        return t.pending;
    }

    public int getGroupTransactionCount(int groupPosition) {
        TransactionGroup g = getGroup(groupPosition);
        return g.getTransactions().values().size();
    }

    public String getGroupKey(int groupPosition) {
        return groups.get(groupPosition).getKey();
    }

    /**
     * Returns a copy, so callers can iterate it while keys are removed; the list is empty when
     * nothing has been loaded.
     */
    public ArrayList<String> getPendingIdList() {
        if (pendingIds != null) {
            return new ArrayList<String>(pendingIds);
        } else {
            return new ArrayList<String>(0);
        }
    }

    /**
     * Uses the same descending timestamp order as removeTransaction, so childPosition 0 gives the
     * largest timestamp string.
     */
    public String getTimestamp(int groupPosition, int childPosition) {
        TransactionGroup g = getGroup(groupPosition);
        TreeMap<String, TransactionEntry> _transactions = g.getTransactions();
        return ((TransactionEntry) _transactions.values().toArray()[childPosition]).timestamp;
    }

    /**
     * Also false before the first load, not only when the last load produced no groups.
     */
    public boolean hasGroups() {
        return groups != null && groups.size() > 0;
    }

    public boolean isSubmitting() {
        return submitting;
    }

    /**
     * Expects an object mapping group keys to objects of ids. Each id maps to a member with a name
     * plus pending and failed arrays of objects that carry a timestamp. A null argument leaves the
     * current data as it is; otherwise both static collections are replaced.
     */
    public void loadFromJson(JSONObject queue) {
        if (queue == null) {
            return;
        }

        Iterator<String> key_iterator = queue.keys();
        // Read before the collections are replaced, so it can be compared with the new size at the
        // end.
        int old_groups_size = groups == null ? 0 : groups.size();

        groups = new ArrayList<TransactionGroup>();
        pendingIds = new HashSet<String>();

        while (key_iterator.hasNext()) {
            String groupKey = key_iterator.next();
            JSONObject jsonGroup = queue.optJSONObject(groupKey);
            Iterator<String> id_iterator = jsonGroup.keys();
            HashMap<String, TransactionGroup> ids = new HashMap<String, TransactionGroup>();
            ArrayList<String> idList = new ArrayList<String>();

            while (id_iterator.hasNext()) {
                String id = id_iterator.next();
                idList.add(id);

                TransactionGroup group = new TransactionGroup();
                // The reversed comparison sorts timestamp strings in descending order; for numbers
                // written with equal digit counts, the larger value comes first.
                TreeMap<String, TransactionEntry> transactions = new TreeMap<String, TransactionEntry>(
                        new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return rhs.compareTo(lhs);
                            }

                        });
                group.transactions = transactions;

                JSONObject member = (JSONObject) jsonGroup.optJSONObject(id);

                // A key is added only once it has an id, so a key mapped to an empty object never
                // becomes pending.
                pendingIds.add(groupKey);

                group.setKey(groupKey);
                group.setId(id);
                group.setName(member.optString("name"));

                JSONArray jsonArray = member.optJSONArray("pending");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    String timestamp = object.optString("timestamp");

                    TransactionEntry pendingEntry = new TransactionEntry(
                            timestamp, true);
                    transactions.put(timestamp, pendingEntry);
                }

                // Failed entries are put after pending ones, so a timestamp that appears in both
                // ends up not pending.
                jsonArray = member.optJSONArray("failed");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    String timestamp = object.optString("timestamp");
                    TransactionEntry pendingEntry = new TransactionEntry(
                            timestamp, false);
                    transactions.put(timestamp, pendingEntry);
                }

                ids.put(id, group);
                groups.add(group);
            }
        }

        int new_groups_size = groups == null ? 0 : groups.size();
        // Only a change in the group count notifies listeners: 3 groups replaced by 3 different
        // groups stays silent.
        if (new_groups_size != old_groups_size) {
            notifyListeners(new_groups_size);
        }
    }
}
