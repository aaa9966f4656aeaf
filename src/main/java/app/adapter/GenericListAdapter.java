/*
 * Shows a list of items by inflating one layout resource per row and handing each row view, with
 * its item and position, to a caller-supplied ItemBinder. The constructor copies the given items
 * into the adapter's own list, so later changes to the caller's list do not show; insertItem
 * changes that copy and refreshes the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that inflates one layout per item and binds it through an ItemBinder.
 *
 */
public class GenericListAdapter<E> extends BaseAdapter {
    private ItemBinder<E> binder;
    protected List<E> items = new ArrayList<E>();
    protected int layoutRes;
    protected LayoutInflater inflater;
    private Context context;

    /**
     * Fills a row view for one item. It is called for recycled rows too, so it should reset every
     * field it sets.
     */
    public interface ItemBinder<E> {
        void bind(View view, E item, int position, ViewGroup parent);
    }

    public GenericListAdapter(Context ctx, List<E> items, int layoutResId, ItemBinder<E> binder) {
        for (E item : items) {
            this.items.add(item);
        }
        this.layoutRes = layoutResId;
        inflater = LayoutInflater.from(ctx);
        this.binder = binder;
        this.context = ctx;
    }

    public void insertItem(int index, E item) {
        this.items.add(index, item);
        this.notifyDataSetChanged();
    }

    protected void bindView(View view, E item, int position, ViewGroup parent) {
        binder.bind(view, item, position, parent);
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when insertItem adds an earlier row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        bindView(convertView, getItem(position), position, parent);
        return convertView;
    }

}
