/*
 * Drives a prompt screen: it fills a scroll view with one row per visible prompt, opens date
 * pickers and element lists when rows are clicked, and keeps the submit button enabled only while
 * every row reports valid. Construction does all the wiring; FilteredPromptList maps visible row
 * positions to the underlying prompts, and its getItemCount also decides whether exactly one
 * prompt is shown (focusedPrompt). Detail fragments are cached per prompt in two maps and placed
 * by showFragment into a tablet pane, a single-prompt container or the phone back stack, which is
 * counted. Element lists load through BlockCache on a background executor and refresh their row
 * when loaded. Validity reaches the submit button through listeners that call onSelect with a row
 * position.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.BlockCache.CacheKey;
import com.ralrerix.android.ui.controller.DynamicListController;
import com.ralrerix.android.ui.controller.BaseSearchModel;
import com.ralrerix.android.ui.controller.ItemSearchModel;
import com.ralrerix.android.ui.controller.StringSelectorController;
import com.ralrerix.android.ui.controller.TextInputController;
import com.ralrerix.android.ui.fragment.DatePickerFragment;
import com.ralrerix.android.ui.fragment.DateTimePickerFragment;
import com.ralrerix.android.ui.fragment.ElementListFragment;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.GeoLocationItemView;
import com.ralrerix.android.ui.view.dynamiclist.RangeSliderItemView;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView;
import com.ralrerix.android.ui.view.dynamiclist.SwitchItemView;
import com.ralrerix.android.ui.view.dynamiclist.TextInputItemView;
import com.ralrerix.android.ui.view.dynamiclist.ValidatedItemView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import app.data.DateFormatter;
import app.data.LocaleConfig;
import app.auth.DateRangeFragment;
import executor.BackgroundExecutor;
import elements.DataElement;
import elements.DataSource;
import app.prompt.CalendarItem;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;
import app.prompt.ItemGroup;
import app.report.CellData;
import app.report.TextPrompt;
import com.ralrerix.android.R;
import toast.ToastMaker;
import app.routing.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the row-click listener of the list layout and as the selection listener of the
 * prompt list, so clicks and validity changes both come back into this object.
 */
