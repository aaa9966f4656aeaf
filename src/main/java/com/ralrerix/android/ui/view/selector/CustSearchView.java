/*
 * Builds a search bar from an inflated layout and drives a three-way list mode shared with a
 * SearchDialogFragment: past queries, live filtering of typed text, and the selected items. Typing
 * moves between history and auto-search through the text watcher, the count badge opens the
 * selected list, and the selected icon goes back to history. Each mode change passes through
 * setListShowMode, which updates the icons and the hint. setContainerFragment must be called
 * first: the text watcher, applyModeViews and updateCountBadge return early without a fragment,
 * and the other paths use it directly. Results come either from the local filtering adapter or
 * from the fragment's server search.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;

import app.report.CellData;

import java.util.ArrayList;
import java.util.LinkedList;

public class CustSearchView extends LinearLayout{

    Context context;

    SearchDialogFragment searchFragment;

    ImageView searchIcon;
    ImageView historyIcon;
    ImageView clearIcon;
    ImageView clearTextIcon;
    ImageView selectedIcon;
    ImageView deleteIcon;

    LinearLayout rootLayout;
    LinearLayout topLayout;
    LinearLayout actionLayout;
    LinearLayout leftLayout;
    LinearLayout countLayout;

    CustAutoCompleteTextView queryText;

    CircleNumberView countView;

    /**
     * The last text reported to the query listener, compared with the new text so that unchanged
     * text is not reported twice.
     */
    private CharSequence lastText = "";
    /**
     * A one-shot switch: setTextAndSearch clears it before changing the text, so the watcher
     * ignores that programmatic change and then sets the switch back to true.
     */
    private boolean textChangeFlag = true;

    boolean isMultiple = false;

    private SearchView.OnQueryTextListener queryListener;
    /**
     * Starts in history mode, which matches the empty field on creation.
     */
    ListShowMode listShowMode = ListShowMode.HISTORY_QUERYS;

    public enum ListShowMode{
        AUTO_SEARCH,
        SELECTED_ITEMS,
        HISTORY_QUERYS
    }

    boolean showHistoryFlag = true;

    public enum SwitchMode{
        NONE,
        FROM_SELECTED_MODE,
        FROM_AUTO_SEACH_MODE,
        FROM_HISTORY_MODE
    }

    /**
     * Records where the last switch into or out of the selected list came from, for callers that
     * read getSwitchMode; it is null until the first switch.
     */
    SwitchMode switchMode;

    // If text in query text field changed, need to notify outside
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChanged(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final OnClickListener clickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            // Clicks are routed by view identity. The history icon closes the dialog without
            // committing, and the clear icon commits the selection and closes.
            if(v == historyIcon){
                confirmSelection();
            }else if(v == clearIcon){
                finishSelection();
            }else if(v == clearTextIcon){
                clearQuery();
            }else if(v == selectedIcon){
                switchToHistory();
            }else if(v == queryText){

            }else if(v == deleteIcon){
                onDeleteClick();
            }else if(v == countView){
                // The badge opens the selected list only in multi-select mode with at least one
                // selection.
                if(!hasSelectedItems()){
                    return;
                }
                enterSelectedMode();
            }
        }

    };

    public CustSearchView(Context context , AttributeSet attrs) {
        super(context,attrs);
        this.context = context;

        initViews();
        setWillNotDraw(false);
    }

    public String getCurrentInputText(){
        return queryText.getText().toString();
    }

    public LinkedList<String> getHistorySearchQuery(){
        return searchFragment.getHistoryQueries();
    }

    public ListShowMode getListShowMode(){
        return listShowMode;
    }

    public AutoCompleteTextView getQueryTextView() {
        return queryText;
    }

    public SearchDialogFragment getSearchViewFragment() {
        return searchFragment;
    }

    /**
     * Numeric form in declaration order: AUTO_SEARCH is 0, SELECTED_ITEMS is 1 and HISTORY_QUERYS
     * is 2.
     */
    public int getShowModeInt() {
        switch (getListShowMode()) {
            case AUTO_SEARCH:
                return 0;
            case SELECTED_ITEMS:
                return 1;
            case HISTORY_QUERYS:
                return 2;
            default:
                return -1;
        }
    }

    public SwitchMode getSwitchMode() {
        return switchMode;
    }

    /**
     * Single-select mode never counts as having selected items here, whatever the fragment holds.
     */
    private boolean hasSelectedItems(){
        return isMultiple && searchFragment.getSelectedNames()!=null && searchFragment.getSelectedNames().size()>0;
    }

    /**
     * Sets the visibility of each control for a mode without changing listShowMode itself;
     * setListShowMode calls this after storing the mode.
     */
    public void applyModeViews(ListShowMode targeListShowMode) {
        if(searchFragment == null){
            return;
        }
        if (targeListShowMode == ListShowMode.AUTO_SEARCH) {

        	actionLayout.setVisibility(View.VISIBLE);
        	updateClearButton();
            selectedIcon.setVisibility(View.GONE);

            // INVISIBLE instead of GONE keeps the badge's space in single-select mode, so the
            // layout does not shift.
            if (isMultiple){
                countView.setVisibility(View.VISIBLE);
            }else {
                countView.setVisibility(View.INVISIBLE);
            }

        	deleteIcon.setVisibility(View.GONE);
        	updateCountBadge();
        }else if(targeListShowMode == ListShowMode.SELECTED_ITEMS){
            // The selected list shows the selected icon, which leads back to history, and the
            // delete icon, and hides the clear-text button and the badge.
            actionLayout.setVisibility(View.VISIBLE);
            clearTextIcon.setVisibility(View.GONE);
            selectedIcon.setVisibility(View.VISIBLE);

            deleteIcon.setVisibility(View.VISIBLE);
            countView.setVisibility(View.GONE);
            tintIcon(clearIcon,true);

        }else if(targeListShowMode == ListShowMode.HISTORY_QUERYS){
            actionLayout.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            if (isMultiple){
                countView.setVisibility(View.VISIBLE);
            }else {
                countView.setVisibility(View.INVISIBLE);
            }

            updateCountBadge();

            // Empties the field with the watcher suppressed, so clearing the text does not trigger
            // another mode switch.
            setTextAndSearch("", false);
        }
        // Runs for every mode, so the history and clear icons always match the fragment's
        // changed-selection state.
        updateViewVisibility();
    }

    private void clearQuery(){
    	// A first tap on an empty field only drops focus. Otherwise the text is cleared and focus
    	// kept, and the watcher sees the empty text and switches auto-search back to history.
    	if (TextUtils.isEmpty(queryText.getText())) {
            clearFocus();
    	}else {
    		queryText.setText("");
    		queryText.requestFocus();
    	}
    }
    
    /**
     * Closes the dialog without the fragment's updateSelectedCount and confirmSelection steps that
     * finishSelection performs, and only marks the change as made from the dialog.
     */
    private void confirmSelection(){
        searchFragment.stopSearch();
        searchFragment.dismissIfAttached();
        searchFragment.getSearchConfig().setManipulationFromDialogFlag(true);

        if(!MstrApplication.getInstance().isLargeScreen()){
            hideKeyboard();
        }
    }
    
    /**
     * The origin mode is recorded before the switch so callers can tell where the selected list
     * was opened from.
     */
    private void enterSelectedMode(){
        hideKeyboard();
    
        if(listShowMode == ListShowMode.HISTORY_QUERYS){
            switchMode = SwitchMode.FROM_HISTORY_MODE;
        }else if(listShowMode == ListShowMode.AUTO_SEARCH){
            switchMode = SwitchMode.FROM_AUTO_SEACH_MODE;
        }
        // The mode must be SELECTED_ITEMS before setHint runs, because only then does setHint
        // disable the field and use the selected colour.
        setListShowMode(ListShowMode.SELECTED_ITEMS);
        if(isMultiple){
            // In multi-select mode the hint shows the count through the selectedCountHint format,
            // for example 3 selections formatted into it.
            setHint(String.format(context.getString(R.string.selectedCountHint), searchFragment.getSelectedNames().size()));
        }else{
            // In single-select mode the one selected name is shown as text instead of a hint.
            setTextAndSearch(searchFragment.getSelectedNames().get(0), false);
        }

        showSelectedItems();
    }

    private void switchToHistory(){
        switchMode = SwitchMode.FROM_SELECTED_MODE;
        setListShowMode(ListShowMode.HISTORY_QUERYS);
        setTextAndSearch("", false);
        showHistoryQueries();
    }

    /**
     * Commits the selection in the fragment, then tells the query listener with an empty submit
     * before closing the dialog.
     */
    private void finishSelection(){
        searchFragment.updateSelectedCount();
        searchFragment.confirmSelection();
        setHint(null);

        if(queryListener != null){
            queryListener.onQueryTextSubmit("");
        }

        actionLayout.setVisibility(View.GONE);
        countLayout.setVisibility(View.GONE);
        
        setListShowMode(ListShowMode.SELECTED_ITEMS);

        searchFragment.dismissIfAttached();
        // The keyboard is hidden only on small screens, matching confirmSelection.
        if(!MstrApplication.getInstance().isLargeScreen()){
            hideKeyboard();
        }
    }
    
    private void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
    }
    
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.searchViewLayout, this, false);

        // With attachToRoot true the inflater returns this view itself, so rootLayout is this
        // search view and the lookups below search its new children.
        LinearLayout wrapperView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.searchViewLayout, this, true);
        rootLayout = wrapperView;

        topLayout = (LinearLayout) rootLayout.findViewById(R.id.topLayoutId);
        
        searchIcon = (ImageView) topLayout.findViewById(R.id.searchIconId);

        leftLayout = (LinearLayout)rootLayout.findViewById(R.id.leftLayoutId);
        historyIcon = (ImageView) leftLayout.findViewById(R.id.historyIconId);
        clearIcon = (ImageView) leftLayout.findViewById(R.id.clearIconId);
        queryText = (CustAutoCompleteTextView) rootLayout.findViewById(R.id.queryTextId);
        boolean isLarge = MstrApplication.getInstance().isLargeScreen();
        // On large screens the field keeps its background but tinted; on small screens the
        // background is removed further down.
        if(isLarge){
            queryText.getBackground().setColorFilter(getResources().getColor(R.color.searchTintColor), PorterDuff.Mode.SRC_ATOP);
        }

        actionLayout = (LinearLayout)rootLayout.findViewById(R.id.actionLayoutId);
        clearTextIcon = (ImageView) actionLayout.findViewById(R.id.clearTextIconId);
        selectedIcon = (ImageView) actionLayout.findViewById(R.id.selectedIconId);

        countLayout = (LinearLayout)rootLayout.findViewById(R.id.countLayoutId);
        deleteIcon = (ImageView) countLayout.findViewById(R.id.deleteIconId);

        queryText.setThreshold(1);
        countView = (CircleNumberView) countLayout.findViewById(R.id.countViewId);
        queryText.setOnClickListener(clickListener);
        historyIcon.setOnClickListener(clickListener);

        clearIcon.setOnClickListener(clickListener);
        clearTextIcon.setOnClickListener(clickListener);
        selectedIcon.setOnClickListener(clickListener);
        deleteIcon.setOnClickListener(clickListener);
        countView.setOnClickListener(clickListener);
        queryText.addTextChangedListener(textWatcher);

        if(!isLarge){
            queryText.setBackground(null);
        }

        // Large screens get fixed widths from dimension resources for the top bar, side padding
        // and search box, and a taller field; small screens only set the field height.
        if(isLarge){
            LayoutParams params = (LayoutParams) topLayout.getLayoutParams();
            params.width= (int) getResources().getDimension(R.dimen.topLayoutWidth);
            topLayout.setLayoutParams(params);

            View topView = topLayout.findViewById(R.id.topInnerLayoutId);
            LayoutParams topParams =(LayoutParams) topView.getLayoutParams();
            topParams.width = (int) getResources().getDimension(R.dimen.sideWidth);
            topView.setLayoutParams(topParams);

            View view = rootLayout.findViewById(R.id.queryContainerId);
            LayoutParams ip =(LayoutParams) view.getLayoutParams();
            ip.width = (int) getResources().getDimension(R.dimen.searchBoxWidth);
            view.setLayoutParams(ip);

            View leftView = rootLayout.findViewById(R.id.leftPaddingId);
            LayoutParams lip =(LayoutParams) leftView.getLayoutParams();
            lip.width = (int) getResources().getDimension(R.dimen.sideWidth);
            leftView.setLayoutParams(lip);

            ip = (LayoutParams) queryText.getLayoutParams();
            ip.height = (int) getResources().getDimension(R.dimen.queryHeightLarge);
            queryText.setLayoutParams(ip);
        }else {
            LayoutParams ip = (LayoutParams) queryText.getLayoutParams();
            ip.height = (int) getResources().getDimension(R.dimen.queryHeight);
            queryText.setLayoutParams(ip);
        }

        // Run the search when the IME search action is pressed
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; other actions return false so the default
                // handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString();
                    // A non-empty query is added to history when the search action is pressed.
                    if (!TextUtils.isEmpty(query)) {
                        searchFragment.addToHistory(query);
                    }
                    // With server search the fragment schedules the query; otherwise the local
                    // adapter filters it, and the results come back through the listener set in
                    // setContainerFragment.
                    if (searchFragment.isServerSearchEnabled()) {
                        searchFragment.scheduleSearch(query);
                    } else {
                        queryText.filterText(query);
                    }
                    hideKeyboard();
                    // Returning true consumes the action after the keyboard is hidden.
                    return true;
                }
                return false;
            }
        });

        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setInputType(InputType.TYPE_CLASS_TEXT);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void submitQuery() {
        CharSequence query = queryText.getText();
        // Null, empty or blank text is never submitted; for example "  " has a trimmed length of
        // 0.
        if (query == null || TextUtils.getTrimmedLength(query) <= 0) {
            return;
        }
        if (queryListener != null) {
            queryListener.onQueryTextSubmit(query.toString());
        }
    }

    /**
     * Called for every text change. A suppressed change only re-arms the flag. Typing "a" in
     * history mode switches to auto-search, forces a report of "a" and shows loading. Deleting
     * back to "" switches to history, refreshes that list and shows the keyboard, and "" is
     * reported because it differs from "a".
     */
    private void onQueryTextChanged(CharSequence newText) {
        if(searchFragment == null){
            return;
        }
        if(!textChangeFlag){
            setTextChange(true);
            return;
        }

        CharSequence text = queryText.getText();
        boolean hasText = !TextUtils.isEmpty(text);

        boolean newFlag = false;

        if(listShowMode == ListShowMode.HISTORY_QUERYS && hasText){
            setListShowMode(ListShowMode.AUTO_SEARCH);
            newFlag = true;
        }


        if(listShowMode == ListShowMode.AUTO_SEARCH && !hasText){
            setListShowMode(ListShowMode.HISTORY_QUERYS);
            searchFragment.refreshListForMode(ListShowMode.HISTORY_QUERYS, true);

            showKeyboard();
        }

        updateClearButton();

        // A switch into auto-search is reported even if the text equals lastText, so the listener
        // always hears about that switch.
        newFlag = newFlag || !TextUtils.equals(newText, lastText);

        if (queryListener != null && newFlag) {
            queryListener.onQueryTextChange(newText.toString());
        }
        lastText = newText.toString();

        if(!newText.equals("") && getListShowMode() == ListShowMode.AUTO_SEARCH){
            searchFragment.showLoading();
        }
    }

    private void onDeleteClick(){
        showClearHistoryDialog();
    }

    /**
     * Server search uses no local adapter. In local mode the fragment's items are filtered in
     * place, and results are applied only while the mode is still auto-search, so late results
     * cannot overwrite the history or selected lists.
     */
    public void setContainerFragment(SearchDialogFragment cn) {
        this.searchFragment = cn;
        if (!cn.isServerSearchEnabled()) {
            FilterableSelectorAdapter adapter = new FilterableSelectorAdapter(context, android.R.layout.simple_list_item_1, searchFragment.getConfigOptions());
            adapter.setAllItems(searchFragment.getAutoSearchItems());
            queryText.setAdapter(adapter);
            // Dropdown height 0 keeps the filter results out of a dropdown list
            queryText.setDropDownHeight(0);
            queryText.setOnFilterCompleteListener(new CustAutoCompleteTextView.OnFilterCompleteListener() {
                @Override
                public void onFilterResult(ArrayList<CellData> allItems) {
                    if (getListShowMode() == ListShowMode.AUTO_SEARCH) {
                        // Content is shown only when at least one item matched; the list is still
                        // refreshed for zero or null results.
                        boolean show = allItems != null && allItems.size() >= 1;

                        searchFragment.showContent(show);
                        searchFragment.setItems(allItems);
                        searchFragment.refreshListForMode(ListShowMode.AUTO_SEARCH, true);
                    }
                }
            });
        }
    }

    /**
     * In selected mode the field is emptied, the given hint is shown in the selected colour and
     * the field is disabled. In other modes the argument is ignored: an empty field gets the
     * fragment's search hint, and a field with text has no hint.
     */
    public void setHint(String hint){
        if(queryText == null){
            return;
        }
        int color;
        if(listShowMode == ListShowMode.SELECTED_ITEMS){
            setTextAndSearch("", false);
        	color = getResources().getColor(R.color.hintSelectedColor);
        	queryText.setHint(hint);
        	queryText.setHintTextColor(color);
            queryText.setEnabled(false);
        }else{
            String defaultText = queryText.getText().toString();
            if(defaultText==null || defaultText.equals("")){
                color = getResources().getColor(R.color.hintColor);
				hint = searchFragment.getSearchHint();
				
            	queryText.setHint(hint);
            	queryText.setHintTextColor(color);
            }else{
            	queryText.setHint(null);
            }
        }
    }

    public void setIsMultiple(boolean flag){
        this.isMultiple = flag;
    }

    /**
     * Stores the mode, applies its views, and then re-enables the field for modes other than
     * SELECTED_ITEMS, undoing the disable done by setHint in selected mode.
     */
    public void setListShowMode(ListShowMode newListShowMode){
        this.listShowMode = newListShowMode;
        applyModeViews(newListShowMode);

        if(newListShowMode != ListShowMode.SELECTED_ITEMS){
            setHint(null);
            queryText.setEnabled(true);
        }

    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        this.queryListener = listener;
    }

    public void setSwitchMode(SwitchMode mode) {
        this.switchMode = mode;
    }

    public void setTextChange(boolean flag){
        this.textChangeFlag = flag;
    }

    /**
     * Suppresses the watcher for this change and moves the caret to the end. For example, ("abc",
     * true) shows abc with the caret at 3 and then submits "abc"; empty text is never submitted.
     */
    public void setTextAndSearch(CharSequence text,boolean submit){
        setTextChange(false);
        queryText.setText(text);
        if(text != null){
            queryText.setSelection(queryText.length());
        }
        if(submit && !TextUtils.isEmpty(text)){
            submitQuery();
        }
    }

    private void showHistoryQueries(){
        searchFragment.refreshListForMode(ListShowMode.HISTORY_QUERYS, true);
    }

    private void showSelectedItems() {
        searchFragment.refreshListForMode(ListShowMode.SELECTED_ITEMS, true);
    }

    private void showKeyboard(){
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(queryText, 0);
    }

    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.clearHistoryMessage));

        String positiveText = context.getString(R.string.clearPositiveText);
        String negativeText = context.getString(R.string.cancelText);

        // Confirming empties the fragment's selected names, values and objects and resets the
        // count, then returns to history.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (searchFragment.getSelectedNames() != null) {
                    searchFragment.getSelectedNames().clear();
                    searchFragment.getSelectedValues().clear();
                    searchFragment.getSelectedObjects().clear();
                    searchFragment.updateSelectedCount();
                }

                if(listShowMode == ListShowMode.SELECTED_ITEMS){
                    switchMode = SwitchMode.FROM_SELECTED_MODE;
                }

                setListShowMode(ListShowMode.HISTORY_QUERYS);

                // Set after setListShowMode, so the clear icon stays visible to commit the
                // now-empty selection, whatever updateViewVisibility chose.
                historyIcon.setVisibility(View.GONE);
                clearIcon.setVisibility(View.VISIBLE);

                showHistoryQueries();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The clear-text icon shows only in auto-search with text. Its drawable state follows whether
     * there is text in every mode.
     */
    private void updateClearButton(){
        boolean hasText = !TextUtils.isEmpty(queryText.getText());
        if(listShowMode == ListShowMode.AUTO_SEARCH || listShowMode == ListShowMode.SELECTED_ITEMS){
            actionLayout.setVisibility(View.VISIBLE);
        }

        boolean func = listShowMode == ListShowMode.AUTO_SEARCH ? hasText:false;
        clearTextIcon.setVisibility(func ?View.VISIBLE: View.GONE);

        Drawable drawable = clearTextIcon.getDrawable();

        final int[] state = hasText?ENABLED_STATE_SET:EMPTY_STATE_SET;
        drawable.setState(state);
    }

    /**
     * With no selections the badge is deactivated and draws no circle; with 3 selections it shows
     * "3".
     */
    private void updateCountBadge(){
        if(searchFragment == null){
            return;
        }
        int selectedSize = 0;
        if(searchFragment.getSelectedNames()!=null){
            selectedSize = searchFragment.getSelectedNames().size();
        }
        if (selectedSize < 1) {
            countView.setActiviteFlag(false);
        } else {
            countView.setActiviteFlag(true);
            countView.setNumber(""+selectedSize);
        }
    }

    /**
     * Once the selection differs from its starting state, the commit icon replaces the history
     * icon, which only closes the dialog.
     */
    void updateViewVisibility() {
        if(searchFragment.hasSelectionChanged()){
            historyIcon.setVisibility(View.GONE);
            clearIcon.setVisibility(View.VISIBLE);
            tintIcon(clearIcon,true);

        }else {
        	historyIcon.setVisibility(View.VISIBLE);
            clearIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Tinting applies only in multi-select mode. The colour is the badge's active blue (0x2BACFE).
     * Every call in this class passes true, so the clear icon is always tinted.
     */
    private void tintIcon(ImageView icon,boolean hasFilter){
        if(!isMultiple){
            return;
        }
        int color = Color.rgb(43,172,254);
        if(icon == clearIcon &&!hasFilter){
            icon.clearColorFilter();
        }else{
            icon.setColorFilter(color);
        }
    }

}
