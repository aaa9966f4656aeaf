/*
 * Base for document manipulations run by a Commander host. Subclasses send a server request in
 * execute after the base has logged the start, and prepare gathers the keys of views that must
 * update. Progress is held in flags that prepare, needsRender and callers read: started is set by
 * createViewerContext, ready and failed by setReady and setFailure, plus continuing and enabled.
 * buildSpec merges document labels, option keys, pending keys and controllers into the
 * ManipulationSpec that names what to refresh. Activity, session and document model are resolved
 * through the host first, with the activity from setActivity as fallback.
 */
package app.task2;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import app.auth.ReportFragment;
import app.core.InfoWindowSettings;
import app.core.NodeProperties;
import app.logging.AnalyticsTracer;
import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.PanelController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.ui.controller.ViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// ===========================================================
/**
 * Base class of the information(keys + commands) which updates the view of document, this class is a generate action manipulation
 *
 */
public class Manipulation {

    /**
     * The enum with fail reason
     */
    public enum FailReason {
        /**
         * unknown reason
         */
        ManipulationFailReasonUnkown,
        /**
         * fast back reason action
         */
        ManipulationFailReasonFastBack,
        /**
         * Call back fail reason
         */
        ManipulationFailReasonCallBackFail,
        /**
         * parse fail reason
         */
        ManipulationFailReasonJsonError
    }

    /**
     * The ManipulationSpec Object class
     */
    public static class ManipulationSpec {
        /**
         * the object list
         */
        public List<String> keys;
        /**
         * the view controller list
         */
        public List<ViewController> controllers;
    }

    protected ManipulationType type;
    protected HashMap<String, Object> options;
    protected ArrayList<InfoWindowSettings.PlacementType> tiles;
    protected Rect bounds;
    protected View anchorView;
    protected Runnable onCancel;
    protected Runnable onFinish;
    protected List<View> views;
    protected ViewController owner;
    /**
     * Set to true by createViewerContext; subclasses can reset it through setStarted.
     */
    protected boolean started;
    protected boolean noRender;
    protected ServiceException error;
    protected DocumentViewerActivity activity;
    protected Commander host;
    /**
     * JSON parameters given through setParams and read by subclasses in prepare.
     */
    protected JSONObject params;
    protected boolean restoring;
    protected boolean fromLocalStore;
    /**
     * Defaults to true; a drill that leaves the document turns it off.
     */
    protected boolean enabled = true;
    protected boolean ready;
    protected boolean delayed;
    protected boolean failed;
    protected boolean partial;
    /**
     * Defaults to true; subclasses clear it so that prepare closes the log event.
     */
    protected boolean continuing = true;
    /**
     * Keys queued by addPendingKeys; buildSpec places them in front of all other keys.
     */
    protected List<String> pendingKeys;
    protected List<ViewController> controllers;
    /**
     * When false, buildSpec and ParentKeyManipulation skip the keys read from the document model.
     */
    protected boolean useLocalKeys = true;
    protected FailReason failReason = FailReason.ManipulationFailReasonUnkown;
    protected boolean reloadOnResume;
    // Attribute forms that a web widget marked with its selection; no request reads them yet.
    protected List<String> markedForms;

    /**
     * Constructor
     *
     * @param type manipulation type
     * @param options options
     * @param context the view controller context
     * @param startAfter callback returned by getOnCancel
     */
    public Manipulation(ManipulationType type, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

        this.type = type;
        this.options = options;
        this.owner = context;
        this.onCancel = startAfter;
    }

    /**
     * Constructor
     */
    public Manipulation() {

    }

    /**
     * Adds the keys of panels whose visibility changed to the pending keys
     */
    private void collectSelectedKeys() {

        // Only visualizations whose parent group is a panel count, and the panel's key is queued
        // only when that panel's visibility changed. getController() must be set, since it is
        // called for each key. One panel found through several keys is added once per hit to this
        // local list.
        ManipulationSpec spec = buildSpec(getOptions());
        if (spec.keys == null) {
            return;
        }
        List<String> pendingKeys = new ArrayList<String>();
        for (String key : spec.keys) {
            List<ViewController> controllers = getController().getControllersByKey(key);
            PanelController panel;
            if (controllers != null) {
                for (ViewController ctrl: controllers) {
                    if (ctrl instanceof VisualizationController && ctrl.getParentGroup() instanceof PanelController) {
                        panel = (PanelController) ctrl.getParentGroup();
                        if (panel.hasVisibilityChanged()) {
                            pendingKeys.add(panel.getElement().getKey());
                        }
                    }
                }
            }
        }

        this.addPendingKeys(pendingKeys);

    }

