/*
 * Shows a string array in both the closed spinner and its drop-down, reusing rows through a holder
 * stored in each view's tag. Row text comes from the array kept in labels, indexed by position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextArrayAdapter extends ArrayAdapter<String>
{
    static class TextViewHolder
    {
        TextView label;
    }

    /**
     * Shared across calls and overwritten on every bind, so it only refers to the most recently
     * bound row.
     */
    TextViewHolder holder;

    LayoutInflater inflater;
    String[] labels;
    int layoutId;

    public TextArrayAdapter(Context context, int textViewResourceId, String[] objects, int layoutResourceId)
    {
        super(context, textViewResourceId, objects);
        this.layoutId = layoutResourceId;
        this.labels = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View bindTextView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new TextViewHolder();

            // The layout's root must be a TextView, since it is cast directly.
            holder.label = (TextView) convertView;
            holder.label.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        }
        else
        {
            // recycle old view
            holder = (TextViewHolder) convertView.getTag();
        }

        // position must be within the labels array passed to the constructor.
        holder.label.setText(labels[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return bindTextView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return bindTextView(position, convertView, parent);
    }
}
