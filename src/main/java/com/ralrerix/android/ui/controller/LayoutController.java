/*
 * Lets the user pick one of a document's section layouts for the current page orientation, renders
 * the chosen layout and keeps up to two rendered layouts cached for reuse. Static helpers filter
 * the document's sections by orientation and decide whether a chosen layout can render directly or
 * needs the device rotated. A switch starts in restoreState or in a picker choice and goes through
 * switchToLayout to loadLayoutAsync. There buildLayoutInBackground moves the outgoing layout into
 * the cache, and onPostExecute releases pages and calls showLayoutAt, which either reattaches a
 * cached entry or builds the document asynchronously. The orientation fields, their previous value
 * and the per-orientation tracked and saved indices are shared state: getCurrentLayout finds the
 * outgoing layout through previousOrientation, so setOrientation runs before a switch and
 * saveCurrentIndex after it.
 */
package com.ralrerix.android.ui.controller;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import app.core.ElementInfo;
import app.core.NodeProperties;
import app.core.NodeProperties.PageOrientation;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionNode;
import app.data.ObjectCache;
import app.data.StyleUtils;
import app.data.ViewCache;
import com.ralrerix.android.R;
import app.routing.BorderDrawable;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import app.task2.SwitchLayoutTask;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.LayoutContainerViewer;
import com.ralrerix.android.ui.view.PinchZoomController;
import com.ralrerix.android.ui.view.SectionViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * A LayoutController switches between the layouts of a document, keeps the
 * selected layout for each orientation and caches rendered layouts.
 * 
 * @see ViewController
 */
public class LayoutController extends BaseViewerController implements Commander.ValueChangeListener {
	/**
	 * Result of rotateForLayout: render the new layout in the current orientation, rotate the
	 * device, or reset the viewer, which is the default when the layout fits the device
	 * orientation or no model is found.
	 */
	public static enum RotateType {EnumRotateTypeRenderNewLayout, EnumRotateTypeRotateDevice, EnumRotateTypeResetViewer}
	/**
	 * Carries what buildLayoutInBackground did on the worker thread to onPostExecute on the main
	 * thread.
	 */
	private class LayoutLoadResult
	{
		/**
		 * Return value of restoreCachedLayout, true when the outgoing layout went into the cache;
		 * onPostExecute passes it to releaseLayout, so a cached layout is detached but not fully
		 * released.
		 */
		public boolean success = false;
		
		//entry passed in when replacing a cached layout, its models get released
		public LayoutCacheEntry cachedEntry = null;
		
		//cache entry found for the selected layout
		public LayoutCacheEntry fetchedEntry = null;
		
	}
	
	/// index which tracks the selected layout in portrait mode
	int portraitLayoutIndex = -1;

	/// index which tracks the selected layout in landscape mode
	int landscapeLayoutIndex = -1;

	/// index of the layout which is selected for portrait mode
	int portraitSavedIndex = -1;

	/// index of the layout which is selected for landscape mode
	int landscapeSavedIndex = -1;

	/**
	 * Created only in showLayoutPicker; notifyLayoutChanged touches it only while the dialog is
	 * showing, which cannot happen before it is created.
	 */
	LayoutListAdapter adapter;

	/**
	 * Registered in the constructor through registerCommandListener and removed again in
	 * prepareLayout.
	 */
	Commander.CommanderListener commandListener;
	
	/**
	 * Document data that every layout list is read from; getSelectedPosition dereferences it, so
	 * it must be set through setModel before a switch.
	 */
	NodeProperties model;
	
	/// layout dialog for controlling layout selection
	Dialog layoutDialog;
	
	int lastIndex = -1;
	
	/**
	 * Capacity passed to the cache when the "LayoutCache" entry is registered; adding a third
	 * layout makes the cache evict one, which fires the remove listener.
	 */
	final int maxCacheSize = 2;
	/**
	 * Set to true in the constructor through setCacheEnabled; when false, switchToLayout also
	 * resets the document pages and nothing is kept between switches.
	 */
	boolean cacheEnabled = false;
	/**
	 * Read only by the remove listener: when false, a removed entry's controller and pages stay
	 * alive so the caller can reuse them; removeCachedLayout sets it for a single removal and then
	 * restores true.
	 */
	boolean clearModel = true;
	/**
	 * When true, the remove listener also refreshes the removed layout's section model; like
	 * clearModel it is overridden for one removal only.
	 */
	boolean cleanModelOnRemove = true;
	
	/**
	 * Feeds the layout picker dialog: one row per layout of the current orientation, titled from
	 * its page style, with the row at the saved index checked.
	 */
	public class LayoutListAdapter extends BaseAdapter {
		/**
		 * Theme attribute for the single-choice radio indicator, resolved once for every new row.
		 */
		final int[] checkIndicatorAttrs = {
		        android.R.attr.listChoiceIndicatorSingle
		};
		private LayoutController owner;

		/**
		 * Keeps the controller whose context creates the rows.
		 */
		public LayoutListAdapter(LayoutController source) {
			owner = source;
		}

		@Override
		public int getCount() {
			// Counts layouts for the current orientation, so the list changes after a rotation
			// once the adapter is notified.
			return getLayoutCount();
		}

		@Override
		public Object getItem(int position) {
			// Row text is the page style title, which can be null when the section has no style.
			return getTitleAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Not useful
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView view = null;
			// Styling happens only when a fresh row is built; recycled rows keep their drawable,
			// padding and text settings and just get new text and check state below.
			if (convertView == null) {
				view = new CheckedTextView(owner.getContext());
				convertView = view;

				convertView.setBackgroundResource(R.drawable.listItemBackground);
				// The TypedArray is recycled right after reading the drawable because its backing
				// storage is pooled by the framework.
				TypedArray a = LayoutController.this.getContext().getTheme().obtainStyledAttributes(checkIndicatorAttrs);
				Drawable checkMarkDrawable = a.getDrawable(0);
				a.recycle();
				view.setCheckMarkDrawable(checkMarkDrawable);

				view.setCompoundDrawablePadding(StyleUtils.dpToPixelsRounded(16, LayoutController.this.getContext()));
				view.setSingleLine(true);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				view.setGravity(Gravity.CENTER_VERTICAL);
				// 16 dp of padding on the left and right and 13 dp on the top and bottom,
				// converted to rounded pixels for this device.
				convertView.setPadding(StyleUtils.dpToPixelsRounded(16, LayoutController.this.getContext()), StyleUtils.dpToPixelsRounded(13, LayoutController.this.getContext()), StyleUtils.dpToPixelsRounded(16, LayoutController.this.getContext()), StyleUtils.dpToPixelsRounded(13, LayoutController.this.getContext()));

			}
			view = (CheckedTextView) convertView;
			view.setText((String) getItem(position));

			// Compares against the saved index, not the tracked one, so a row the user just picked
			// shows as checked before the new layout has loaded; jumpDrawablesToCurrentState stops
			// a recycled row from animating its check change.
			if (getSavedIndexForCurrent() == position) {
				view.setChecked(true);
				convertView.jumpDrawablesToCurrentState();
			} else {
				view.setChecked(false);
				convertView.jumpDrawablesToCurrentState();
			}
			// AbsListView.LayoutParams is the type a ListView expects for its children; rows span
			// the full width and wrap their height.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			return convertView;
		}
	}