    /**
     * Returns the object stored under "MANIPULATION" in the options if it has the given type
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromOptions(HashMap<String, Object> options, Class<T> type) {

        if (options != null) {
            Object value = options.get("MANIPULATION");
            // isAssignableFrom also accepts subclass instances; a missing key or another type
            // gives null rather than a ClassCastException.
            if (value != null && type.isAssignableFrom(value.getClass())) {
                return (T) value;
            }
        }

        return null;
    }

    /**
     * Whether the floating selection of the owner's layout contains an "all" item
     */
    public boolean hasActiveSelection() {

        if (owner == null)
            return false;

        // Each step returns false on null, so any missing link counts as no active selection.
        DocumentLayoutController layout = owner.getState();
        GroupbySelectionController selection = layout == null ? null : layout.getFloatingController();
        if (selection == null)
            return false;

        ArrayList<GroupbySelectionController.GroupbyItem> allSelections = selection.getCurrentItems();
        if (allSelections == null)
            return false;

        // Returns at the first item flagged as "all".
        for (int i = 0; i < allSelections.size(); i++) {
            if (allSelections.get(i).isAllItem()) {
                return true;
            }
        }

        return false;
    }

    /**
     * return manipulation readiness status
     *
     * @return boolean
     */
    public boolean isReady() {

        return ready;

    }

    /**
     * return manipulation Failed status
     *
     * @return boolean
     */
    public boolean isFailed() {

        return failed;

    }

    /**
     * log end
     */
    public void logEnd() {

        String tag = getLogTag();
        // Success is reported as "true" unless the failed flag is set when this runs; a null
        // document name is printed as "null".
        AppLog.infoTagged(tag, String.format("[%s] ends, document name: \"%s\", success: \"%s\"", tag, getDocumentName(), isFailed() ? "false" : "true"));

        // Ending and then clearing the event lets the same tag start afresh on the next run.
        AnalyticsTracer.endEvent(tag, tag);
        AnalyticsTracer.clearEvent(tag);

    }

    /**
     * log start
     */
    public void logStart() {

        String tag = getLogTag();
        String name = getDocumentName();
        AppLog.infoTagged(tag, String.format("[%s] starts, document name: \"%s\"", tag, name));

        // The detail is attached before the event starts, so it belongs to this run.
        AnalyticsTracer.setDetail(tag, String.format("document name: \"%s\"", name));
        AnalyticsTracer.startEvent(tag, tag);
    }

    /**
     * prepare action to be executed
     */
    public void prepare() {

        // Subclasses that override prepare call super first to keep this key collection.
        collectSelectedKeys();

    }

    /**
     * on relese
     */
    public void onRelease() {

    }

    /**
     * return started manipulation status
     *
     * @return boolean
     */
    public boolean isStarted() {

        return started;

    }

    /**
     * need render manipulation
     *
     * @return boolean
     */
    public boolean needsRender() {

        return true;

    }

    /**
     * return boolean whether it is continuing or not
     *
     * @return boolean
     */
    public boolean isContinuing() {

        return continuing;

    }

    public void setActivity(DocumentViewerActivity activity) {
        this.activity = activity;
    }

    public void setFromLocalStore(boolean fromLocalStore) {
        this.fromLocalStore = fromLocalStore;
    }

