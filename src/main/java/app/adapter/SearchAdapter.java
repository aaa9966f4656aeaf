/*
 * Lists the items of a search model, showing either the model's filtered matches or its full item
 * list depending on the filtered flag. getSearchMode runs a search and refreshes the list. getItem
 * asks the model for data at any position it cannot yet supply, and getView tints and checks rows
 * whose item the model reports as contained.
 */
package app.adapter;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.controller.BaseSearchModel;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public class SearchAdapter extends BaseAdapter
{
    // When a search is performed, either a text or spatial search is done.
    public enum SearchMode
    {
        SEARCH_TEXT,
        SEARCH_GEO,
        SEARCH_NOT_PERFORMED;
    }

    private Activity activity;
    private BaseSearchModel<Object> results;
    /**
     * True shows the model's filtered results, false its whole item list.
     */
    private boolean filtered = true;

    @SuppressWarnings("unchecked")
    public SearchAdapter(Activity activity, BaseSearchModel<?> model)
    {
        super();
        this.activity = activity;
        this.results = (BaseSearchModel<Object>) model;
    }

    /**
     * Sets the search string to control filtering.
     */
    public SearchMode getSearchMode(String searchString)
    {
        // Without a model no search runs and SEARCH_NOT_PERFORMED is returned. Otherwise the
        // model's result is returned after listeners are told the data changed.
        SearchMode res = SearchMode.SEARCH_NOT_PERFORMED;
        if (results != null)
        {
            res = results.search(activity, searchString);
            notifyDataSetChanged();
        }
        return res;
    }

    public void setShowSearchResults(boolean isFiltered)
    {
        filtered = isFiltered;
    }

    protected void bindView(View itemView, String displayText, boolean checked)
    {
        // Checked rows use a blue tint for both the text and the check icon, and unchecked rows
        // use dark grey. INVISIBLE keeps the icon's space, so the text lines up in both cases.
        int filterColor = (checked) ? Color.rgb(43, 172, 254) : Color.rgb(51, 51, 51);

        CheckedTextView textView = (CheckedTextView) itemView.findViewById(R.id.searchItemText);
        textView.setText(displayText);
        textView.setTextColor(filterColor);
        textView.setChecked(checked);

        ImageView iconView = (ImageView) itemView.findViewById(R.id.searchItemCheckIcon);
        iconView.setColorFilter(filterColor);
        iconView.setVisibility((checked) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getCount()
    {
        int res = 0;
        if (results != null)
        {
            if (filtered)
            {
                // if the list is filterable and still has 'more' (not the full list), then matches aren't complete so don't show it yet
                if (!results.hasMore() || results.isSearchable())
                {
                    res = results.getCount();
                }
            }
            else
            {
                // A missing item list counts as empty.
                res = results.getItems() == null ? 0 : results.getItems().size();
            }
        }
        return res;
    }

    @Override
    public Object getItem(int position)
    {
        Object item = null;

        if (results != null)
        {
            if (filtered)
            {
                item = results.getItem(position);
            }
            else
            {
                item = results.getItems().get(position);
            }

            // A null item means that position is not loaded yet. The model is asked to load data
            // for it, and getView binds the row with no text for now.
            if (item == null)
            {
                results.onPageRequested(activity, position);
            }
        }

        return item;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.searchListItem, parent, false);
        }

        // The last row gets its own background resource, checked against the current count on each
        // bind.
        boolean lastItem = position == (getCount() - 1);

        int dividerId = lastItem ? R.drawable.searchItemBackgroundLast : R.drawable.searchItemBackground;

        View dc = convertView.findViewById(R.id.searchItemContainer);
        dc.setBackgroundResource(dividerId);

        Object item = getItem(position);
        if (item != null && results != null)
        {
            boolean checked = results.containsItem(item);

            bindView(convertView, results.getDisplayText(item, activity), checked);
        }
        else
        {
            bindView(convertView, null, false);
        }

        return convertView;
    }

}