public class PromptSummaryHelper implements SectionedListLayout.OnChildClickListener,
                                            ItemGroup.ItemSelectionListener {

    private FragmentActivity activity;
    private ItemGroup promptSource;
    private FilteredPromptList promptList;
    private ViewGroup container;
    private PromptCallback callback;
    /**
     * Holds the most recently created element list; each prompt's own list is kept in
     * elementFragments.
     */
    private ElementListFragment elementListFragment = new ElementListFragment();
    /**
     * Keyed by prompt; values are DatePickerFragment or DateTimePickerFragment, reused on later
     * opens until completeSubmitAll clears the map.
     */
    private HashMap<DataItem, Fragment> dateFragments = new HashMap<>();
    private HashMap<DataItem, Fragment> elementFragments = new HashMap<>();
    /**
     * The geolocation row view most recently built by createItemView; clicks on a geolocation row
     * start locating on this view.
     */
    private GeoLocationItemView activeGeoView = null;
    /**
     * Set only in tablet layout, so completeSubmitAll has a detail fragment to remove.
     */
    private Fragment currentFragment = null;
    /**
     * Written as the position of every item of the prompt source during initialize.
     */
    private int promptIndex;
    private boolean isTabletLayout = false;
    private boolean isSubmitted = false;
    private View submitButton;
    private List<Boolean> enabledFlags;
    /**
     * Non-null only when the list shows exactly one row; set as a side effect of
     * FilteredPromptList.getItemCount and used to choose the single-prompt container.
     */
    private DataElement focusedPrompt = null;
    /**
     * Counts fragments pushed onto the phone back stack; raised by showFragment, lowered by
     * decrementFragmentCount.
     */
    private int promptFragmentCount = 0;

    public PromptSummaryHelper(FragmentActivity activity, ItemGroup promptSource, ViewGroup container, PromptCallback callback, int promptIndex) {
        this.activity = activity;
        this.promptSource = promptSource;
        this.container = container;
        this.callback = callback;
        this.promptIndex = promptIndex;
        // Everything is wired here, so the container must already hold the scroll view and,
        // optionally, the submit button.
        initialize();
    }

    private void initialize() {
        // With no prompt source the helper stays empty: promptList and enabledFlags remain null,
        // and the public methods that check them do nothing.
        if (promptSource == null) {
            return;
        }
        isTabletLayout = MstrApplication.getInstance().isLargeScreen();
        promptList = new FilteredPromptList(activity, (DataSource) promptSource);
        // Besides counting rows, this call sets focusedPrompt, which the single-prompt branch at
        // the end of this method relies on.
        int cnt = promptList.getItemCount();
        // One flag per visible row, all starting valid; onSelect indexes into this by
        // visible-row position.
        enabledFlags = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; ++i) {
            enabledFlags.add(true);
        }
        submitButton = container.findViewById(R.id.prompt_submit);
        if (submitButton != null) {
            // Clicking submit goes straight to completeSubmit; it is not blocked by the validity
            // flags, which only disable the button.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    completeSubmit();
                }
            });
        }
        promptList.setSelectionListener(this);
        // Every item gets the same position value, the index this helper was created with.
        for (int i = 0; i < (promptSource == null ? 0 : promptSource.getItems().size()); ++i) {
            DataItem dataItem = (DataItem) promptSource.getItems().get(i);
            dataItem.setPosition(promptIndex);
        }
        SectionedListLayout listLayout = promptList.getOrCreateLayout();
        listLayout.setOnChildClickListener(this);
        ScrollView scrollView = (ScrollView) container.findViewById(R.id.prompt_scroll_view);
        // The list layout is added with full width and content height so the scroll view can
        // scroll it vertically.
        scrollView.addView(listLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts element loading before any row is clicked, so slider and inline rows can show
        // data as soon as it arrives.
        preloadSliderElements();
        // Only a single-prompt screen opens ready to use: depending on type, its only row is
        // highlighted at once, highlighted via a post, or has its text editor focused via a post.
        if (focusedPrompt != null) {
            boolean isElementSource = (focusedPrompt instanceof ElementSourceImpl);
            boolean isCalendar = (focusedPrompt instanceof CalendarItem);
            DataElement.ElementType2 type = focusedPrompt.getType();
            if (isCalendar && type == DataElement.ElementType2.Geolocation ||
                    isElementSource && type == DataElement.ElementType2.ElementsInline) {
                // Posting defers the highlight to the UI message queue, so it runs after
                // initialize has returned and the layout has been attached.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        promptList.highlightItem(0);
                    }
                });
            } else if (isCalendar && type == DataElement.ElementType2.Calendar ||
                    isElementSource &&
                    (type == DataElement.ElementType2.AttributeElement ||
                            type == DataElement.ElementType2.Barcode ||
                            type == DataElement.ElementType2.Calendar)) {
                promptList.highlightItem(0);
            } else if (isCalendar && (type == DataElement.ElementType2.TextBox || type == DataElement.ElementType2.Barcode)) {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        // The editor focus is requested through a posted runnable so that row 0's
                        // view exists once the list has been added.
                        DynamicTextBoxView textView = (DynamicTextBoxView) promptList.createItemView(0);
                        textView.focusEditor(true, activity);
                    }
                });
            }
        }
    }

    private boolean isNullOrEmpty(String attr) {
        return attr == null || attr.isEmpty();
    }

    /**
     * The key identifies the element request by attribute id, filter XML and project; a prompt
     * without a project gives a null filter.
     */
    private CacheKey createPromptRequest(ElementSourceImpl source) {
        CacheKey request = new CacheKey();
        request.objectId = source.getOrgId();
        request.sourceId = source.getFullResult();
        request.filter = ((DataElement) source).getRecord() != null ?
                ((DataElement) source).getRecord().getProjectId() : null;
        return request;
    }

    /**
     * Only the phone back-stack branch of showFragment calls this, so the count reflects only
     * fragments pushed that way.
     */
    private void incrementFragmentCount() {
        promptFragmentCount += 1;
    }

    private void preloadSliderElements() {
        // The loop runs on the background executor, reading rows through promptList while the UI
        // thread may still be setting up.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < promptList.getItemCount(); ++i) {
                    DataElement element = (DataElement) promptList.getItem(i);
                    if (element.getType() == DataElement.ElementType2.MultiSlider) {
                        ElementSourceImpl source = (ElementSourceImpl) element;
                        // Slider rows reload all blocks through refreshBlocks and do not reopen
                        // anything when done.
                        loadElementList(source, true, false);
                    } else if (element.getType() == DataElement.ElementType2.ElementsInline) {
                        ElementSourceImpl source = (ElementSourceImpl) element;
                        // Inline rows request the first block; refresh is true, but
                        // refreshPromptRow returns before opening anything for inline rows, so the
                        // effect is only a row refresh.
                        loadElementList(source, false, true);
                    }
                }
            }
        });
    }

    /**
     * Maps the "GeographicMapping" property to an address type: 0 country, 1 state, 2 city, 3 zip
     * code. For example "2" gives ADDRESS_CITY, while "7" or an empty property gives null.
     */
    private SimpleGeoView.AddressLookupTask.AddressType toGeoType(ElementSourceImpl source) {
        if (!isNullOrEmpty(source.getProperty("GeographicMapping")))
        {
            // Integer.valueOf throws NumberFormatException if the property is not a whole number.
            int geoType = Integer.valueOf(source.getProperty("GeographicMapping"));
            if (geoType == 0)
            {
                return SimpleGeoView.AddressLookupTask.AddressType.ADDRESS_COUNTRY;
            }
            else if (geoType == 1)
            {
                return SimpleGeoView.AddressLookupTask.AddressType.ADDRESS_STATE;
            }
            else if (geoType == 2)
            {
                return SimpleGeoView.AddressLookupTask.AddressType.ADDRESS_CITY;
            }
            else if (geoType == 3)
            {
                return SimpleGeoView.AddressLookupTask.AddressType.ADDRESS_ZIPCODE;
            }
        }
        return null;
    }

    /**
     * Pushes the controller's current items through the prompt's validation and, for
     * ItemSearchModel controllers, copies them as suggestions; refresh also redraws the row
     * without opening the next detail.
     */
    private void applyElementSelection(ElementSourceImpl source, boolean refresh) {
        BaseSearchModel criteria = ((DataElement) source).getController();
        List<CellData> selectedItems = criteria.getItems();
        source.validateAnswers(selectedItems);
        if (criteria instanceof ItemSearchModel) {
            source.setSuggestions(((ItemSearchModel) criteria).getItems());
        }
        if (refresh) {
            refreshPromptRow(source, false);
        }
    }

    private void applyTextInput(CalendarItem source, boolean refreshUI) {
        // The controller holds the edited value; copying it into the prompt text is what later
        // validation and row display read.
        source.setText(source.getController().getValue());

        // On phones an emptied required prompt shows a short toast at once; tablets show the state
        // in the row instead.
        if (!isTabletLayout && TextUtils.isEmpty(source.getValue()) && source.isRequired()) {
                ToastMaker.makeText(activity, R.string.required_prompt_empty, Toast.LENGTH_SHORT).show();
            }

        if (promptList != null) {
            int row = promptList.indexOfPrompt(source);
            DataElement element = (DataElement) source;
            // Text box and barcode rows get focusEditor(false) to end editing; every other row
            // type is only redrawn.
            if (element.getType() == DataElement.ElementType2.TextBox || element.getType() == DataElement.ElementType2.Barcode) {
                DynamicTextBoxView textFragment = (DynamicTextBoxView) promptList.createItemView(row);
                textFragment.focusEditor(false, activity);
            } else {
                promptList.refreshItem(row);
            }
        }
    }

    /**
     * Opens the date picker for an element-backed calendar prompt. The picker is built once per
     * prompt and reused, while the pattern, the range and the preselected dates are refreshed on
     * every open.
     */
    private void showElementDatePicker(final ElementSourceImpl source, final DataItem.PromptValidationListener listener) {
        if (source == null) {
            return;
        }
        DateFormatter formatter = createDateFormatter(source, activity);
        DatePickerFragment datePicker;
        if (dateFragments.containsKey(source)) {
            datePicker = (DatePickerFragment) dateFragments.get(source);
            // Returns early when the cached fragment is already showing, so it is not committed a
            // second time.
            if (datePicker.isVisible()) {
                return;
            }
        } else {
            datePicker = new DatePickerFragment();
            datePicker.setDateLimits(source);
            datePicker.setValidityListener(listener);
            dateFragments.put(source, datePicker);
            datePicker.setSelectionListener(new DatePickerFragment.DateSelectionListener() {
                @Override
                public void onDatesSelected(SortedSet<String> dates, DateFormatter aux) {
                    if (((DataElement) source).getController() instanceof StringSelectorController) {
                        ((StringSelectorController) ((DataElement) source).getController()).setItems(dates);
                        refreshPromptRow(source, false);
                    }
                }
            });
            // Multi-select is switched on only when the picker allows more than one date, so a
            // limit of 1 keeps single selection.
            if (datePicker.getMaxSelectionCount() > 1) {
                datePicker.setMultiSelect(true);
            }
        }
        datePicker.setDatePattern(formatter.getInputDatePattern());

        String min = source.getProperty("LocalizedMinDate");
        String max = source.getProperty("LocalizedMaxDate");
        // The localized min and max properties bound the calendar; the selected time is
        // Long.MIN_VALUE, the value the list parsers below discard as unparsed.
        datePicker.updateDateRange(formatter.parse(min, DateFormatter.DateInputType.INPUT_DATE),
                formatter.parse(max, DateFormatter.DateInputType.INPUT_DATE), Long.MIN_VALUE);

        BaseSearchModel criteria = ((DataElement) source).getController();
        if (criteria instanceof StringSelectorController) {
            List<String> itemList = ((StringSelectorController) criteria).getItems();
            // Strings that fail to parse are dropped, so only valid dates are preselected.
            List<Long> timeList = parseDateList(itemList, formatter);
            if (timeList != null) {
                datePicker.setSelectedTimes(timeList);
            }
        }

        showFragment(datePicker);
    }

    private void showElementList(final ElementSourceImpl source, final DataItem.PromptValidationListener listener) {
        // A cached list that is not visible is shown again as it was, without rebuilding its
        // criteria or listeners.
        if (elementFragments.containsKey(source)) {
            Fragment fragment = elementFragments.get(source);
            if (fragment.isVisible()) {
                return;
            }
            showFragment(fragment);

        } else {
            // Replaces the shared field; each transaction callback keeps its own fragment.
            elementListFragment = new ElementListFragment();
            elementListFragment.setElementSource(source);
            elementListFragment.setSourceListener(listener);

            // Filtered controllers get a search key and a handler that loads JSON results;
            // otherwise geo-enabled controllers with a mapping get an address type and a geo
            // searcher. A controller that is both filtered and geo-enabled only gets the filtered
            // setup.
            if (source.getController().isFiltered()) {
                elementListFragment.setSearchCriteria(new BlockCache.KeyProvider() {
                    @Override
                    public CacheKey getKey() {
                        CacheKey request = new CacheKey();
                         request.objectId = source.getOrgId();
                        request.path = ((DataElement) source).getDataSources();
                        request.viewKey = source.getProperty("LookupForm");
                        request.filter = ((DataElement) source).getRecord() != null ?
                                ((DataElement) source).getRecord().getProjectId() : null;
                        return request;
                    }
                });

                final ElementListFragment listFragment = elementListFragment;
                elementListFragment.setTransactionHandler(new IntentHandler(){
                    @Override
                    public void handleIntent(Intent data) {
                        // The "res" extra carries the element JSON; a missing or empty extra
                        // leaves the list and the selection unchanged.
                        String elements = data.getStringExtra("res");
                        if (elements != null && !elements.isEmpty())
                        {
                            ItemSearchModel criteria = source.getController();
                            listFragment.loadElementsFromJson(criteria, elements, callback);
                            listFragment.refreshAll();
                            // After the JSON is loaded, the selection is validated and the row
                            // refreshed.
                            applyElementSelection(source, true);
                        }
                    }
                });

            } else if (source.getController().isGeoEnabled() && !isNullOrEmpty(source.getProperty("GeographicMapping"))) {
                elementListFragment.setAddressType(toGeoType(source));
                source.getController().setGeoSearcher(new BlockCache.KeyProvider() {
                    @Override
                    public CacheKey getKey() {
                        CacheKey request = new CacheKey();
                        request.objectId = source.getOrgId();
                        request.path = ((DataElement) source).getDataSources();
                        request.templateId = source.getProperty("LookupForm");
                        request.filter = ((DataElement) source).getRecord() != null ?
                                ((DataElement) source).getRecord().getProjectId() : null;
                        return request;
                    }
                });
            }

            elementListFragment.setTitle(source.getTitle());
            elementListFragment.setController(source.getController());
            // The pending key is computed on demand, so it reflects the prompt's record at the
            // time the fragment asks for it.
            elementListFragment.setPendingCriteria(new BlockCache.KeyProvider() {
                @Override
                public CacheKey getKey() {
                    return createPromptRequest(source);
                }
            });

            elementListFragment.setSelectionListener(new BaseSearchModel.Listener<CellData>() {
                @Override
                public void onItemSelected(CellData item, int position, boolean selected) {
                    applyElementChange(source, item, position, selected);
                }

                @Override
                public void onFinished() {
                    clearSelections(source);
                }
            });

            elementFragments.put(source, elementListFragment);
            showFragment(elementListFragment);
        }
    }

    /**
     * Shows the message as a long toast at the top, offset by the navigation height, and cancels
     * it after 3000 ms. Nothing is shown when innerView is null or the message is null or empty; a
     * given zoomToast is cancelled first, and the new toast is not handed back to the caller.
     */
    public static void showMessage(Activity activity, View innerView, ToastMaker zoomToast, String message) {
        if (innerView != null && message != null && message.length() > 0) {
            if (zoomToast != null) {
                zoomToast.cancel();
            }

            ToastMaker toast =  ToastMaker.makeText(activity, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, DeviceUtils.getNavigationOffset(activity));
			final ToastMaker finalToast = toast;
			innerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					finalToast.cancel();
				}
			}, 3000);
			toast.show();
        }
    }

    /**
     * Formats number_message_format with the number; negative numbers or a null activity show
     * nothing.
     */
    public static void showNumberMessage(Activity activity, View innerView, ToastMaker zoomToast, int number) {
        if (activity != null && number >= 0) {
            String message = activity.getString(R.string.number_message_format);
            showMessage(activity, innerView, zoomToast, String.format(message, number));
        }
    }

    /**
     * Returns true only when an element prompt fails validation for having no answer or too few
     * and innerView is given; in that case a message with the minimum count is posted. Prompts
     * that are not element sources always return false.
     */
    public static boolean validateRequired(DataItem prompt, Activity activity, View innerView, ToastMaker zoomToast) {
        boolean isRequired = false;
        if (prompt != null && prompt instanceof ElementSourceImpl) {
            ElementSourceImpl source = (ElementSourceImpl) prompt;
            BaseSearchModel criteria = source.getController();
            // Answers come from the controller when one exists, otherwise from the prompt's stored
            // answer items.
            List<CellData> items = (criteria != null) ? criteria.getItems() : (List<CellData>) source.getAnswerItems();
            DataItem.ValidationResult result = source.validateAnswers(items);
            if (!result.valid) {
                DataItem.ValidationError code = result.error;
                final boolean isRequiredNoSelection = code == DataItem.ValidationError.EnumNoAnswerInRequired
                        || code == DataItem.ValidationError.EnumAnswerTooFew;
                if (isRequiredNoSelection && innerView != null) {
                    innerView.post(new Runnable() {
                        @Override
                        public void run() {
                            String message = activity.getString(R.string.minimum_answers_required_format);
                            // The minimum shown is at least 1; for example a minCount of 0 gives
                            // "1".
                            int count = Math.max(1, result.minCount);
                            message = String.format(message, count);
                            showMessage(activity, innerView, zoomToast, message);
                        }
                    });
                    isRequired = true;
                }
            }
        }
        return isRequired;
    }
    /**
     * Same as showNumberMessage but uses the number_only_message_format string.
     */
    public static void showNumberMessageOnly(Activity activity, View innerView, ToastMaker zoomToast, int number) {
        if (activity != null && number >= 0) {
            String message = activity.getString(R.string.number_only_message_format);
            showMessage(activity, innerView, zoomToast, String.format(message, number));
        }
    }


    /**
     * Opens a single-date picker for a calendar prompt, reused per prompt like the element picker;
     * the chosen date goes into the controller and then through applyTextInput.
     */
    private void showDatePrompt(final CalendarItem<?> dateItem) {
        DatePickerFragment datePicker;
        if (dateFragments.containsKey(dateItem)) {
            datePicker = (DatePickerFragment) dateFragments.get(dateItem);
            if (datePicker.isVisible()) {
                return;
            }
        } else {
            datePicker = new DatePickerFragment();
            datePicker.setDateLimits(dateItem);
            datePicker.setMultiSelect(false);

            datePicker.setSelectionListener(new DatePickerFragment.DateSelectionListener() {
                @Override
                public void onDatesSelected(SortedSet<String> selectedDates, DateFormatter aux) {
                    if (selectedDates != null && selectedDates.size() > 0) {
                        // Multi-select is off, so only the first string in the set's order is
                        // kept; an empty or null set clears the value.
                        String selection = selectedDates.iterator().next();
                        dateItem.getController().setValue(selection);
                    } else {
                        dateItem.getController().setValue(null);
                    }
                    applyTextInput(dateItem, true);
                }
            });
            dateFragments.put(dateItem, datePicker);
        }

        DateFormatter formatter = createDateFormatter(dateItem, activity);
        datePicker.setDatePattern(formatter.getInputDatePattern());

        applyDateTimeBounds(datePicker, dateItem);

        if (!isNullOrEmpty(dateItem.getController().getValue())) {
            // The stored value is parsed as date-time; an unparsable value gives an empty list and
            // nothing is preselected.
            List<Long> timeList = parseDateTimeList(dateItem.getController().getValue(), formatter);
            if (timeList != null) {
                datePicker.setSelectedTimes(timeList);
            }
        }

        showFragment(datePicker);
    }

    private void showDateTimePrompt(final CalendarItem<?> dateItem, final DataItem.PromptValidationListener listener) {
        DateTimePickerFragment datePicker;
        if (dateFragments.containsKey(dateItem)) {
            datePicker = (DateTimePickerFragment) dateFragments.get(dateItem);
            // The validity listener is replaced on every call, even for a cached picker, so it
            // reports for the row that opened it last.
            datePicker.setChangeListener(listener);
            if (datePicker.isVisible()) {
                return;
            }
        } else {
            datePicker = new DateTimePickerFragment();
            datePicker.setChangeListener(listener);
            datePicker.setDateTimeListener(new DateTimePickerFragment.DateTimeListener() {
                @Override
                public void onDateTimeChanged(String text) {
                    // The picker's text becomes the controller value and is then copied into the
                    // prompt by applyTextInput.
                    dateItem.getController().setValue(text);
                    applyTextInput(dateItem, true);
                }
            });
            dateFragments.put(dateItem, datePicker);
        }

        DateFormatter formatter = createDateFormatter(dateItem, activity);
        datePicker.setFormats(formatter.getInputDatePattern(), formatter.getInputTimePattern(), formatter.getDateTimePattern());
        datePicker.setRangeMessages((String) dateItem.getMinValueText(), (String) dateItem.getMaxValueText());

        applyDateTimeBounds(datePicker, dateItem);

        if (!isNullOrEmpty(dateItem.getController().getValue())) {
            // A non-empty stored value is parsed as date-time and preselected.
            datePicker.setSelectedTime(formatter.parse(dateItem.getController().getValue(), DateFormatter.DateInputType.INPUT_DATE_TIME));
        }

        showFragment(datePicker);
    }

    private void showDateInput(CalendarItem<?> dateItem, DataItem.PromptValidationListener listener) {
        if (dateItem == null) {
            return;
        }
        String showTime = dateItem.getProperty("ShowTime");
        // A "ShowTime" property with a non-zero number selects the date-time picker; a missing
        // property or 0 selects the plain date picker, and a non-numeric value makes parseInt
        // throw.
        if (showTime != null && Integer.parseInt(showTime) != 0) {
            showDateTimePrompt(dateItem, listener);
        } else {
            showDatePrompt(dateItem);
        }
    }

    /**
     * Min, max and current value are all parsed as date-time strings before being passed to the
     * picker.
     */
    private void applyDateTimeBounds(DateRangeFragment datePicker, CalendarItem<?> dateItem) {
        DateFormatter formatter = createDateFormatter(dateItem, activity);
        long lowerBound = formatter.parse((String) dateItem.getMinValueText(), DateFormatter.DateInputType.INPUT_DATE_TIME);
        long upperBound = formatter.parse((String) dateItem.getMaxValueText(), DateFormatter.DateInputType.INPUT_DATE_TIME);
        long selected = formatter.parse(dateItem.getValue(), DateFormatter.DateInputType.INPUT_DATE_TIME);
        datePicker.updateDateRange(lowerBound, upperBound, selected);
    }

    /**
     * Tablet layout replaces the detail pane and remembers the fragment; a single-prompt screen
     * replaces the single container; otherwise the fragment is added to the back stack and
     * counted. Null does nothing.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        if (isTabletLayout) {
            fragmentTransaction.replace(R.id.prompt_detail_container, fragment).commit();
            currentFragment = fragment;
        } else if (focusedPrompt != null) {
            fragmentTransaction.replace(R.id.single_prompt_container, fragment).commit();
        } else {
            fragmentTransaction.add(R.id.prompt_fragment_container, fragment).addToBackStack(null).commit();
            incrementFragmentCount();
        }
    }

    /**
     * Reports the isSubmitted flag to the callback, then clears the list's active row.
     */
    private void completeSubmit() {
        if (callback != null) {
            callback.onSubmit(isSubmitted);
        }
        if (promptList != null) {
            promptList.onSubmitted();
        }
    }

    /**
     * Does nothing for a null prompt, controller or item. Otherwise it changes the controller's
     * item list by the selected flag, stores that list as suggestions and redraws the row.
     */
    private void applyElementChange(ElementSourceImpl source, CellData item, int position, boolean selected) {
        if (source == null || source.getController() == null) {
            return;
        }
        if (item == null) {
            return;
        }
        List<CellData> items = source.getController().getItems();
        if (selected) {
            items.remove(item);
        } else {
            items.add(item);
        }
        source.setSuggestions(items);
        refreshPromptRow(source, false);
    }

    private void clearSelections(ElementSourceImpl source) {
        if (source == null) {
            return;
        }
        // The same empty list is given both to the prompt's suggestions and to the controller.
        ArrayList<CellData> emptySelection = new ArrayList<>();
        source.setSuggestions(emptySelection);
        BaseSearchModel searchModel = source.getController();
        if (searchModel != null) {
            searchModel.setItems(emptySelection);
        }
        refreshPromptRow(source, false);
    }

    /**
     * Returns null for null input, otherwise a list with the one parsed time, or an empty list
     * when parsing yields Long.MIN_VALUE.
     */
    private List<Long> parseDateTimeList(String dateValues, DateFormatter formatter) {
        if (dateValues == null || formatter == null) {
            return null;
        }
        List<Long> timeList = new ArrayList<>();
        long time = formatter.parse(dateValues, DateFormatter.DateInputType.INPUT_DATE_TIME);
        if (time != Long.MIN_VALUE) {
            timeList.add(time);
        }
        return timeList;
    }

    /**
     * Parses each string as a date and skips Long.MIN_VALUE results; for example two strings where
     * only the first parses give a one-element list.
     */
    private List<Long> parseDateList(List<String> dateList, DateFormatter formatter) {
        if (dateList == null || formatter == null) {
            return null;
        }
        List<Long> timeList = new ArrayList<>();
        for (String dateValues : dateList) {
            long time = formatter.parse(dateValues, DateFormatter.DateInputType.INPUT_DATE);
            if (time != Long.MIN_VALUE) {
                timeList.add(time);
            }
        }
        return timeList;
    }

    /**
     * Each call creates a new cache with block arguments 25 and 20 keyed on the prompt request.
     * multiRequest chooses refreshBlocks over requestMoreBlock.
     */
    private void loadElementList(final ElementSourceImpl source, final boolean multiRequest, final boolean refresh) {
        BlockCache blockCache = new BlockCache(25, 20);
        blockCache.setCurrentKey(createPromptRequest(source));

        final BlockCache.LoadCallback loadCallback = new BlockCache.LoadCallback() {
            @Override
            public void onLoaded(BlockCache blocks) {
                // The loaded cache becomes the controller's result pager before the row is
                // redrawn, so the redraw sees the new data.
                source.getController().setResultPager(blocks);
                boolean isInline = (((DataElement) source).getType() == DataElement.ElementType2.ElementsInline);
                DataElement activeItem = promptList.getSelectedItem();
                // Inline rows always refresh; others only when they are the active item.
                if (isInline || activeItem == source) {
                    refreshPromptRow(source, refresh);
                }
            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                // Only the message reaches the callback; the status code is not used.
                callback.onStatusText(errorMsg);
            }
        };
        if (multiRequest) {
            blockCache.refreshBlocks(MstrApplication.getInstance(), loadCallback);
        } else {
            blockCache.requestMoreBlock(MstrApplication.getInstance(), 0, false, loadCallback);
        }
    }

    /**
     * Reloads the shared LocaleConfig formats for this item's locale before reading them, so every
     * caller gets formats for the prompt it is handling.
     */
    private DateFormatter createDateFormatter(DataItem element, Context context) {
        LocaleConfig localeConfig = LocaleConfig.getInstance();
        localeConfig.loadFormats(element.getLocale(), context);
        return localeConfig.getDateTimeFormats();
    }

    /**
     * Sets the right pane width in tablet layout only: 2 uses the landscape dimension, 1 the
     * portrait one, and other values keep the current width. Missing views do nothing.
     */
    public void setColumnWidth(int widthDesc, View rightPaneView) {
        if (rightPaneView == null) {
            return;
        }
        if (isTabletLayout) {
            ViewGroup container = (ViewGroup) rightPaneView.findViewById(R.id.prompt_right_pane);
            if (container == null) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            if (layoutParams == null) {
                // Without existing layout params, full-size params are created so the width can
                // still be set.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            }
            if (widthDesc == 2) {
                layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.prompt_pane_width_landscape);
            }
            if (widthDesc == 1) {
                layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.prompt_pane_width_portrait);
            }
            container.setLayoutParams(layoutParams);
        }
    }

    public boolean hasNoOpenPrompts() {
        // True when no counted back-stack fragment is open; a count that went negative also counts
        // as none open.
        return (promptFragmentCount <= 0) ? true : false;
    }

    /**
     * A count below zero is logged but kept, so later increments start from the negative value.
     */
    public void decrementFragmentCount() {
        promptFragmentCount -= 1;
        if (promptFragmentCount < 0) {
            Log.e("PromptSummaryHelper", String.format("onPromptFragmentPopFromBackStack, promptFragmentCount = %d", promptFragmentCount));
        }
    }

    /**
     * Commits the new text into the row whose prompt has the same dossier id; see updateRowData.
     */
    public void updateRowFor(TextPrompt textPrompt) {
        if (promptList != null) {
            promptList.updateRowData(textPrompt);
        }
    }

    /**
     * Submits only when the submit button is enabled, so invalid rows block this path.
     */
    public void submitIfEnabled() {
        if (promptList != null) {
            promptList.submitIfEnabled();
        }
    }

    /**
     * Only a DocumentViewerActivity with a session holder is changed: when covered it gets the
     * prompt title and an overlay, otherwise the overlay is removed and the title is left as it
     * was.
     */
    public void setTitleBar(Activity activity, boolean isCovered) {
        if (activity != null && DeviceUtils.getSessionHolder(activity) != null) {
            String title = this.activity.getString(R.string.prompt_title);

            if (activity instanceof DocumentViewerActivity) {
                DocumentViewerActivity actionBarActivity = (DocumentViewerActivity)activity;

                if (isCovered) {
                    actionBarActivity.setActionBarTitle(title);
                    actionBarActivity.setOverlayShowing(true);
                } else {
                    actionBarActivity.setOverlayShowing(false);
                }
            }
        }
    }

    /**
     * Presents the prompts with hidden ones left out: prompts of type Unsupported and geolocation
     * prompts that are not calendar items are skipped, and a second geolocation calendar prompt
     * shares the row of the first. Positions passed in and returned are visible-row positions.
     */
    private class FilteredPromptList extends DynamicListController {
        private Integer firstGeoIndex = null;
        private Integer secondGeoIndex = null;

        public FilteredPromptList(Activity activity, DataSource dataSource) {
            super(activity, dataSource);
        }

        /**
         * Walks the underlying items, counting visible ones, and returns the one at the given
         * visible position, or null past the end. For example with [text, unsupported, geo, geo,
         * date], position 2 gives the date at underlying index 4.
         */
        @Override
        public Object getItem(int position) {
            DataElement result = null;
            int count = 0;
            for (int i = 0; i < super.getItemCount(); ++i) {
                DataElement prompt = (DataElement) super.getItem(i);
                if (!isVisiblePrompt(prompt) || (secondGeoIndex != null && i == secondGeoIndex)) {
                    continue;
                }
                if (count == position) {
                    result = prompt;
                    break;
                }
                ++count;
            }
            return result;
        }

        @Override
        public synchronized ValidatedItemView createItemView(final int position) {
            ValidatedItemView rowView = super.createItemView(position);
            if (rowView instanceof RangeSliderItemView) {
                final RangeSliderItemView rangeSliderView = (RangeSliderItemView) rowView;
                Object item = getItem(position);
                if (item instanceof ElementSourceImpl) {
                    rangeSliderView.setOnSelectionChangeListener(new BaseSearchModel.Listener<CellData>() {
                        @Override
                        public void onItemSelected(CellData item, int index, boolean selected) {
                            // The prompt is looked up again by position when the change happens,
                            // and the row is not redrawn.
                            applyElementSelection((ElementSourceImpl) getItem(position), false);
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                }
            }
            if (rowView instanceof TextInputItemView) {

                if (rowView instanceof GeoLocationItemView) {
                    activeGeoView = (GeoLocationItemView) rowView;
                }

                if (rowView instanceof GeoLocationItemView && activeGeoView != null && secondGeoIndex != null) {
                    // The geolocation view is also bound to the second geolocation prompt, so one
                    // row fills both.
                    activeGeoView.setDataItem((DataElement) super.getItem(secondGeoIndex));
                    activeGeoView.setOnValueInputChangedListener(new TextInputController.ValueCallback<String>() {
                        @Override
                        public void accept(String value) {
                            // A change updates both geolocation prompts, the visible one and the
                            // merged second one.
                            applyTextInput((CalendarItem) getItem(position), false);
                            applyTextInput((CalendarItem) FilteredPromptList.super.getItem(secondGeoIndex), false);
                        }
                    });
                } else {
                    TextInputItemView inputItemView = (TextInputItemView) rowView;
                    inputItemView.setOnValueInputChangedListener(new TextInputController.ValueCallback<String>() {
                        @Override
                        public void accept(String value) {
                            applyTextInput((CalendarItem) getItem(position), false);
                        }
                    });
                }

            }
            return rowView;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            firstGeoIndex = null;
            secondGeoIndex = null;
            // Recomputes both geo indexes on every call, so getItem and indexOfPrompt depend on
            // getItemCount having run since the item list last changed.
            for (int i = 0; i < super.getItemCount(); ++i) {
                DataElement prompt = (DataElement) super.getItem(i);
                // A second geolocation prompt shares the first one's row and is not listed separately.
                if (prompt instanceof CalendarItem && prompt.getType() == DataElement.ElementType2.Geolocation) {
                    // secondGeoIndex is set before firstGeoIndex is updated, so the first
                    // geolocation prompt leaves it null and the next one sets it. For example geo
                    // prompts at 2 and 3 give first 2, second 3.
                    secondGeoIndex = (firstGeoIndex != null) ? Integer.valueOf(i) : null;
                    firstGeoIndex = (firstGeoIndex != null) ? firstGeoIndex : i;
                }
                if (isVisiblePrompt(prompt) && (secondGeoIndex == null || i != secondGeoIndex)) {
                    ++count;
                    // Records the last visible prompt; it is kept only if it turns out to be the
                    // only one.
                    focusedPrompt = prompt;
                }
            }
            if (count != 1) {
                focusedPrompt = null;
            }
            return count;
        }

        /**
         * Converts a prompt, compared by identity, into its visible-row position; hidden prompts,
         * the merged second geolocation prompt and unknown objects give -1.
         */
        public int indexOfPrompt(Object prompt) {
            int promptIndex = -1;
            int count = 0;
            for (int i = 0; i < super.getItemCount(); ++i) {
                DataElement item = (DataElement) super.getItem(i);
                if (!isVisiblePrompt(item) || (secondGeoIndex != null && i == secondGeoIndex)) {
                    continue;
                }
                if (item == prompt) {
                    promptIndex = count;
                    break;
                }
                ++count;
            }
            return promptIndex;
        }

        public boolean isVisiblePrompt(DataElement prompt) {
            DataElement.ElementType2 type = prompt.getType();
            boolean visible = type != DataElement.ElementType2.Unsupported
                    && type != DataElement.ElementType2.Geolocation;
            // Only Unsupported prompts and geolocation prompts that are not calendar items are
            // hidden.
            return visible || (type == DataElement.ElementType2.Geolocation && prompt instanceof CalendarItem);
        }

        public void updateRowData(TextPrompt textPrompt) {
            if (textPrompt == null) {
                return;
            }
            // Stops at the first row whose dossier id matches, so only one row is updated even if
            // several share the id.
            for (ValidatedItemView view : validatedItemViews.values()) {
                if (view.getDataItem() instanceof DataItem && TextUtils.equals(textPrompt.getDossierId(), ((DataItem)view.getDataItem()).getDossierId())) {
                    if (view instanceof TextInputItemView) {
                        ((TextInputItemView)view).commitFromDataItem();
                    }
                    break;
                }
            }
        }

        /** After a submit no row is the active one any more. */
        public void onSubmitted() {
            setSelectedIndex(-1);
        }

        /**
         * Relies on submitButton, so it is meant for screens whose container has a submit button.
         */
        public void submitIfEnabled() {
            if (submitButton.isEnabled()) {
                completeSubmit();
            }
        }
    }

    @Override
    public void onChildClick(View view, int listPosition) {
        DataElement source = (DataElement) promptList.getItem(listPosition);
        DataElement.ElementType2 type = source.getType();
        boolean isCalendar = (source instanceof CalendarItem);
        if (isCalendar) {
            if (type == DataElement.ElementType2.Geolocation) {
                if (activeGeoView != null) {
                    activeGeoView.startLocating();
                }
            } else if (type == DataElement.ElementType2.Switch) {
                SwitchItemView switchItemView = (SwitchItemView) promptList.createItemView(listPosition);
                switchItemView.toggleSwitch();
            }
        }

        // Element-source prompts of types other than attribute element, inline, calendar and
        // barcode stop here; calendar items always go on.
        if (type != DataElement.ElementType2.AttributeElement && type != DataElement.ElementType2.ElementsInline && type != DataElement.ElementType2.Calendar && source instanceof ElementSourceImpl && type != DataElement.ElementType2.Barcode) {
            return;
        }

        final boolean isElementSearch = (source instanceof ElementSourceImpl);
        if (isElementSearch) {
            ElementSourceImpl elementSource = (ElementSourceImpl) source;
            // An element prompt with no loaded items fetches its first block, unless the screen
            // shows a single prompt.
            if (elementSource.getController().getCount() == 0 && focusedPrompt == null) {
                loadElementList(elementSource, false, true);
            }
        }
        // The listener captures this click's row position, so validity changes from the opened
        // fragment update that row's flag.
        DataItem.PromptValidationListener listener = new DataItem.PromptValidationListener() {
            @Override
            public void notifyChanged(Object item, boolean isValid) {
                PromptSummaryHelper.this.onSelect(listPosition, isValid);
            }
        };
        // Barcode and inline rows pass the guard above but open no fragment here.
        if (type == DataElement.ElementType2.AttributeElement) {
            showElementList((ElementSourceImpl) source, listener);
        }
        if (type == DataElement.ElementType2.Calendar) {
            if (isCalendar) {
                showDateInput((CalendarItem) source, listener);
            }
            if (isElementSearch) {
                showElementDatePicker((ElementSourceImpl) source, listener);
            }
        }
    }

    @Override
    public void onSelect(int position, boolean valid) {
        if (enabledFlags == null) {
            return;
        }
        if (position < 0 || position >= enabledFlags.size()) {
            return;
        }

        enabledFlags.set(position, valid);
        boolean allValid = true;
        for (int i = 0; i < enabledFlags.size(); ++i) {
            if (!enabledFlags.get(i)) {
                allValid = false;
                break;
            }
        }
        if (submitButton != null) {
            submitButton.setEnabled(allValid);
            // The text color follows the enabled state; the submit view is assumed to be a
            // TextView.
            int colorRes = allValid ? R.color.submit_enabled_text : R.color.submit_disabled_text;
            TextView textView = (TextView) submitButton;
            textView.setTextColor(activity.getResources().getColor(colorRes));
        }
    }


    /**
     * Work run once by DelayedTimer after its delay.
     */
    public interface TimedTask {
        void execute();
    }

    /**
     * Redraws the row of the given prompt and, with openNext, opens its detail: element list for
     * attribute and barcode prompts, element date picker for element calendar prompts. Inline
     * prompts and prompts with no visible row open nothing.
     */
    public void refreshPromptRow(DataItem prompt, boolean openNext) {
        int position = -1;
        if (promptList != null) {
            position = promptList.indexOfPrompt(prompt);
            promptList.refreshItem(position);
        }
        final int listPosition = position;
        DataItem.PromptValidationListener listener = new DataItem.PromptValidationListener() {
            @Override
            public void notifyChanged(Object item, boolean isValid) {
                PromptSummaryHelper.this.onSelect(listPosition, isValid);
            }
        };

        if (listPosition >= 0 && openNext) {
            DataElement element = (DataElement) prompt;
            if (element.getType() == DataElement.ElementType2.ElementsInline) {
                return;
            }
            if (element.getType() == DataElement.ElementType2.AttributeElement || element.getType() == DataElement.ElementType2.Barcode) {
                showElementList((ElementSourceImpl) prompt, listener);
            } else if (element.getType() == DataElement.ElementType2.Calendar &&
                    prompt instanceof ElementSourceImpl)
            {
                showElementDatePicker((ElementSourceImpl) prompt, listener);
            }
        }
    }

    public void refreshItems() {
        if (promptList != null) {
            promptList.refreshAll();
        }
    }

    /**
     * Stops any geolocation lookup, removes the tablet detail fragment unless the activity is
     * finishing, and empties both caches so later opens build new fragments.
     */
    public void completeSubmitAll() {
        if (activeGeoView != null) {
            activeGeoView.stopLocating();
        }
        if (currentFragment != null) {
            if (activity != null && !activity.isFinishing()) {
                if (activity.getSupportFragmentManager() != null && activity.getSupportFragmentManager().beginTransaction() != null) {
                    try {
                        // Failures while removing the fragment are caught and ignored, so cleanup
                        // continues with the caches.
                        activity.getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        if (dateFragments != null) {
            dateFragments.clear();
        }
        if (elementFragments != null) {
            elementFragments.clear();
        }
    }

    /**
     * Runs a TimedTask once, delay milliseconds after start, on the Timer's own thread.
     */
    public static class DelayedTimer {
        private Timer timer;
        private int delay;
        private TimedTask task;
        private Boolean running;

        public DelayedTimer(int interval, TimedTask callback) {
            delay = interval;
            task = callback;
        }

        /**
         * Cancels the pending run first, so at most one run from this object is pending; calling
         * start twice without cancel leaves the earlier Timer scheduled.
         */
        public void restart() {
            cancel();
            start();
        }

        public void start() {
            // Each start uses a new Timer, and therefore a new thread, so preparing a Looper on it
            // does not fail.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Looper lets the task post work and show toasts from the timer thread;
                    // loop() then keeps that thread alive until the looper quits.
                    Looper.prepare();
                    task.execute();
                    // Quits after a toast the task shows is gone (showMessage cancels it after
                    // 3000 ms), so the thread ends.
                    new Handler().postDelayed(Looper.myLooper()::quitSafely, 5000);
                    Looper.loop();
                }
            }, delay);

            running = true;
        }

        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }

            running = false;
        }
    }

    /**
     * onSubmit receives the submitted flag when submit is pressed; onStatusText receives error
     * messages from element loading.
     */
    public interface PromptCallback {

        boolean onSubmit(boolean submitStatus);

        void onStatusText(String text);
    }
}