    public void setOnFinish(Runnable callback) {
        this.onFinish = callback;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public void setController(Commander controller) {
        this.host = controller;
    }

    public void setOnCancel(Runnable callback) {
        this.onCancel = callback;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    public void setFailure(boolean failed, ServiceException error, FailReason reason) {
        this.failed = failed;
        this.error = error;
        this.failReason = reason;
    }

    public void setMarkedForms(List<String> markedForms) {
        this.markedForms = markedForms;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setReloadOnResume(boolean reloadOnResume) {
        this.reloadOnResume = reloadOnResume;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setUseLocalKeys(boolean useLocalKeys) {
        this.useLocalKeys = useLocalKeys;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    public void addPendingKeys(List<String> keys) {

        // The first list is stored itself, not copied, so later additions go into the caller's
        // list. Later keys are added only if absent, and they must be non-null once a list is
        // stored. For example, pending [a, b] plus [b, c] gives [a, b, c].
        if (this.pendingKeys == null)
            this.pendingKeys = keys;
        else {
            for(String k : keys) {
                if (!this.pendingKeys.contains(k))
                    this.pendingKeys.add(k);

            }
        }
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void onPrepareOptions(HashMap<String, Object> options) {

    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setNoRender(boolean noRender) {
        this.noRender = noRender;
    }

    /**
     * Copies placement and mode flags but not status flags, options or keys. Tiles and views go
     * into new lists, so later changes to the source's lists do not reach this one. The source
     * owner's content view is appended last: source views [v1] with content view c give [v1, c].
     */
    public void copyFrom(Manipulation manipulation) {

        if (manipulation != null) {

            this.anchorView = manipulation.anchorView;
            this.bounds = manipulation.bounds;
            if (manipulation.getTiles() != null) {
                this.tiles = new ArrayList<InfoWindowSettings.PlacementType>();
                this.tiles.addAll(manipulation.getTiles());
            } else {
                this.tiles = null;
            }

            this.partial = manipulation.isPartial();
            this.delayed = manipulation.isDelayed();
            this.reloadOnResume = manipulation.isReloadOnResume();
            this.fromLocalStore = manipulation.isFromLocalStore();

            if (manipulation.getViews() != null) {
                this.views = new ArrayList<View>();
                this.views.addAll(manipulation.getViews());
            } else {
                this.views = null;
            }

            if (manipulation.owner != null && manipulation.owner.getContentView() != null) {
                if (this.views == null)
                    this.views = new ArrayList<View>();
                this.views.add(manipulation.owner.getContentView());
            }
        }
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public DocumentViewerActivity.ManipulationCallback createViewerContext() {

        DocumentViewerActivity activity = getActivity();
        // getActivity must not return null here, since the callback is created as an inner object
        // of that activity.
        DocumentViewerActivity.ManipulationCallback context = activity.new ManipulationCallback(-1, getDocumentSession());
        context.setParams(options);
        context.setManipulation(this);
        // Set as a side effect, so every subclass that builds a callback counts as started even if
        // its request then throws.
        started = true;
        return context;
    }

    public boolean isFromLocalStore() {

        return this.fromLocalStore;
    }

    /**
     * return boolean whether it is enable or not
     *
     * @return boolean
     */
    public boolean isEnabled() {

        return this.enabled;

    }

    /**
     * return boolean whether it is delayed or not
     *
     * @return boolean
     */
    public boolean isDelayed() {

        return this.delayed;

    }

    /*
     * execute manipulation
     */
    public void execute() {

        // Subclasses call this first, so each run opens a log event that logEnd later closes.
        logStart();
    }

    public boolean isPartial() {

        return this.partial;

    }

    /**
     * getMstrApplication
     *
     * @return MstrApplication
     */
    public MstrApplication getMstrApplication() {

        // Returns null when there is no activity or its application is not an MstrApplication.
        Activity activity = (Activity) getActivity();
        if (activity != null) {
            Application app = activity.getApplication();
            if (app instanceof MstrApplication)
                return (MstrApplication) app;
        }

        return null;
    }

    public boolean isReloadOnResume() {

        return reloadOnResume;

    }

    /**
     * getOnFinish
     *
     * @return Runnable
     */
    public Runnable getOnFinish() {

        return onFinish;

    }

    /**
     * return boolean to need render or not
     *
     * @return boolean
     */
    public boolean isNoRender() {

        return this.noRender;

    }

    /**
     * getController
     *
     * @return Commander
     */
    public Commander getController() {

        return this.host;

    }

    /**
     * return boolean to resotring or not
     *
     * @return boolean
     */
    public boolean isRestoring() {

        return this.restoring;

    }

    /**
     * getOnCancel
     *
     * @return Runnable
     */
    public Runnable getOnCancel() {

        return this.onCancel;

    }

    /**
     * get Document Session
     *
     * @return ReportFragment
     */
    public ReportFragment getDocumentSession() {

        // The host's data service takes priority over the activity's current document.
        if (host != null) {
            return host.getDataService();
        }

        DocumentViewerActivity docviewerActivity = getActivity();
        if (docviewerActivity != null) {
            return docviewerActivity.getCurrentDocument();
        }

        return null;
    }

    /**
     * return DisableType
     *
     * @return DisableType
     */
    public Commander.DisableType getDisableType() {

        return Commander.DisableType.EnumDisableTypeExecuteManipulation;

    }

    /**
     * get Document Model
     *
     * @return Document
     */
    public NodeProperties getDocumentModel() {

        ReportFragment session = getDocumentSession();
        if (session != null) {
            return session.getDocument();
        }

        return null;
    }

    /**
     * getDocumentName
     *
     * @return String
     */
    public String getDocumentName() {

        // Tries the alias first, then the session's view id, and otherwise returns null.
        NodeProperties docProperties = getDocumentModel();
        if (docProperties != null) {
            return docProperties.getAlias();
        }

        ReportFragment session = getDocumentSession();
        if (session != null) {
            return session.getViewId();
        }

        return null;
    }

    /**
     * get Activity
     *
     * @return DocumentViewerActivity
     */
    public DocumentViewerActivity getActivity() {

        // The host's activity takes priority over one given through setActivity.
        if (this.host != null)
            return this.host.getActivity();

        return activity;

    }

    /**
     * get Option
     *
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getOptions() {

        return options;

    }

    /**
     * get Log Tag
     *
     * @return String
     */
    public String getLogTag() {

        return "Manipulation";

    }

    /**
     * Builds the keys and controllers updated by this manipulation
     */
    @SuppressWarnings("unchecked")
    public ManipulationSpec buildSpec(HashMap<String, Object> options) {

        ManipulationSpec spec = new ManipulationSpec();
        List<String> keys = null;
        List<ViewController> controllers = null;

        NodeProperties document = getDocumentModel();
        // Document labels count only once the manipulation is ready and useLocalKeys is set;
        // before that, only option keys and pending keys are used.
        if (document != null && isReady() && useLocalKeys) {
            keys = document.getLabels();
        }

        if (options != null) {
            // Option keys are added once each; the cast expects an ArrayList of strings.
            if (options.containsKey("LOCAL_PU_KEYS")) {
                ArrayList<String> contextKeys = (ArrayList<String>) options.get("LOCAL_PU_KEYS");
                if (contextKeys != null) {
                    if (keys == null)
                        keys = new ArrayList<String>();
                    for (String oc : contextKeys) {
                        if (!keys.contains(oc)) {
                            keys.add(oc);
                        }
                    }
                }
            }

            if (options.containsKey("LOCAL_PU_CONTROLLERS")) {
                // The list stored in the options is used itself, so the addAll below also puts
                // this.controllers into the options' list.
                controllers = (ArrayList<ViewController>) options.get("LOCAL_PU_CONTROLLERS");
            }
        }

        if (this.controllers != null && this.controllers.size() > 0) {
            if (controllers != null) {
                controllers.addAll(this.controllers);
            } else {
                controllers = new ArrayList<ViewController>(this.controllers);
            }
        }
        // Each pending key is inserted at index 0 in turn, without a duplicate check, so they end
        // up in front in reverse order. For example, pending [p1, p2] with keys [k1] gives [p2,
        // p1, k1].
        if (this.pendingKeys != null && this.pendingKeys.size() > 0) {
            if (keys != null) {
                for (int i = 0; i < this.pendingKeys.size(); i++)
                    keys.add(0, pendingKeys.get(i));
            } else {
                // When there are no other keys, the pending keys keep their order in a new list.
                keys = new ArrayList<String>(pendingKeys);
            }
        }

        spec.keys = keys;
        spec.controllers = controllers;
        return spec;
    }

    public ManipulationType getType() {
        return type;
    }

    public List<View> getViews() {
        return views;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public ArrayList<InfoWindowSettings.PlacementType> getTiles() {
        return tiles;
    }

    public ViewController getOwner() {
        return owner;
    }
}
