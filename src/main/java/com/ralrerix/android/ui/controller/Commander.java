/*
 * Coordinates the controllers of a document view, a queue of manipulations and a progress overlay
 * shared by the whole process. Controllers register under each of their tags in controllersByKey.
 * Lookups search those lists, descending into group controllers, before they try the floating
 * list. Manipulations wait in a FIFO queue and run one at a time: runNextManipulation starts the
 * head, executeManipulation fans its options out to target controllers through executeControllers,
 * and a HandleEventCallback counts per-controller events until every target has reached one, then
 * reports on the UI thread. The overlay type, its enabled flag and the orientation lock are
 * static, so every instance and activity shares them; showOverlay and hideOverlayAnimated change
 * views only on the UI thread.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.auth.ReportFragment;
import app.core.GridNode;
import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportDocumentView;
import app.core.ReportNode;
import app.core.SectionNode;
import app.core.TitledNode;
import executor.UiExecutor;
import logging.BaseTask;
import app.report.ReportLink;
import com.ralrerix.android.R;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import app.task2.ManipulationPerformance;
import app.task2.SwitchPanelTask;
import toast.ToastMaker;

/**
 * Commander is to control all data update and user interaction handling for the
 * document.
 */
@SuppressWarnings({ "unchecked" })
public class Commander {
    // Maps each tag to the controllers carrying it, so a controller with several tags sits in
    // several lists. It stays null until registerController first runs, which is why readers check
    // for null. Each list is synchronized on itself while it is changed or walked.
    private Map<String, List<ViewController>> controllersByKey;
    // Controllers kept outside the tag lists. executeControllers skips anything equal to one of
    // them or inside a floating group, and lookups reach this list only after the tag lists find
    // nothing.
    private List<ViewController> floatingControllers = new ArrayList<ViewController>(5);
    // Manipulations waiting while executingManipulation runs; runNextManipulation takes them from
    // the head, in the order enqueueManipulation added them.
    private Queue<Manipulation> pendingManipulations = new LinkedList<Manipulation>();
    // Set by runNextManipulation and cleared in the finish step built by executeManipulation;
    // while it is non-null, no queued manipulation starts.
    private Manipulation executingManipulation;
    public boolean inProgress = false;
    // Set when the document is rendered by an automatic refresh.
    public boolean isAutoRefresh = false;
    // Stored by setRenderState; no method in this class reads it.
    private int renderState;

    // Notified on the UI thread after events are handled and after each manipulation finishes.
    // addCommanderListener keeps at most one entry per instance, compared by identity.
    private List<CommanderListener> commanderListeners = new ArrayList<CommanderListener>();
    private ReportFragment dataService;
    private DocumentLayoutController rootController;

    DocumentViewerActivity viewerActivity;

    // Created by the first addProgressListener call; add, remove and notifyProgress all guard it
    // with this object's monitor.
    private ArrayList<ProgressListener> progressListeners;

    // Called by notifyManipulationListeners; every access synchronizes on the list itself.
    private List<ControllerChangeListener> manipulationListeners = new ArrayList<ControllerChangeListener>(5);

    // Picks the overlay content: EnumOverlayCircular is a spinning wheel, EnumLinearQuery is a
    // progress bar along the bottom, and EnumNone is an empty overlay.
    private enum OverlayType{
    	EnumOverlayCircular, EnumCircular, EnumLinearQuery, EnumNone
    }
    // Null means no type has been chosen yet, and showOverlay then falls back to
    // EnumOverlayCircular. hideOverlayAnimated clears it unless restore is set, and
    // resetOverlayState clears it too.
    static OverlayType overlayType = null;
    // Gate for lockOrientation. Turning it off through setOverlayEnabled also releases a lock
    // taken earlier.
    static boolean overlayEnabled = false;
    // True only while this class has fixed the orientation itself, so unlockOrientation leaves
    // alone any fixed orientation the activity requested on its own.
    static boolean orientationLocked = false;
    
    // Tracking records. addTrackData scans this list linearly and updates or appends under the
    // list's lock; the contains methods scan it without that lock.
    private static List<BaseTask> trackDataItems = new ArrayList<BaseTask>();
    private static boolean trackingEnabled = false;
    private static List<String> trackedNameList = new ArrayList<String>();
    // Maps a document name to the panel names whose data addTrackData records; containsTrackedName
    // reads it.
    private static HashMap<String, ArrayList<String>> trackedNameMap = new HashMap<String, ArrayList<String>>();

    // Guards every counts map built by executeControllers. Both the manipulation thread and the UI
    // thread update those maps.
    private static final Object eventLock = new Object();

    // Filled from resources on the first isTabletLayout call and reused after that.
    private static Boolean tabletFlag = null;

    /**
     * Control Disabled Interface by Disabled Type
     */
    public enum DisableType {
    	/**
    	 * setOverlayForDisableType maps each constant to an overlay. Document execution keeps the
    	 * current type, manipulation uses the wheel, refresh and submit use the bar, and None
    	 * shows an empty overlay.
    	 */
    	EnumDisableTypeExecuteDocument, EnumDisableTypeRefreshDocument, EnumDisableTypeExecuteManipulation, EnumDisableTypeSubmitTransaction, EnumDisableTypeNone
    }

    /**
     * Notified by {@link #notifyProgress(int)}.
     */
    public interface ProgressListener {

        /**
         * Called for progress event 1.
         */
        void onProgressStarted();

        /**
         * Called for progress event 2.
         */
        void onProgressEnded();
    }

    // Added to a controller by registerHandler and removed by unregisterHandler.
    public interface CompletionListener {

        void onCompleted();
    }

    public interface ObjectUpdateListener {

        void onObjectUpdated(ReportDocumentView rootNode, String key,
                boolean isClearNodePath, HashMap<String, Object> pageByValues);
    }

    public interface SelectionListener {

        void onSelectionChanged(final InfoWindowNode infoWindow,
                final String selectedKey, final HashMap<String, Object> applyToAll);
    }

    public interface ValueChangeListener {

        void onValueChanged(SectionNode selector, String eleId,
                int idType);
    }
    
    /**
     * Implemented by activities that host the overlay.
     */ 
    public interface OverlayHost {
    	/**
    	 * Polled by the host only; this class does not call it.
    	 */
    	boolean isDocumentVisible();
    	/**
    	 * showOverlay passes false on the caller's thread before it posts the overlay work, and
    	 * hideOverlayAnimated passes true after a visible overlay is hidden.
    	 */
    	void setLoading(boolean loading);
    	/**
    	 * Called by showOverlay on the UI thread just before a hidden overlay becomes visible.
    	 */
    	void prepareOverlay();
    	/**
    	 * Called by hideOverlayAnimated before the overlay goes GONE, and only when the overlay
    	 * was visible.
    	 */
    	void onOverlayHiding();
    }

    public interface ItemReadyListener {

        void onItemReady(GridNode mo);

        void onItemReadyWithData(GridNode mo, String valueSelectedElems,
                HashMap<String, Object> displayValues);
    }

    // Receives the controller that notifyManipulationListeners is given.
    public interface ControllerChangeListener {

        void onControllerChanged(ViewController controller);
    }

    /**
     * A callback for being notified when all target controllers have handled
     * an event, or when a manipulation has finished.
     */
    public interface CommanderListener {

        /**
         * Called when all targets have handled event 2.
         */
        void onSortHandled(ArrayList<ViewController> re);

        /**
         * Called when all targets have handled event 4.
         */
        void onValueSelectionHandled(ArrayList<ViewController> re);

        /**
         * Called when all targets have handled event 100.
         */
        void onAllEventsHandled(ArrayList<ViewController> re);
        
