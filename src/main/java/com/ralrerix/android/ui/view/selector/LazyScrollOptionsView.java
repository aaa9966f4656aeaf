/*
 * Shows a long option list in a horizontal scroll view by rendering batches of batchSize into one
 * LinearLayout. It starts with at most one batch and adds the next as the user nears the right
 * end. renderRange draws nothing here, so subclasses supply the views for each index range. reload
 * and setOptions restart from the first batch.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class LazyScrollOptionsView extends HorizontalScrollView {
    public int totalCount;
    protected int loadedCount;

    protected LinearLayout contentLayout;
    protected String[] options;

    // 每次加载多少数据源
    protected int batchSize = 50;

    // 首次加载的个数
    protected int loadNextBatch;
    protected Context context;

    public LazyScrollOptionsView(Context context, String[] data) {
        super(context);
        this.context = context;
        setData(data);

        reload();
    }

    /**
     * Creates the content layout once, clears it and renders indices 0 up to loadNextBatch.
     */
    private void renderInitial() {
        if (this.contentLayout == null) {
            this.contentLayout = new LinearLayout(context);
            this.addView(contentLayout);
        }

        this.contentLayout.removeAllViews();

        loadedCount = loadNextBatch;
        renderRange(0, loadedCount, this.contentLayout);
    }

    /**
     * Renders the next slice; with 120 options that is 0-50 first, then 50-100, then 100-120,
     * after which it returns false.
     */
    private boolean loadMore() {
        if (loadedCount < totalCount) {
            final int MAX_IDX = Math.min(totalCount, loadedCount + batchSize);
            int from = loadedCount;
            int to = MAX_IDX;

            renderRange(from, to, this.contentLayout);

            loadedCount = ((MAX_IDX == totalCount) ? totalCount : (loadedCount + batchSize));

            return true;
        }

        return false;
    }

    private void setData(String[] data) {
        totalCount = data.length;
        loadedCount = 0;
        loadNextBatch = Math.min(totalCount, batchSize);

        this.options = new String[totalCount];
        this.options = data;
        totalCount = data.length;

    }

    protected void renderRange(int from, int to, LinearLayout layout) {
    }

    public void reload() {
        renderInitial();
    }

    public void setOptions(String[] data) {
        setData(data);
        renderInitial();
    }

    public String[] getOptions() {
        return options;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        // Loads more once fewer than three view widths of content remain from the scroll position;
        // with width 400 and content 2000, that happens past scrollX 800.
        if (contentLayout.getMeasuredWidth() - (width * 2) - getScrollX() < width) {
            loadMore();
        }
    }
}
