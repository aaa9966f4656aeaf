/*
 * Specializes GenericListAdapter to string pairs, passing the list, the layout resource and the
 * binder straight to its constructor.
 */
package app.adapter;

import android.content.Context;
import android.util.Pair;

import java.util.List;

public class PairListAdapter extends GenericListAdapter<Pair<String, String>>
{

    public PairListAdapter(Context context, List<Pair<String, String>> objects, int resourceId, ItemBinder<Pair<String, String>> binder)
    {
        super(context, objects, resourceId, binder);
    }

}
