/*
 * Presents a searchable picker dialog for a grid selector, backed either by a local item array or
 * by a paged server search held in a BlockCache. Each query-text change is debounced into a
 * delayed runnable. That runnable builds a cache key from the selector's widget and refreshes the
 * cache. The cache's load callback posts a message code to a handler, which updates the adapters
 * and shows either the list or a single no-results row. Three list modes of the custom search view
 * (auto search, selected items, history queries) decide which adapter supplies row names and how a
 * click edits the parallel name, value and object selection lists. setConfig supplies the selector
 * view that almost every search and selection path reads, and confirmed selections go out through
 * SelectionListener.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DialogUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.view.selector.CustSearchView.ListShowMode;
import app.adapter.StringListAdapter;
import app.data.JsonUtils;
import app.logging.AppLog;
import app.report.CellData;
import com.ralrerix.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that owns the search field, the result and selected-item lists, and the
 * selection state the host reads back after confirmation.
 */
public class SearchDialogFragment extends DialogFragment {

    /**
     * Receives the chosen names and values as arrays copied from the fragment's index-aligned
     * lists in confirmSelection.
     */
    public static interface SelectionListener {
        public void onSelectionConfirmed(String[] selectedNames, String[] selectedValues);
    }

    /**
     * loadHistory is called on every resume; saveHistory is called on dismiss with the search
     * view's history queries.
     */
    public static interface HistoryListener {
        public void saveHistory(String[] historyQueries);

        public void loadHistory();
    }

    String[] initialItems;
    ListView mainListView;
    ListView selectedListView;
    TextView statusTextView;
    ProgressBar progressBar;
    private LinearLayout contentContainer;
    SearchListAdapter searchAdapter;
    SearchListAdapter selectedAdapter;
    /**
     * selectedNames and selectedValues are kept index-aligned: applyResults maps
     * selectedNames.get(i) to selectedValues.get(i), and saveSelection pairs them by the same
     * index.
     */
    ArrayList<String> selectedNames;
    ArrayList<String> selectedValues;
    /**
     * CellData objects of the chosen rows; seeded from the widget's columns in setSelectedNames
     * and written back to the widget in confirmSelection.
     */
    private List<CellData> selectedObjects;
    private CustSearchView searchView;
    private GridSelectorView selectorView;
    /**
     * Local items used when server search is off; setItems stores null instead of an empty array.
     */
    CellData[] items;
    /**
     * Name-to-value lookup rebuilt by applyResults in selected-items mode; read by selected-mode
     * clicks and by getSelectionValueAt, and cleared on dismiss.
     */
    HashMap<String, String> nameToValueMap;
    SelectionListener selectionListener;
    Commander.OverlayHost hostListener;
    private BlockCache searchController;
    /**
     * Past queries, oldest first and newest last, capped at 15 entries by addHistoryEntry.
     */
    LinkedList<String> historyQueries;
    HistoryListener historyListener;
    boolean multipleSelection = false;
    private String searchText = "";
    /**
     * Cached size of selectedNames, refreshed by updateSelectedCount; restoreSearchText and the
     * selected-mode hint read it.
     */
    int selectedCount = 0;
    /**
     * True while server result pages may be read from the cache; while it is false the adapters
     * fall back to their own string array (such as the no-results row), and getView draws a plain
     * centred message in auto-search mode.
     */
    boolean resultsReady = true;
    /**
     * Checked by both cache callbacks before they touch the UI; the search runnable sets it to
     * true each time it fires.
     */
    boolean searchActive = true;
    /**
     * Set in onPause and cleared at the end of onResume, so onResume can tell a return from pause
     * apart from a first resume.
     */
    boolean paused = false;

    /**
     * Supplies the base cache key (object id and filter); created in initCallbacks, and
     * startSearch stops early while it is null.
     */
    private BlockCache.KeyProvider         requestFactory;
    private BlockCache.LoadCallback        resultCallback;

    /**
     * Snapshot of selectedObjects taken when the selected-items list is refreshed; selected-mode
     * clicks look objects up here by value, so a row unchecked from selectedObjects can still be
     * found and checked again.
     */
    private final List<CellData> displayedSelections = new ArrayList<CellData>();

    private View dividerView;

    /**
     * Posted with a 1000 ms delay by scheduleSearch and removed by cancelPendingSearch.
     */
    private Runnable searchRunnable;

    /**
     * Message codes: 0 means results were loaded, 1 means no results or a failure, 2 means an
     * error that also opens the document refresh prompt. Any nonzero code replaces the search list
     * with a single no-results row.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops if the fragment is no longer attached, since the activity supplies the message
            // string.
            Context locContext = getActivity();
            if (locContext == null)
                return;
            boolean hasResults = true;
            // For code 0 the adapter keeps its array; with resultsReady true, its getItem and
            // getCount read names and totals from the cache.
            if (msg.what == 0) {
            } else {
                String[] message = new String[]{locContext.getString(R.string.NO_RESULTS)};
                searchAdapter.setItems(message);
                hasResults = false;
            }
            searchAdapter.notifyDataSetChanged();
            showContent(hasResults);
            if (msg.what == 2) {
                showDocumentRefreshDialog();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the window size for the new orientation; only large screens are affected.
        resizeDialog();
    }

    /**
     * On large screens, sizes the window to the display minus the orientation's margin dimensions.
     * For example, a 1280x800 landscape display with left plus right margins of 100 and top plus
     * bottom margins of 80 gives a 1180x720 window. Each pair of float dimensions is summed before
     * the int cast.
     */
    private void resizeDialog() {
        if (MstrApplication.getInstance().isLargeScreen()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Configuration configuration = getResources().getConfiguration();
                int screenOrientation = configuration.orientation;
                // Any other orientation value leaves the window size as it is.
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE ||
                    screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int screenWidth = displayMetrics.widthPixels;
                    int screenLength = displayMetrics.heightPixels;
                    int offSetWidth = 0, offSetLength = 0;

                    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        offSetWidth = (int) (getResources().getDimension(R.dimen.LANDSCAPE_MARGIN_LEFT) +
                                getResources().getDimension(R.dimen.LANDSCAPE_MARGIN_RIGHT));
                        offSetLength = (int) (getResources().getDimension(R.dimen.LANDSCAPE_MARGIN_TOP) +
                                getResources().getDimension(R.dimen.LANDSCAPE_MARGIN_BOTTOM));

                    } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        offSetWidth = (int) (getResources().getDimension(R.dimen.PORTRAIT_MARGIN_LEFT) +
                                getResources().getDimension(R.dimen.PORTRAIT_MARGIN_RIGHT));
                        offSetLength = (int) (getResources().getDimension(R.dimen.PORTRAIT_MARGIN_TOP) +
                                getResources().getDimension(R.dimen.PORTRAIT_MARGIN_BOTTOM));

                    }

