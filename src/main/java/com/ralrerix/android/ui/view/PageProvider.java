package com.ralrerix.android.ui.view;

/**
 * Supplies a page count, a start page and page titles.
 */
public interface PageProvider {

    public abstract int getPageCount();

    public abstract int getStartIndex();

    /**
     * Returns the title of the page at the given position.
     */
    public abstract String getPageTitle(int position);
}
