/*
 * Declares the single operation for removing an object's highlight.
 */
package com.ralrerix.android.ui.view;

public interface Highlightable {
	void clearHighlight();
}
