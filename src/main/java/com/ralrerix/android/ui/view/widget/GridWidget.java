/*
 * Shows a multimedia controller's items either as a multi-column swipe grid or as a single
 * horizontally scrolling row, chosen from how much height the widget's bounds give. The
 * constructor and updateLayoutSize read the bounds into width and height and set singleRow. onShow
 * then adds the empty-state text and either stops with a message or runs computeLayout, which
 * pushes row, column and item sizes into the controller's widget manager before addGridView or
 * addHorizontalView builds the view. Both views share one DocumentGridAdapter, which survives
 * rebuilds until releaseAdapter recycles it.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.DocumentGridAdapter;
import app.data.StyleUtils;
import com.ralrerix.android.R;
import app.routing.WebViewConfigurer;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;

public class GridWidget extends BaseWidgetLayout {
    private DocumentGridAdapter adapter;
    private DropDownSelectorView horizontalView;
    private SwipeGridView gridView;
    private TextView noDataView;

    /**
     * itemSize and padding are in dp and are multiplied by scale, the pixels per dp, wherever a
     * pixel size is needed; width and height hold pixels.
     */
    private int itemSize = 100;
    private float scale = 1.0f;
    private int backgroundColor = 0xFF303030;
    private LinearLayout containerLayout;
    private int height = 100;
    private int width = 100;
    private int padding = 10;
    private boolean singleRow = false;

    public GridWidget(Context context, MultimediaWidgetController controller) {
        super(context, controller);

        if (controller.getViewMode() == 0) {
            backgroundColor = 0xFFE5E5E5;
        } else {
            backgroundColor = 0xFF303030;
        }

        // scale has to be set before updateLayoutSize, which divides the pixel height by it;
        // containerLayout is still null there, so that call only fills width, height and
        // singleRow.
        scale = StyleUtils.dpToPixels(1, this.context);

        updateLayoutSize();

        containerLayout = new LinearLayout(this.context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(params);
        containerLayout.setBackgroundColor(backgroundColor);

        addView(containerLayout);
    }

    private void addNoDataView() {
        noDataView = new TextView(context);
        noDataView.setTextSize(20);
        noDataView.setText("No Data is Returned!");

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        noDataView.setLayoutParams(params);

        noDataView.setVisibility(View.GONE);

        if (containerLayout != null) {
            containerLayout.addView(noDataView);
        }
    }

    private void addHorizontalView() {
        MstrApplication application = ((MstrApplication) host.getCommander().getActivity().getApplication());

        horizontalView = new DropDownSelectorView(context, null, (int) (padding * scale));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        horizontalView.setLayoutParams(params);
        // Content width is 300 dp per item converted to pixels, like the dp-scaled row
        // height passed beside it.
        horizontalView.setSize((int) (((MultimediaWidgetController) host).getWidgetManager().getItemCount() * 300 * scale), (int) (itemSize * scale));
        horizontalView.setItemCount(((MultimediaWidgetController) host).getWidgetManager().getItemCount());

        containerLayout.addView(horizontalView);
        horizontalView.setDividerWidth((int) (padding * scale));

        // A live adapter is kept and only told to refresh its cell size, so switching between grid
        // and row reuses it; releaseAdapter nulls it to force a new one.
        if (adapter == null) {
            adapter = new DocumentGridAdapter(context, (MultimediaWidgetController) host, application);
        } else {
            adapter.refreshCellSize();
        }

        horizontalView.setAdapter(adapter);
        // noDataView must already exist, so addNoDataView has to run before this method; onShow
        // keeps that order.
        horizontalView.setEmptyView(noDataView);
    }

    private void addGridView() {
        MstrApplication application = ((MstrApplication) host.getCommander().getActivity().getApplication());

        gridView = new SwipeGridView(context, (int) (padding * scale), ((MultimediaWidgetController) host).getWidgetManager().getColumnCount());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        // The content width subtracts the dp padding converted to pixels, and the height is
        // itemSize in dp times the density and the manager's height ratio.
        gridView.setContentSize(width - (int) (padding * 2 * scale), (int) (itemSize * scale * ((MultimediaWidgetController) host).getWidgetManager().getHeightRatio()));
        gridView.setItemCount(((MultimediaWidgetController) host).getWidgetManager().getItemCount());

        containerLayout.addView(gridView);

        if (adapter == null) {
            adapter = new DocumentGridAdapter(context, (MultimediaWidgetController) host, application);
        } else {
            adapter.refreshCellSize();
        }

        gridView.setAdapter(adapter);
        gridView.setEmptyView(noDataView);
        // Only the grid gets WebViewConfigurer's setup; the horizontal row does not.
        initGridView(gridView);
    }

    private void initGridView(SwipeGridView grid) {
        WebViewConfigurer.configure(grid);
    }

    /**
     * Returns true after setting the text for the first of three conditions that holds: no media,
     * media not loaded, or an empty result. The caller then shows noDataView and builds no grid.
     * Returns false only when media is loaded and rows exist.
     */
    private boolean showEmptyMessageIfNeeded() {
        if (!((MultimediaWidgetController) host).hasMedia()) {
            noDataView.setText(((MultimediaWidgetController) host).getMediaUrl());
            return true;
        } else if (!((MultimediaWidgetController) host).isMediaLoaded()) {
            noDataView.setText(R.string.missingAttributesMessage);
            noDataView.setText("The attributes required to render this widget were not found on the template. Please make sure the attribute names meet the widget requirements.");
            return true;
        } else if (((MultimediaWidgetController) host).isWidgetReady()) {
            // isWidgetReady() returns the media list's isEmpty(): true when no rows came back.
            noDataView.setText("No data returned for this view, this might be because the applied filter excludes all data.");
            return true;
        }
        return false;
    }

    private void updateLayoutSize() {
        bounds = host.getBounds();
        if (bounds != null) {
            height = (int) (bounds.bottom - bounds.top);
            width = (int) (bounds.right - bounds.left);
        }
        // containerSize is the height in dp. With itemSize 100 and padding 10, two rows need 230
        // dp, so at scale 2 a bounds height of 460 pixels gives a grid and 459 gives a single row.
        int containerSize = (int) (height / scale);
        int rowHeight = itemSize;

        // a single horizontal row is used when two rows do not fit
        if (containerSize >= rowHeight * 2 + padding * 3) {
            singleRow = false;
        } else {
            singleRow = true;
        }


        // Below one row plus padding (120 dp) the height is raised to that minimum, e.g. 240
        // pixels at scale 2.
        if (containerSize < rowHeight + padding * 2) {
            height = (int) ((rowHeight + padding * 2) * scale);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        if (containerLayout != null) {
            containerLayout.setLayoutParams(params);
            containerLayout.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void setHighlighted(boolean flag) {
        // The grid takes precedence: when it exists its adapter refreshes offline state; otherwise
        // a horizontal row only gets a data change notice.
        if (gridView != null && adapter != null) {
            adapter.updateOfflineState();
        } else if (horizontalView != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShow() {
        if (containerLayout != null) {
            addNoDataView();

            if (showEmptyMessageIfNeeded()) {
                noDataView.setVisibility(View.VISIBLE);
                return;
            } else {
                computeLayout();
            }

            if (!singleRow) {
                addGridView();
            } else {
                addHorizontalView();
            }
        }
    }

    @Override
    public void onHide() {
        // Releasing the adapter and then calling onShow rebuilds the views with a fresh adapter
        // rather than leaving the widget empty.
        releaseAdapter();
        onShow();
    }

    @Override
    public void clearHighlight() {
        // With containerLayout null, later onShow calls add nothing, since onShow checks it first.
        releaseAdapter();

        if (containerLayout != null) {
            containerLayout = null;
        }
    }

    @Override
    public void onRefresh() {
        // Bounds are re-read first so singleRow reflects the new size, and old children are
        // removed because onShow always adds new ones.
        updateLayoutSize();

        removeChildViews();

        onShow();
    }

    public void releaseAdapter() {
        removeChildViews();

        if (adapter != null) {
            // Recycling and nulling makes the next addGridView or addHorizontalView create a new
            // adapter instead of refreshing the old one.
            adapter.recycle();
            adapter = null;
        }
    }

    public void computeLayout() {
        // rowCount starts as the item count and is turned into rows by ceiling division once the
        // columns are known.
        int rowCount = ((MultimediaWidgetController) host).getWidgetManager().getItemCount();

        scale = StyleUtils.dpToPixels(1, context);

        if (!singleRow) {
            // the column count is chosen from the width in dp; item sizes are in pixels
            int pixelWidth = width;
            int pixelHeight = height;
            width = (int) (pixelWidth / scale);
            height = (int) (pixelHeight / scale);

            // The dp width is clamped to 300..1280 so it lands in one of three bands: under 600
            // one column, under 900 two, otherwise three. E.g. 1600 pixels at scale 2 is 800 dp,
            // which gives two columns, an item width of (1600 - 60) / 2 = 770 pixels, and for 5
            // items (5 + 1) / 2 = 3 rows.
            if (width > 1280) {
                width = 1280;
            }

            if (width < 300) {
                width = 300;
            }

            int columnCount;
            int growingItemWidth;

            if (width >= 300 && width < 600) {
                // Gutters are 10 dp each: one column loses 20 dp in total, two lose 30 and three
                // lose 40, i.e. padding on both outer edges and between columns.
                growingItemWidth = pixelWidth - (int) (20 * scale);
                columnCount = 1;
            } else if (width >= 600 && width < 900) {
                columnCount = 2;
                growingItemWidth = (pixelWidth - (int) (30 * scale)) / 2;
                rowCount = (rowCount + 1) / 2;
            } else {
                columnCount = 3;
                growingItemWidth = (pixelWidth - (int) (40 * scale)) / 3;
                rowCount = (rowCount + 2) / 3;
            }
            int growingItemHeight = (int) (itemSize * scale);

            // width and height go back to pixels, since addGridView uses width for the content
            // size.
            height = pixelHeight;
            width = pixelWidth;

            ((MultimediaWidgetController) host).getWidgetManager().setRowCount(rowCount);
            ((MultimediaWidgetController) host).getWidgetManager().setColumnCount(columnCount);
            ((MultimediaWidgetController) host).getWidgetManager().setItemHeight(growingItemHeight);
            ((MultimediaWidgetController) host).getWidgetManager().setItemWidth(growingItemWidth);
        } else {
            // Rounds the pixel width down to a whole number of dp, e.g. 1001 pixels at scale 2
            // becomes 500 dp and then 1000 pixels; each row item is fixed at 300 dp.
            width = (int) ((int) (width / scale) * scale);
            ((MultimediaWidgetController) host).getWidgetManager().setItemWidth((int) (300 * scale));
        }
    }

    /**
     * Each view is removed from containerLayout and its field nulled, so the null checks elsewhere
     * see that nothing is built.
     */
    public void removeChildViews() {
        if (horizontalView != null) {
            containerLayout.removeView(horizontalView);
            horizontalView = null;
        }

        if (gridView != null) {
            containerLayout.removeView(gridView);
            gridView = null;
        }

        if (noDataView != null) {
            containerLayout.removeView(noDataView);
            noDataView = null;
        }
    }
}