	/**
	 * Set by rotateForLayout when a layout will render without rotating; restoreState then keeps
	 * the orientation set there instead of reading it from the activity, and clears the flag.
	 */
	boolean needsLayoutRefresh = false;
	/**
	 * Only stored and read through its accessors here.
	 */
	boolean pendingRefresh = false;
	
	/**
	 * Creates a layout controller for a document.
	 * 
	 * @param commander the Commander who owns and executes the controller
	 * @param model the model of the controller
	 */
	LayoutController(Commander commander, ReportNode model) {
		// Both orientation fields start as the activity's document orientation, so the first
		// switch sees no orientation change and reloads only because the tracked index is still
		// -1.
		super(commander, model);
		previousOrientation = orientation = getCommander().getActivity().getDocumentOrientation();
		// Turns caching on; the "LayoutCache" entry and its listeners are registered only if the
		// document state already has a cache at this point.
		setCacheEnabled(true);
		registerCommandListener();
		
	}

	/**
	 * Cache type passed with every addCache call for this controller.
	 */
	final ViewCache.CacheType cacheType = ViewCache.CacheType.EnumCacheTypeLayout;
	/**
	 * Start of the running switch, taken from the SwitchLayoutTask in restoreState; the elapsed
	 * time is logged once and the field reset to -1, so later phases don't log again.
	 */
	long startTime = -1;
	/**
	 * One cached layout: its panel controller plus the two document pages shown with it, keyed by
	 * the controller element's key.
	 */
	public static class LayoutCacheEntry implements ObjectCache.CacheItem {
		@Override
		public String getKey() {
			// Falls back to an empty key when the layout, its element or the element key is
			// missing.
			return layout != null && layout.getElement()!=null && layout.getElement().getKey() !=null? layout.getElement().getKey():"";
		}
		
		public CachedPanelController layout;
		public FlexibleLayoutPage headerView;
		public FlexibleLayoutPage footerView;
		
		@Override
		public boolean equals(Object o) {
			// Two entries are equal when they hold the same controller instance, whatever their
			// pages are; hashCode hashes the same field, so the pair stays consistent.
			return o != null && o instanceof LayoutCacheEntry && layout == ((LayoutCacheEntry)o).layout;
		}
		
        @Override
        public int hashCode()
        {
            return Objects.hash(layout);
        }
		
	}

	/**
	 * Reads FillColor only when the attribute is set; a result of 0 leaves both document pages
	 * untouched, otherwise both get that background.
	 */
	private void applyFillColor(ElementInfo element) {
		int fillColor = 0;
		if( element.isAttrSet("FillColor")) {
			fillColor = StyleUtils.getColorProperty(getCommander().getActivity(), element, "FillColor");
		}

		if ( fillColor != 0 ) {
			 // The document pages come from the shared document state, so this paints whichever
			 // pages are installed at the time.
			 FlexibleLayoutPage headerView = getState().leftPage;
			 FlexibleLayoutPage footerView = getState().rightPage;			

			if( headerView != null ) {
					headerView.setBackgroundColor(fillColor);
			}
			if( footerView != null ) {
					footerView.setBackgroundColor(fillColor);
			}							
		}
	
	}
	
	/**
	 * Styles the container view from the parent of the active layout's page style: a 3D border
	 * drawable as background, and padding equal to its border widths so content sits inside the
	 * border.
	 */
	private void applyLayoutBackground(){
		DocumentViewerActivity activity = getCommander().getActivity();
		if (getActiveLayout() != null) {
			ElementInfo element = ((PageNode) getActiveLayout().getElement().getStyle()).getElementParent();
			View realView = getLayoutContainerViewer();
			if (element != null && realView != null) {
				Drawable newDrawable = StyleUtils.create3DBorderDrawable(element, activity);
				realView.setBackgroundDrawable(newDrawable);
				if(newDrawable instanceof BorderDrawable)
				{
					BorderDrawable bd = (BorderDrawable)newDrawable;
					realView.setPadding(bd.getLeftWidth(), bd.getTopWidth(), bd.getRightWidth(), bd.getBottomWidth());
				}
				else
				{
					// Any other drawable gets zero padding, which also clears the border padding
					// left by a previous layout.
					realView.setPadding(0, 0, 0, 0);
				}
				applyFillColor(element);			
			}
		}
	}
	
	/**
	 * Finishes a switch to a cached layout: marks the document unrendered, restyles the
	 * background, releases this controller, and installs the cached pages before running the
	 * callback once through applyAll.
	 */
	private void finishLayoutSwitch(ViewController.ControllerVisitor callback, FlexibleLayoutPage headerView, FlexibleLayoutPage footerView, float scale){
		
		getState().setRendered(false);
		applyLayoutBackground();

		this.release();

		boolean setScale = false;
		// The value passed in is the cached controller's opacity; anything other than 1 resets the
		// zoom to 1 and turns interaction off, as fit-page zoom does as well.
		if (scale != 1) {
			setZoom(1);
			setScale = true;
		}
		if (getState().isFitPageZoom() || setScale) {
			setInteractive(false);
			if (getState().isFitPageZoom()) {
				getActiveLayout().revealSelectedChild();
			}
		}
		
		getState().setDocumentPages(headerView, footerView);
		if (callback != null) {
			callback.applyAll(this);
		}
	}
	
	/**
	 * The layout cache lives on the document state's animation manager; without a state every
	 * cache operation here is skipped.
	 */
	private ViewCache getLayoutCache(){
		return getState()!=null? getState().getAnimationManager():null;
	}
	