        /**
         * Called when all targets have handled event 6.
         */
        void onInfoWindowHandled(ArrayList<ViewController> re);
        
        /**
         * Called on the UI thread from executeManipulation's finish step, after the cancel
         * runnable is posted and before the next queued manipulation is tried.
         */
        void onManipulationFinished(Manipulation manipulation);

        /**
         * Called when all targets have handled event 0.
         */
        void onSelectionHandled(ArrayList<ViewController> re);
    }

    // invoked both by manipulation thread and ui thread, thus should be put in
    // a sync block
    class HandleEventCallback extends ViewController.BaseControllerVisitor {
    	/**
    	 * Latest event reported by each target controller. executeControllers seeds every target
    	 * with -1, and all reads and writes happen under eventLock.
    	 */
    	final HashMap<ViewController, Integer> counts;
    	/**
    	 * When true, event 100 hides the overlay before the listeners are told.
    	 */
    	final boolean refreshOnFinish;
    	/**
    	 * The target controllers, passed as-is to the CommanderListener callbacks.
    	 */
    	final ArrayList<ViewController> list;
    	final Manipulation manipulation;
    	/**
    	 * Posted after event 100 has been dispatched. It is null when executeOnFoundController or
    	 * executeOnVisibleController started the work.
    	 */
    	final Runnable finish;

        HandleEventCallback(HashMap<ViewController, Integer> counts, boolean refreshOnFinish, ArrayList<ViewController> list, Manipulation manipulation, Runnable finish) {
        	this.counts = counts;
        	this.refreshOnFinish = refreshOnFinish;
        	this.list = list;
        	this.manipulation = manipulation;
        	this.finish = finish;
        }

        /**
         * Stores event as the controller's latest value, replacing any earlier one instead of
         * keeping the highest. When every non-touchable target has reached event, the dispatch is
         * posted to the UI thread. For example, with targets A and B at -1, A reporting 4 fires
         * nothing; B then reporting 4 posts onEventsHandled for event 4.
         */
        @Override
        public void applyAt(final int event, ViewController controller) {
            synchronized (eventLock) {
                if (DeviceUtils.isDebugLoggingEnabled(getActivity())) {
                    String name = (controller.getElement() == null)
                            ? controller.toString()
                            : controller.getElement().getKey();
                    Log.d("Commander", name + " handleEvent " + event);
                }
                counts.put(controller, event);
                if (Commander.this.allEventsReached(counts, event)) {
                	// must run ui code in ui thread
                    UiExecutor.post(new EventRunnable(this, event));
                }
            }
        }
        
        /**
         * Moves dispatch onto the UI thread, because the listeners and the layout refresh touch
         * views.
         */
        class EventRunnable implements Runnable {
        	final HandleEventCallback callback;
        	final int event;
        	
        	EventRunnable(HandleEventCallback callback, int event) {
        		this.callback = callback;
        		this.event = event;
        	}

			@Override
			public void run() {
            	Commander.this.onEventsHandled(callback.counts, event, callback.refreshOnFinish, callback.list, callback.manipulation, callback.finish);				
			}
        	
        }
    }
    
