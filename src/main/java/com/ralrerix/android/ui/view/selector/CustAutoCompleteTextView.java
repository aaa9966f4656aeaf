/*
 * An auto-complete field whose filtering can be started directly and whose results go to a
 * listener instead of a dropdown. filterText starts filtering for any text, including empty text.
 * When filtering finishes, onFilterComplete reads the adapter's filtered items and passes them to
 * the registered listener.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import app.report.CellData;

import java.util.ArrayList;

public class CustAutoCompleteTextView extends AutoCompleteTextView{

    Context context;
    OnFilterCompleteListener filterListener;

    public CustAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void filterText(CharSequence text){
        performFiltering(text,0);
    }

    public ArrayList<CellData> getData(){
        // Expects a FilterableSelectorAdapter; with any other adapter this cast throws
        // ClassCastException.
        ArrayList<CellData> allItems = ((FilterableSelectorAdapter) this.getAdapter()).getFilteredItems();
        return allItems;
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so even empty text or a single character is filtered.
        return true;
    }

    @Override
    public void onFilterComplete(int count) {
        if(filterListener != null){
            ArrayList<CellData> allItems = getData();
            filterListener.onFilterResult(allItems);
        }
    }

    public interface OnFilterCompleteListener{
        void onFilterResult(ArrayList<CellData> allItems);
    }

    public void setOnFilterCompleteListener(OnFilterCompleteListener listener){
        this.filterListener = listener;
    }

}
