/*
 * Keeps its own copy of a string list next to the list given to ArrayAdapter; getItem, getCount
 * and clear read or change the copy, not the base list. setItems refills the copy from an array,
 * and a null array gives an empty list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import app.core.TextNode;

/**
 * Array adapter over a list of strings.
 *
 */
public class StringListAdapter extends ArrayAdapter<String> {
    /**
     * The adapter's own copy, which is non-null once either constructor has run.
     */
    List<String> items;
    /**
     * Length of the last array given to setItems, or 0 for null.
     */
    int count;
    private int viewType;
    public Context context;
    public TextNode host;

    public StringListAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, toList(objects));

        setItems(objects);
        this.context = context;
    }

    public StringListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);

        setItems(objects.toArray(new String[0]));
    }

    /**
     * Returns View.VISIBLE when the host wraps text and -1 otherwise; setHost must be called
     * first.
     */
    protected int getVisibilityFlag() {
        int flag = -1;
        if (host.isTextWrapped())
            flag = View.VISIBLE;
        return flag;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<String> toList(String[] objects) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < (objects != null ? objects.length : 0); i++) {
            items.add(objects[i]);
        }
        return items;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Keeps the same list instance and refills it, so getCount follows the new array at once.
     */
    public void setItems(String[] items) {
        if (this.items == null) {
            this.items = new ArrayList<String>();
        }
        this.items.clear();

        count = 0;
        if (items != null) {
            count = items.length;
            this.items.addAll(toList(items));
        }
    }

    public void setHost(TextNode host) {
        this.host = host;
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        return view;
    }

}
