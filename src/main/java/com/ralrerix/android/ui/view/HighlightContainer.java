/*
 * A highlightable object that also accepts further highlightable views.
 */
package com.ralrerix.android.ui.view;

public interface HighlightContainer extends Highlightable {
	void addHighlight(Highlightable view);
}