    // maps the current rotation to a fixed requested orientation
    public static int computeOrientation(Activity activity) {
        // Rotation 0 to 3 counts quarter turns from the device's natural orientation.
        // naturalPortrait is true when the current configuration agrees with a portrait natural
        // orientation. On such a device, rotation 1 returns LANDSCAPE and rotation 3 returns
        // REVERSE_LANDSCAPE. On a device that is landscape in its natural orientation, rotation 0
        // returns LANDSCAPE and rotation 1 returns REVERSE_PORTRAIT.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Configuration configuration = activity.getResources().getConfiguration();
        boolean naturalPortrait = ((rotation == 0 || rotation == 2) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                || ((rotation == 1 || rotation == 3) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (naturalPortrait) {
            switch (rotation) {
                case 0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 3:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else {
            switch (rotation) {
                case 0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case 3:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }
    
    // True when every non-touchable controller has reported at least event; touchable controllers
    // never hold the result back. Because targets start at -1, a target that has not reported yet
    // blocks every event, including 0. An empty map returns true.
    private boolean allEventsReached(HashMap<ViewController, Integer> counts, int event){
        for(Map.Entry<ViewController, Integer> entry : counts.entrySet()){
            int count = entry.getValue();
            if(!entry.getKey().isTouchable() && count < event){
                return false;
            }
        }
        return true;
    }
    
    // An unknown document has no entry and gives false.
    public static boolean containsTrackedName(String documentName, String panelName) {
		ArrayList<String> trackedNames = trackedNameMap.get(documentName);
		return trackedNames != null && trackedNames.contains(panelName);
	}
    
    // Synchronized on the class, like showOverlay. A layout without the overlay view counts as not
    // showing.
    public static synchronized boolean isOverlayShowing(Activity activity) {
		final RelativeLayout overlayView = (RelativeLayout)(activity.findViewById(R.id.overlay));
		return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
	}
    
    // Winds up a manipulation that will not run. It does nothing without an activity; otherwise it
    // prepares the manipulation and posts its finish runnable, when there is one, and then its
    // cancel runnable to the UI thread.
    public static void releaseManipulation(Manipulation manipulation) {
        if(manipulation.getActivity() != null) {
            manipulation.prepare();
            if (manipulation.getOnFinish() != null)
                UiExecutor.post(manipulation.getOnFinish());
            UiExecutor.post(manipulation.getOnCancel());
        }
    }
    
    // Clears only the static flags; it touches no view and does not restore the requested
    // orientation.
    public static void resetOverlayState() {
		orientationLocked = false;
		overlayType = null;
		overlayEnabled = false;
    }
    
    // Runs on the UI thread once all targets have reached event. Event 4 refreshes the root
    // layout, finishes highlighted Completable targets and reports a value selection. Event 100
    // hides the overlay when refreshOnFinish is set, tells listeners, ends the manipulation's log
    // and posts finish. Event 6 reports info windows, 2 reports a sort and 0 reports a selection;
    // any other number is ignored.
    public void onEventsHandled(HashMap<ViewController, Integer> counts, int event, boolean refreshOnFinish, ArrayList<ViewController> list, Manipulation manipulation, Runnable finish) {
        if (event == 4) {
            // Needs rootController to be set. The layout is refreshed before the listeners run, so
            // they see the new layout.
            getRootController().refreshLayout();
            synchronized (eventLock) {
                 // Holds eventLock because the key set is a view of the shared counts map.
                 restartWheelAnimations(counts.keySet());
            }
            for (int i = 0; commanderListeners != null && i < commanderListeners.size(); i++)
                commanderListeners.get(i).onValueSelectionHandled(list);
        }
        else if(event == 100){
        	if(refreshOnFinish){
        		hideCurrentOverlay();
        	}
            for (int i = 0; commanderListeners != null && i < commanderListeners.size(); i++)
                commanderListeners.get(i).onAllEventsHandled(list);

            if (manipulation != null)
                manipulation.logEnd();
            // The finish step runs after the listeners, so the next queued manipulation starts
            // only after they have reacted.
            UiExecutor.post(finish);

        }
        else if(event == 6){
        	for (int i = 0; commanderListeners != null && i < commanderListeners.size(); i++)
        		commanderListeners.get(i).onInfoWindowHandled(list);
        }
        //here list is the target controllers
        else if (commanderListeners != null && commanderListeners.size() > 0) {
            switch (event) {
                case 2:
                    for (int i = 0; i < commanderListeners.size(); i++)
                        commanderListeners.get(i).onSortHandled(list);
                    break;
                case 0:
                    for (int i = 0; i < commanderListeners.size(); i++)
                        commanderListeners.get(i).onSelectionHandled(list);
                    break;
            }
        }
    }

    // Calls finish() only on controllers that are both highlighted and Completable; it leaves the
    // others alone.
    public static void restartWheelAnimations(Set<ViewController> keys) {
        for (ViewController controller : keys) {
        	if (controller instanceof ViewController.Completable && controller.isHighlighted())
            	((ViewController.Completable) controller).finish();
        }
    }

    // Looks at the direct children of a group only, not deeper, and expects every child to have an
    // element. A controller that is not a group gives false.
    private boolean hasChildWithKey(ViewController controller, String key) {
    	if (controller instanceof GroupController) {
    		List<ViewController> children = ((GroupController)controller).getAllChildren();
    		for (ViewController child: children) {
    			if (child.getElement().getKey().equals(key)) { return true; }
    		}
    	}
    	return false;
    }

    // Searches one level first, for a panel stack or info window viewer whose own key or one
    // direct child's key equals key. Only when none matches does it descend into the group
    // controllers in list order, returning the first match found depth-first.
    private ViewController findControllerByKey(List<ViewController> controllers, String key) {
        ViewController result = null;
        for(ViewController viewController: controllers) {
        	if((viewController instanceof PanelStackViewerController ||
        			viewController instanceof InfoWindowViewerController) && 
        			(viewController.getElement().getKey().equals(key) ||
        			 hasChildWithKey(viewController, key))) {
                result = viewController;
                break;
            }
        }
        // Only search in the group controller if there is no result in
        // current.
        for (int i = 0; result == null && i < controllers.size(); i++) {
            ViewController v = controllers.get(i);
            if (v instanceof GroupController)
                result = findControllerByKey(((GroupController)v).getAllChildren(), key);
        }
        return result;
    }

    // Same two-phase search as findControllerByKey, but it matches through isNamed and matchesKey
    // instead of element keys.
    private ViewController findVisibleByKey(List<ViewController> controllers, String key) {
        ViewController result = null;
        for(ViewController c: controllers){
            if(c instanceof PanelStackViewerController && ((PanelStackViewerController)c).isNamed(key)){
                result = c;
                break;
            }
            else if(c instanceof InfoWindowViewerController && ((InfoWindowViewerController)c).matchesKey(key)){
                result=c;
                break;
            }
        }
        // Only search in the group controller if there is no result in
        // current.
        for (int i = 0; result == null && i < controllers.size(); i++) {
            ViewController v = controllers.get(i);
            if (v instanceof GroupController)
                result = findVisibleByKey(((GroupController)v).getAllChildren(), key);
        }
        return result;
    }

    // Only OverlayHost activities are handled. setLoading(false) runs on the caller's thread; the
    // view work is posted to the UI thread.
    private static synchronized void showOverlay(Activity activity, OverlayType type){
        if (activity instanceof OverlayHost) {
            ((OverlayHost)activity).setLoading(false);
	        activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
		            RelativeLayout view = (RelativeLayout)(activity.findViewById(R.id.overlay));
		            if (view == null) return;
		            // Preparing the host, locking orientation and bringing the overlay to the
		            // front happen only on the change from hidden to visible.
		            final boolean showing = isOverlayShowing(activity);
		            if(!showing) {
		                ((OverlayHost)activity).prepareOverlay();
		                lockOrientation(activity);
		                if(view.getVisibility() != View.VISIBLE)  {
		                    view.setVisibility(View.VISIBLE);
		                }
		                view.bringToFront();
		            }
		            // A non-null type replaces the current one. A null type keeps the current one,
		            // or chooses the wheel when none is set.
		            OverlayType oldType = overlayType;
		            if(type == null){
		                if(oldType == null){
		                    overlayType = OverlayType.EnumOverlayCircular;
		                }
		            }
		            else{
		                overlayType = type;
		            }
		            // When the overlay is already visible with the same type, the views are left
		            // as they are, so repeated calls neither rebuild the bar nor restart the
		            // wheel.
		            if(showing && oldType == overlayType) return;
		            switch(overlayType){
		            case EnumLinearQuery:{
		                // Reuses an existing bar. Otherwise it clears the overlay, which removes
		                // any wheel, and adds the bar aligned to the bottom.
		                View bar = view.findViewById(R.id.progressBar);
		                if(bar == null){
		                    view.removeAllViews();
		                    bar = activity.getLayoutInflater().inflate(R.layout.progressBarLayout, view, false);
		                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                    view.setGravity(Gravity.BOTTOM);                   
		                    view.setPadding(0,0,0,0);
		                    view.addView(bar, params);
		                }
		                final ProgressBar pb = (ProgressBar)bar;
		                pb.setIndeterminate(true);
		                // After the next layout pass, moves the bar down by height / 24 * 10
		                // pixels using integer division. A 48 px bar moves 20 px, and a bar under
		                // 24 px does not move. The listener removes itself, so the shift is
		                // applied once per call.
		                pb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                    @Override
		                    public void onGlobalLayout() {
		                        int height = pb.getHeight() / 24 * 10;
		                        float newY = pb.getY() + height;
		                        pb.setY(newY);
		                        pb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                    }
		                });
		                break;
		            }
		            case EnumOverlayCircular:{
		                // hide the existing bar
		                FrameLayout decorView = (FrameLayout)activity.getWindow().getDecorView();
		                // Removes any progress bar attached elsewhere in the window, so it is not
		                // shown together with the wheel.
		                View bar = decorView.findViewById(R.id.progressBar);
		                if(bar != null && bar.getParent() != null){
		                    ((ViewGroup)(bar.getParent())).removeView(bar);
		                }
		                View container = view.findViewById(R.id.progressWheelContainer);
		                if(container == null){
		                    view.removeAllViews();
		                    container = activity.getLayoutInflater().inflate(R.layout.progressWheelLayout, view, false);
		                    view.setGravity(Gravity.CENTER);
		                    view.addView(container);
		                }
		                ProgressWheel wheel = (ProgressWheel)container.findViewById(R.id.progressWheel);
		                // Spinning restarts each time the overlay appears or changes to the wheel
		                // type.
		                wheel.startSpinning();
		                break;
		            }
		            case EnumNone:{
		                // Leaves an overlay that covers the screen but shows no indicator.
		                view.removeAllViews();
		                break;
		            }
		            default:
		                break;
		            }
				}
	        	
	        });
        }
    }
    
    // called when any manipulation process begins
    public static void setOverlayForDisableType(Activity activity, DisableType type) {
        // Starts the performance timer. executeManipulation's finish step stops it when no further
        // manipulation starts.
        ManipulationPerformance.getInstance().start();
        // A null type and document execution both pass null, which keeps the current overlay type
        // or falls back to the wheel.
        if (type == null) {
            showOverlay(activity, null);
        }
        else {
            switch (type) {
	            case EnumDisableTypeExecuteDocument:
	                showOverlay(activity, null);
	                break;
	            case EnumDisableTypeExecuteManipulation:
	                showOverlay(activity, OverlayType.EnumOverlayCircular);
	                break;
	            case EnumDisableTypeRefreshDocument:
	            case EnumDisableTypeSubmitTransaction:
	                showOverlay(activity, OverlayType.EnumLinearQuery);
	                break;
	            case EnumDisableTypeNone:
	                showOverlay(activity, OverlayType.EnumNone);
	                break;
	            default:
	                break;
            }
        }
    }

    // Ignored unless the overlay is visible and a type is set. The bar takes percentage directly,
    // and its first update switches it from indeterminate to determinate. The wheel takes a
    // fraction, so 50 becomes 0.5. It touches views directly, so callers must be on the UI thread.
    public static void setOverlayProgress(Activity activity, int percentage) {
		final RelativeLayout view = (RelativeLayout)(activity.findViewById(R.id.overlay));
    	if(view != null && view.getVisibility() == View.VISIBLE && overlayType != null){
    		switch(overlayType){
    		case EnumLinearQuery : {
    			View bar = activity.findViewById(R.id.progressBar);
    			if(bar != null && bar instanceof ProgressBar){
    				ProgressBar pb = (ProgressBar)bar;
    				if(pb.isIndeterminate()){
    					pb.setIndeterminate(false);
    				}
    				pb.setProgress(percentage);
    			}
    			break;
    		}
    		case EnumOverlayCircular : {
    			View wheel = activity.findViewById(R.id.progressWheel);
    			if(wheel != null && wheel instanceof ProgressWheel ){
    				ProgressWheel pw = (ProgressWheel)wheel;
    				pw.setProgress(percentage/100.0f);
    			}
    			break;
    		}
    		default:
    			break;
    		}
    	}
    }

    // Disabling also releases a lock taken by lockOrientation. Enabling does not lock anything by
    // itself.
    public static void setOverlayEnabled(Activity activity, boolean enable) {
        overlayEnabled = enable;
        if (!enable && orientationLocked) {
            unlockOrientation(activity);
            orientationLocked = false;
        }
    }

    public static boolean isOverlayEnabled() {
        return overlayEnabled;
    }
    
    // Acts only when the overlay is enabled and no lock is held. If the activity already requests
    // a fixed orientation, it returns without marking a lock, so unlockOrientation will leave that
    // orientation in place.
    public static void lockOrientation(Activity activity) {
        if (!orientationLocked && isOverlayEnabled()) {
            int orientation = activity.getRequestedOrientation();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) { return; } 
            orientationLocked = true;
            int requestOrientation = computeOrientation(activity);
            activity.setRequestedOrientation(requestOrientation);
        }        
    }
    
