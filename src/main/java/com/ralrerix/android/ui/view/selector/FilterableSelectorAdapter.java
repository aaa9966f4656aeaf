/*
 * An array adapter over string options that also holds a separate list of CellData items and
 * filters those items by name against typed text. setAllItems must be called before any non-empty
 * filter runs, because performFiltering reads allItems. Results land in filteredItems when
 * published and are read through getFilteredItems. The adapter's own string contents are left as
 * they are by filtering.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import app.report.CellData;

import java.util.ArrayList;

public class FilterableSelectorAdapter extends ArrayAdapter<String>{
	
	/**
	 * Holds the last published filter result, and is null until a filter has published.
	 */
	ArrayList<CellData> filteredItems;
	ArrayList<CellData> allItems;
	OptionFilter filter;
	
	public FilterableSelectorAdapter(Context context, int textViewResourceId, String[] options) {
		super(context, textViewResourceId, options);
	}
	
	public ArrayList<CellData> getFilteredItems(){
		return filteredItems;
	}
	
	private class OptionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results=new FilterResults();
			
			// An empty or null constraint gives an empty result, not every item.
			if (constraint == null || constraint.length() == 0) {
				results.values = new ArrayList<CellData>();
				results.count = 0;
			} else {
				String searchString = constraint.toString().toLowerCase();
				ArrayList<CellData> filteredItems = new ArrayList<CellData>();
				
				for(int i = 0; i < allItems.size(); i++){
					CellData cd = allItems.get(i);
					String option = cd.getName().toString().toLowerCase();
					if(matchesFilter(searchString, option)){
						filteredItems.add(cd);
					}
				}
				results.values = filteredItems;
				results.count = filteredItems.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredItems = (ArrayList<CellData>) results.values;
		}
        
    }
	
	// Make a distinction which matching options will be returned.
	public boolean matchesFilter(String searchOption, String item) {
		if (item == null || item.length() <= 0) {
			return false;
		}
		if (searchOption == null || searchOption.length() <= 0) {
			return false;
		}
		if (item.contains(searchOption)) {
			return true;
		}
		String[] wordArray = item.split(" ");
		for (String word:wordArray) {
			if(word.contains(searchOption)){
				return true;
			}
		}
		return false;
	}

	public void setAllItems(ArrayList<CellData> items){
		
		// The list is created lazily, then replaced with a copy of the given items, so later
		// changes to the caller's list are not seen.
		if (allItems == null) {
			allItems = new ArrayList<CellData>();
		}
		
		allItems.clear();
		allItems.addAll(items);
	}
	
	@Override
	public Filter getFilter(){
		
		// A single filter instance is created once and reused for every request.
		if(filter == null){
			filter = new OptionFilter();
		}
		
		return filter;
	}

}
