/*
 * Grid adapter that creates one MultimediaWidget per position on first request and caches it in a
 * list indexed by position, ignoring convertView. The item count and cell size come from the
 * controller's widget manager at construction. With no controller the count is 0 and the cell size
 * 300. refreshCellSize and updateOfflineState push a new width or connectivity state to every
 * cached widget, and getView repeats the offline sync for the widget it returns.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrerix.android.R;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;
import com.ralrerix.android.ui.view.widget.MultimediaWidget;

import java.util.ArrayList;
import java.util.List;

public class DocumentGridAdapter extends BaseAdapter {
    private MstrApplication app;
    public MultimediaWidgetController controller;
    private int count = 0;
    private int cellSize = 220;
    public Context context;
    private List<View> views = new ArrayList<View>();

    public DocumentGridAdapter(Context context, MultimediaWidgetController controller, MstrApplication app) {
        this.app = app;
        this.controller = controller;
        this.context = context;

        // The count is read only here, so later changes in the widget manager are not reflected by
        // this adapter.
        this.count = (controller != null) ? controller.getWidgetManager().getItemCount() : 0;

        this.cellSize = controller == null ?
                300 : controller.getWidgetManager().getCellSize();
    }

    public void recycle() {
        // The cache is dropped only when it holds entries, and the list reference is then null.
        if (views != null && views.size() > 0) {
            views.clear();
            views = null;
        }
    }

    public void refreshCellSize() {
        this.cellSize = controller == null ?
                300 : controller.getWidgetManager().getCellSize();

        // Cached slots may be null padding from getView, and those are skipped.
        for (int i = 0; views.size() > 0 && i < views.size(); i++) {
            MultimediaWidget dw = (MultimediaWidget) views.get(i);
            if (dw != null) {
                dw.setViewWidth(cellSize);
            }
        }
    }

    public void updateOfflineState() {
        // Each widget is switched only when its state differs from the controller's, so
        // markOffline and markOnline run only on a change.
        boolean isOffline = controller.isOffline();

        for (int i = 0; views.size() > 0 && i < views.size(); i++) {
            if (views.get(i) == null) {
                continue;
            }
            if (isOffline) {
                if (!((MultimediaWidget) views.get(i)).getIsOffline()) {
                    ((MultimediaWidget) views.get(i)).markOffline();
                }
            } else {
                if (((MultimediaWidget) views.get(i)).getIsOffline()) {
                    ((MultimediaWidget) views.get(i)).markOnline();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return controller.getWidgetManager().getMediaItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the stable item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A missing cache entry is detected by the index exception or an empty slot; the list
            // is padded with empty slots so positions may be first requested in any order.
            if (views.get(position) == null) {
                throw new IndexOutOfBoundsException();
            }
        } catch (IndexOutOfBoundsException e) {
            // A new widget gets the current cell size and the media item at this position. Its
            // background is chosen by view mode, with 0 selecting the default background and any
            // other value the alternative one.
            MultimediaWidget dw = new MultimediaWidget(context, app, controller, this.cellSize, position);
            dw.setDataToView(controller.getWidgetManager().getMediaItem(position));
            if (controller.getViewMode() == 0) {
                dw.setBackgroundResource(R.drawable.widgetBackground);
            } else {
                dw.setBackgroundResource(R.drawable.widgetBackgroundAlt);
            }
            // Pads with nulls up to the position. For example, a cache of size 2 asked for
            // position 5 gets nulls at 2 through 5, and then slot 5 is filled.
            while (views.size() <= position) {
                views.add(null);
            }
            views.set(position, dw);
        }
        // The same cached instance is returned for a position on every call.
        View view = views.get(position);
        boolean isOffline = controller.isOffline();

        // Syncing here ensures both new and reused widgets show the controller's current offline
        // state.
        if (isOffline) {
            if (!((MultimediaWidget) view).getIsOffline()) {
                ((MultimediaWidget) view).markOffline();
            }
        } else {
            if (((MultimediaWidget) view).getIsOffline()) {
                ((MultimediaWidget) view).markOnline();
            }
        }

        return view;
    }
}
