/*
 * A selector row that shows the current selection as a text summary next to an arrow, and opens a
 * search dialog fragment when either one is tapped. Selections are kept as parallel label and key
 * arrays. On the dialog's first show, loadSelectionLabels derives them from selection indices into
 * options and rows, or from the widget's columns. The dialog's loadHistory callback pushes labels,
 * keys and saved queries into the dialog on first show or when one of two externally set flags is
 * true, then clears those flags. The dialog's confirm callback writes the chosen labels and keys
 * back through applySelections, which also updates the summary text.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.StyleUtils;
import app.report.CellData;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.ArrayList;
import java.util.HashMap;

public class GridSelectorView extends SelectorView{
	
	LinearLayout container;
	TextView valueText;
	ImageView arrowIcon;
	
	/**
	 * When true, the next loadHistory pushes this view's data into the dialog again; loadHistory
	 * clears it.
	 */
	boolean dismissLastTimeFlag = false;
	
	/**
	 * variables below are for search dialog.
	 */
	SearchDialogFragment searchFragment;
	
	// flag which indicates the first time the search dialog shows 
	boolean firstShow = true;
	
	/**
	 * selectionLabels and selectionKeys are parallel, so entry i of each belongs to the same
	 * choice; either one may become null in loadSelectionLabels.
	 */
	String[] selectionLabels = new String[0];
	/**
	 * Copies taken by snapshotSelections each time the dialog loads, so getLastSelections returns
	 * the labels as they were when the dialog opened.
	 */
	String[] lastSelectionLabels = new String[0];
	/**
	 * Search queries handed back by the dialog's saveHistory and pushed into the dialog again on
	 * the next load.
	 */
	String[] dialogSelections = new String[0];
	String[] selectionKeys = new String[0];
	String[] lastSelectionKeys = new String[0];
	
	/**
	 * Like dismissLastTimeFlag, this forces a fresh push of data into the dialog;
	 * setManipulationFromDialogFlag sets it and loadHistory clears it.
	 */
	boolean manipulationFromDialogFlag = false;
	boolean unusedFlag = false;

	public GridSelectorView(Context context, StandAloneSelectorController controller) {
		super(context, controller);
	}
	 /**
	 * Load labels in selector to updated search dialog.
	 */
	private void loadSelectionLabels() {
		/**
		 * GridSelectorView's labels in labels list are those available elements
		 * according to the selections in its array.
		 */
		if (!selectorDef.usesItemList()) {
			// With no selections the previous arrays are kept as they are.
			if(getSelections() == null || getSelections().length <= 0){
				return;
			}
			
			int[] selectionIndices = new int[getSelections().length];
			
			for(int i = 0; i < getSelections().length; i++){
				selectionIndices[i] = getSelections()[i];
			}
						
			selectionLabels = new String[getSelections().length];
			boolean tag_labels_empty = true;
			for (int i = 0; i < getSelections().length; i++) {
				// An index past the end of the options leaves a null in that slot. For example,
				// with 3 options and selections {1, 5}, the labels are {options[1], null}. If no
				// index is in range, the labels become null.
				if(getOptions().length > selectionIndices[i]){
					selectionLabels[i] = getOptions()[selectionIndices[i]];
					tag_labels_empty = false;
				}
			}
			
			if(tag_labels_empty == true){
				selectionLabels = null;
			}

			selectionKeys = new String[getSelections().length];
			boolean tag_keys_empty = true;
			for (int i = 0; i < getSelections().length; i++) {
				// Keys come from the value of the widget row at the same index, so a label and its
				// key share the same position.
				if(widget.getRows().size() > selectionIndices[i]){
					selectionKeys[i] = widget.getRows().get(selectionIndices[i]).getValue();
					tag_keys_empty = false;
				}
			}
			
			if(tag_keys_empty == true){
				selectionKeys = null;
			}		
		
		} else {
			// This stays -1 when there are no columns, and then both arrays are left unchanged.
			int findValues = -1;
			
			if(widget.getColumns() != null && widget.getColumns().size() > 0){
				findValues =  widget.getColumns().size();
			}
			
			if(findValues > 0){
				selectionLabels = new String[findValues];
				for(int i = 0; i < findValues; i++){
					selectionLabels[i] = widget.getColumns().get(i).getName();
				}
				
				selectionKeys = new String[findValues];
				for(int i = 0; i < findValues; i++){
					selectionKeys[i] = widget.getColumns().get(i).getValue();
				}
			}
			
		}
	}
	
	private void showSearch() {
		// Large screens show the dialog through an explicit transaction. Otherwise it is shown
		// through the fragment manager only if it is not already visible.
		if (MstrApplication.getInstance().isLargeScreen() ){
			showSearchDialogInTransaction();
		} else {
			showSearchDialogLegacy();
		}
	}
	
	/**
	 * Shows the search dialog unless it is already showing.
	 */
	private void showSearchDialogLegacy() {
		if (!getSearchViewFragment().isVisible()) {
			getSearchViewFragment().show(controller.getActivity().getSupportFragmentManager(), "search_dialog");
		}
	}
	
	/**
	 * show SearchViewFragment in transaction
	 */
	private void showSearchDialogInTransaction() {
		FragmentManager fragmentManager = controller.getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// DialogFragment.show with a transaction adds the fragment and commits the transaction
		// itself.
		getSearchViewFragment().show(ft, "search_dialog");
	}
	
	/**
	 * Null or empty arrays are saved as empty arrays, so the last-selection arrays are never null.
	 */
	private void snapshotSelections(){
		//save selection list for manipulating 
		if(selectionLabels != null && selectionLabels.length > 0){
			lastSelectionLabels = new String[selectionLabels.length];
			for(int i = 0; i < selectionLabels.length; i++){
				lastSelectionLabels[i] = selectionLabels[i];
			}
		}else{
			lastSelectionLabels = new String[0];
		}
		
		//save selection list for manipulating 
		if(selectionKeys != null && selectionKeys.length > 0){
			lastSelectionKeys = new String[selectionKeys.length];
			for(int i = 0; i < selectionKeys.length; i++){
				lastSelectionKeys[i] = selectionKeys[i];
			}
		}else{
			lastSelectionKeys = new String[0];
		}
	}
	
	/**
	 * Only cancels the dialog's search controller; the fragment reference is kept.
	 */
	void closeSearchFragment(){
		if(searchFragment != null){
			searchFragment.cancelSearchController();
		}
	}
	
	/**
	 * Clears the reference, so the next getSearchViewFragment builds a new fragment with fresh
	 * listeners.
	 */
	public void dismissSearchFragment(){
		if (searchFragment != null && searchFragment.isAdded()){
			searchFragment.dismissIfAttached();
			searchFragment = null;
		}
	}
	

	public boolean usesItemList() {
		return selectorDef.usesItemList();
	}
	
	/**
	 * Copies the inputs, turning null into empty arrays. The summary then shows the single label
	 * for one choice, the hint for none, and a count for more. For example, {"A","B","C"} is shown
	 * through selectedCountFormat with 3.
	 */
	public void applySelections(String[] labels, String[] keys) {
		if (labels != null && labels.length > 0) {
			selectionLabels = new String[labels.length];
			for (int i = 0; i < labels.length; i++) {
				selectionLabels[i] = labels[i];
			}
		} else {
			selectionLabels = new String[0];
		}

		if (keys != null && keys.length > 0) {
			selectionKeys = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				selectionKeys[i] = keys[i];
			}
		} else {
			selectionKeys = new String[0];
		}
		
		if(selectionLabels.length == 1){
			valueText.setText(selectionLabels[0]);
		}else{
			String displayText;
			if(selectionLabels.length == 0){
				displayText = getSearchHintText();
			}else{
				displayText = String.format(context.getString(R.string.selectedCountFormat), selectionLabels.length);
			}
			valueText.setText(displayText);
		}
		StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), valueText, 0);
	}
	
	public String[] getLastSelections(){
		return lastSelectionLabels;
	}
	
	public boolean getManipulationFromDialogFlag(){
		return manipulationFromDialogFlag;
	}
	
	public String getSearchHintText() {
		return context.getString(R.string.searchHintPrefix) + " " + getAttributeName();
	}
	
	/**
	 * The fragment and its two listeners are created once. setConfig runs on every call, so the
	 * fragment always points back at this view.
	 */
	public SearchDialogFragment getSearchViewFragment(){
		if(searchFragment == null){
			searchFragment  = new SearchDialogFragment();
			searchFragment.setSelectionListener(new SearchDialogFragment.SelectionListener(){

				@Override
				public void onSelectionConfirmed(String[] selectionLabels,
						String[] selectionKeys) {
					applySelections(selectionLabels, selectionKeys);
					// The reference is kept after dismissal, so the same fragment and its state
					// are reused on the next tap.
					searchFragment.dismissIfAttached();	
				}
				
			});
			
			//save data to local var after dialog dismiss
			searchFragment.setHistoryListener(new SearchDialogFragment.HistoryListener(){

				@Override
				public void saveHistory(String[] queries) {
					if(queries != null && queries.length > 0){
						dialogSelections = new String[queries.length];
						for (int i = 0; i < queries.length; i++) {
							dialogSelections[i] = queries[i];
						}
					}else{
						dialogSelections = new String[0];
					}
				}

				@Override
				public void loadHistory() {
					// If the search view is not ready yet, nothing is pushed, but the flags below
					// are still cleared.
					if (searchFragment.getSearchView() != null) {
						searchFragment.getSearchView().setContainerFragment(searchFragment);
						/**
						 * let DialogFragment have the data as the data
						 * GridSelectorView have.
						 */
						if(firstShow){
							// Labels are derived from the selector only on the first show. Later
							// shows use the arrays kept by applySelections.
							loadSelectionLabels();
						}
						
						snapshotSelections();
						
						// On other shows the dialog keeps its own state unless one of the flags
						// asks for a reload.
						if (firstShow || dismissLastTimeFlag || manipulationFromDialogFlag) {
							//load data as data in this
							searchFragment.setHistoryQueries(dialogSelections);					
							
							searchFragment.setSelectedNames(selectionLabels);
							
							searchFragment.setSelectedValues(selectionKeys);
							
							/**
							 * Judge if there are selected items. If true, show 
							 * selected items; else if, show history querys.
							 */
							if(selectionLabels == null || selectionLabels.length == 0){
								searchFragment.getSearchView().setListShowMode(CustSearchView.ListShowMode.HISTORY_QUERYS);
								searchFragment.refreshListForMode(CustSearchView.ListShowMode.HISTORY_QUERYS, true);
							}else {
								searchFragment.getSearchView().setListShowMode(CustSearchView.ListShowMode.SELECTED_ITEMS);
								String mHistoryLabel = String.format(context.getString(R.string.selectedCountFormat), selectionLabels.length);
								searchFragment.getSearchView().setHint(mHistoryLabel);
								searchFragment.refreshListForMode(CustSearchView.ListShowMode.SELECTED_ITEMS, true);
							}
						}
					}
					
					if(firstShow){
						firstShow = false;
					}
					
					manipulationFromDialogFlag = false;
					dismissLastTimeFlag = false;
				}
			});		
		}
		searchFragment.setConfig(GridSelectorView.this);
		
		return searchFragment;
	}
    
    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(HashMap<String, Object> selections) {
        // Rebuilds labels and keys from the widget's columns, or clears them if there are none,
        // before the superclass restores its own state.
        ArrayList<CellData> selectedItems = (ArrayList<CellData>) widget.getColumns();
        if (selectedItems != null && selectedItems.size() > 0) {
            int length = selectedItems.size();
            String[] labels = new String[length];
            String[] keys = new String[length];
            for (int i=0; i<length; i++) {
                labels[i] = selectedItems.get(i).getName();
                keys[i] = selectedItems.get(i).getValue();
            }
            applySelections(labels, keys);
        } else {
            applySelections(null, null);
        }
        // Cancels any search still running in the dialog so it does not act on the restored state.
        closeSearchFragment();
        super.restoreState(selections);
    }
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(searchFragment != null){
			// The dialog is dismissed on detach, but the reference is kept for reuse.
			searchFragment.dismissIfAttached();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected View createView() {
		LayoutInflater layout = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (LinearLayout)layout.inflate(R.layout.selectorRowLayout, this, false);
		valueText = (TextView)container.findViewById(R.id.selectorValueText);
		arrowIcon = (ImageView)container.findViewById(R.id.selectorArrow);
		// Tapping either the value text or the arrow opens the search dialog.
		valueText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == arrowIcon || v == valueText) {
                    showSearch();
                }
            }
        });
		arrowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == arrowIcon  || v == valueText) {
                    showSearch();
                }
            } 
        });
		// In item-list mode the summary comes from the widget's columns: a count for more than
		// one, the name for one, and the hint when there are none or the single item is null. For
		// example, two columns are shown as selectedCountFormat with 2.
		if(selectorDef.usesItemList()) {
			ArrayList<CellData> selectedItems = (ArrayList<CellData>) widget.getColumns();
			if (selectedItems != null && selectedItems.size() > 0) {
				String label;
				if (selectedItems.size() > 1) {
					label = String.format(context.getString(R.string.selectedCountFormat), selectedItems.size());
					valueText.setText(label);
				} else {
					if (selectedItems.get(0) != null) {
						valueText.setText(selectedItems.get(0).getName());
					} else {
						valueText.setHint(getSearchHintText());
					}
				}
			} else {
				valueText.setHint(getSearchHintText());
			}
		} else {
			String displayText = "";
			if(getSelections() != null && getSelections().length > 0){
				if(getSelections().length > 1){
					displayText = String.format(context.getString(R.string.selectedCountFormat), getSelections().length);
					valueText.setText(displayText);
				} else if (getSelections().length == 1) {
					// A single selection whose index is past the end of the options shows the hint
					// instead.
					if (getOptions() != null && getOptions().length > getSelections()[0]) {
						displayText = getOptions()[getSelections()[0]];
						valueText.setText(displayText);
					} else {
						valueText.setHint(getSearchHintText());
					}
				}
			} else {
				valueText.setHint(getSearchHintText());
			}
		}

		StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), valueText, 0);
		return container;
	}

	public void setDialogDismissLastTimeFlag(boolean flag){
		dismissLastTimeFlag = flag;
	}
	
	public void setManipulationFromDialogFlag(boolean flag){
		manipulationFromDialogFlag = flag;
	}
}
