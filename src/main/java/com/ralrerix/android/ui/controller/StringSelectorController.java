/*
 * Search model over plain strings, where each name's text is the name itself.
 */
package com.ralrerix.android.ui.controller;

public class StringSelectorController extends BaseSearchModel<String> {
    @Override
    protected String getText(String name) {
        return name;
    }
}
