/*
 * Shows one icon per position, in both the closed spinner and its drop-down, taking the icons from
 * a typed-array resource. The constructor copies the resource ids out of the TypedArray, and
 * bindIconView reuses rows through a holder kept in each view's tag.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class IconArrayAdapter extends ArrayAdapter<String>
{
    IconViewHolder holder;

    LayoutInflater inflater;

    int layoutId;
    int[] resourceIds;

    static class IconViewHolder
    {
        ImageView icon;
    }

    public IconArrayAdapter(Context context, int textViewResourceId, String[] objects, int iconArrayRsc, int layoutResourceId)
    {
        super(context, textViewResourceId, objects);
        this.layoutId = layoutResourceId;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The ids are copied into a plain array so the TypedArray can be recycled right away.
        // Entries that are not resources become 0.
        TypedArray icons = context.getResources().obtainTypedArray(iconArrayRsc);
        int iconCount = icons.length();
        resourceIds = new int[iconCount];
        for (int i = 0; i < iconCount; i++)
        {
            resourceIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();
    }

    public View bindIconView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new IconViewHolder();

            // The layout's root view must itself be an ImageView, since it is cast directly.
            holder.icon = (ImageView) convertView;
            holder.icon.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        }
        else
        {
            // recycle old view
            holder = (IconViewHolder) convertView.getTag();
        }

        // position indexes the icon array, so that array needs at least as many entries as the
        // string array has items.
        holder.icon.setImageResource(resourceIds[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return bindIconView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return bindIconView(position, convertView, parent);
    }
}
