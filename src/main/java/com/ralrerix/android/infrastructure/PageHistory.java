/*
 * Answers which report page is current or previous from a static stack of fragments, which
 * setPageStack replaces by reference. A top fragment that has a document or is in edit mode is not
 * navigable: it is never the current page and may itself be the previous one. "0" means no valid
 * page.
 */
package com.ralrerix.android.infrastructure;

import app.auth.ReportFragment;

import java.util.ArrayList;

public class PageHistory {
    public static final String INVALID_PAGE_INDEX = "0";

    private static ArrayList<ReportFragment> pageStack = new ArrayList<ReportFragment>();

    public static synchronized String getPreviousPageKey() {
        if (pageStack == null) return INVALID_PAGE_INDEX;
        int pagestackSize = pageStack.size();
        if (pagestackSize == 0 || (pagestackSize == 1 && isTopNavigable())) {
            return INVALID_PAGE_INDEX;
        }
        if (pagestackSize == 1) {
            return pageStack.get(0).getPageIndex();
        }

        pagestackSize = pageStack.size();
        // With three entries and a navigable top, index 1 is returned; if the top has a document,
        // index 2, the top itself.
        int index = isTopNavigable() ? pagestackSize - 2 : pagestackSize - 1;
        return pageStack.get(index).getPageIndex();
    }

    public static synchronized String getCurrentPageKey() {
        if (pageStack == null || pageStack.size() <= 0 || !isTopNavigable()) return INVALID_PAGE_INDEX;
        return pageStack.get(pageStack.size() - 1).getPageIndex();
    }
    
    /**
     * An empty stack counts as navigable; callers hold the class lock, since this method does not
     * take it.
     */
    private static boolean isTopNavigable(){
    	int size = pageStack.size();
    	if(size <= 0){
    		return true;
    	}
    	ReportFragment reportFragment = pageStack.get(size-1);
    	boolean navigable = true;
    	if (reportFragment.hasDocument() || reportFragment.isEditMode()){
    		navigable = false;
    	}
    	return navigable;
    }

    /**
     * Rejects null, empty and "0", the value returned when no page applies.
     */
    public static boolean isValidKey(String id) {
        return id != null && !INVALID_PAGE_INDEX.equals(id) && !id.isEmpty();
    }

    public static synchronized void setPageStack(ArrayList<ReportFragment> newStack) {
    	pageStack = newStack;
    }
}