                    int dialogWidth = (screenWidth - offSetWidth);
                    int dialogLength = (screenLength - offSetLength);
                    dialog.getWindow().setLayout(dialogWidth, dialogLength);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is kept only if the activity implements OverlayHost; otherwise it is cleared to
        // null.
        if (activity != null && activity instanceof Commander.OverlayHost) {
            this.hostListener = (Commander.OverlayHost) activity;
        } else {
            this.hostListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            // Touches outside do not close the dialog, so it closes only through the selection
            // paths or back navigation.
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isLargeScreen = MstrApplication.getInstance().isLargeScreen();
        // The root is a custom linear layout that is given a reference to this fragment.
        SearchFragmentContentLinearLayout loLayout = (SearchFragmentContentLinearLayout) inflater.inflate(
                R.layout.SEARCH_FRAGMENT,
                container,
                false);
        loLayout.setContainerFragment(this);

        searchView = (CustSearchView) loLayout.findViewById(R.id.SEARCH_VIEW);
        searchView.setPadding(0, 0, 0, 0);
        if (isLargeScreen) {
            searchView.setBackground(null);
        }

        // Gives the query field focus as soon as the view exists.
        searchView.findViewById(R.id.SEARCH_QUERY_FIELD).requestFocus();
        // multipleSelection comes from setConfig, so the search view learns the selection style
        // here.
        searchView.setIsMultiple(multipleSelection);

        contentContainer = (LinearLayout) loLayout.findViewById(R.id.CONTENT_CONTAINER);

        dividerView = loLayout.findViewById(R.id.DIVIDER);

        // Must follow the search view lookup, because initCallbacks installs the query listener on
        // it; it also creates the runnable and callbacks that later searches use.
        initCallbacks();

        selectedListView = (ListView) loLayout.findViewById(R.id.SELECTED_LIST);
        // Both adapters start from initialItems; applyResults and the no-results paths replace
        // their arrays later.
        selectedAdapter = new SearchDialogFragment.SearchListAdapter(R.layout.SEARCH_ITEM, initialItems);
        selectedListView.setAdapter(selectedAdapter);
        selectedListView.setOnItemClickListener(itemClickListener);
        selectedListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        progressBar = (ProgressBar) loLayout.findViewById(R.id.PROGRESS_BAR);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.PROGRESS_TINT),
                        PorterDuff.Mode.SRC_ATOP);
        statusTextView = (TextView) loLayout.findViewById(R.id.STATUS_TEXT);

        mainListView = (ListView) loLayout.findViewById(R.id.MAIN_LIST);
        mainListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        searchAdapter = new SearchDialogFragment.SearchListAdapter(R.layout.SEARCH_ITEM, initialItems);
        mainListView.setAdapter(searchAdapter);
        mainListView.setOnItemClickListener(itemClickListener);

        // Small screens hide the divider and push the progress bar, the status text and both lists
        // down by TOP_MARGIN.
        if (!isLargeScreen) {
            dividerView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            lParams.topMargin = (int) getResources().getDimension(R.dimen.TOP_MARGIN);
            progressBar.setLayoutParams(lParams);
            lParams = (RelativeLayout.LayoutParams) statusTextView.getLayoutParams();
            lParams.topMargin = (int) getResources().getDimension(R.dimen.TOP_MARGIN);
            statusTextView.setLayoutParams(lParams);

            int paddingTop = (int) getResources().getDimension(R.dimen.TOP_MARGIN);
            mainListView.setPadding(mainListView.getPaddingLeft(), paddingTop,
                    mainListView.getPaddingRight(), mainListView.getPaddingBottom());
            selectedListView.setPadding(selectedListView.getPaddingLeft(), paddingTop,
                    selectedListView.getPaddingRight(), selectedListView.getPaddingBottom());
        }

        // requestFeature must run before the window's content is set, which DialogFragment does
        // after this view is returned.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A cache is created here only when none was injected through setSearchController;
        // startSearch repeats the same check.
        if (getSearchController()==null)
            setSearchController(new BlockCache(25, 20));

        return loLayout;
    }

    /**
     * Discards cached responses of the current controller, if one exists.
     */
    public void cancelSearchController(){
        if (this.searchController != null){
            this.searchController.clearResponses();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        paused = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        // Reloads history, restores focus, picks the visible list, and requests the keyboard in
        // the search modes. It then sets the hint, resizes the window and, on large screens, gives
        // the window a white background.
        super.onResume();
        notifyHistoryListener();

        searchView.getQueryTextView().requestFocus();

        // Holds the large-screen flag, which selects the white window background below.
        boolean isLandscape = MstrApplication.getInstance().isLargeScreen();
        // Forces the selected-items list only on a fresh resume; after a pause the lists keep
        // their current visibility.
        if (searchView.getListShowMode() == ListShowMode.SELECTED_ITEMS && !paused) {
            mainListView.setVisibility(View.GONE);
            selectedListView.setVisibility(View.VISIBLE);
        }
        if (searchView.getListShowMode() != ListShowMode.SELECTED_ITEMS) {
            final InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Posted 100 ms later so the field is focused inside the shown window before the
            // keyboard is requested.
            searchView.getQueryTextView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.getQueryTextView().requestFocus();
                    inputManager.showSoftInput(searchView.getQueryTextView(), 0);
                }
            }, 100);
        }
        String currText = searchView.getQueryTextView().getText().toString();
        // In selected-items mode the hint carries the selected count instead, so the search hint
        // is set only in the other modes and only while the field is empty.
        if ((currText == null || currText.equals(""))
                && searchView.getListShowMode() != ListShowMode.SELECTED_ITEMS) { // If there is no query text
            String hint = getSearchHint();
            searchView.setHint(hint);
        }
        resizeDialog();

        if (isLandscape) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                ColorDrawable backgroundColor = new ColorDrawable(Color.WHITE);
                dialog.getWindow().setBackgroundDrawable(backgroundColor);
            }
        }
        paused = false;
    }

    private void notifyHistoryListener() {
        if (historyListener != null) {
            historyListener.loadHistory();
        }
    }

    /**
     * Hands the search view's history to the listener, clears the name-to-value map so the next
     * selected-mode refresh rebuilds it, and hides the keyboard.
     */
    private void saveHistoryAndReset() {
        if (historyListener != null) {
            historyListener.saveHistory(searchView.getHistorySearchQuery().toArray(new String[0]));
        }
        if (this.nameToValueMap != null) {
            this.nameToValueMap.clear();
        }
        hideKeyboard();
    }

    /**
     * On small screens the window becomes a full-screen, transparent sheet with its own animation.
     * On large screens the white background is set in onResume instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        // On small screens the window fills the display; on large screens resizeDialog sets the
        // size in onResume.
        if (!MstrApplication.getInstance().isLargeScreen()) {
            Window window = getDialog().getWindow();
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(colorDrawable);
            window.setWindowAnimations(R.style.WINDOW_ANIMATION);

            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlp);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        saveHistoryAndReset();
        stopSearch();
        getSearchConfig().setDialogDismissLastTimeFlag(true);
    }

    public List<CellData> getSelectedObjects() {
        return selectedObjects;
    }

    public ArrayList<String> getSelectedValues() {
        return selectedValues;
    }

    public ArrayList<String> getSelectedNames() {
        return selectedNames;
    }

    public Commander.OverlayHost getHostListener() {
        return hostListener;
    }

    public BlockCache getSearchController() {
        return searchController;
    }

    /**
     * Reads from the cache with a fixed group size of 25, the same divisor loadResultPage uses to
     * pick the block to request.
     */
    protected CellData getPagedItemAt(int index) {
        return getPagedItem(index, 25);
    }

    /**
     * Splits a flat row index into a block number and an offset. For example, index 57 with a
     * group size of 25 gives block 2, offset 7. It returns null for a non-positive group size, for
     * a block that is not cached, or for an offset past a short last block.
     */
    protected CellData getPagedItem(int index, int groupSize) {
        if (groupSize <= 0)
            return null;
        int groupIndex = index / groupSize;
        List<CellData> group = searchController.getBlock(groupIndex);
        if (group != null) {
            int innerIndex = index % groupSize;
            if (innerIndex < group.size()) {
                return group.get(innerIndex);
            }
        }
        return null;
    }

    /**
     * Requests a page only in server search and auto-search mode; the adapter calls it for rows
     * whose block is not cached yet.
     */
    private void loadPageIfNeeded(int innerIndex) {
        if (!isServerSearchEnabled() || searchView.getListShowMode() != CustSearchView.ListShowMode.AUTO_SEARCH)
            return;
        loadResultPage(innerIndex);
    }

    /**
     * Requests the block that holds this row: index 57 asks for block 57 / 25 = 2, and
     * resultCallback handles the response.
     */
    private void loadResultPage(int index) {
        MstrApplication ctx = MstrApplication.getInstance();
        searchController.requestMoreBlock(ctx,
                index / 25, false, resultCallback);
    }

    /**
     * Server search reads from the cache by position; local search reads the bounds-checked items
     * array and returns null when the position is out of range.
     */
    private CellData getItemAt(int pos) {
        if (isServerSearchEnabled()) {
            return getPagedItemAt(pos);
        }
        if (items != null && pos >= 0 && pos < items.length)
            return items[pos];
        return null;
    }

    /**
     * Returns an empty string for a row that is not loaded; the adapter treats that as the cue to
     * request the page.
     */
    private String getNameAt(int pos) {
        CellData item = getPagedItemAt(pos);
        if (item == null)
            return "";
        return item.getName();
    }

    private String getValueAt(int pos) {
        CellData item = getPagedItemAt(pos);
        if (item == null)
            return null;
        return item.getValue();
    }

    /**
     * Resolves a row's value in this order. First, for server search, the name-to-value map built
     * in selected mode. Then, for server search, the cached item's value. Otherwise it scans the
     * local items by the adapter's name, stops at the first null entry, and returns the value of
     * the first name that matches, or null if none does.
     */
    public String getSelectionValueAt(int position) {
        if (nameToValueMap != null && !nameToValueMap.isEmpty()
                && isServerSearchEnabled()) { // Just for server side search.
            String name = getNameAt(position);
            if (nameToValueMap.containsKey(name))
                return nameToValueMap.get(name);
        }
        if (isServerSearchEnabled())
            return getValueAt(position);
        String name = searchAdapter.getItem(position);
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null)
                    break;
                if (items[i].getName().equals(name))
                    return items[i].getValue();
            }
        }
        return null;
    }

    public void setSearchController(BlockCache controller) {
        this.searchController = controller;
    }

    /**
     * Builds the cache key from the widget and selector: the query text goes into folderPath, and
     * sorting is requested. It then makes that key current and refreshes the cache. If the grid
     * name or title fails isNonZeroValue, it posts code 1 so the no-results row appears without a
     * request.
     */
    private void startSearch(Activity context, String queryText, BlockCache.LoadCallback callback) {
        String objectId = selectorView.widget.getGridName();
        String title = selectorView.widget.getGridTitle();

        if (!isNonZeroValue(objectId, title)) {
            resultsReady = false;
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            return;
        } 
        // The loading spinner replaces the content until the handler calls showContent.
        showLoading();

        if (getSearchController()== null) {
            setSearchController(new BlockCache(25, 20));
        }
        // Until initCallbacks has run there is no key provider, so no request can be built.
        if (requestFactory == null)
            return;
        BlockCache.CacheKey key = requestFactory.getKey();
        key.title = title;
        key.label = selectorView.selectorDef.getLabel();
        key.folderPath = queryText;
        key.viewKey = selectorView.widget.getGridTitle();
        key.sorted = true;
        getSearchController().setCurrentKey(key);
        getSearchController().refresh(
                MstrApplication.getInstance(), callback);

    }

    /**
     * True only when both strings are non-null and each contains a character other than '0'. For
     * example, ("12", "x") gives true, ("000", "Title") gives false, ("0A", "00") gives false, and
     * an empty object id gives false.
     */
    protected boolean isNonZeroValue(String objectId, String displayName) {
        if (objectId == null || displayName == null)
            return false;

        for (int i = 0; i < objectId.length(); i++) {
            char c = objectId.charAt(i);
            if (c != '0') {
                for (int j = 0; j < displayName.length(); j++) {
                    char ch = displayName.charAt(j);
                    if (ch != '0') {
                        return true;
                    }
                }
                return false;
            }
        }

        return false;

    }

    /**
     * Compares the current names with the selector's last applied selections, ignoring order.
     */
    public boolean hasSelectionChanged() {
        String[] array = new String[selectedNames.size()];
        array = selectedNames.toArray(array);
        return isSelectionDifferent(array, selectorView.getLastSelections());
    }

    /**
     * Dismisses only while attached; the state-loss variant still works after the activity has
     * saved its state.
     */
    public void dismissIfAttached() {
        if (getActivity() != null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Acts only when the selector's text is not visible, which is also the case that makes
     * multipleSelection false. It writes the choice into the field, passes it to the selector, and
     * closes the dialog.
     */
    private void commitSelection(int position) {
        if (!selectorView.selectorDef.isTextVisible()) {
            restoreSearchText();
            saveSelection(position);
            dismissIfAttached();
        }
    }

    /**
     * With the selector's text visible, the field shows the single chosen name, or SELECTED_COUNT
     * formatted with the count (3 selections give that string with 3). Otherwise it shows the
     * first name, so the list must hold at least one name. The local variable holds the names
     * list, not the values.
     */
    private void restoreSearchText() {
        ArrayList<String> selectedValues = selectedNames;
        String showText = "";
        if (selectorView.selectorDef.isTextVisible()) {
            if (selectedCount == 1) {
                showText = selectedValues.get(0);
            } else if (selectedCount > 1) {
                String counstString = this.getActivity().getString(R.string.SELECTED_COUNT);
                showText = String.format(counstString, selectedCount);
            }
        } else {
            showText = selectedValues.get(0);
        }
        searchView.setTextAndSearch(showText, false);
        searchView.requestFocus();
    }

    /**
     * Removes the queued search and marks results not ready, so the adapters stop reading the
     * cache until a new load arrives.
     */
    private void cancelPendingSearch() {
        handler.removeCallbacks(searchRunnable);
        resultsReady = false;
    }

    /**
     * Debounces typing: each change cancels the queued run and queues a new one 1000 ms later.
     * Typing "ab" and then "abc" within a second runs one search, which reads searchText when it
     * fires. Empty text cancels without queuing.
     */
    public void scheduleSearch(String text) {
        cancelPendingSearch();
        if (text.equals(""))
            return;
        handler.postDelayed(searchRunnable, 1000L);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setHistoryListener(HistoryListener listener) {
        this.historyListener = listener;
    }

    public void addToHistory(String query) {
        addHistoryEntry(query, historyQueries);
    }

    /**
     * Keeps queries unique, with the newest at the end. A repeated query moves to the end. A new
     * query is appended while there are fewer than 15; at 15 the oldest, at index 0, is dropped
     * first.
     */
    public void addHistoryEntry(String query, LinkedList<String> queries) {
        if (queries == null) {
            queries = new LinkedList<String>();
        }
        if (queries.contains(query)) {  //Just move the queryText to the end of the list
            queries.remove(query);
            queries.add(query);
        } else {
            if (queries.size() < 15) {
                queries.add(query);
            } else {        //Delete the first query and add the query as the last one of the list
                queries.remove(0);
                queries.add(query);
            }
        }
    }

    /**
     * Returns the first object whose value equals the key, or null; the key must be non-null, and
     * the caller checks this.
     */
    private static CellData findItemByKey(List<CellData> objects, String key) {
        for (CellData item : objects) {
            if (key.equals(item.getValue())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sends the selection to the selector only when it differs from the last applied one. Values
     * are joined with U+001E; in server search each value is followed by U+001F and its name. For
     * example, values v1, v2 and names A, B give v1 U+001F A U+001E v2 U+001F B. An empty
     * selection sends a fixed marker string instead.
     */
    private void saveSelection(int pos) {
        if (hasSelectionChanged()) {
            StringBuffer buffer = new StringBuffer();
            ArrayList<String> selectedValues = this.selectedValues;
            ArrayList<String> selectedNames = this.selectedNames;
            if (selectedValues != null && selectedValues.size() > 0) {
                for (int i = 0; i < selectedValues.size(); i++) {
                    buffer.append(selectedValues.get(i));
                    if (isServerSearchEnabled()) {
                        buffer.append("\u001f");
                        buffer.append(selectedNames.get(i));
                    }
                    if (i < selectedValues.size() - 1) {
                        buffer.append("\u001e");
                    }
                }
            } else {
                buffer.append("u;");
                buffer.append("\u001f");
                buffer.append("(All)");
            }
            
            this.selectorView.showPopup(this.selectorView.selectorDef,
                                        buffer.toString(), this.selectorView);
        }
    }

    /**
     * Bolds the query matches, colours and checks the row by its selected state, and shows the
     * check icon only in auto-search and selected-items modes.
     */
    private void updateRowViews(View rowView, String item, boolean selected) {
        int normalColor = Color.rgb(51, 51, 51);// Default TextColor
        int selectedColor = Color.rgb(43, 172, 254);
        int textColor = (selected ? selectedColor : normalColor);

        CheckedTextView rowText = (CheckedTextView) rowView.findViewById(R.id.ROW_TEXT);
        highlightMatch(rowText, item);
        rowText.setTextColor(textColor);
        rowText.setChecked(selected);

        ListShowMode listMode = searchView.getListShowMode();
        ImageView indicator = (ImageView) rowView.findViewById(R.id.ROW_ICON);
        FrameLayout indicatorWrapper = (FrameLayout) rowView.findViewById(R.id.ROW_CHECK_CONTAINER);
        // Empty rows, such as rows whose page has not loaded, hide the whole indicator area.
        if (item == null || item.equals("")) {
            indicatorWrapper.setVisibility(View.INVISIBLE);
        } else {
            indicatorWrapper.setVisibility(View.VISIBLE);
        }
        if (listMode == ListShowMode.AUTO_SEARCH || listMode == ListShowMode.SELECTED_ITEMS) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setSelected(selected);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    private void hideKeyboard() {
        Context locContext =  getActivity();
        if (locContext == null)
            return;
        InputMethodManager inputManager = (InputMethodManager)
                locContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getQueryTextView().getWindowToken(),
                0);
    }

    /**
     * Bolds every case-insensitive, non-overlapping match of the current query, except in history
     * mode. For example, the item "Banana" with the query "an" gets spans at 1–3 and 3–5; the next
     * search starts after each match.
     */
    private void highlightMatch(TextView rowText, String item) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(item);
        if (this.searchView.getListShowMode() != ListShowMode.HISTORY_QUERYS) {
            String queryString = searchView.getCurrentInputText();
            if (queryString != null && !queryString.equals("")) {
                String itemLowCaseStr = item.toLowerCase();
                String qStrLowCaseStr = queryString.toLowerCase();
                int startIndex = itemLowCaseStr.indexOf(qStrLowCaseStr, 0);
                while (startIndex != -1) {
                    ssb.setSpan(new StyleSpan(Typeface.BOLD),
                            startIndex,
                            startIndex + queryString.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    startIndex = itemLowCaseStr.indexOf(qStrLowCaseStr,
                            startIndex + queryString.length());
                }
            }
        }
        rowText.setText(ssb);
    }
    
    /**
     * Server search is chosen when the selector view reports that it uses an item list; most
     * branches between the cache and the local array depend on this.
     */
    public boolean isServerSearchEnabled() {
    	
    	return selectorView.usesItemList();
    }

    /**
     * Runs only for a live DocumentViewerActivity. It sets the refresh-document overlay type and
     * shows an alert whose button refreshes the document. Dismissing the alert hides the keyboard
     * and closes this dialog as well.
     */
    private void showDocumentRefreshDialog() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!(activity instanceof DocumentViewerActivity))
            return;
        Commander.setOverlayForDisableType(activity, Commander.DisableType.EnumDisableTypeRefreshDocument);
        DialogUtils.showAlertWithDismiss(activity,
                getString(R.string.REFRESH_DOCUMENT_MESSAGE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DocumentViewerActivity) activity).refreshDocument(false, true);
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideKeyboard();
                        dismiss();
                    }
                });
    }
    
    /**
     * Takes the row name from the adapter of the current mode and checks it against selectedNames,
     * so rows that share a name share a selected state. Empty rows count as not selected.
     */
    public boolean isItemSelected(int pos) {
    	
    	String item = null;
    	if (searchView.getListShowMode() != ListShowMode.SELECTED_ITEMS) {
            item = searchAdapter.getItem(pos);
        } else {
            item = selectedAdapter.getItem(pos);
        }
        
        if (item == null || item.equals(""))
            return false;
        
        boolean selected = selectedNames != null && selectedNames.size() > 0 && selectedNames.contains(item);
    	
    	return selected;
    }
    
    /**
     * Returns false when both arrays are null. Returns true when only one is null or the lengths
     * differ. Returns false when both are empty. Otherwise it compares sorted copies: ["b","a"]
     * against ["a","b"] gives false, and ["a","a"] against ["a","b"] gives true.
     */
    protected boolean isSelectionDifferent(String[] selections, String[] selectionsFromNowadays) {
        if ((selections == null || selectionsFromNowadays == null)
                || selections.length != selectionsFromNowadays.length) {
            if (selections == null && selectionsFromNowadays == null)
                return false;
            return true;
        }
        int len = selectionsFromNowadays.length;
        if (len == 0)
            return false;
        List<String> nowadaysList = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            nowadaysList.add(selectionsFromNowadays[i]);
        }
        List<String> selectionsList = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            selectionsList.add(selections[i]);
        }
        Collections.sort(selectionsList);
        Collections.sort(nowadaysList);
        return !selectionsList.equals(nowadaysList);
    }

    /**
     * Copies the lists to arrays, writes the objects to the widget's columns, and notifies the
     * listener. The manipulation flag is set on the selector even when no listener is registered.
     */
    public void confirmSelection() {
        if (selectionListener != null) {
            String[] selectedNames = this.selectedNames.toArray(new String[0]);
            String[] selectedValues = this.selectedValues.toArray(new String[0]);
            selectorView.widget.setColumns(this.selectedObjects);
            selectionListener.onSelectionConfirmed(selectedNames, selectedValues);
        }
        getSearchConfig().setManipulationFromDialogFlag(true);
    }

    protected class SearchListAdapter extends StringListAdapter {
        public SearchListAdapter(int resourceId, String[] array) {
            super(SearchDialogFragment.this.getActivity(), resourceId, array);
        }

        /**
         * In server search with results ready in auto-search mode, names come from the cache, and
         * an empty name triggers a page request for that row. Otherwise the adapter's own array is
         * used.
         */
        @Override
        public String getItem(int position) {
            if (isServerSearchEnabled() && resultsReady
                    && searchView.getListShowMode() == ListShowMode.AUTO_SEARCH) {
                String ret = getNameAt(position);
                if (ret == null || ret.equals(""))
                    loadPageIfNeeded(position);
                return ret;
            }
            return super.getItem(position);
        }

        /**
         * Reports the cache's total size in that case, so the list can scroll over rows whose
         * pages are not loaded yet; getItem fills them in as they are drawn.
         */
        @Override
        public int getCount() {
            if (isServerSearchEnabled() && searchView.getListShowMode() == ListShowMode.AUTO_SEARCH && resultsReady)
                return searchController.getTotalSize();
            return super.getCount();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            boolean isLargeScreen = MstrApplication.getInstance().isLargeScreen();
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.SEARCH_ITEM, viewGroup, false);
                view = rowView;
            }
            // While results are not ready in auto search, each row is a centred, non-clickable
            // message built from the adapter's array, such as the no-results text.
            if (searchView.getListShowMode() == ListShowMode.AUTO_SEARCH && !resultsReady) {
                TextView textView = new TextView(getActivity());
                textView.setGravity(Gravity.CENTER);
                String msg = this.getItem(position);
                textView.setText(msg);
                textView.setClickable(false);
                textView.setFocusable(true);
                return textView;
            }
            LinearLayout rowView;
            // A recycled view may be one of those message TextViews, so a proper row is inflated
            // instead.
            if (view instanceof LinearLayout) {
                rowView = (LinearLayout) view;
            } else {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = (LinearLayout) inflater.inflate(R.layout.SEARCH_ITEM, viewGroup, false);
            }
            String item = this.getItem(position);
            boolean selected = isItemSelected(position);

            // Large screens override the row height and the widths of the indicator and text areas
            // with dimension resources.
            if (isLargeScreen) {
                // set height of rowView
                ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
                layoutParams.height = (int) getResources()
                        .getDimension(R.dimen.ITEM_HEIGHT);
                rowView.setLayoutParams(layoutParams);

                // set width of icon
                View indicatorLayout = rowView.findViewById(R.id.ROW_INDICATOR);
                layoutParams = indicatorLayout.getLayoutParams();
                layoutParams.width = (int) getResources()
                        .getDimension(R.dimen.INDICATOR_WIDTH);
                indicatorLayout.setLayoutParams(layoutParams);

                // set width of text
                View contentLayout = rowView.findViewById(R.id.ROW_CONTENT);
                layoutParams = contentLayout.getLayoutParams();
                layoutParams.width = (int) getResources()
                        .getDimension(R.dimen.CONTENT_WIDTH);
                contentLayout.setLayoutParams(layoutParams);
            }
            updateRowViews(rowView, item, selected);
            return rowView;
        }
    }

    public void stopSearch() {
        cancelPendingSearch();
    }

    /**
     * Copies the list into an array; null or empty input leaves items null, which
     * refreshListForMode treats as no results.
     */
    public void setItems(ArrayList<CellData> items) {
        if (items != null && items.size() > 0) {
            this.items = new CellData[items.size()];
            for (int i = 0; i < items.size(); i++) {
                this.items[i] = items.get(i);
            }
        } else {
            this.items = null;
        }
    }

    public void updateSelectedCount() {
        if (selectedNames != null) {
            selectedCount = selectedNames.size();
        } else {
            this.selectedCount = 0;
        }
    }

    /**
     * Replaces the names in place, so references already held stay valid. It reloads
     * selectedObjects from the widget's columns, which requires setConfig to have run first, and
     * then updates the count.
     */
    public void setSelectedNames(String[] selectedNames) {
        if (this.selectedNames == null) {
            this.selectedNames = new ArrayList<String>();
        }
        this.selectedNames.clear();
        if (selectedNames != null && selectedNames.length > 0) {
            for (int i = 0; i < selectedNames.length; i++) {
                this.selectedNames.add(selectedNames[i]);
            }
        }
        if (this.selectedObjects == null) {
            this.selectedObjects = new ArrayList<CellData>();
        }
        this.selectedObjects.clear();
        this.selectedObjects.addAll(selectorView.widget.getColumns());
        updateSelectedCount();
    }

    /**
     * Replaces the values in place; it does not touch the count, which follows the names.
     */
    public void setSelectedValues(String[] selectedValues) {
        if (this.selectedValues == null) {
            this.selectedValues = new ArrayList<String>();
        }
        this.selectedValues.clear();
        if (selectedValues != null) {
            for (int i = 0; i < selectedValues.length; i++) {
                this.selectedValues.add(selectedValues[i]);
            }
        }
    }

    /**
     * Refills the existing list in place rather than replacing it.
     */
    public void setHistoryQueries(String[] queries) {
        if (historyQueries == null) {
            historyQueries = new LinkedList<String>();
        }
        this.historyQueries.clear();
        if (queries != null && queries.length > 0) {
            for (int i = 0; i < queries.length; i++) {
                historyQueries.add(queries[i]);
            }
        }
    }

    /**
     * Returns the widget's rows only for local search; server search returns null because its rows
     * live in the cache.
     */
    public ArrayList<CellData> getAutoSearchItems() {
        if (selectorView != null && !isServerSearchEnabled()) {
            return (ArrayList<CellData>) selectorView.widget.getRows();
        } else {
            return null;
        }
    }

    public String[] getConfigOptions() {
        if (selectorView != null && !isServerSearchEnabled()) {
            return selectorView.getOptions();
        } else {
            return null;
        }
    }

    public LinkedList<String> getHistoryQueries() {
        return historyQueries;
    }

    public GridSelectorView getSearchConfig() {
        return selectorView;
    }

    public String getSearchHint() {
        if (selectorView != null)
            return selectorView.getSearchHintText();
        else
            return "";
    }

    public CustSearchView getSearchView() {
        return this.searchView;
    }

    /**
     * Must run before the view is created. The selector's text-visible flag sets
     * multipleSelection, the same flag that commitSelection and restoreSearchText check.
     */
    public void setConfig(GridSelectorView selectorView) {
        this.selectorView = selectorView;
        multipleSelection = selectorView.selectorDef.isTextVisible();
    }

    /**
     * Slides the view in from one width to the right and hides the main list at once. The view
     * stays disabled while it moves. The call does nothing if the view is already visible.
     */
    public void slideInView(final View view) {
        if (view.getVisibility() == View.VISIBLE)
            return;
        Animation loAnimation = new TranslateAnimation(
                view.getWidth(), 0, 0, 0);
        loAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setEnabled(true);
                view.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                view.setEnabled(false);
            }
        });
        view.setVisibility(View.VISIBLE);
        mainListView.setVisibility(View.GONE);
        loAnimation.setDuration(getResources().getInteger(R.integer.ANIMATION_DURATION));
        loAnimation.setFillAfter(true);
        view.startAnimation(loAnimation);
    }

    /**
     * Slides the view out to the right while the query field is disabled. At the end it re-enables
     * the field and shows the keyboard. The view's GONE state and the main list's visibility are
     * applied as soon as the animation starts.
     */
    public void slideOutView(final View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        Animation loAnimation = new TranslateAnimation(
                0, view.getWidth(), 0, 0);
        loAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setEnabled(true);
                view.clearAnimation();
                searchView.getQueryTextView().setEnabled(true);
                final InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchView.getQueryTextView(), 0);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                searchView.getQueryTextView().setEnabled(false);
                view.setEnabled(false);
            }
        });
        loAnimation.setDuration(getResources().getInteger(R.integer.ANIMATION_DURATION));
        loAnimation.setFillAfter(true);
        view.startAnimation(loAnimation);
        view.setVisibility(View.GONE);
        mainListView.setVisibility(View.VISIBLE);
    }

    /**
     * With needRefresh false the arrays stay as they are and only the slide and redraw in
     * applyResults run. Local auto search turns items into names, or shows the no-results row and
     * returns early. Server auto search passes an empty array because names come from the cache.
     * Selected mode lists the names and snapshots the objects. History mode lists queries only
     * when historyReady is set.
     */
    public void refreshListForMode(ListShowMode mode, boolean needRefresh) {
        String[] searchResult = new String[0];
        if (needRefresh) {
            if (mode == ListShowMode.AUTO_SEARCH) {
                if (!isServerSearchEnabled()) {
                    if (items == null || items.length < 1) {
                        resultsReady = false;
                        String message = getActivity().getString(R.string.NO_RESULTS);
                        String[] msgArr = {message};
                        searchAdapter.setItems(msgArr);
                        searchAdapter.notifyDataSetChanged();
                        showContent(false);
                        return;
                    } else {
                        resultsReady = true;
                        searchResult = new String[items.length];
                        for (int i = 0; i < items.length; i++) {
                            String name = items[i].getName();
                            searchResult[i] = name;
                        }
                    }
                }
            } else if (mode == ListShowMode.SELECTED_ITEMS) {
                searchResult = selectedNames.toArray(new String[0]);
                displayedSelections.clear();
                displayedSelections.addAll(selectedObjects);
            } else if (mode == ListShowMode.HISTORY_QUERYS) {
                if (historyReady)
                    searchResult = historyQueries.toArray(new String[0]);
            }
        }
        applyResults(searchResult, needRefresh);
    }

    public void showLoading(){
        contentContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent(boolean hasResults){
        contentContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Gates the history list in refreshListForMode; while false, history mode shows an empty list.
     */
    boolean historyReady = false;

    void initCallbacks(){
        // Marks the search active and searches the latest typed text, not the text present when
        // the runnable was queued.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                searchActive = true;
                startSearch(getActivity(), searchText,resultCallback);
            }
        };
        // Builds a fresh key on each call. An all-zero object id, or an empty one, becomes
        // "(null)"; for example "0000" becomes "(null)" and "0A00" is kept.
        requestFactory = new BlockCache.KeyProvider() {
            @Override
            public BlockCache.CacheKey getKey() {
                BlockCache.CacheKey key = new BlockCache.CacheKey();
                String objectId = selectorView.widget.getGridName();
                boolean onlyZeros = true;
                for( int i = 0; i < objectId.length(); i++ ) {
                    char c = objectId.charAt(i);
                    if( c != '0' ) {
                        onlyZeros = false;
                    }
                }
                if (onlyZeros)
                    objectId = "(null)";
                key.objectId = objectId;
                // The filter expression is read only when the widget has a definition; otherwise
                // the key's filter stays null.
                key.filter = selectorView.widget.getDefinition() != null
                        ? selectorView.widget.getDefinition().getExpression()
                        : null;
                return key;
            }
        };
        // Marks results ready and redraws, then checks the cache's last response for a non-empty
        // "items" array. The finally block sends code 0 when items exist, or code 1 (and marks
        // results not ready) when they are missing, empty or unparsable.
        resultCallback = new BlockCache.LoadCallback() {
            @Override
            public void onLoaded(BlockCache cache) {
                if (!searchActive)
                    return;
                resultsReady = true;
                searchAdapter.notifyDataSetChanged();
                Message msg = new Message();
                String contents = cache.getLastResponse();
                boolean hasResults = false;
                try {
                    // parse
                    JSONObject jsonObject = JsonUtils.parseJsonObject(contents);
                    // get JSONArray
                    JSONArray itemsArray = jsonObject.optJSONArray("items");
                    if (itemsArray != null)
                        hasResults = itemsArray.length() > 0;
                } catch (JSONException e) {
                    AppLog.ignore(e);
                } finally {
                    if (hasResults)
                        msg.what = 0;
                    else{
                        msg.what = 1;
                        resultsReady = false;
                    }
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(String response, int errorCode) {
                if (!searchActive)
                    return;
                resultsReady = false;
                Message message = new Message();
                // this error code triggers the document refresh prompt
                message.what = errorCode == -2147468986 ? 2 : 1;
                handler.sendMessage(message);
            }
        };
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                cancelPendingSearch();
                saveSelection(-1);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (isServerSearchEnabled()) {
                    searchView.setFocusableInTouchMode(true);
                    searchText = newText;
                    scheduleSearch(newText);
                    if (newText.equals("")) {
                        showContent(true);
                    }
                }

                return false;

            }
        });
    }

    /**
     * Handles clicks on history, search result and selected item rows.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Announces the click to accessibility services before the row is handled.
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            // A history click puts the query in the field, moves the caret to its end and moves
            // that query to the end of the history.
            if (searchView.getListShowMode() == ListShowMode.HISTORY_QUERYS) {
                String queryString = historyQueries.get(position);
                searchView.getQueryTextView().setText(queryString);
                if (queryString != null)
                    searchView.getQueryTextView().setSelection(searchView.getQueryTextView().length());
                addToHistory(queryString); // Move the selected queryText to the end of the history list
            } else {
                if (selectedNames == null) {
                    selectedNames = new ArrayList<String>();
                }
                if (selectedObjects == null) {
                    selectedObjects = new ArrayList<CellData>();
                }

                String nameClicked = null;
                if (searchView.getListShowMode() != ListShowMode.SELECTED_ITEMS) {
                    nameClicked = searchAdapter.getItem(position);
                } else {
                    nameClicked = selectedAdapter.getItem(position);
                }
                // Empty rows, such as message rows or rows whose page has not loaded, ignore
                // clicks.
                if (nameClicked == null || nameClicked.equals("")) {
                    return;
                }

                if (searchView.getListShowMode() == ListShowMode.AUTO_SEARCH) {
                    // Without a backing object, for example in server search before the row's
                    // block is cached, the click is ignored.
                    CellData selectedObject = getItemAt(position);
                    if (selectedObject == null) {
                        return;
                    }
                    // Multiple selection toggles the row. Removal uses the row's name, value and
                    // object, and each list drops its first equal entry.
                    if (multipleSelection) {
                        boolean selected = isItemSelected(position);
                        if (!selected) {
                            selectedNames.add(searchAdapter.getItem(position));
                            selectedValues.add(getSelectionValueAt(position));
                            selectedObjects.add(selectedObject);
                        } else {
                            selectedNames.remove(searchAdapter.getItem(position));
                            selectedValues.remove(getSelectionValueAt(position));
                            selectedObjects.remove(selectedObject);
                        }
                        updateSelectedCount();
                        searchView.setListShowMode(ListShowMode.AUTO_SEARCH);
                    } else {
                        selectedNames.clear();
                        selectedValues.clear();
                        selectedObjects.clear();
                        selectedNames.add(searchAdapter.getItem(position));
                        selectedValues.add(getSelectionValueAt(position));
                        selectedObjects.add(selectedObject);
                        confirmSelection();
                    }
                    // Passing false keeps the adapter arrays and only redraws the rows with their
                    // new check state.
                    refreshListForMode(ListShowMode.AUTO_SEARCH, false);// Refresh the listView
                } else if (searchView.getListShowMode() == ListShowMode.SELECTED_ITEMS) {
                    // In selected-items mode the value comes from the name map and the object from
                    // the snapshot, so an unchecked row stays listed and can be checked again.
                    boolean selected = isItemSelected(position);
                    String name = selectedAdapter.getItem(position);
                    String value = nameToValueMap.get(name);
                    CellData object = null;
                    if (value != null) {
                        object = findItemByKey(displayedSelections, value);
                    }
                    if (selected) {
                        selectedNames.remove(name);
                        selectedValues.remove(value);
                        selectedObjects.remove(object);
                    } else {
                        selectedNames.add(name);
                        selectedValues.add(value);
                        selectedObjects.add(object);
                    }

                    updateSelectedCount();
                    searchView.setListShowMode(ListShowMode.SELECTED_ITEMS);
                    //Get the selected count when the search view is in the selected mode
                    String countString = String.format(getActivity().getString(R.string.SELECTED_COUNT), selectedCount);
                    searchView.setHint(countString);
                    refreshListForMode(ListShowMode.SELECTED_ITEMS, false);
                    // When the selector's text is visible, only exactly one remaining selection is
                    // confirmed at once; any other count returns before commitSelection.
                    if (!multipleSelection) {
                        if (selectedCount == 1) {
                            confirmSelection();// Single selection is confirmed right away
                        } else {
                            return;
                        }
                    }
                }
                // Closes the dialog only when the selector's text is not visible.
                commitSelection(position);
            }
        }
    };

    /**
     * In selected mode, rebuilds the name-to-value map from the index-aligned lists before
     * swapping the array; with duplicate names, the later value wins. The search view's switch
     * mode decides whether the selected list slides in or out. Both adapters are then redrawn.
     */
    public void applyResults(String[] results, boolean needRefresh) {
        if (needRefresh) {
            if (searchView.getListShowMode() == ListShowMode.SELECTED_ITEMS) {
                if (nameToValueMap == null)
                    nameToValueMap = new HashMap<String, String>();
                nameToValueMap.clear();
                if (selectedNames != null) {
                    for (int i = 0; i < selectedNames.size(); i++) {
                        nameToValueMap.put(selectedNames.get(i), selectedValues.get(i));
                    }
                }
                selectedAdapter.setItems(results);
            } else {
                searchAdapter.setItems(results);
            }
        }
        if (searchView.getListShowMode() != ListShowMode.SELECTED_ITEMS) {
            //If we start the search mode in the non-selected mode,don't do the slide out animation
            if (searchView.getSwitchMode() == CustSearchView.SwitchMode.FROM_SELECTED_MODE) {
                slideOutView(selectedListView);
            }
        } else {
            CustSearchView.SwitchMode switchMode = searchView.getSwitchMode();
            // Slides the selected list in when arriving from either auto-search or history mode.
            if (switchMode == CustSearchView.SwitchMode.FROM_AUTO_SEACH_MODE
                    || switchMode == CustSearchView.SwitchMode.FROM_HISTORY_MODE) {
                slideInView(selectedListView);
            }
        }
        searchAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }
}
