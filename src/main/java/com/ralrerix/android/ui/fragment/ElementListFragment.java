/*
 * Shows a two-page pager for choosing answer items: the first page is a searchable element list
 * with an optional barcode camera button and location view, and the second lists the items already
 * chosen, with the count in its tab title. The host must inject the controller, element source,
 * criteria and listeners through the setters before the view is created, because most code reads
 * those fields. Each tap on a row is checked against the minimum and maximum answer counts from
 * the element source, and the result goes to the validation listener. After that the adapters are
 * refreshed so both pages and the tab titles follow the controller's item list. A delayed timer is
 * created in onResume, restarted after each tap and cancelled in onPause, and when it fires it
 * reminds the user how many items are still needed.
 */
package com.ralrerix.android.ui.fragment;

import app.adapter.SearchAdapter;
import app.data.PermissionHelper;
import app.data.RestrictedAction;
import dialog.ConfirmDialogHelper;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;
import app.report.CellData;
import app.report.PromptFactory;
import com.ralrerix.android.R;
import toast.ToastMaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.controller.BaseSearchModel;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.ItemSearchModel;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.TabStripView;
import com.ralrerix.android.ui.view.UniformTabLayoutBase;
import com.ralrerix.android.ui.view.dynamiclist.SearchBarView;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElementListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ViewPager.OnPageChangeListener {

    /**
     * Page positions shared by the pager adapter and the tab logic: position 0 is built by
     * createListPage and position 1 by createBasicListView.
     */
    private static int firstTabIndex = 0;
    private static int secondTabIndex = 1;
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper; it only
     * debounces queryRunnable.
     */
    private Handler handler;
    /**
     * Nearly every method null-checks this; with no controller there is no loading, no camera
     * button, no location view, and both pages report zero items.
     */
    private ItemSearchModel controller;
    /**
     * Key passed to the barcode scanner; launchBarcodeScanner does nothing while this is null.
     */
    private BlockCache.KeyProvider searchCriteria;
    private BaseSearchModel.Listener<CellData> selectionListener;
    private DataItem elementSource;
    private TabPagerAdapter pagerAdapter;
    private SimpleViewPager viewPager;
    private UniformItemTabLayout tabLayout;
    private DataItem.PromptValidationListener sourceListener;
    private BaseAdapter tabListAdapter;
    private SearchAdapter listAdapter;
    private ToastMaker toaster;
    private ListView listView;
    private View searchView;
    private LinearLayout searchContainer;
    private View progressView;
    private ImageView cameraButton;
    private SimpleGeoView geoView;
    private LinearLayout geoContainer;
    /**
     * Handed to the controller as its text searcher in onCreateView, so it must be set before the
     * view is created.
     */
    private BlockCache.KeyProvider pendingCriteria;
    private String title;
    /**
     * Action bar title captured in onAttach before it is replaced, and put back in onDetach.
     */
    private String savedTitle;
    private SimpleGeoView.AddressLookupTask.AddressType addressType;
    /**
     * Null outside the resumed state and after the timer's task has run, which is why restart and
     * cancel check for null first.
     */
    private PromptSummaryHelper.DelayedTimer countdownTimer;
    private IntentHandler transactionHandler;
    /**
     * Reads the current text from whichever widget type was built and runs performSearch; posted
     * with a delay by the text-change listener.
     */
    private Runnable queryRunnable;

    public ElementListFragment() {
        this.handler = new Handler();
    }

    private void cancelCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
    }

    /**
     * Runs from the pager adapter's data set observer. With no chosen items the pager jumps back
     * to the search page and swiping is locked, so the user cannot open an empty second page.
     */
    private void updateTabState() {
        this.updateTabTitles();
        if (this.isDataEmpty()) {
            this.viewPager.setCurrentItem(0);
            this.viewPager.setSwipeEnabled(false);
        } else {
            this.viewPager.setSwipeEnabled(true);
        }

    }

    /**
     * For a SearchView the second argument is false, so setting the text does not submit it.
     */
    private void setSearchQuery(CharSequence text) {
        if (this.searchView != null) {
            if (this.searchView instanceof SearchView) {
                ((SearchView)this.searchView).setQuery(text, false);
            } else if (this.searchView instanceof SearchBarView) {
                ((SearchBarView)this.searchView).setQuery(text);
            }

        }
    }

    /**
     * Focus is cleared before the location row is hidden so no hidden widget keeps the keyboard.
     */
    private void updateSearchVisibility() {
        if (!this.isSearchEnabled()) {
            if (this.searchView != null) {
                this.searchView.clearFocus();
            }

            this.geoContainer.setVisibility(View.GONE);
        } else {
            this.geoContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any tab whose text already equals the first page title is left alone, and each other tab
     * gets the count title. For example, with three chosen items tab 1 shows the count format
     * filled with 3 and is enabled; with none it is disabled.
     */
    private void updateTabTitles() {
        TabPagerAdapter adapter = (TabPagerAdapter)this.viewPager.getAdapter();

        for (int i = 0; i < this.tabLayout.getTabStrip().getChildCount(); ++i) {
            View tabTitleView = this.tabLayout.getTabStrip().getChildAt(i);
            TextView titleView = (TextView)tabTitleView.findViewById(R.id.tabTitleId);
            if (titleView != null && !titleView.getText().toString().equals(adapter.getPageTitle(firstTabIndex))) {
                titleView.setText(adapter.getPageTitle(secondTabIndex));
                titleView.setEnabled(!this.isDataEmpty());
            }
        }

    }

    /**
     * Wraps the whole hint in one StyleSpan; the caller passes 2, which is the platform's italic
     * style. A null hint gives null.
     */
    private Spannable createHighlightedText(CharSequence queryHint, int style) {
        if (queryHint == null) {
            return null;
        } else {
            Spannable hint = Spannable.Factory.getInstance().newSpannable(queryHint);
            hint.setSpan(new StyleSpan(style), 0, queryHint.length(), 0);
            return hint;
        }
    }

    /**
     * Prefers the controller's chosen items and falls back to the answer items of an
     * ElementSourceImpl source; with neither, the count is 0.
     */
    private int getItemCount() {
        int count = 0;
        if (this.controller != null) {
            count = this.controller.getItems().size();
        } else if (this.elementSource != null && this.elementSource instanceof ElementSourceImpl) {
            count = ((ElementSourceImpl)this.elementSource).getAnswerItems().size();
        }

        return count;
    }

    /**
     * Returns null for any widget that is neither a SearchView nor a SearchBarView.
     */
    private String getQueryText(View searchView) {
        return searchView instanceof SearchView ? ((SearchView)searchView).getQuery().toString() : (searchView instanceof SearchBarView ? ((SearchBarView)searchView).getQuery().toString() : null);
    }

    /**
     * The camera button needs a controller that is both loadable and filtered.
     */
    private boolean isBarcodeEnabled() {
        return this.controller != null && this.controller.isLoadable() && this.controller.isFiltered();
    }

    private boolean isGeoEnabled() {
        return this.controller != null && this.controller.isGeoEnabled();
    }

    /**
     * Governs whether the location row is shown at all; a controller that is either loadable or
     * geo-enabled qualifies.
     */
    private boolean isSearchEnabled() {
        return this.controller != null && (this.controller.isLoadable() || this.controller.isGeoEnabled());
    }

    /**
     * Builds page 0. The list adapter must exist before bindViews, and loading comes last because
     * loadElements toggles listView and progressView, which are only found here.
     */
    private View createListPage(Context context, ViewGroup container) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.listPageLayout, container, false);
        this.progressView = rootView.findViewById(R.id.progressViewId);
        this.listView = (ListView)rootView.findViewById(R.id.listViewId);
        this.listAdapter = new SearchAdapter(this.getActivity(), this.controller);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(this);
        this.bindViews(rootView);
        if (this.shouldAutoLoad()) {
            this.loadElements();
        }

        return rootView;
    }

    /**
     * Without barcode support the button keeps whatever visibility the layout gave it and gets no
     * click listener.
     */
    private void setupCameraButton() {
        if (this.cameraButton != null && this.isBarcodeEnabled()) {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.cameraButton.setOnClickListener(this);
        }

    }

    /**
     * Only the SearchBarView widget receives the italic location hint; a SearchView is left to
     * setupSearchView.
     */
    private void setupGeoSearchHint(SearchView.OnQueryTextListener listener) {
        if (this.searchView != null) {
            if (this.searchView instanceof SearchBarView) {
                SearchBarView searchBar = (SearchBarView)this.searchView;
                searchBar.setQueryHint(this.createHighlightedText(this.getString(R.string.geoSearchHint), 2));
                searchBar.setOnQueryTextListener(listener);
            }

        }
    }

    /**
     * The SearchView is kept expanded and unfocused. In local search mode, focusing it opens the
     * soft keyboard: the "input_method" service is the InputMethodManager, and flag 1 is
     * SHOW_IMPLICIT.
     */
    private void setupSearchView(SearchView.OnQueryTextListener listener) {
        if (this.searchView != null) {
            if (this.searchView instanceof SearchView) {
                SearchView searchBar = (SearchView)this.searchView;
                searchBar.setIconifiedByDefault(false);
                searchBar.clearFocus();
                searchBar.setQueryHint(this.getString(R.string.searchHint));
                searchBar.setOnQueryTextListener(listener);
                if (this.isLocalSearch()) {
                    searchBar.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                InputMethodManager inputMgr = (InputMethodManager)ElementListFragment.this.getActivity().getSystemService("input_method");
                                inputMgr.showSoftInput(view.findFocus(), 1);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * With a SearchView the location view itself takes clicks; otherwise the whole container does.
     * Address changes are routed to showGeoAddress, which may fill the search text.
     */
    private void setupGeoView() {
        if (this.geoView != null && this.isGeoEnabled()) {
            this.geoView.setVisibility(View.VISIBLE);
            this.geoView.setAddressType(this.addressType);
            this.geoView.setForceReturnValidAddress(true);
            if (this.usesSearchView()) {
                this.geoView.setOnClickListener(this);
            } else {
                this.geoContainer.setOnClickListener(this);
            }

            this.geoView.setOnAddressChangedCallback(new SimpleGeoView.AddressChangedCallback() {
                @Override
                public void onAddressChanged(double latitude, double longitude, String address, SimpleGeoView.LocationPriority priority) {
                    ElementListFragment.this.showGeoAddress(latitude, longitude, address, priority);
                }
            });
        }

    }

    /**
     * The task reminds the user only while fewer than the minimum are chosen: minimum 3 with 1
     * item gives remain 2 and a message with 2. It then clears the field, so later resetCountdown
     * calls do nothing until the next onResume.
     */
    private void createCountdown() {
        this.countdownTimer = new PromptSummaryHelper.DelayedTimer(3000, new PromptSummaryHelper.TimedTask() {
            @Override
            public void execute() {
                int remain = ElementListFragment.this.getMinCount() - ElementListFragment.this.getItemCount();
                if (remain > 0) {
                    PromptSummaryHelper.showNumberMessageOnly(ElementListFragment.this.getActivity(), ElementListFragment.this.viewPager, ElementListFragment.this.toaster, remain);
                }

                ElementListFragment.this.countdownTimer = null;
            }
        });
    }

    /**
     * Must run on the freshly inflated list page; each setup call depends on the views found just
     * above.
     */
    private void bindViews(View rootView) {
        this.geoContainer = (LinearLayout)rootView.findViewById(R.id.geoContainerId);
        this.searchContainer = (LinearLayout)rootView.findViewById(R.id.searchContainerId);
        this.cameraButton = (ImageView)rootView.findViewById(R.id.cameraButtonId);
        this.geoView = (SimpleGeoView)rootView.findViewById(R.id.geoViewId);
        this.setupCameraButton();
        this.setupGeoView();
        this.setupSearchListeners();
    }

    /**
     * The search widget is created first, so searchView is set before the null check. Typing
     * stores the query and schedules a search; submitting cancels any pending one and searches at
     * once. Both handlers return false so the widget's default handling also runs.
     */
    private void setupSearchListeners() {
        this.createSearchWidget();
        if (this.geoContainer != null && this.searchView != null) {
            this.queryRunnable = new Runnable() {
                @Override
                public void run() {
                    // Stays empty if the widget is neither known type, so performSearch still gets
                    // a non-null string.
                    String query = "";
                    if (ElementListFragment.this.searchView instanceof SearchBarView) {
                        query = ((SearchBarView)ElementListFragment.this.searchView).getQuery().toString();
                    } else if (ElementListFragment.this.searchView instanceof SearchView) {
                        query = ((SearchView)ElementListFragment.this.searchView).getQuery().toString();
                    }

                    ElementListFragment.this.performSearch(query);
                }
            };
            SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    if (ElementListFragment.this.controller == null) {
                        return false;
                    } else {
                        // The controller gets the raw text at once, even though the search itself
                        // waits for the debounce.
                        ElementListFragment.this.controller.setQuery(query);
                        // run the search once typing has paused for a second
                        ElementListFragment.this.handler.removeCallbacks(ElementListFragment.this.queryRunnable);
                        ElementListFragment.this.handler.postDelayed(ElementListFragment.this.queryRunnable, 1000L);
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (ElementListFragment.this.controller == null) {
                        return false;
                    } else {
                        ElementListFragment.this.controller.setQuery(query);
                        ElementListFragment.this.handler.removeCallbacks(ElementListFragment.this.queryRunnable);
                        // Submission searches with the widget's own text instead of the listener
                        // argument.
                        ElementListFragment.this.performSearch(ElementListFragment.this.getQueryText(ElementListFragment.this.searchView));
                        return false;
                    }
                }
            };
            if (!this.usesSearchView()) {
                this.setupGeoSearchHint(queryListener);
            } else {
                this.setupSearchView(queryListener);
            }

            // Puts the controller's earlier query back into the new widget, or an empty string
            // when it has none.
            String query = ElementListFragment.this.controller != null && ElementListFragment.this.controller.getQuery() != null ? ElementListFragment.this.controller.getQuery() : "";
            this.setSearchQuery(query);
            this.updateSearchVisibility();
        }

    }

    /**
     * Builds page 1 over the same controller, with search results hidden so it lists only chosen
     * items; it sets no scroll listener and does not use the container.
     */
    private View createBasicListView(Context context, ViewGroup container) {
        ListView listView = new ListView(context);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        this.tabListAdapter = new SearchAdapter(this.getActivity(), this.controller);
        SearchAdapter adapter = (SearchAdapter)this.tabListAdapter;
        adapter.setShowSearchResults(false);
        listView.setAdapter(this.tabListAdapter);
        return listView;
    }

    /**
     * The observer is registered before the final notifyDataSetChanged, so that notification
     * already runs updateTabState on the tabs that setViewPager created. The selected indicator
     * uses RGB 43, 172, 254.
     */
    private View createPagerView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.pagerLayout, container, false);
        this.viewPager = (SimpleViewPager)rootView.findViewById(R.id.viewPagerId);
        this.tabLayout = (UniformItemTabLayout)rootView.findViewById(R.id.tabLayoutId);
        this.pagerAdapter = new TabPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setSwipeEnabled(!this.isDataEmpty());
        this.pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ElementListFragment.this.updateTabState();
            }
        });
        this.tabLayout.setSelectedIndicatorColors(Color.rgb(43, 172, 254));
        this.tabLayout.setCustomTabView(R.layout.tabItemLayout, R.id.tabTitleId);
        this.tabLayout.setViewPager(this.viewPager);
        this.tabLayout.setOnPageChangeListener(this);
        this.pagerAdapter.notifyDataSetChanged();

        return rootView;
    }

    /**
     * A finishing activity, or one being recreated for a configuration change, counts as not
     * alive, so title changes are skipped.
     */
    private boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isChangingConfigurations();
    }

    /**
     * A missing controller or a null list counts as empty, same as a list with no items.
     */
    private boolean isDataEmpty() {
        return this.controller == null || this.controller.getItems() == null || this.controller.getItems().size() == 0;
    }

    private boolean isLocalSearch() {
        return this.controller != null ? this.controller.isLocalSearch() : false;
    }

    private boolean usesSearchView() {
        return this.controller != null && this.controller.isLoadable();
    }

    /**
     * Hides the list behind the progress view and refreshes the controller's result pager. The
     * BlockCache is created once, keyed by the text searcher's key, and reused on later loads. The
     * callbacks may arrive off the UI thread, so each posts its view work through runOnUiThread
     * and is skipped once the fragment has no activity.
     */
    private void loadElements() {
        if (this.controller != null) {
            this.listView.setVisibility(View.INVISIBLE);
            this.progressView.setVisibility(View.VISIBLE);
            if (this.controller.getResultPager() == null) {
                BlockCache blockCache = new BlockCache(25, 20);
                blockCache.setCurrentKey(this.controller.getTextSearcher().getKey());
                this.controller.setResultPager(blockCache);
            }

            BlockCache.LoadCallback callback = new BlockCache.LoadCallback() {
                @Override
                public void onLoaded(BlockCache cache) {
                    if (ElementListFragment.this.getActivity() != null) {
                        ElementListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ElementListFragment.this.listView.setVisibility(View.VISIBLE);
                                ElementListFragment.this.progressView.setVisibility(View.INVISIBLE);
                                ElementListFragment.this.listAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                }

                @Override
                public void onError(String error, int code) {
                    if (ElementListFragment.this.getActivity() != null) {
                        ElementListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ElementListFragment.this.listView.setVisibility(View.VISIBLE);
                                ElementListFragment.this.progressView.setVisibility(View.INVISIBLE);
                                // Errors reach the user only when the host activity implements
                                // PromptCallback; otherwise the list simply reappears.
                                if (ElementListFragment.this.getActivity() instanceof PromptSummaryHelper.PromptCallback) {
                                    ((PromptSummaryHelper.PromptCallback)ElementListFragment.this.getActivity()).onStatusText(error);
                                }

                            }
                        });
                    }

                }
            };
            this.controller.getResultPager().refreshBlocks((MstrApplication)this.getActivity().getApplication(), callback);
        }

    }

    /**
     * The widget fills the container's width (-1 is MATCH_PARENT) and wraps its height (-2 is
     * WRAP_CONTENT).
     */
    private void createSearchWidget() {
        if (this.usesSearchView()) {
            this.searchView = new SearchView(this.getActivity());
        } else {
            this.searchView = new SearchBarView(this.getActivity());
        }

        this.searchContainer.addView(this.searchView, new ViewGroup.LayoutParams(-1, -2));
    }

    private boolean shouldAutoLoad() {
        // Auto-loading happens only for a loadable list and never for local search, which waits
        // for a query.
        return this.controller != null && this.controller.isLoadable() && !this.isLocalSearch();
    }

    /**
     * Reports the element source together with the validity flag; without a listener nothing is
     * sent.
     */
    private void notifySelectionChanged(boolean isValid) {
        if (this.sourceListener != null) {
            this.sourceListener.notifyChanged(this.elementSource, isValid);
        }

    }

    /**
     * The untrimmed text goes to the controller, and the trimmed text drives the icon. An empty
     * query resets the location icon; a new query that the adapter classes as a location search
     * marks the icon as found.
     */
    private void performSearch(String query) {
        if (query != null && this.controller != null) {
            this.controller.setQuery(query);
            query = query.trim();
            if (query.isEmpty() && this.geoView != null) {
                this.geoView.setIconState(SimpleGeoView.GeoIcon.GEO_ICON_DEFAULT);
            }

            // The mode check is skipped when the query equals the last searched query, so the icon is
            // only updated for a new query.
            if (this.controller.getDisplayQuery() == null || !query.equals(this.controller.getDisplayQuery())) {
                SearchAdapter.SearchMode mode = this.listAdapter.getSearchMode(query);
                if (mode == SearchAdapter.SearchMode.SEARCH_GEO && this.geoView != null) {
                    this.geoView.setIconState(SimpleGeoView.GeoIcon.GEO_ICON_FOUND);
                }
            }

        }
    }

    /**
     * Only a high-priority fix with an address fills the search box, wrapped in single quotes:
     * "Oak Road" becomes 'Oak Road'.
     */
    private void showGeoAddress(double latitude, double longitude, String address, SimpleGeoView.LocationPriority priority) {
        if (priority == SimpleGeoView.LocationPriority.LOCATION_PRIORITY_HIGH && address != null) {
            String queryText = String.format("'%s'", address);
            this.setSearchQuery(queryText);
        }

    }

    /**
     * Toggles locating on the location view; both the view click and the container click end here.
     */
    private void resetGeoView() {
        if (this.geoView != null) {
            this.geoView.toggleLocating();
        }

    }

    private void onGeoClicked() {
        this.resetGeoView();
    }

    private void onLocationClearClicked() {
        this.resetGeoView();
    }

    /**
     * Asks the host activity, not the fragment, to start the scanner with request code 16, after
     * giving a DocumentViewerActivity host this fragment's transaction handler to process the
     * result. It sends the title, continuous-scan mode, a first block at 1 of 25 items, the search
     * key and the answer limit.
     */
    private void launchBarcodeScanner() {
        if (this.searchCriteria != null) {
            Intent intent = new Intent(this.getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("tittle", this.title);
            intent.putExtra("continuousscan", true);
            intent.putExtra("blockbegin", 1);
            intent.putExtra("blockcount", 25);
            intent.putExtra("searchcriteria", this.searchCriteria.getKey());
            intent.putExtra("maxAnswerCount", this.getMaxAnswerCount());
            // A list held locally is matched against: a scan must give one of its raw elements.
            if (this.controller != null && this.controller.isLocalSearch()) {
                intent.putExtra("willmatch", true);
                if (this.controller.getRawResults() != null) {
                    intent.putExtra("matchelements", this.controller.getRawResults().toString());
                }
            }

            Activity activity = this.getActivity();
            if (activity instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity)activity).setResultHandler(this.getTransactionHandler());
            }

            activity.startActivityForResult(intent, 16);
        }

    }

    private void resetCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.restart();
        }

    }

    /**
     * All entries are parsed before the controller's list is touched, so a JSONException leaves
     * the items unchanged and only sends its message to the callback. A single-answer limit
     * replaces existing items, duplicates are skipped, and adding stops at the limit with a
     * message. For example, with maximum 2, existing [A] and parsed [A, B, C]: A is skipped, B is
     * added, and C triggers the message.
     */
    public void loadElementsFromJson(ItemSearchModel controller, String json, PromptSummaryHelper.PromptCallback callback) {
        try {
            JSONArray answersList = new JSONArray(json);
            ArrayList<CellData> itemsList = new ArrayList<>();

            for (int currentIndex = 0; currentIndex < answersList.length(); ++currentIndex) {
                String jsonData = answersList.getString(currentIndex);
                // Each array entry is read as a string and parsed again into an object; entries
                // the factory cannot turn into an item give null and are dropped.
                CellData item = PromptFactory.getInstance().createItem(new JSONObject(jsonData));
                if (item != null) {
                    itemsList.add(item);
                }
            }

            List<CellData> items = controller.getItems();
            int maxAnserCount = this.getMaxAnswerCount();
            if (itemsList.size() > 0 && maxAnserCount == 1) {
                items.clear();
            }

            for (CellData item : itemsList) {
                if (!items.contains(item)) {
                    if (items.size() < maxAnserCount) {
                        items.add(item);
                    } else {
                        PromptSummaryHelper.showNumberMessage(this.getActivity(), this.viewPager, this.toaster, maxAnserCount);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            callback.onStatusText(e.getMessage());
        }

    }

    public IntentHandler getTransactionHandler() {
        return this.transactionHandler;
    }

    /**
     * Without an ElementSourceImpl source there is no upper limit, shown as Integer.MAX_VALUE.
     */
    public int getMaxAnswerCount() {
        return this.elementSource != null && this.elementSource instanceof ElementSourceImpl ? ((ElementSourceImpl)this.elementSource).getMaxAnswers() : Integer.MAX_VALUE;
    }

    /**
     * A required source needs at least one answer: minimum 0 becomes 1, while minimum 3 stays 3.
     */
    public int getMinCount() {
        int minCount = 0;
        if (this.elementSource != null && this.elementSource instanceof ElementSourceImpl) {
            minCount = ((ElementSourceImpl)this.elementSource).getMinAnswers();
        }

        if (this.elementSource != null && this.elementSource.isRequired()) {
            minCount = Math.max(1, minCount);
        }

        return minCount;
    }

    /**
     * Replaces the viewer's action bar title with this fragment's title, keeping the old one for
     * onDetach, and rebuilds the options menu to match.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.isActivityAlive(activity)) {
            if (activity instanceof DocumentViewerActivity) {
                MstrBaseActivity dvActivity = (DocumentViewerActivity)activity;
                this.savedTitle = dvActivity.getActionBarTitle();
                dvActivity.setActionBarTitle(this.title);
                activity.invalidateOptionsMenu();
            }

        }
    }

    /**
     * Needs the view to exist, since all three adapters are dereferenced. It shows the
     * chosen-items page when there is any, then reports validity as min ≤ count ≤ max: min 1, max
     * 3 and count 0 gives false.
     */
    public void refreshAll() {
        this.listAdapter.notifyDataSetChanged();
        this.tabListAdapter.notifyDataSetChanged();
        this.pagerAdapter.notifyDataSetChanged();
        if (!this.isDataEmpty()) {
            this.viewPager.setCurrentItem(secondTabIndex);
        }

        int count = this.getItemCount();
        int max = this.getMaxAnswerCount();
        int min = this.getMinCount();
        boolean validSelection = count >= min && count <= max;
        this.notifySelectionChanged(validSelection);
    }

    /**
     * The pager is built first, and then the controller gets its text searcher and a result
     * listener. That listener only refreshes the list adapter, and it reports errors only to a
     * PromptCallback activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = this.createPagerView(inflater, container);
        if (this.controller != null) {
            this.controller.setTextSearcher(this.pendingCriteria);
            this.controller.setResultListener(new BlockCache.LoadCallback() {
                @Override
                public void onLoaded(BlockCache cache) {
                    if (ElementListFragment.this.getActivity() != null) {
                        ElementListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ElementListFragment.this.listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onError(String error, int code) {
                    if (ElementListFragment.this.getActivity() instanceof PromptSummaryHelper.PromptCallback) {
                        ((PromptSummaryHelper.PromptCallback)ElementListFragment.this.getActivity()).onStatusText(error);
                    }

                }
            });
        }

        // A true result from the required-answer check is reported at once as an invalid
        // selection.
        boolean isInvalid = PromptSummaryHelper.validateRequired(this.elementSource, this.getActivity(), this.viewPager, this.toaster);
        if (isInvalid) {
            this.notifySelectionChanged(false);
        }

        return rootView;
    }

    /**
     * Releases the location view when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.cancelGeoRequests();
    }

    /**
     * The saved title is put back only on non-large screens and only while the activity is still
     * alive; a dead activity returns before the focus is cleared.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (MstrApplication.getInstance() != null && !MstrApplication.getInstance().isLargeScreen()) {
            Activity activity = this.getActivity();
            if (!this.isActivityAlive(activity)) {
                return;
            }

            if (activity instanceof DocumentViewerActivity) {
                DocumentViewerActivity dvActivity = (DocumentViewerActivity)activity;
                dvActivity.setActionBarTitle(this.savedTitle);
                activity.invalidateOptionsMenu();
            }
        }

        if (this.searchView != null) {
            this.searchView.clearFocus();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Returning to the search page in local search mode with a SearchView asks for focus. The
     * request is posted so it runs after the page change, and the focus listener then opens the
     * keyboard.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == firstTabIndex && this.isLocalSearch() && this.usesSearchView() && this.searchView.isFocusable()) {
            this.searchView.post(new Runnable() {
                @Override
                public void run() {
                    ElementListFragment.this.searchView.requestFocus();
                }
            });
        }

    }

    /**
     * Any state other than 0 (SCROLL_STATE_IDLE), meaning dragging or settling, drops the search
     * focus.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != 0 && this.searchView != null) {
            this.searchView.clearFocus();
        }

    }

    /**
     * The reminder timer exists only while resumed; it is cancelled here and recreated in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.cancelCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.createCountdown();
    }

    /**
     * The camera needs the app restriction check to pass first, then the runtime CAMERA
     * permission, requested with code 100. The callback is also registered with a base activity so
     * the permission result can reach it. A denial shows a rationale dialog whose confirm action
     * opens the app settings.
     */
    @Override
    public void onClick(View view) {
        if (this.cameraButton == view) {
            if (!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.CameraAccess)) {
                // Duration 0 is the short toast length.
                ToastMaker.makeText(this.getActivity(), R.string.cameraErrorMessage, 0).show();
                return;
            }

            final Activity activity = this.getActivity();
            if (activity == null) {
                return;
            }

            PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    ElementListFragment.this.launchBarcodeScanner();
                }

                @Override
                public void onPermissionDenied() {
                    ConfirmDialogHelper.showConfirmDialog(activity, null, new ConfirmDialogHelper.DialogCallback() {
                        @Override
                        public void onConfirm(AlertDialog dialog) {
                            PermissionHelper.openAppSettings(activity);
                        }
                    }, ElementListFragment.this.getResources().getString(R.string.cameraPermissionRationale));
                }
            };
            if (activity instanceof MstrBaseActivity) {
                MstrBaseActivity mstrBaseActivity = (MstrBaseActivity)activity;
                mstrBaseActivity.setPermissionGrantListener(callback);
            }

            PermissionHelper.requestPermission(activity, "android.permission.CAMERA", 100, callback);
        } else if (this.geoView == view) {
            this.onGeoClicked();
        } else if (this.geoContainer == view) {
            this.onLocationClearClicked();
        }

    }

    /**
     * Rows without the searchItemText view are ignored. A checked row is handled as a removal, and
     * a row that would drop the count below the minimum reports invalid: minimum 2 with 2 items
     * gives 2 < 3. An unchecked row is handled as an addition. With a single-answer limit it tells
     * the listener selection is finished; at or over a larger limit it shows the limit message,
     * restarts the timer and stops before the item is passed on.
     */
    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CellData item = (CellData)parent.getItemAtPosition(position);
        CheckedTextView checkedTextView = (CheckedTextView)view.findViewById(R.id.searchItemText);
        if (checkedTextView != null) {
            int itemCount = this.getItemCount();
            int minCount = this.getMinCount();
            boolean errorCheck = false;
            boolean elementState = checkedTextView.isChecked();
            int maxCount;
            if (elementState) {
                if (itemCount < minCount + 1) {
                    this.notifySelectionChanged(false);
                }
            } else {
                maxCount = this.getMaxAnswerCount();
                if (maxCount == 1) {
                    if(null != selectionListener){
                        this.selectionListener.onFinished();
                    }
                } else if (itemCount >= maxCount) {
                    errorCheck = true;
                }

                // Adding reaches the minimum when the current count is at least one below it:
                // minimum 3 with 2 items reports valid.
                if (itemCount >= minCount - 1) {
                    this.notifySelectionChanged(true);
                }

                if (errorCheck) {
                    PromptSummaryHelper.showNumberMessage(this.getActivity(), this.viewPager, this.toaster, maxCount);
                    this.resetCountdown();
                    return;
                }
            }

            // Afterwards the search focus is dropped, all adapters are refreshed so both pages and
            // the tab count follow, and the reminder timer restarts.
            if(null != selectionListener){
                this.selectionListener.onItemSelected(item, position, checkedTextView.isChecked());
            }


            if (this.searchView != null) {
                this.searchView.clearFocus();
            }

            this.pagerAdapter.notifyDataSetChanged();
            this.listAdapter.notifyDataSetChanged();
            if (this.tabListAdapter != null) {
                this.tabListAdapter.notifyDataSetChanged();
            }

            this.resetCountdown();
        }

    }

    /**
     * State 1 is SCROLL_STATE_TOUCH_SCROLL, so a finger scroll of the list hides the keyboard by
     * clearing the search focus.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == 1 && this.searchView != null) {
            this.searchView.clearFocus();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Also called from onDestroy; it does nothing when no location view was bound.
     */
    public void cancelGeoRequests() {
        if (this.geoView != null) {
            this.geoView.release();
        }

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAddressType(SimpleGeoView.AddressLookupTask.AddressType addressType) {
        this.addressType = addressType;
    }

    public void setSearchCriteria(BlockCache.KeyProvider searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void setController(ItemSearchModel controller) {
        this.controller = controller;
    }

    public void setPendingCriteria(BlockCache.KeyProvider pendingCriteria) {
        this.pendingCriteria = pendingCriteria;
    }

    public void setTransactionHandler(IntentHandler transactionHandler) {
        this.transactionHandler = transactionHandler;
    }

    public void setSelectionListener(BaseSearchModel.Listener<CellData> listener) {
        this.selectionListener = listener;
    }

    public void setElementSource(DataItem elementSource) {
        this.elementSource = elementSource;
    }

    public void setSourceListener(DataItem.PromptValidationListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    /**
     * Tab layout that exposes its strip so the fragment can rewrite tab titles.
     */
    public static class UniformItemTabLayout extends UniformTabLayoutBase {
        public UniformItemTabLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        // give every tab an equal share of the strip's width
        @Override
        protected void updateTabViews() {
            super.updateTabViews();

            for (int i = 0; i < this.tabStrip.getChildCount(); ++i) {
                View child = this.tabStrip.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
                lp.width = 0;
                lp.weight = 1.0F / (float)this.tabStrip.getChildCount();
                child.setLayoutParams(lp);
            }

        }

        public TabStripView getTabStrip() {
            return this.tabStrip;
        }
    }

    /**
     * Returning false from both touch methods blocks swipes only; setCurrentItem still changes
     * pages, which updateTabState relies on.
     */
    public static class SimpleViewPager extends ViewPager {
        private boolean swipeDisabled;

        public SimpleViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.swipeDisabled = false;
        }

        public void setSwipeEnabled(boolean enabled) {
            this.swipeDisabled = !enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return this.swipeDisabled ? false : super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return this.swipeDisabled ? false : super.onTouchEvent(event);
        }
    }

    /**
     * Two fixed pages, each built once and cached by position. destroyItem only detaches the view,
     * so a later instantiateItem re-adds the same cached view with its adapter and state.
     */
    private class TabPagerAdapter extends PagerAdapter {
        SparseArray<View> views;

        private TabPagerAdapter() {
            this.views = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            // Recreates the cache if the field has been cleared.
            if (this.views == null) {
                this.views = new SparseArray<>();
            }

            View currentView = null;
            if (this.views.get(position) == null) {
                if (position == ElementListFragment.firstTabIndex) {
                    currentView = ElementListFragment.this.createListPage(context, container);
                } else if (position == ElementListFragment.secondTabIndex) {
                    currentView = ElementListFragment.this.createBasicListView(context, container);
                }

                this.views.put(position, currentView);
            }

            View view = (View)this.views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 shows the search hint in local search mode and the elements title otherwise;
            // page 1 fills the count format with the chosen-item count, or 0 without a controller.
            return position == 0 ? (ElementListFragment.this.isLocalSearch() ? ElementListFragment.this.getString(R.string.searchHint) : ElementListFragment.this.getString(R.string.elementsTabTitle)) : String.format(ElementListFragment.this.getString(R.string.countLabelFormat), new Object[]{ElementListFragment.this.controller != null ? ElementListFragment.this.controller.getItems().size() : 0});
        }
    }
}
