/*
 * Contract for the web view that hosts a widget. WebAppBridge casts its WebView to this type to
 * reach the WidgetViewController for display name, object name, widget JSON and model key. The
 * other methods declare drilling, sorting, transaction edits, selections, rendering, model
 * loading, refresh, reset and pause.
 */
package com.ralrerix.android.ui.view.webwidget;

import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.controller.WidgetViewController;

public interface WidgetViewerHost {
	public void handleDrill(int docId, String gridKey, boolean drcImmediately,
			String unitsAffectedByDrill, String drillInitElementID) throws ServiceException;

	public void applySorts(final String sortAction, int keyIdx,
			final String sortDirection, final String sortKeyName,
			final boolean mergeSorts, 
			final int sortKeyIdx, final int currSortOrder, final int xOffset, final int yOffset) ;
	
	
	public void renderWidget();

	public void loadModel();

	public void applyTransactionMarkRow(String selectedElementKeys, int isMarkUnmark, int boundElementKey, int context);

	public void applyTransactionDataChange(String targetUnitKey, int targetUnitType, String changes, boolean isMeasureAdded);

	public void applyMultiDocSelection(boolean needContinue, String selectorKey, String item);

	public void reset();

	public void handleLinkDrilling(String definition, String objectId, String objectName)
			throws ServiceException;

	public void refresh();

	/**
	 * WebAppBridge dereferences this result directly, so a null return makes its widget getters
	 * throw.
	 */
	public WidgetViewController getWidgetViewerController();

	public void onPause();

	public void applyDocSelection(String containerId,String symbolURL,String printformmap,String elementpath,String labelId,String iconSelectButtonId);
}
