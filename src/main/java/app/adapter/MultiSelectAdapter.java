/*
 * Shows a fixed array of options as checkable rows and keeps the checked positions in a sorted
 * set. Each click goes through toggle, which changes the set and then rebinds every row so the
 * check marks follow it. The caller seeds the set from a list and reads a fresh sorted copy back
 * with getSelections.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Checked rows for the multi-select drop-down popup. Clicks change a working copy of the
 * selections, which the popup reads back through getSelections when the user confirms.
 * With an "All" option it is option 0: checking it checks every row, unchecking it clears them,
 * and unchecking any other row also unchecks "All".
 */
public class MultiSelectAdapter extends RecyclerView.Adapter<MultiSelectAdapter.RowHolder> {

    private final Context context;
    private final String[] options;
    /**
     * Holds positions, not option texts. A TreeSet drops duplicates from the seed list and returns
     * positions in ascending order, e.g. a seed of [3, 1, 3] reads back as [1, 3].
     */
    private final TreeSet<Integer> selections = new TreeSet<Integer>();
    private final boolean hasAllOption;

    public MultiSelectAdapter(Context context, PopupWindow popup, String[] options, List<Integer> selections,
            boolean hasAllOption) {
        this.context = context;
        // A null options array is replaced by an empty one, so getItemCount gives 0 and no rows
        // are shown.
        this.options = options != null ? options : new String[0];
        this.hasAllOption = hasAllOption;
        if (selections != null) {
            this.selections.addAll(selections);
        }
    }

    public List<Integer> getSelections() {
        // A new list on each call, so changing the returned list does not change the adapter's
        // set.
        return new ArrayList<Integer>(selections);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        return new RowHolder((CheckedTextView) view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        holder.text.setText(options[position]);
        holder.text.setChecked(selections.contains(position));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because a
                // holder is reused for other rows. It is -1 while the row is detached, and toggle
                // ignores that.
                toggle(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    private void toggle(int position) {
        if (position < 0) {
            return;
        }
        boolean checking = !selections.contains(position);
        // With "All" and three options, clicking row 0 while it is unchecked gives {0, 1, 2};
        // clicking it again leaves the set empty.
        if (hasAllOption && position == 0) {
            selections.clear();
            if (checking) {
                for (int i = 0; i < options.length; i++) {
                    selections.add(i);
                }
            }
        } else if (checking) {
            selections.add(position);
        } else {
            selections.remove(position);
            // With "All" and {0, 1, 2} checked, unchecking row 2 leaves {1}.
            if (hasAllOption) {
                selections.remove(0);
            }
        }
        // Rebinds every row, because toggling "All" changes every check mark and not only the
        // clicked row.
        notifyDataSetChanged();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        RowHolder(CheckedTextView text) {
            super(text);
            this.text = text;
        }
    }
}