	/**
	 * Searches all sections regardless of orientation and returns the first whose key matches
	 * exactly, or null when the data has no sections or none match.
	 */
	public static SectionNode findModelByKey(NodeProperties data, String key) {
		SectionNode result = null;
		if (data != null && data.getData() != null && data.getData().getSections() != null) {
			List<SectionNode> models = data.getData().getSections();
			if (models != null && models.size() > 0) {
				for (SectionNode ln : models) {
					if (ln.getKey().equals(key)) {
						result = ln;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps sections whose page style orientation equals the requested one or is Both, and drops
	 * italic styles. Example: sections A portrait, B both, C landscape, D portrait italic give [A,
	 * B] for portrait and [B, C] for landscape. A section without a style is skipped unless the
	 * requested orientation is null. The result is a new list, or an empty immutable list when
	 * there is no data.
	 */
	public static List<SectionNode> getLayoutModels(NodeProperties data, PageOrientation orientation) {
		List<SectionNode> models = Collections.emptyList();
		if (data != null && data.getData() != null) {
			List<SectionNode> childModels = data.getData().getSections();
			if (childModels != null && childModels.size() > 0) {
				models = new ArrayList<SectionNode>(childModels.size());
				for (SectionNode ln : childModels) {
					PageNode model = (PageNode) ln.getStyle();
					PageOrientation lnOrientation = model == null ? null : model.getOrientation();
					// check pageStyle orientation
					if (lnOrientation != orientation && lnOrientation != PageOrientation.EnumRWDocOrientationTypeBoth) {
						continue;
					}
					
					// filter out those italic ones
					if (model == null || !model.isItalic()) {
						models.add(ln);
					}
				}
			}
		}
		return models;
	}

	/*******************************************************************
	 * Return number of layouts in a model of specified orientation
	 * 
	 * @param data
	 *            - the document data
	 * @param orientation
	 *            - current orientation
	 * @return number of layouts in the model for the specified orientation
	 *******************************************************************/
	public static int countLayoutModels(NodeProperties data, PageOrientation orientation) {
		// getLayoutModels never returns null, so this is the size of the filtered list.
		List<SectionNode> models = getLayoutModels(data, orientation);
		return models == null ? 0 : models.size();
	}

	/**
	 * Decides how to show the layout named by the data's key name. When it fits the device
	 * orientation, it adjusts the requested screen orientation and realigns the root layout
	 * controller; otherwise it either flags a render in the current orientation or flips the
	 * document orientation so the device rotates.
	 */
	public static RotateType rotateForLayout(DocumentViewerActivity activity, NodeProperties data) {
		RotateType result = RotateType.EnumRotateTypeResetViewer;

		Commander commander = activity.getCurrentDocument().getController();
		// The root layout controller can be missing while the document is still opening; every use
		// below checks for null.
		LayoutController layoutController = commander!=null && commander.getRootController() !=null? commander.getRootController().getRootController():null;
		
		if (data != null) {
			ReportNode model = findModelByKey(data, data.getKeyName());
			if (model != null && model.getStyle() != null) {
				PageNode style = (PageNode) model.getStyle();
				PageOrientation lnOrientation = style.getOrientation();
				if (lnOrientation == PageOrientation.EnumRWDocOrientationTypeBoth || lnOrientation == activity.getDocumentOrientation()) {
					// the selected layout matches the device orientation
					int requestedOrientation;
					// A layout fixed to one orientation, with layouts available for the
					// orientation coded by the current code XOR the Both code, lets the device
					// rotate freely with SCREEN_ORIENTATION_USER; otherwise the activity maps the
					// layout's orientation to a requested one.
					if (lnOrientation != PageOrientation.EnumRWDocOrientationTypeBoth && countLayoutModels(data, PageOrientation.fromCode(activity.getDocumentOrientation().getCode() ^ PageOrientation.EnumRWDocOrientationTypeBoth.getCode())) > 0) {
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
					} else {
						requestedOrientation = activity.getRequestedOrientationFor(lnOrientation);
					}

					// setRequestedOrientation is called only on a change; when the value is
					// unchanged and nothing exists for the other orientation, the request is
					// pinned to the configuration's current portrait or landscape.
					if (activity.getRequestedOrientation() != requestedOrientation) {
						activity.setRequestedOrientation(requestedOrientation);
					} else if (lnOrientation != PageOrientation.EnumRWDocOrientationTypeBoth && countLayoutModels(data, PageOrientation.fromCode(PageOrientation.EnumRWDocOrientationTypeBoth.getCode() ^ activity.getDocumentOrientation().getCode())) == 0) {
						requestedOrientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						activity.setRequestedOrientation(requestedOrientation);
					}
					if (layoutController != null) {
						// also update the view's orientation
						LayoutController current = commander.getRootController().getRootController();
						// Brings the controller in line with the device, then stores the selected
						// position as both tracked and saved index; the action bar is updated only
						// for a position of 0 or more.
						current.setOrientation(activity.getDocumentOrientation());
						int newLayoutIndex = current.getSelectedPosition();
						current.saveCurrentIndex(newLayoutIndex);
						if (newLayoutIndex >= 0) {
							current.setActionBarSelection(newLayoutIndex);
						}
					}
				} else {
					// the selected layout needs a new orientation that doesn't match
					// the device orientation
					if (countLayoutModels(data, activity.getDocumentOrientation()) > 0) {
						// we can render the selected layout without rotating the device												
						result = RotateType.EnumRotateTypeRenderNewLayout;
						// needsLayoutRefresh stops restoreState from overwriting this orientation
						// with the activity's when the switch runs.
						if (layoutController != null) {
							layoutController.setOrientation(activity.getDocumentOrientation());
							layoutController.setNeedsLayoutRefresh(true);
						}
					} else {
						// No layouts exist for the current document orientation, so the document
						// orientation is flipped and the layout's own orientation is requested
						// from the activity.
						result = RotateType.EnumRotateTypeRotateDevice;
						PageOrientation nextOrientation = PageOrientation.fromCode(PageOrientation.EnumRWDocOrientationTypeBoth.getCode() ^ activity.getDocumentOrientation().getCode());
						activity.setDocumentOrientation(nextOrientation);
						int requestedOrientation = activity.getRequestedOrientationFor(lnOrientation);
						if (activity.getRequestedOrientation() != requestedOrientation) {
							activity.setRequestedOrientation(requestedOrientation);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Switches the document to the layout at the given index among the layouts
	 * of the current orientation.
	 * 
	 * @return true if there were layouts to switch to
	 */

	public static boolean navigateToLayout(DocumentViewerActivity activity, NodeProperties data, int menuItemId, int layoutIndex) {
		// Layouts are listed for the activity's document orientation; when there are none, nothing
		// happens and false is returned.
		List<SectionNode> layoutModels = getLayoutModels(data, activity.getDocumentOrientation());
		boolean result = false;

		if (layoutModels != null && layoutModels.size() > 0) {
			Commander commander = activity.getCurrentDocument() == null ? null : activity.getCurrentDocument().getController();
			DocumentLayoutController root = commander==null? null:commander.getRootController();
			if (root != null) { 
				// Overlays of the outgoing layout are cleared before the switch is queued.
				root.clearOverlays();
			}

			SectionNode model = null;
			// An index out of range falls back to the first layout; for example index 5 with 3
			// layouts selects index 0.
			if (layoutIndex >= 0 && layoutIndex < layoutModels.size()) {
				model = layoutModels.get(layoutIndex);
			} else {
				layoutIndex = 0;
				model = layoutModels.get(0);
			}

			// Menu item 6 starts the task at once through Commander.startManipulation with its
			// flag set; every other id queues it on the document's commander, and nothing is
			// queued when there is none, though true is still returned.
			if (menuItemId == 6) {
				SwitchLayoutTask switchLayout = new SwitchLayoutTask(model, model.getKey(), true, null, null, null);
				Commander.startManipulation(switchLayout, activity);
			} else {
				if (commander != null) {
					commander.enqueueManipulation(new SwitchLayoutTask(model, model.getKey(), false, null, null, null));
				}
			}
			result = true;
		}
		return result;
	}

	/***********************************************************************
	 * A helper method used to refresh layout dialog if it is visible
	 ***********************************************************************/
	private void refreshDialogIfShowing() {
		// Rebinds the picker rows only while the dialog is visible; a hidden dialog is rebound
		// when it is shown again.
		if (layoutDialog != null && layoutDialog.isShowing()) {
			notifyLayoutChanged();
		}
	
	}
	
	public void setCurrentIndex(int index) {
		// Writes only the saved index, the one the picker checks; the tracked index changes
		// through saveCurrentIndex.
		setIndexForOrientation(index, getCurrentOrientation());
	}

	public void setIndexForOrientation(int index, PageOrientation orientation) {
		// Any orientation other than portrait, including Both, is stored in the landscape slot.
		if (orientation == PageOrientation.EnumRWDocOrientationTypePortrait) {
			portraitSavedIndex = index;
		} else {
			landscapeSavedIndex = index;
		}
	}
	
	/**
	 * Enabling registers the "LayoutCache" entry with capacity maxCacheSize and add and remove
	 * listeners; disabling clears the entry, which runs the remove listener for what it held.
	 */
	public void setCacheEnabled(boolean enabled){
		cacheEnabled = enabled;
		ViewCache cache = getLayoutCache();
		if(cache != null){
			if(enabled){
				
				cache.addCache(cacheType, "LayoutCache", maxCacheSize);
				cache.setRemoveListener("LayoutCache", new ObjectCache.RemoveListener(){
					@Override
					public void onRemoved(ObjectCache.CacheItem item) {
						// The key is used only in the log line at the end.
						String key = ((SectionNode)((LayoutCacheEntry)item).layout.getElement()).getKey();
						String isReleased = "false";
						String isCleaned = "false";
						if(item != null && item instanceof LayoutCacheEntry){
							
							LayoutCacheEntry ce = (LayoutCacheEntry)item;
							if (ce.layout != null)
							{
								// Deselected first; this mirrors the add listener, so the selected
								// flag tracks whether the controller is in the cache.
								ce.layout.setSelected(false);
							}
							// With clearModel false the removed entry keeps its controller and
							// pages, which lets buildLayoutInBackground and showLayoutAt take an
							// entry out of the cache and reuse it.
							if(clearModel){
								if(ce.layout!= null){
									ce.layout.releaseAll();
									isReleased = "true";
									
									// The section model is refreshed only when cleanModelOnRemove
									// is true, which removeCachedLayout can turn off for a single
									// removal.
									if(cleanModelOnRemove) {
										SectionNode page = ((SectionNode)ce.layout.getElement());
										if(page != null){
											page.refresh();
											isCleaned = "true";
										}
										
									}
									
									
								}
								if(ce.headerView!= null)
									ce.headerView.releaseAll();
								if(ce.footerView!= null)
									ce.footerView.releaseAll();
							}
						}
						Log.d("CacheManager", ( key + " removed, " + "controller destroyed: " + isReleased + ", model cleaned: " + isCleaned));
					}
				});	
				
				
				// Marks each added layout as selected, the counterpart of setSelected(false) on
				// removal.
				cache.setAddListener("LayoutCache", new ObjectCache.AddListener(){
					@Override
					public void onAdded(ObjectCache.CacheItem item) {
						if( item != null && item instanceof LayoutCacheEntry ) {
							CachedPanelController page = 	((LayoutCacheEntry)item).layout;
							if(page != null)			
								page.setSelected(true);
						}
					}
				});
			
			}else{
				cache.clearEntry("LayoutCache");
			}
		}
	}
	
	
	/**
	 * One-shot flag consumed by restoreState.
	 */
	public void setNeedsLayoutRefresh(boolean needRefresh) {
		this.needsLayoutRefresh = needRefresh;
	}
	/*
	 * helper to load a layout in background thread
	 */
	public void loadLayoutAsync(final int index, final boolean replaceCached, final ViewController.ControllerVisitor callback, final LayoutCacheEntry entry){
		new AsyncTask<Void,Void, LayoutLoadResult>() {

			@Override
			protected LayoutLoadResult doInBackground(Void... arg0) {
				return buildLayoutInBackground(replaceCached, entry, isCacheEnabled());
			}
			@Override    
		    protected void onPostExecute(LayoutLoadResult result) {    
				// cachedEntry is set only when replaceCached was true; that layout will be
				// rendered anew, so its controller and pages are released here.
				if(result.cachedEntry != null){
					if(result.cachedEntry.layout != null)
						result.cachedEntry.layout.releaseAll();
					if(result.cachedEntry.headerView != null)
						result.cachedEntry.headerView.releaseAll();
					if(result.cachedEntry.footerView != null)
						result.cachedEntry.footerView.releaseAll();
			    	}
					
		        // When the outgoing layout went into the cache (success true) it is only detached,
		        // so its controller and pages can be shown again later.
		        releaseLayout(result.success);
		        // Fit-page mode resets the zoom for the new layout; otherwise the current zoom is
		        // applied again.
		        if(getState().isFitPageZoom()){
		        	getState().resetZoom();
		        }else{
		        	getState().applyZoom();
		        }
				// The index is recorded after showLayoutAt as the tracked and saved index for the
				// current orientation; switchToLayout compares against it to skip a reload of the
				// same layout.
				showLayoutAt(index, result.fetchedEntry, replaceCached, callback);
				saveCurrentIndex(index);
				refreshDialogAfterLoad(LayoutController.this);
									
		    }

        }.execute(null, null);	
	}
	
	/***********************************************************************
	 * Runs after the layout completes; updates the container view and the
	 * layout dialog.
	 * 
	 * @param task
	 *            the task to run
	 * @param waitForIt
	 *            true to run the task here
	 ***********************************************************************/
	@Override
	public void runAfterLayout(Runnable task, boolean waitForIt) {
		// The base class runs with waitForIt false so it does not run the task; the task runs
		// here, after the container has been laid out and the picker refreshed.
		super.runAfterLayout(task, false);
		if( getLayoutContainerViewer() != null ) {
			getLayoutContainerViewer().updateLayout();
		}
		refreshDialogIfShowing();
		if( waitForIt && task != null ) {
			task.run();
		}
	}

	/**
	 * Does nothing but run the callback when index equals the tracked index and the last
	 * setOrientation left the orientation unchanged; for example tracked index 1 and a switch to 1
	 * in the same orientation reloads nothing.
	 */
	public void switchToLayout(final int index, final boolean replaceCached, final ViewController.ControllerVisitor callback, final LayoutCacheEntry layout) {
		if (getOrientationIndex() == index && previousOrientation == orientation) {
			if( callback != null ) {
				callback.applyAll(this);
			}
		} else {
			// Document pages are reset, and also released when caching is off, before the load
			// starts.
			getState().resetDocumentPages(!isCacheEnabled());
			loadLayoutAsync(index, replaceCached, callback, layout);
		}
	}
	
	/**
	 * Called from the AsyncTask so the dialog refresh runs on the main thread after a load.
	 */
	static void refreshDialogAfterLoad(LayoutController controller){
		controller.refreshDialogIfShowing();
	}
	
	/**
	 * Called from the render listener at phase 2.
	 */
	static void updateBackgroundAfterRender(LayoutController controller){
		controller.applyLayoutBackground();
	}
	
	/**
	 * The outgoing layout is taken from getCurrentLayout, which uses previousOrientation. With
	 * caching, replaceCached removes the target's entry without releasing it and keeps it for
	 * release on the main thread. Otherwise a cached entry for the target is removed the same way
	 * and handed on as fetchedEntry. Then the outgoing layout goes into the cache. With no
	 * outgoing layout, an empty, unsuccessful result is returned.
	 */
	public LayoutLoadResult buildLayoutInBackground(boolean replaceCached, LayoutCacheEntry cacheEntry, boolean canCache){
		LayoutLoadResult result = new LayoutLoadResult();
		result.success = false;
		result.cachedEntry = null;
		result.fetchedEntry = null;
		CachedPanelController old = getCurrentLayout();
		if (old!=null){

			if(canCache){
				FlexibleLayoutPage leftPage = getState().getLeftPage();
				FlexibleLayoutPage rightPage = getState().getRightPage();
				boolean removeModelOnly = false;
				if(replaceCached){
					
					// Looked up before removal, since removeCachedLayout drops it from the cache;
					// a passed-in entry takes precedence.
					LayoutCacheEntry kept = getCachedLayout(getSelectedLayoutId());
					removeCachedLayout(getSelectedLayoutId(),false, false);
					result.cachedEntry = cacheEntry != null ? cacheEntry : kept;
					removeModelOnly = true;
				}else{
					
					LayoutCacheEntry entry = getCachedLayout(this.getSelectedLayoutId());
					if(entry != null){
						// clearModel false keeps the entry's controller and pages alive so
						// showLayoutAt can reattach them.
						removeCachedLayout(getSelectedLayoutId(),false, false);
					}else{
						removeModelOnly = true;
					}
					result.fetchedEntry = entry;
			
				}
				
				
				result.success = restoreCachedLayout(old, leftPage, rightPage, removeModelOnly);
				
			}
			// The outgoing layout's own cache is cleared whether or not it was cached, and also
			// when caching is off.
			old.clearCache();
		}  
		return result;
	}

	/**
	 * Same visibility check as refreshDialogIfShowing, which keeps the adapter untouched before
	 * the dialog creates it.
	 */
	public void notifyLayoutChanged() {
		if (layoutDialog != null && layoutDialog.isShowing()) {
			adapter.notifyDataSetChanged();
		}
	}

	public AdapterView.OnItemSelectedListener getItemSelectedListener() {
		// The container view serves as the spinner's listener; null when the view is not a
		// LayoutContainerViewer.
		return getLayoutContainerViewer();
	}



	/***********************************************************************
	 * 
	 * Puts the given layout and its pages into the layout cache.
	 * 
	 * @return true if the layout was cached, false otherwise.
	 ***********************************************************************/
	public boolean restoreCachedLayout(CachedPanelController old, FlexibleLayoutPage leftPage, FlexibleLayoutPage rightPage, boolean removeModelOnly){
		// Wraps the outgoing controller and pages in a new entry and adds it under "LayoutCache";
		// removeModelOnly is passed through to addItem, and the result is false when there is no
		// cache.
		LayoutCacheEntry entry = null;
		boolean result = false;
		ViewCache cache = getLayoutCache();
		if (cache != null){
			entry = new LayoutCacheEntry();
			entry.layout = old;
			entry.headerView = leftPage;
			entry.footerView = rightPage;
			result = cache.addItem("LayoutCache", entry, getContext(), removeModelOnly);
		}
		return result;
		
	}
	
	/**
	 * Returns the cached entry of the layout with the given id, or null.
	 */
	public LayoutCacheEntry getCachedLayout(String layoutId) {
		// The cast assumes only LayoutCacheEntry items are stored under "LayoutCache", as
		// everywhere in this controller.
		LayoutCacheEntry entry = null;
		ViewCache cache = getLayoutCache();
		if (cache != null) {
			entry = (LayoutCacheEntry) cache.getItem("LayoutCache", layoutId);
		}
		return entry;
	}
	
	
	@Override
	public void onValueChanged(SectionNode node, String value, int position) {
		// The value is the layout index as a decimal string, as the picker passes it; a
		// non-numeric value throws NumberFormatException.
		int selected = Integer.parseInt(value, 10);

		// Choosing the already saved layout does nothing; otherwise the saved index is updated at
		// once so the picker checks the new row before the load finishes.
		if (selected != getSavedIndexForCurrent()) {
			setCurrentIndex(selected);
			
			getState().clearOverlays();
			
			// The task is queued with this controller, and the layout id comes from the page style
			// of the chosen index.
			SwitchLayoutTask task = new SwitchLayoutTask(node, this.getLayoutIdAt(selected), false, null, this, null);
			getCommander().enqueueManipulation(task);
		}
	}
	
	
	
	/***********************************************************************
	 * Returns the index for the current orientation.
	 * 
	 * @return the layout index for the current orientation.
	 ***********************************************************************/
	public int getOrientationIndex() {
		// Tracked index, the one switchToLayout compares against; Both orientation gives -1.
		return getIndexForOrientation(getCurrentOrientation());
	}

	/**
	 * Finds the model's key name among the layouts of the current orientation, ignoring case; for
	 * example key name "sales" in [Summary, Sales] gives 1. Returns -1 when it is not listed.
	 */
	public int getSelectedPosition() {

		String keynameToSearch = model.getKeyName();
		List<? extends ReportNode> data = getLayoutModels(model, getCurrentOrientation());
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getKey().equalsIgnoreCase(keynameToSearch)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public String getSelectedLayoutId(){
		// A position of -1 gives a null id.
		return getLayoutIdAt(getSelectedPosition());
	}
	
	
	/**
	 * Matches children by exact, case-sensitive equality of their element key with the model's key
	 * name; null when no child matches or there is no model.
	 */
	public CachedPanelController getActiveLayout(){
		List <ViewController> children	 = this.getAllChildren();
		String keyToSearch = model==null?null:model.getKeyName();

		for(ViewController child:children){
			if(child != null && child instanceof CachedPanelController && ((CachedPanelController)child).getElement() != null  && keyToSearch!=null && keyToSearch.equals(((CachedPanelController)child).getElement().getKey() ))
				return (CachedPanelController)child;

		}
		return null;
	} 


	/***********************************************************************
	 * Return the orientation the layouts are currently selected for.
	 * 
	 * @return the orientation the current layout is selected for.
	 ***********************************************************************/
	public PageOrientation getCurrentOrientation() {
		// Only setOrientation changes this value.
		return orientation;
	}

	PageOrientation orientation;
	PageOrientation previousOrientation;

	public int getIndexForOrientation(PageOrientation orientation) {
		// Tracked index per orientation; Both or null gives -1.
		return orientation == PageOrientation.EnumRWDocOrientationTypePortrait ? portraitLayoutIndex : orientation == PageOrientation.EnumRWDocOrientationTypeLandscape ? landscapeLayoutIndex : -1;
	}

	/***********************************************************************
	 * Returns the saved index for the current orientation.
	 * 
	 * @return saved the layout index for the current orientation.
	 ***********************************************************************/
	public int getSavedIndexForCurrent() {
		return getSavedIndexForOrientation(getCurrentOrientation());
	}

	/***********************************************************************
	 * Returns the saved index for a specified orientation.
	 * 
	 * @return saved the layout index for a specific orientation.
	 ***********************************************************************/
	public int getSavedIndexForOrientation(PageOrientation orientation) {
		// Every non-portrait orientation reads the landscape slot, matching
		// setIndexForOrientation.
		return orientation == PageOrientation.EnumRWDocOrientationTypePortrait ? portraitSavedIndex : landscapeSavedIndex;
	}

	/***********************************************************************
	 * A helper method to get real view for this controller
	 * 
	 * @return the real view as a LayoutContainerViewer, or null
	 ***********************************************************************/
	public LayoutContainerViewer getLayoutContainerViewer() {
		// Null when the view is not a LayoutContainerViewer, which callers check for.
		return (getLayoutView() instanceof LayoutContainerViewer ? (LayoutContainerViewer) getLayoutView() : null);
	}

	/**
	 * Empties the layout cache, which runs the remove listener for each entry, dismisses and drops
	 * the picker so the next showLayoutPicker builds a new one, and unregisters the commander
	 * listener before the base class prepares the layout.
	 */
	@Override
	public void prepareLayout() {
		ViewCache cache = getLayoutCache();
		if(cache !=null)
			cache.clearEntry("LayoutCache");
		if(layoutDialog!= null && layoutDialog.isShowing()){
			layoutDialog.dismiss();
		}
		layoutDialog = null;		
		if(commandListener != null && getCommander() !=null)
			getCommander().removeCommanderListener(commandListener);
		  
		super.prepareLayout();

	}
	
	public String getKeyAt(int i) {
		String result = null;
		List<? extends ReportNode> data = getLayoutModels(model, getCurrentOrientation());
		// Bounds-checked; null outside the layout list.
		if (data != null && data.size() > i && i >= 0) {
			result = data.get(i).getKey();
		}
		return result;
	}

	/***********************************************************************
	 * Returns the item at a specified index on the layout selector.
	 * 
	 * @param i
	 *            the index of the item
	 * @return the String of the item, <code>null</code> if it's not found
	 ***********************************************************************/
	public String getLayoutIdAt(int i) {
		// Uses the current orientation's layout list.
		return getLayoutIdFor(getCurrentOrientation(), i);
	}

	/***********************************************************************
	 * Returns the item at a specified index on a specific layout selector.
	 * 
	 * @param i
	 *            the index of the item
	 * @param orientation
	 *            the orientation of the layout
	 * @return the String of the model, <code>null</code> if it's not found
	 ***********************************************************************/
	public String getLayoutIdFor(PageOrientation orientation, int i) {
		// The id is the page style's element text, not the section key.
		ReportNode model = getModelFor(orientation, i);
		if (model != null && model.getStyle() != null) {
			return model.getStyle().getElementText();
		}

		return null;
	}

	/***********************************************************************
	 * Returns the title of the item at a specified index in the layout
	 * selector.
	 * 
	 * @param i
	 *            the index of the item
	 * @return the title of selected {@link SectionNode}, <code>null</code> if
	 *         cannot find the title
	 ***********************************************************************/
	public String getTitleAt(int i) {
		// Titles come from the page style; a section without a style has none.
		ReportNode model = getModelAt(i);
		if (model != null && model.getStyle() != null) {
			return ((PageNode) model.getStyle()).getTitle();
		}

		return null;
	}

	/***********************************************************************
	 * Returns a specified layout under the current orientation in the
	 * layout selector.
	 * 
	 * @param i
	 *            the index of the item
	 * @return the {@link SectionNode} at a specified index
	 ***********************************************************************/
	public SectionNode getModelAt(int i) {
		// Indices are positions in the filtered list of the current orientation, so the same index
		// can name different layouts after a rotation.
		return getModelFor(getCurrentOrientation(), i);
	}

	/***********************************************************************
	 * Returns a specified layout under a specific orientation in the
	 * layout selector.
	 * 
	 * @param i
	 *            the index of the item
	 * @param orientation
	 *            the orientation of the layout
	 * @return the {@link SectionNode} at a specified index under the specific
	 *         orientation
	 ***********************************************************************/
	public SectionNode getModelFor(PageOrientation orientation, int i) {
		SectionNode result = null;
		// The list is rebuilt from the model on every call.
		List<SectionNode> data = getLayoutModels(model, orientation);
		if (data != null && i >= 0 && i < data.size()) {
			result = data.get(i);
		}

		return result;
	}

	/***********************************************************************
	 * a helper method to find the child layout controller.
	 * 
	 * @return the found layout controller
	 ***********************************************************************/
	// A layout shown inside an info window.
	public boolean isInfoWindowLayout() {
		// True when findInfoWindowController returns a controller.
		return findInfoWindowController() != null;
	}

	public CachedPanelController findLayoutController() {
		// First child of type CachedPanelController, or null.
		return (CachedPanelController) findChildOfType(CachedPanelController.class);
	}

	/***********************************************************************
	 * Overrides transition() function to add reveal selection transition
	 * 
	 * @param animated
	 *            true if transition should be animated, false otherwise
	 * @param immediate
	 *            true if should immediately transition, false otherwise
	 * @param listener
	 *            a listener for the render phases, can be
	 *            <code>null</code>
	 ***********************************************************************/
	@Override
	public void transition(boolean animated, boolean immediate, DocumentViewerController.RenderPhaseListener listener) {
		// Reveals the active layout's selected child before the base transition runs.
		if (getActiveLayout() != null) {
			getActiveLayout().revealSelectedChild();
		}
		super.transition(animated, immediate, listener);
	}

	/**
	 * Starts from the largest pinch zoom and lowers it to the scale at which the margins fill the
	 * screen. Example: screen 1080 by 1920 and margins scaled to 540 by 1280 give width zoom 2.0
	 * and height zoom 1.5, so the result is the smaller of 1.5 and the maximum. Empty margins or
	 * an unknown screen size keep the maximum.
	 */
	public float computeScale() {
		float scale = PinchZoomController.getMaxZoomScale();

		// compute optimal scale to zoom to filling the screen
		RectF margins = getMargins();
		int width = DeviceUtils.getScreenWidth(getContext());
		int height = DeviceUtils.getScreenHeight(getContext());
		if (margins != null && margins.width() > 0 && margins.height() > 0 && width > 0 && height > 0) {

			// Margins are converted from dp to pixels and then multiplied by the base scale before
			// being compared with the screen size.
			margins = StyleUtils.scaleRect(StyleUtils.dpToPxRect(margins), this.getBaseScale());
			float widthZoom = (float) width / margins.width();
			float heightZoom = (float) height / margins.height();
			scale = Math.min(scale, Math.min(widthZoom, heightZoom));
		}

		return scale;
	}

	public GroupController getController() {
		// The document layout state, exposed as a GroupController.
		return getState();
	}

	/**
	 * The layout container has no frame of its own: what is visible of it, where a layout switched
	 * to is rendered, is the document's viewport.
	 */
	@Override
	public RectF getVisibleRect() {
		return getState().getVisibleRect();
	}
	
	public int getLayoutCount() {
		// Counts the layouts for the current orientation in the model.
		return countLayoutModels(model, getCurrentOrientation());
	}
	
	
	/***********************************************************************
	 * Switches to the selected layout using the given options.
	 * 
	 * @param options
	 *            the options to restore with
	 ***********************************************************************/
	@Override
	public void restoreState(HashMap<String, Object> options) {
		// The SwitchLayoutTask stored in the options supplies the readiness flag, passed to
		// switchToLayout as replaceCached, the start time for logging and a cached layout entry to
		// show.
		boolean readyForInstantSwitch = false;
		LayoutCacheEntry layoutState = null;
		ViewController.ControllerVisitor controllerVisitor = null;
		if (options != null) {
			SwitchLayoutTask manipulation = Manipulation.fromOptions(options, SwitchLayoutTask.class);
			if (manipulation != null) {
				readyForInstantSwitch = manipulation.isReady();
				startTime = manipulation.getStartTime();
				layoutState = manipulation.getLayoutState();
			}

			// get callback visitor
			if (options.containsKey("HANDLE_EVENT_CALLBACK")) {
				// The callback is stored under "HANDLE_EVENT_CALLBACK" and is run on a switch or
				// when there is nothing to switch to.
				controllerVisitor = (ViewController.ControllerVisitor) options.get("HANDLE_EVENT_CALLBACK");
			}
		}

		// Unless rotateForLayout already chose the orientation, the activity's document
		// orientation is adopted; setOrientation moves the old value to previousOrientation, which
		// lets switchToLayout see a rotation.
		if (!isNeedsLayoutRefresh()) {
			this.setOrientation(this.getCommander().getActivity().getDocumentOrientation());
		}
		this.setNeedsLayoutRefresh(false);

		// With no layout for this orientation, nothing is switched and the callback runs once.
		int layoutIndexToFetch = getSelectedPosition();
		if (layoutIndexToFetch >= 0) {
			switchToLayout(layoutIndexToFetch, readyForInstantSwitch, controllerVisitor, layoutState);
		} else if (controllerVisitor != null) {
			controllerVisitor.applyAll(this);
		}
	}

	
	/**
	 * The outgoing layout is the child whose element key equals the layout id at the tracked index
	 * of previousOrientation, because by the time a switch runs orientation may already hold the
	 * new value; null when no id or child matches.
	 */
	public CachedPanelController getCurrentLayout(){
		List <ViewController> children	 = this.getAllChildren();
		String keyToSearch = getLayoutIdFor(previousOrientation, getIndexForOrientation(previousOrientation));
		if(keyToSearch !=null){
			for(ViewController child:children){
				if(child != null && child instanceof CachedPanelController && ((CachedPanelController)child).getElement() != null  && keyToSearch.equals(((CachedPanelController)child).getElement().getKey() ))
					return (CachedPanelController)child;
	
			}
		}
		return null;
	}

	public boolean isPendingRefresh() {
		return pendingRefresh;
	}
	
	public boolean isCacheEnabled(){
		return cacheEnabled;
	}
	
	public boolean isNeedsLayoutRefresh() {
		return needsLayoutRefresh;
	}
	
	public void refreshCurrentOrientation(){
		// With no orientation change there is nothing to do.
		if (orientation == previousOrientation) {
			return;
		}
		SectionNode currentModel = null;
		BaseElement currentLayout = getCurrentLayout();
		if( currentLayout != null ) {
			currentModel = (SectionNode)currentLayout.getElement();
		}
		PageNode model = currentModel == null ? null : (PageNode)currentModel.getStyle();
		if( model != null ) {
			
			// the current layout supports both orientations
			if( model.getOrientation() == PageOrientation.EnumRWDocOrientationTypeBoth ) {
				saveCurrentIndex(getSelectedPosition());
				
			}
		}
		
	}

	/**
	 * Removes the cached layout with the given key. The flags tell whether the
	 * removed entry's models are released and whether its page model is
	 * refreshed.
	 */
	public void removeCachedLayout(String keyToRemove, boolean setRemoveModelOnly, boolean cleanModelOnAddRemove){
		// The flags are fields because the remove listener reads them; both are set to true again
		// afterwards, so evictions and other removals release and refresh as usual.
		this.clearModel = setRemoveModelOnly;
		this.cleanModelOnRemove = cleanModelOnAddRemove;
		ViewCache cache = getLayoutCache();
		if (cache != null)
			cache.removeItem("LayoutCache", keyToRemove);
		clearModel = true;
		this.cleanModelOnRemove = true;
	}
	
	/**
	 * Applies the layout for the view, based on the information in the node.
	 */
	@Override
	public void applyLayout() {

		// The base layout runs first, then every child readapts over copyChildren, and the view is
		// reattached last.
		super.applyLayout();

		updateChildren();
		reattachView();
	}

	private void updateChildren() {
		for (ViewController child : copyChildren()) {
			child.readapt();
		}
	}
	
	/**
	 * Builds the dialog, list and adapter on first use and reuses them later; a click forwards the
	 * position to onValueChanged and closes the dialog.
	 */
	public void showLayoutPicker() {
		
		if (layoutDialog == null) {
			layoutDialog = new Dialog(this.getContext());
			layoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			adapter = new LayoutListAdapter(this);

			ListView list = new ListView(this.getContext());
			list.setPadding(0, 0, 0, 0);
			list.setAdapter(adapter);

			ViewGroup container = new LinearLayout(this.getContext());
			container.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			layoutDialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// On select an item
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Currently, the position is used to pass in layout index
					LayoutController.this.onValueChanged(LayoutController.this.getModelAt(position), position + "", -1);

					layoutDialog.dismiss();
				}

			});
		}
		layoutDialog.show();
	}

	//
	// ViewController overrides
	//

	@Override
	public void pause() {
		// Skipped while loading; otherwise the position is recorded and a new container view
		// installed, and it must exist before applyLayoutBackground, which styles it.
		if (!this.isLoading()) {
			saveCurrentIndex(getSelectedPosition());
			LayoutContainerViewer container = new LayoutContainerViewer(getCommander().getActivity(), this);
			setView(container);
			this.getWidget().addHighlight(container);
			this.applyLayoutBackground();
			this.updateElevation();
		}
	}

	public void registerCommandListener(){
		// When the commander has handled all events, the document is marked rendered and its
		// helper restored; nothing is restored once the activity is gone.
		commandListener = new Commander.NoOpCommanderListener() {
			@Override
			public void onAllEventsHandled(ArrayList<ViewController> list) {
				getState().setRendered(true);
				DocumentViewerActivity activity = (DocumentViewerActivity) getActivity();
				if (activity == null) {
					return;
				}
				activity.getCurrentDocument().restoreHelper();
			}
		};
		
		getCommander().addCommanderListener(commandListener);	
	}

	/***********************************************************************
	 * Releases objects held to the current document.
	 ***********************************************************************/
	public void releaseLayout(boolean clearSelection) {
		// Detaches the outgoing layout's pages from their parents and clears them from the
		// document state. Only when clearSelection is false, meaning the layout was not cached,
		// are the controller and pages fully released. The layout's view is detached, and the
		// group-by controller is reset whether or not an outgoing layout was found.
		CachedPanelController viewController = getCurrentLayout();
		if (viewController != null) {
			FlexibleLayoutPage leftPage = getState().getLeftPage();
			FlexibleLayoutPage rightPage = getState().getRightPage(); 
			if(leftPage!= null){
				leftPage.clearSelection(); ; 
				View widget = (View) leftPage.getLayoutView();
				if (widget!=null && widget.getParent() != null) {
			        ((ViewGroup)widget.getParent()).removeView(widget);
			    }
				getState().leftPage = null;
				
		    }
			
			 if(rightPage!= null){
				 rightPage.clearSelection(); 				
				 View  widget = (View) rightPage.getLayoutView();
				 if (widget!=null && widget.getParent() != null) {
			        ((ViewGroup)widget.getParent()).removeView(widget);
			    }
				 getState().rightPage = null;
			
			 }
			 
			// A cached layout keeps its resources so showLayoutAt can reattach it later.
			if (!clearSelection){
				viewController.releaseAll();
				if(leftPage!= null){
					leftPage.releaseAll();
			    }
				if(rightPage!= null){
					rightPage.releaseAll();
			    }
			}
			viewController.clearSelection();

			Highlightable layout = viewController.getLayoutView();
			if (layout != null) {
				if (layout instanceof View) {
					View content = (View) layout;
					ViewGroup parent = (ViewGroup) content.getParent();
					if (parent != null) {
						parent.removeView(content);
					}
				}
			}
		}
		
		// Runs even when there was no outgoing layout.
		GroupbySelectionController groupByView = (GroupbySelectionController)getState().findChildOfType(GroupbySelectionController.class);
		if(groupByView != null){
			groupByView.prepareLayout();
			groupByView.clearSelection();
		}
		
		
	}

	/***********************************************************************
	 * Shows the layout at the specified index, taken from the cache when
	 * possible, otherwise rendered anew.
	 * 
	 * @param index
	 *            the index of the layout
	 * @param layoutCache
	 *            a cache entry to show, can be <code>null</code>
	 * @param replaceCache
	 *            true to drop the cached layout and render it again
	 * @param controllerVisitor
	 *            an optional visitor which, if not null, will be called
	 *            whenever the document rendering phase changes.
	 ***********************************************************************/
	public void showLayoutAt(final int index, LayoutCacheEntry layoutCache, boolean replaceCache,  final ViewController.ControllerVisitor controllerVisitor) {
		// A new DocumentViewerController is set up for each call; nothing is shown when there is
		// no document state.
		DocumentViewerController docController = new DocumentViewerController(getCommander());
		final SectionNode docModel = getModelAt(index);
		final DocumentLayoutController docLayout = getState();
		if(docLayout == null){
			return;
		}
		docController.setRootContainer(docLayout);
		// The group-by container is created before the cache check, so both paths below have it.
		docController.createGroupByContainer(docModel);
		
		boolean found = false;
		LayoutCacheEntry foundKept = null;
		// replaceCache drops the cached entry with release but without a model refresh; otherwise
		// a passed-in entry is preferred over a cache lookup.
		if(isCacheEnabled()){
			if(replaceCache){
				removeCachedLayout(docModel.getKey(),true, false);
			}else{
				foundKept = layoutCache!= null? layoutCache:getCachedLayout(docModel.getKey());
			}
		}
		
		// A cached entry is used only when its controller's element key equals the target
		// section's key; any other entry falls through to a full render.
		if(foundKept != null && foundKept.layout != null && foundKept.layout.getElement().getKey().equals(docModel.getKey())){ 
				float scale = foundKept.layout.getOpacity();
				
				// The controller is removed and added again through createView, and a passed-in
				// entry's view is first detached, since an Android View already attached to a
				// parent cannot be added to another one.
				removeChild(foundKept.layout);
				View widget = null;
				if(layoutCache != null ){
					widget =  (View)layoutCache.layout.getLayoutView();
					if( widget!=null && widget.getParent()!= null){
						((ViewGroup)widget.getParent()).removeView(widget);
					}
					
			    }
				
				createView(foundKept.layout).addHighlight(foundKept.layout.getLayoutView());
		
				finishLayoutSwitch(controllerVisitor, foundKept.headerView, foundKept.footerView, scale);
				if(DeviceUtils.isLogEnabled(getContext())&& startTime!=-1){
					Log.d("LayoutContainerViewer", "swtich layout time duration: "+ (System.currentTimeMillis() -startTime) + " ms" );
					startTime = -1;
				}
				// The cached path ends here without starting a render.
				Log.d("CacheManager", ( "=== " + this.getLayoutIdAt(index) + " is added from cache ===" ));
				return;
		}
		
		// A fresh render starts at scale 1.
		float currentZoom = 1;
		this.setScale(currentZoom);
		
		docLayout.setRendered(false);
		// Phase 2 restyles the background, phase 4 refreshes the document pages and logs the time
		// once, phase 100 marks the document rendered; the visitor gets every phase, including
		// ones not handled here.
		DocumentViewerController.RenderPhaseListener listener = new DocumentViewerController.RenderPhaseListener() {

			@Override
			public void onDocumentRenderPhase(int phase) {
				switch (phase) {
				case 2:
					updateBackgroundAfterRender(LayoutController.this);
					break;
				case 4:
					docLayout.refreshDocumentPages();
					if(DeviceUtils.isLogEnabled(getContext())&& startTime!=-1){
						Log.d("LayoutContainerViewer", "swtich layout time duration: "+ (System.currentTimeMillis() -startTime) + " ms" );
						startTime = -1;
					}
					Log.d("CacheManager", ( "=== " + LayoutController.this.getLayoutIdAt(index) + "render finishes ===" ));
					break;
					
				case 100: {
					docLayout.setRendered(true);
				}
					
				default:
				}
				if (controllerVisitor != null) {
					controllerVisitor.applyAt(phase, LayoutController.this);
				}
			}
		};

		// This controller becomes the section container the document is built into.
		docController.setSectionContainer(this);
		docController.setInteractive(true);
		docController.setRenderListener(listener);
		
		// Fit-page zoom renders without animation.
		if( docLayout.isFitPageZoom()) {
			docController.setAnimated(false);
		}

		// The document ignores input until the build has run.
		docLayout.setInteractive(false);
		docController.buildDocumentAsync(docModel);
	}
	

	/**
	 * Takes the frame of the current layout as the bounds of this controller.
	 */
	@Override
	public void hide() {
		// Copies the current layout's frame into this controller's bounds; nothing changes when
		// there is no layout child.
		CachedPanelController controller = findLayoutController();
		if (controller != null) {
			setBoundsFrom(new RectF(controller.getFrame()));
		}
	}

	//
	// Layout spinner view methods
	//

	public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		((DocumentViewerActivity) getActivity()).setupLayoutSpinner(listener, getCommander());
	}

	/**
	 * Selects the item only in list navigation mode and only when it differs from the current
	 * selection.
	 */
	public void setActionBarSelection(int index) {
		ActionBar actionBar = null;
		if (getCommander() != null && getCommander().getActivity() != null) {
			actionBar = getCommander().getActivity().getActionBarCompat();
		}
		if (actionBar != null) {
			if ((actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
					&& (actionBar.getSelectedNavigationIndex() != index)) {
				actionBar.setSelectedNavigationItem(index);
			}
		}
	}

	/**
	 * The tracked index is set only for portrait or landscape, never for Both; the saved index is
	 * always set, in the landscape slot for any non-portrait orientation.
	 */
	public void saveCurrentIndex(int newIndex) {
		if (getCurrentOrientation() == PageOrientation.EnumRWDocOrientationTypePortrait) {
			portraitLayoutIndex = newIndex;
		} else if (getCurrentOrientation() == PageOrientation.EnumRWDocOrientationTypeLandscape) {
			landscapeLayoutIndex = newIndex;
		}

		setCurrentIndex(newIndex);
	}
	
	public void setOrientation(PageOrientation newOrientation){
		// Calling it twice with the same value leaves previousOrientation equal to orientation,
		// which switchToLayout treats as no rotation.
		this.previousOrientation = this.orientation;
		this.orientation = newOrientation;
	}
	


	@Override
	public ViewGroup.LayoutParams createLayoutParamsFor(Highlightable view) {
		RelativeLayout.LayoutParams result = null;
		// In fit-page zoom, a view narrower or shorter than the space is centred. Example: screen
		// width 1080 and view width 800 give a left margin of 140. The height is measured against
		// the document's available height.
		if(getState().isFitPageZoom()){
			result = (RelativeLayout.LayoutParams) super.createLayoutParamsFor(view);
			int width = DeviceUtils.getScreenWidth(this.getCommander().getActivity());
				
			int height = getState().getAvailableHeight(true);
			
			if (result.width < width && result.width > 0){
				result.leftMargin = (width - result.width)/2;
			}
			if (result.height < height && result.height > 0){
				result.topMargin = (height - result.height)/2;
			}
			
		}else{
			// Outside fit-page zoom a section viewer fills its parent; other views keep the base
			// class parameters.
			if(view instanceof SectionViewer){
					result = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			}else{
				result = (RelativeLayout.LayoutParams) super.createLayoutParamsFor(view);
			}
		}
		return result;
	}

	/**
	 * Sets the document data the layouts are read from.
	 */
	public void setModel(NodeProperties model) {
		// Every layout list and lookup reads from this model, so it must be set before the picker
		// or a switch is used.
		this.model = model;
	}
	
	public void setPendingRefresh(boolean refresh) {
		// Only stored here and read through isPendingRefresh.
		this.pendingRefresh = refresh;
	}


}
