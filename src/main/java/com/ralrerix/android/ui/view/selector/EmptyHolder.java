package com.ralrerix.android.ui.view.selector;

/**
 * This is a empty class as placeholder.
 */
public final class EmptyHolder {
}