    // Resets to SCREEN_ORIENTATION_USER, and only when this class set the lock.
    public static void unlockOrientation(Activity activity) {
        if (orientationLocked) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            orientationLocked = false;
        }
    }
    
    // Hides without animation or toast and without restore, so overlayType is cleared as well.
    public static void hideOverlay(Activity activity) {
    	hideOverlayAnimated(activity, false, false, false);
    }

    // Binds the activity before execute(). This path skips the queue, so executingManipulation is
    // not set here.
    public static void startManipulation(Manipulation manipulation, DocumentViewerActivity activity) {
        manipulation.setActivity(activity);
        manipulation.execute();
    }
    
    // Finds a controller by display name across the tag lists first, then among the floating
    // controllers.
    public ViewController findVisibleController(String key) {
        ViewController out = null;
        // Until a controller has been registered, controllersByKey is still null and only the
        // floating list is searched.
        if (controllersByKey != null)
        for (List<ViewController> controllers : controllersByKey.values()) {
            out = findVisibleByKey(controllers, key);
            if (out != null) break;
        }
        
        if (out == null) {
            ViewController fc = findVisibleByKey(floatingControllers, key);
            if (fc != null && !isInFloatingList(fc))
                out = fc;
        }
        
        return out;
    }
    
    // Returns the map's own list, or null when no controller carries key. Callers that iterate or
    // change it should synchronize on it, as this class does.
    public List<ViewController> getControllersByKey(String key) {
        return controllersByKey.get(key);
    }

    // A controller with several tags appears once per tag. Each call builds a new list.
    public List<ViewController> getRegisteredControllers() {
        List<ViewController> all = new ArrayList<ViewController>();
        if (controllersByKey != null) {
            for (List<ViewController> controllers : controllersByKey.values()) {
                all.addAll(controllers);
            }
        }
        return all;
    }
    
    public ReportFragment getDataService() {
        return dataService;
    }
    
    public DocumentViewerActivity getActivity() {
		return viewerActivity;
	}
    
    /**
     * Get all the data objects of the view controllers bound to this key.
     * 
     * @param key the key of the view controllers.
     * @return list of data objects.
     */
    public List<ReportNode> getDataObjects(String key) {
        List<ReportNode> list = new ArrayList<ReportNode>();
        List<ViewController> controllers = controllersByKey == null ? null : controllersByKey.get(key);
        
        if (controllers != null) {
            // Uses the same lock that registerController and unregisterController take on this
            // list.
            synchronized (controllers) {
                for (ViewController controller : controllers) {
                    ReportNode mo = controller.getElement();
                    
                    if (mo != null) {
                        list.add(mo);
                    }
                }
            }
        }
        
        return list;
    }

    /**
     * Retrieve the root controller of the view.
     * 
     * @return the root controller
     */
    public DocumentLayoutController getRootController() {
        return rootController;
    }
    
    /**
     * Open the inline browser with the given parameters.
     * 
     * @param params the data bundle
     */
    public void openInlineBrowser(Bundle params) {
    	// Forwards straight to the activity, like linkDrill and applyDoubles, so setActivity must
    	// have been called first.
    	viewerActivity.openInlineBrowser(params);
    }
    
    /**
     * Drill using link object.
     * @param lmo
     */
    public void linkDrill(ReportLink lmo) {
        if (lmo != null) {
        	viewerActivity.onLinkDrill(lmo);
        }
    }
    
    /**
     * Pass the given values on to the activity.
     * @param lat_lon
     */
    public void applyDoubles(List<Double> lat_lon) {
    	viewerActivity.onGeoLocationsReceived(lat_lon);
    }
    
    /**
     * Show the refresh overlay and refresh the document.
     * 
     * @param forced passed on to the activity's refresh
     */
    public void refreshDocument(boolean forced) {
    	// Shows the bar overlay before the refresh so it covers the reload. The second argument to
    	// the activity's refresh is always false here.
    	setOverlayForDisableType(getActivity(), DisableType.EnumDisableTypeRefreshDocument);
    	viewerActivity.refreshDocument(forced, false);
	}
    
    public boolean hasPendingWork() {
        // True while a manipulation runs or any is waiting.
        return executingManipulation != null || !pendingManipulations.isEmpty();
    }
    
    // Reports whether any record matches through matches(). It reads the list without taking its
    // lock.
    public boolean containsTrackData(String title1, String title2, String tag1, String tag2, String tag3) {
    	if (trackDataItems != null) {
    		int endIndex = trackDataItems.size();
    		for (int i = 0; i < endIndex; i++) {
        		BaseTask trackData = trackDataItems.get(i);
        		if (trackData.matches(title1, title2, tag1, tag2, tag3)) {
        			return true;
        		}
        	}
    	}
        return false;
    }
    
    // Same scan as containsTrackData, but it tests each record with matchesEntry instead of
    // matches.
    public boolean containsTrackDataEntry(String title1, String title2, String tag1, String tag2, String tag3) {
    	if (trackDataItems != null) {
    		int endIndex = trackDataItems.size();
    		for (int i = 0; i < endIndex; i++) {
        		BaseTask trackData = trackDataItems.get(i);
        		if (trackData.matchesEntry(title1, title2, tag1, tag2, tag3)) {
        			return true;
        		}
        	}
    	}
        return false;
    }
    
    // With post set and a non-negative value, the value is added to the stored one, so 120 plus 30
    // gives 150. With post set and a negative value, the value stays and the count is set to 1.
    // Without post, the value replaces the stored one.
    private static void updateTrackData(long value, boolean post, BaseTask trackData) {
    	long newValue = value;
		if (post) {
			if (newValue >= 0) {
				newValue += trackData.getValue();
				trackData.setValue(newValue);
			}
			else {
				trackData.setCount(1L);
			}
		}
		else {
			trackData.setValue(newValue);
		}
    }
    
    // Records only when tracking is on and panel tag3 is tracked for document tag1. It updates the
    // first record that matches, or appends a new one holding value. The scan and the append
    // happen under the list's lock, so concurrent callers cannot both append the same record.
    public static void addTrackData(String title1, String title2, String tag1, String tag2, String tag3, long value, boolean post) {
    	if (!trackingEnabled) return;
    	if (!containsTrackedName(tag1, tag3)) return;
    	long startTime = System.currentTimeMillis();
    	List<BaseTask> trackDataItems = Commander.trackDataItems;
    	if (trackDataItems != null) {
	    	synchronized (trackDataItems) {
	    		int size = trackDataItems.size();
		    	int index;
		    	BaseTask trackData = null;
		    	for (index = 0; index < size; index++) {
		    		trackData = trackDataItems.get(index);
		    		if (trackData.matches(title1, title2, tag1, tag2, tag3)) {
		    			updateTrackData(value, post, trackData);
		    			break;
		    		}
		    	}
		    	if (index >= size) {
		    		trackData = new BaseTask(title1, title2, tag1, tag2, tag3, value);
		    		trackDataItems.add(trackData);
		    	}
	    	}
    	}
    	// Only the time spent in this method is measured, and it is logged only when debug logging
    	// is on.
    	long endTime = System.currentTimeMillis();
    	long duration = endTime - startTime;
        if(DeviceUtils.isDebugLoggingEnabled(MstrApplication.getInstance().getAppContext())) {
      	  Log.d("GoogleAnalytics", "add track data duration: " + duration + "ms");
        }
    }
    
    // Event type 1 means started and 2 means ended; other types do nothing. Listener callbacks run
    // while this object's monitor is held.
    public void notifyProgress(int eventType) {
        synchronized (this) {
            if (progressListeners != null) {
                for (int i = 0; i < progressListeners.size(); i++) {
                    ProgressListener listener = progressListeners.get(i);
                    switch (eventType) {
                        case 1:
                            listener.onProgressStarted();
                            break;
                        case 2:
                            listener.onProgressEnded();
                            break;
                    }
                }
            }
        }
    }

    // when notifying the manipulation listeners.
    public void notifyManipulationListeners(ViewController cookies) {
        // Listeners run while the list's lock is held, so a listener that adds another listener
        // from a different thread would wait.
        synchronized (manipulationListeners) {
            for (ControllerChangeListener listener : manipulationListeners) {
                listener.onControllerChanged(cookies);
            }
        }
    }

    // Called with the manipulation that runNextManipulation started, either directly or later once
    // its own work completes; a mismatch is only logged. Nothing happens while the root controller
    // is touchable. Otherwise it prepares the manipulation, posts onFinish, and then either fans
    // out to controllers when the manipulation is continuing and not failed, or posts the finish
    // step at once.
    public void executeManipulation(final Manipulation manipulation) {
    
        if (executingManipulation != manipulation) {
            Log.e("Commander", "manipulation in executing doesn't match the manipulation back from backend! Wrong execution order");
        }
        if(rootController == null || !rootController.isTouchable()) {
            manipulation.prepare();
            
            if (manipulation.getOnFinish() != null)
                UiExecutor.post(manipulation.getOnFinish());
                
            // Finish step, run on the UI thread. It releases the manipulation, posts cancel, tells
            // listeners, clears executingManipulation and tries the next one. The overlay is
            // hidden and the timer stopped only when nothing else starts, so a chain of queued
            // manipulations shares one overlay.
            Runnable commandFinish = new Runnable() {
                public void run() {
                    manipulation.onRelease();
                    UiExecutor.post(manipulation.getOnCancel());                    
                    for(int i=0; commanderListeners != null && i<commanderListeners.size(); i++){                        
                        commanderListeners.get(i).onManipulationFinished(manipulation);
                    }
                    executingManipulation = null;
                    if(!runNextManipulation()){
                        if (manipulation.isEnabled() && !manipulation.isNoRender() && !manipulation.isRestoring())
                        	hideCurrentOverlay();
                        ManipulationPerformance.getInstance().stop(manipulation.getType());
                    }
                }
            };
            if(manipulation.isContinuing() && !manipulation.isFailed()){
                HashMap<String, Object> options = manipulation.getOptions();
                // The spec names target keys and controllers. onPrepareOptions runs before
                // copyMaps, so every target's copy includes what it adds.
                Manipulation.ManipulationSpec spec = manipulation.buildSpec(options);
                manipulation.onPrepareOptions(options);
                List<String> keys = spec.keys;
                List<HashMap<String, Object>> keyOptions = copyMaps(options, (keys == null ? 0 : keys.size()));
                List<ViewController> controllers = spec.controllers;
                List<HashMap<String, Object>> controllerOptions = copyMaps(options, (controllers == null ? 0 : controllers.size()));
                // Uses the same condition that decides whether the finish step hides the overlay.
                boolean refreshOnFinish = (manipulation.isEnabled() && !manipulation.isNoRender() && !manipulation.isRestoring());
                executeControllers(manipulation, keys, keyOptions, controllers, controllerOptions, commandFinish, refreshOnFinish);
            }
            else{
                UiExecutor.post(commandFinish);
            }
        }
    }
    
    // Makes one shallow copy per target: added entries stay private to each copy, but the values
    // are shared. A size of 0 gives an empty list.
    private static List<HashMap<String, Object>> copyMaps(HashMap<String, Object> defaultOptions, int size){
        List<HashMap<String, Object>> copies = new ArrayList<HashMap<String, Object>>(size);
        for(int i=0; i<size; i++){
            HashMap<String, Object> copy = new HashMap<String, Object>();
            copy.putAll(defaultOptions);
            copies.add(copy);
        }
        return copies;
    }

    // Collects targets: first every non-floating controller under each distinct key, then every
    // non-floating controller in controllers. Each target starts at -1 in counts, and its options
    // carry HANDLE_EVENT_CALLBACK. If a root exists and is not touchable, each non-touchable
    // target outside a pending cached section gets restoreState and reports back through the
    // callback. If nothing starts, the overlay is hidden when refreshOnFinish is set and
    // commandFinish is posted.
    public void executeControllers(Manipulation manipulation, List<String> keys, List<HashMap<String, Object>> keyOptions, List<ViewController> controllers, 
    		List<HashMap<String, Object>> controllerOptions, Runnable commandFinish, boolean refreshOnFinish) {
        ArrayList<String> keyList;
        // distinct the key sets
        if (keys != null) {
            keyList = new ArrayList<String>();
            
            for (int i = 0; i < keys.size(); i++) {
                if (!keyList.contains(keys.get(i))) {
                    keyList.add(keys.get(i));
                }
            }
        }
        else {
            keyList = null;
        }
        
        int keyListSize = (keyList == null ? 0 : keyList.size());
        int controllerArraySize = (controllers == null ? 0 : controllers.size());
        HashMap<ViewController, Integer> counts = new HashMap<ViewController, Integer>(keyListSize + controllerArraySize);
        List<HashMap<String, Object>> optionList = new ArrayList<HashMap<String, Object>>();
        ArrayList<ViewController> targetControllers = new ArrayList<ViewController>(keyListSize + controllerArraySize);
        HandleEventCallback handleEventCallBack = new HandleEventCallback(counts, refreshOnFinish, targetControllers, manipulation, commandFinish);

        // to determine the controller set
        if (controllersByKey != null && keyListSize > 0) {
            int keyOptionIndex = 0;
            for (String key : keyList) {
                if (key != null && controllersByKey.get(key) != null) {
                    List<ViewController> controllerList = controllersByKey.get(key);
                    
                    for (ViewController controller : controllerList) {
                        if (!isInFloatingList(controller)) {
                            synchronized (eventLock) {
                                // put the new one in
                            	counts.put(controller, -1);
                            }
                            HashMap<String, Object> options = keyOptions == null ? null : keyOptions.get(keyOptionIndex);
                            options = options == null ? new HashMap<String, Object>() : options;
                            // force to used a unified, defined callback.
                            options.put("HANDLE_EVENT_CALLBACK", handleEventCallBack);
                            optionList.add(options);
                            targetControllers.add(controller);
                        }
                    }
                }
                keyOptionIndex++;
            }
        }

        if (controllers != null && controllerArraySize > 0) {
            for (int i = 0; i < controllers.size(); i++) {
                ViewController controller = controllers.get(i);
                if (!isInFloatingList(controller)) {
                	synchronized (eventLock) {
	                    // put the new one in
	                	counts.put(controller, -1);
	                }
                    HashMap<String, Object> options = controllerOptions == null ? null : controllerOptions.get(i);
                    options = options == null ? new HashMap<String, Object>() : options;
                    // force to used a unified, defined callback.
                    options.put("HANDLE_EVENT_CALLBACK", handleEventCallBack);
                    optionList.add(options);
                    targetControllers.add(controller);
                }
            }
        }
        HashMap<ViewController, Integer> trackedCounts = counts;

        int targetSize = targetControllers.size();
        int jobCount = 0;
        boolean popInfoWindow = false;
        // Cached child sections of the active layout. A target inside one of them is not restored;
        // instead its section is selected.
        final ArrayList<SectionLayoutController> pendingItems = getPendingItems();
        

        BaseElement activeController = getRootController();
        if (activeController != null && !activeController.isTouchable()) {
            int k = 0;
            for (ViewController viewController : targetControllers) {
                // touchable controllers are left alone
                if (viewController.isTouchable()) {
                    continue;
                }
                if (!isInFloatingList(viewController)
                        && !removeMatchingElement(pendingItems, viewController)){
                    
                    // Only the first info window viewer restored may pop its window; later ones
                    // get DISABLE_INFO_WINDOW_POPING.
                    if (viewController instanceof InfoWindowViewerController) {
                        if(!popInfoWindow){
                            popInfoWindow = true;
                        }
                        else{
                            HashMap<String, Object> options = optionList.get(k);
                            options = options != null ? options : new HashMap<String, Object>();
                            options.put("DISABLE_INFO_WINDOW_POPING", true);
                        }
                    }
                    
                    if(DeviceUtils.isDebugLoggingEnabled(getActivity())){
                        String name = (viewController.getElement() == null)
                                ? viewController.toString()
                                : viewController.getElement().getKey(); 
                        Log.d("Commander", name + " added");
                    }
                    // Starts this controller's work; it reports its events back through
                    // HANDLE_EVENT_CALLBACK.
                    viewController.restoreState(optionList.get(k));

                    jobCount++;
                    k++;
                }
                else {
                    // Removes a skipped target from counts so it cannot hold back
                    // allEventsReached. When it is the last target and the started ones have
                    // already all reached 100, event 100 is posted from here, since no further
                    // report will arrive for it.
                    synchronized (eventLock) {
                        counts.remove(viewController);
                        if (jobCount > 0 && allEventsReached(trackedCounts, 100) &&
                        		targetControllers.indexOf(viewController) == targetControllers.size() - 1) {
                            UiExecutor.post(new Runnable(){
                                public void run() {
                                    onEventsHandled(trackedCounts, 100, refreshOnFinish, targetControllers, manipulation, commandFinish);
                                }});
                        }
                    }
                }
            }
        }
        // Nothing to wait for: there were no targets, or the root was missing or touchable, or
        // every target was skipped.
        if (targetSize == 0 || jobCount == 0) {
            if(refreshOnFinish)
            	hideCurrentOverlay();
            UiExecutor.post(commandFinish);
        }
    }

    
    public void addProgressListener(ProgressListener progressListener) {
        synchronized (this) {
            // Created on the first add; contains uses equals, so an equal listener is not added
            // twice.
            if (progressListeners == null)
                progressListeners = new ArrayList<ProgressListener>(1);
            
            if(!progressListeners.contains(progressListener)) {
                progressListeners.add(progressListener);
            }
        }
    }

    /**
     * Register a completion listener on the given root, or on the root
     * controller when it is null.
     * 
     * @param handler the handler for completion event.
     * @param root the controller to register on.
     */
    public void registerHandler(CompletionListener handler, BaseElement root) {
    	(root == null ? getRootController() : root).addCallback(handler);
    }
    
    /**
     * Register the ControllerChangeListener to receive the callback when
     * notifyManipulationListeners is called.
     * 
     * @param listener the listener to register.
     */
    public void addManipulationListener(ControllerChangeListener listener) {
        // Ignores a listener already present, compared with equals.
        synchronized (manipulationListeners) {
            if (!manipulationListeners.contains(listener)) {
                manipulationListeners.add(listener);
            }
        }
    }

    public void addCommanderListener(CommanderListener listener) {
        synchronized(commanderListeners) {
        	// Compares by identity, unlike the other add methods, which use equals.
        	for (CommanderListener element: commanderListeners) {
        		if (element == listener) {
        			return;
        		}
        	}
        	commanderListeners.add(listener);
        }
    }

    public void addFloatingController(ViewController viewController) {
        synchronized(floatingControllers) {
            // Duplicates are ignored, so removeFloatingController needs only one call to take a
            // controller out.
            if (!floatingControllers.contains(viewController)) {
                floatingControllers.add(viewController);
            }
        }
    }
    
    // Reads panel stack keys from psKey, or else psName, and panel keys from pKey, or else pName,
    // then pairs them by index up to the shorter array. For example, psKey ["s1","s2"] with pName
    // ["Sales"] gives one pair. Keys are looked up with findController and names with
    // findVisibleController; panel names are turned into panel ids first. A SwitchPanelTask is
    // queued for each stack whose current panel differs.
    public void applyInfoWindowKeys(HashMap<String, String[]> keys) {
    	if (keys == null) {
    		return;
    	}
    	
        String[] psKeys = null;
        boolean hasPsKey = false;
        String[] pKeys = null;
        boolean hasPKey = false;
        if (keys.containsKey("psKey")) {
            psKeys = keys.get("psKey");
            hasPsKey = true;
        }
        else if (keys.containsKey("psName")) {
            psKeys = keys.get("psName");
        }
        if (keys.containsKey("pKey")) {
            pKeys = keys.get("pKey");
            hasPKey = true;
        }
        else if (keys.containsKey("pName")) {
            pKeys = keys.get("pName");
        }
        
        
        int count = 0;
        while (psKeys != null && count < psKeys.length && pKeys != null && pKeys.length > count) {
            String targetKey = psKeys[count];
            String useKey = pKeys[count];
            ++count;
            ViewController controller;
            if (hasPsKey) {
                controller = findController(targetKey);
            }
            else {
                controller = findVisibleController(targetKey);
            }
            if (controller != null && controller instanceof InfoWindowViewerController) {
                // An info window viewer is replaced by its content controller, so a panel stack
                // shown inside it is found.
                controller = ((InfoWindowViewerController)controller).getContentController();
            }
            if (controller != null && controller instanceof PanelStackViewerController) {
                PanelStackViewerController psvc = (PanelStackViewerController)controller;
                InfoWindowNode currentpanel = psvc.getCurrentPanel();
                if(!hasPKey) {
                    useKey = PanelStackViewerController.getPanelIdByTitle(currentpanel, useKey);
                }
                // Skips an empty target, a stack without a current panel, and a switch to the
                // panel already shown.
                if(useKey != null && useKey.length() > 0 && currentpanel != null && !currentpanel.getInfoText().equals(useKey)){
                    enqueueManipulation(new SwitchPanelTask(currentpanel, useKey, null, psvc, null));
                }
            }
        }
    }
    
    public LayoutController executeRequest(NodeProperties docMO, PageNode pageForm,
            HashMap<String, Object> options) {
        
        // Points the document at the page's layout key; the returned controller is the root's
        // layout controller, and options is not read.
        docMO.setLayoutKey(pageForm.getNodeKey());
        return getRootController().getRootController();
    }
    
    // Shows the wheel first. It looks up info window settings by element name and target key. When
    // they are found, it records root's node key as the selection in the settings and in every
    // InfoWindowNode registered under that element name, marking each for reload when forceRefresh
    // is set. It returns the element name, or null when no settings exist, in which case the
    // overlay is still shown.
    public String applyValueSelection(NodeProperties docMO, TitledNode root, String targetKey, HashMap<String, Object> options, boolean forceRefresh) {
    	
    	setOverlayForDisableType(getActivity(), DisableType.EnumDisableTypeExecuteManipulation);
        InfoWindowSettings infoWindow = (InfoWindowSettings)docMO.getPageInfo().findNode(root.getElementName(), targetKey);
        String keyResult = null;
        if (infoWindow != null) {
            infoWindow.setSelection(root.getNodeKey());
            List<ReportNode> list = getDataObjects(root.getElementName());
            
            for (ReportNode obj : list) {
                if (obj instanceof InfoWindowNode) {
                    InfoWindowNode in = (InfoWindowNode)obj;
                    in.setSelection(root.getNodeKey());
                    if(forceRefresh)
                        in.markForReload();
                }
            }
            keyResult = root.getElementName();
        }
        return keyResult;
    }

    private boolean runNextManipulation() {
        // Starts nothing while the root controller is touchable, while a manipulation runs, or
        // when the queue is empty; false leaves the queue unchanged.
        if((rootController != null && rootController.isTouchable()) || executingManipulation != null || pendingManipulations.peek() == null){
            return false;
        }
        else{
            Manipulation next = pendingManipulations.remove();
            next.setController(this);
            if(next.getOptions() == null)
                next.setOptions(new HashMap<String, Object>(5));
            // The options carry the manipulation itself under MANIPULATION.
            next.getOptions().put("MANIPULATION", next);
            // A manipulation that follows another keeps the overlay already showing; otherwise the
            // overlay for its disable type is shown.
            if(!isOverlayShowing(getActivity())) {
                setOverlayForDisableType(getActivity(), next.getDisableType());
            }
            next.execute();
            // Set after execute() but before the direct executeManipulation call, so that call's
            // order check passes.
            executingManipulation = next;
            // A manipulation that reports it has started goes on to executeManipulation later,
            // once its own work completes; any other goes there now.
            if(next.isStarted()) {
                return true;
            }
            else{
                executeManipulation(next);
            }
            return true;
        }
    }
    
    // Returns null when any link in the chain is missing, and removeMatchingElement treats null as
    // no pending sections.
    private ArrayList<SectionLayoutController> getPendingItems() {
        DocumentLayoutController rc = getRootController();
        LayoutController root = (rc == null ? null : rc.getRootController());
        CachedPanelController activeLayout = (root == null ? null : root.getActiveLayout());
        return (activeLayout == null ? null : activeLayout.getCachedChildren());
    }
    
    private boolean removeMatchingElement(ArrayList<SectionLayoutController> sectionControllers, ViewController child) {
        // Document-level, layout-level and cached panel controllers never match.
        if (child == null || sectionControllers == null || sectionControllers.size() == 0 || child instanceof DocumentLayoutController || child instanceof LayoutController || child instanceof CachedPanelController) {
        	return false;
        }
    	
        SectionLayoutController correspondingPanel = null;
        for (int i = 0; i < sectionControllers.size(); i++) {
            SectionLayoutController sectionController = sectionControllers.get(i);
            // The first cached section containing child is selected in its parent and taken off
            // the list, so only the first target under each section triggers the selection; true
            // tells the caller to skip the target.
            if (child.isChildOf(sectionController)) {
                correspondingPanel = sectionController;
                break;
            }
        }
        if (correspondingPanel != null) {
			correspondingPanel.selectInParent();
			sectionControllers.remove(correspondingPanel);
			return true;
		}
		return false;
    }

    // Runs one controller, found by key anywhere, behind the wheel overlay, with no manipulation
    // and no finish step, and with refreshOnFinish set. An unknown key does nothing and shows no
    // overlay.
    public void executeOnFoundController(String key, HashMap<String, Object> options) {
        List<ViewController> controllers = new ArrayList<ViewController>(1);
        ViewController controller = findController(key);
        if(controller != null){
            controllers.add(controller);
            List<HashMap<String, Object>> optionList = new ArrayList<HashMap<String, Object>>(1);
            optionList.add(options);
            setOverlayForDisableType(getActivity(),DisableType.EnumDisableTypeExecuteManipulation);
            executeControllers(null, null, null, controllers, optionList, null, true);
        }
    }

    // Same as executeOnFoundController, but it finds the controller by display name through
    // findVisibleController.
    public void executeOnVisibleController(String key, HashMap<String, Object> options) {
        List<ViewController> controllers = new ArrayList<ViewController>(1);
        ViewController controller = findVisibleController(key);
        if(controller != null){
            controllers.add(controller);
            List<HashMap<String, Object>> optionList = new ArrayList<HashMap<String, Object>>(1);
            optionList.add(options);
            setOverlayForDisableType(getActivity(),DisableType.EnumDisableTypeExecuteManipulation);
            executeControllers(null, null, null, controllers, optionList, null, true);
        }
    }
    
    public void enqueueManipulation(Manipulation manipulation){
        // Appends to the tail; the manipulation starts at once when nothing else is running.
        pendingManipulations.add(manipulation);
        runNextManipulation();
    }
    
    public void setDataService(ReportFragment dataService) {
        this.dataService = dataService;
    }
    
    public void setActivity(DocumentViewerActivity viewerActivity) {
		this.viewerActivity = viewerActivity;
	}
    
    // Searches the tag lists first, then the floating list.
    public ViewController findController(String key) {
        ViewController out = null;
        if (controllersByKey != null)
        for (List<ViewController> controllers : controllersByKey.values()) {
            out = findControllerByKey(controllers, key);
            if (out != null) break;
        }
        
        if (out == null) {
            ViewController fc = findControllerByKey(floatingControllers, key);
            if (fc != null && !isInFloatingList(fc))
                out = fc;
        }
        
        return out;
    }
    
    public void removeCommanderListener(CommanderListener listener) {
        // Compares by identity, matching addCommanderListener.
        synchronized (commanderListeners) {
            if(commanderListeners != null){
                for (int i = 0; i < commanderListeners.size(); i++) {
                    CommanderListener commanderListener = commanderListeners.get(i);
                    if (commanderListener == listener) {
                        commanderListeners.remove(listener);
                        break;
                    }
                }
            }
        }
    }

    public void removeProgressListener(ProgressListener progressListener) {
        synchronized (this) {
            // A null listener or a list not yet created is ignored.
            if (progressListener != null) {
                ArrayList<ProgressListener> listeners = this.progressListeners;
                if (listeners != null) {
                    listeners.remove(progressListener);
                }
            }
        }
    }
    
    /**
     * Remove the completion listener from the given root, or from the root
     * controller when it is null.
     * 
     * @param handler the handler to remove.
     * @param root the controller to remove it from.
     */
    public void unregisterHandler(CompletionListener handler, BaseElement root) {
    	(root == null ? getRootController() : root).removeCallback(handler);    	
    }

    public Context getContext() {
        // The viewer activity, so null before setActivity.
        return getActivity();
    }
    
    public void removeFloatingController(ViewController viewController) {
        synchronized (floatingControllers) {
            floatingControllers.remove(viewController);
        }
    }
    
    public void setRootController(DocumentLayoutController rootController) {
        this.rootController = rootController;
    }
    
    public void hideCurrentOverlay() {
    	// Uses the bound activity, so setActivity must have been called.
    	hideOverlay(getActivity());
    }

    // Runs on the UI thread. When the overlay was visible, the host is told, its loading flag is
    // set to true, and the orientation is unlocked; the overlay then goes GONE. With animate, the
    // bar is removed, with a toast when notifyFinish is set, or the wheel is reset to 0. With
    // restore, overlayType is kept, so the next show with a null type uses the same indicator.
    public static void hideOverlayAnimated(Activity activity, boolean animate, boolean notifyFinish, boolean restore) {
    	activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                final RelativeLayout view = (RelativeLayout)(activity.findViewById(R.id.overlay));
                if(view != null){
                   if(isOverlayShowing(activity)){
                       if(activity instanceof OverlayHost) {
                           ((OverlayHost)activity).onOverlayHiding();
                           ((OverlayHost)activity).setLoading(true);
                       }
                       unlockOrientation(activity);                       
                    }
                    if(view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                    if(overlayType != null && animate){
                        switch(overlayType){
                        case EnumLinearQuery:{
                            View bar = view.findViewById(R.id.progressBar);
                            if(bar != null && bar.getParent() != null){
                                ((ViewGroup)(bar.getParent())).removeView(bar);
                            }
                            if(notifyFinish){
                                ToastMaker.makeText(activity, R.string.finishedMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case EnumOverlayCircular:
                        {
                            View wheel = view.findViewById(R.id.progressWheel);
                            if(wheel != null && wheel instanceof ProgressWheel ){
                                ProgressWheel pw = (ProgressWheel) wheel;
                                pw.setProgress(0.0f);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    if(!restore) {
                        overlayType = null;
                    }
                }
			}
        	
        });
    }
    
    // Every callback is empty; subclasses override only the ones they need.
    public static class NoOpCommanderListener implements CommanderListener {

        @Override
        public void onSortHandled(ArrayList<ViewController> re) {
            // no op
        }

        @Override
        public void onValueSelectionHandled(ArrayList<ViewController> re) {
            // no op
        }

        @Override
        public void onAllEventsHandled(ArrayList<ViewController> re) {
            // no op
        }

        @Override
        public void onInfoWindowHandled(ArrayList<ViewController> re) {
        	// no op
        }
        
        @Override
        public void onManipulationFinished(Manipulation manipulation){
            //no-op
        }

        @Override
        public void onSelectionHandled(ArrayList<ViewController> re) {
            // no-op
        }
    }
    
    // Counts reports per event number and forwards exactly once per event, when the count reaches
    // maxCount. With maxCount 3, the third report of event 4 forwards that controller and the
    // fourth does not. A maxCount of 0 or less never forwards.
    public static class EventCounter extends ViewController.BaseControllerVisitor {
        private int maxCount;
        private ViewController.ControllerVisitor callback;
        
        SparseIntArray counts;
        
        public EventCounter(int maxCount, ViewController.ControllerVisitor callback) {
            this.maxCount = maxCount;
            this.callback = callback;
            this.counts = new SparseIntArray();
        }
        
        @Override
        public void applyAt(int event, ViewController controller) {
            synchronized (counts) {
                int count = counts.get(event, 0);
                count++;
                if (count == maxCount && callback != null) {
                    callback.applyAt(event, controller);
                }
                counts.put(event, count);
            }
        }
    }


    
    // A controller counts as floating when it equals a floating controller or sits inside a
    // floating group.
    public boolean isInFloatingList(ViewController vc) {
        synchronized (floatingControllers) {
            boolean inList = false;
            for (ViewController fc : floatingControllers) {
                if (fc instanceof GroupController)
                    inList = vc.isChildOf((GroupController)fc);
                else
                    inList = vc.equals(fc);
                if (inList)
                    break;
            }
            return inList;
        }
    }
    
    // Adds the controller under each of its tags, and does nothing when it has no element or no
    // tags. Lists are created as needed inside a ConcurrentHashMap. If the controller is already
    // in one tag's list, the method returns at once and does not visit the remaining tags.
    public void registerController(ViewController viewController) {
        if (viewController == null)
            return;
        
        if (controllersByKey == null)
            controllersByKey = new ConcurrentHashMap<String, List<ViewController>>();
        
        List<String> keys = null;

        if (viewController.getElement() != null) {
            keys = viewController.getTags();
        }
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                List<ViewController> controllers = controllersByKey.get(keys.get(i));
                
                if (controllers != null) {
                    synchronized(controllers) {
                        boolean found = false;
                        for (ViewController vc : controllers) {
                            if (vc.equals(viewController)) {
                                found = true;
                                break;
                            }
                        }
                        if(found) {
                            // don't accept duplicated
                            return;
                        }
                        else{
                            controllers.add(viewController);
                        }
                    }
                }
                else {
                    controllers = new ArrayList<ViewController>();
                    controllers.add(viewController);
                    controllersByKey.put(keys.get(i), controllers);
                }
            }
        }
        return;
    }
    
    // Removes the controller from each tag's list and drops lists that become empty, so their keys
    // disappear. It reads the tags again, so getTags must return the tags the controller was
    // registered with.
    public void unregisterController(ViewController viewController) {
        if (viewController == null || controllersByKey == null)
            return;

        List<String> keys = null;
        
        if (viewController.getElement() != null) {
            keys = viewController.getTags();
        }
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                List<ViewController> controllers = controllersByKey.get(keys.get(i));
                if (controllers != null) {
                    synchronized (controllers) {
                        controllers.remove(viewController);
                        
                        if (controllers.size() == 0) {
                            // empty
                            controllersByKey.remove(keys.get(i));
                        }
                    }
                }
            }
        }
    }
	
	// False when no data service is set.
	public boolean isFullPageMode() {
		boolean result = false;
		if (dataService != null) {
			result = dataService.isFullPage();
		}
		return result;
	}

	public static boolean isTabletLayout() {
	    // The first call reads the resource and later calls reuse the result. Concurrent first
	    // calls read the same resource value.
	    if (tabletFlag == null) {
	        Resources resources = MstrApplication.getInstance().getResources();
	        tabletFlag = resources.getBoolean(R.bool.isTablet);
	    }
	    return tabletFlag;
	}

	public boolean isCacheReady() {
		boolean cached = false;
		// False when no data service or document is set.
		NodeProperties document = dataService != null? dataService.getDocument() : null;
		if (document != null) {
			cached = document.isCached();
		}
		return cached;
	}

    public void setRenderState(int renderState) {
        this.renderState = renderState;
    }

    // Shows the progress overlay of the document.
    public void showProgress() {
        // A null type keeps the current overlay type or falls back to the wheel.
        setOverlayForDisableType(getActivity(), null);
    }

    // Auto-answering is always on; its configurations decide which prompts it answers.
    public static boolean isAutoAnswerEnabled() {
        return true;
    }
}
