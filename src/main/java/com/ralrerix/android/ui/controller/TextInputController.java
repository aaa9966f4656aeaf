package com.ralrerix.android.ui.controller;

import android.content.Context;

import java.util.List;

/**
 * Search model for free text input: holds a single typed value instead of a list of items.
 */
public class TextInputController extends BaseSearchModel<String> {
    private String value = null;

    // Holds a single typed value, so there is no item list
    @Override
    public List<String> getItems() {
        return null;
    }

    // Always reports no items
    @Override
    public int getCount() {
        return 0;
    }

    // Returns the typed value for any index
    @Override
    public String getItem(int index) {
        return value;
    }

    @Override
    public String getDisplayText(String item, Context context) {
        // No display text is provided; callers must handle a null return.
        return null;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean containsItem(String item) {
        // any non-null item counts as contained
        return item != null;
    }

    public interface ValueCallback<T> {
        void accept(T val);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
