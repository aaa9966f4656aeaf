/*
 * Applies a selector choice in a document, either by sending a selector request to the server or
 * by applying the selection locally and then sending a panel request. execute picks the path from
 * the style node's text length. Any value other than 3 sends setDocSelectorExpression or
 * setDocSelectorElementsFromControl at once. A value of 3 looks up the chosen node, has the
 * session controller apply it, updates panel stack previews through SwitchPanelTask, and then
 * either posts setPanel on the UI thread or defers it behind runPanelSwitchAsync. The localPu and
 * deferred flags, the start time and the pending controllers filled by runPanelSwitchAsync can be
 * read after execute.
 */
package app.task2;

import app.core.GridNode;
import app.core.NodeProperties;
import app.core.TextNode;
import app.core.TitledNode;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.SectionLayoutController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a task that sets selectors of report with specified model
 */
@MSTRLogInclude(tag = MSTRLogFeature.ChangeSelector)
public class SelectorSelectionTask extends ParentKeyManipulation {

    /**
     * Selector model whose name is the parent key used to look up the selected node; its style is
     * cast to TextNode in the constructor.
     */
    private GridNode model;

    /**
     * The model's style; its text length chooses the execute path, and its italic flag chooses
     * between the expression and elements requests.
     */
    private TextNode controller;

    private String selectorKey;
    /**
     * Filled by SwitchPanelTask.runPanelSwitchAsync with the cached children it removed under low
     * memory; it stays null otherwise, and findControllerById then returns null.
     */
    private List<SectionLayoutController> pendingControllers;
    /**
     * True only when the panel request waits behind runPanelSwitchAsync; the server path resets it
     * to false.
     */
    private boolean deferred;
    /**
     * True only after execute took the text-length-3 path.
     */
    private boolean localPu;

    /**
     * Set at the start of each execute; it stays 0 until then.
     */
    private long startTime;

    /**
     * whether a selector expression request forces a refresh
     */
    private boolean forceRefresh = false;

    /**
     * Creates a task that sets selectors of report with specified model
     *
     * @param model        the selector model
     * @param selectorKey  the key of the selected item
     * @param finishAction specifies the callback to run after the task has finished
     */
    public SelectorSelectionTask(GridNode model, String selectorKey, HashMap<String, Object> options,
                                 ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationSelectorSelection, options, owner, finishAction);
        this.model = model;
        // The cast throws ClassCastException if the model's style is not a TextNode, so a task can
        // only be built for such models.
        this.controller = (TextNode) model.getStyle();
        this.selectorKey = selectorKey;
        this.localPu = false;
        this.deferred = false;
    }

    @Override
    public void execute() {
        super.execute();
        DocumentViewerActivity viewer = getActivity();
        // The constructor may pass null options, but the local path needs a map to put
        // LOCAL_PU_KEYS into.
        if (options == null) {
            options = new HashMap<String, Object>();
        }

        startTime = System.currentTimeMillis();

        DocumentViewerActivity.ManipulationCallback callback = createViewerContext();
        NodeProperties prop = getDocumentModel();
        final MstrApplication app = getMstrApplication();
        try {
            String requestId = null;
            if (controller.getTextLength() != 3) {
                this.localPu = false;
                this.deferred = false;
                boolean restoreLastInfoWindow = hasActiveSelection();
                // Italic text selects the expression request, which also carries forceRefresh; the
                // elements request is sent without that flag.
                if (controller.isTextItalic()) {
                    requestId = ServerRequests.setDocSelectorExpression(app, controller, selectorKey, forceRefresh,
                            restoreLastInfoWindow, callback);
                } else {
                    requestId = ServerRequests.setDocSelectorElementsFromControl(app, controller, selectorKey,
                            restoreLastInfoWindow, callback);
                }
            } else {
                this.localPu = true;
                // the selected node is looked up by its key within the parent
                String parentKey = model.getName();
                final TitledNode currentSelection = (TitledNode) prop.getPageInfo().findNode(
                        selectorKey, parentKey);
                // A local update is used only when the selected node exists and is already ready;
                // otherwise applyValueSelection is told to build it and the send is deferred.
                boolean localPuReady = currentSelection != null && currentSelection.isReady();
                String localPuKey = getDocumentSession().getController().applyValueSelection(prop, currentSelection,
                        parentKey, null, !localPuReady);
                if (localPuReady) {
                    this.deferred = false;
                    ArrayList<String> pu = new ArrayList<String>(1);
                    pu.add(localPuKey);
                    options.put("LOCAL_PU_KEYS", pu);
                } else {
                    // we need to defer the send to the server.
                    this.deferred = true;
                }

                // Panel stacks found under getLocalKey, the selected node's element name, get the
                // node key as their preview, along with whether the server call is deferred.
                SwitchPanelTask.applyStateToControllers(this, currentSelection, this.deferred);

                // Copied to a final local so the anonymous Runnable can read it; setPanel receives
                // it as its last argument.
                final boolean local = localPuReady;
                Runnable sendPUSelection = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The Runnable runs after execute has returned, so a ServiceException
                            // here is reported inside it rather than by the outer catch; a null id
                            // leaves the pending request id unchanged.
                            String id = ServerRequests.setPanel(app, controller,
                                    selectorKey,callback, local);
                            if (id != null) {
                                viewer.setPendingRequestId(id);
                            }
                        } catch (ServiceException e1) {
                            viewer.handleError(e1.getMessage(), false);
                        }
                    }
                };

                // When deferred, runPanelSwitchAsync first frees cached panel controllers if
                // memory is low and then posts the send; otherwise the send is only posted to the
                // UI thread.
                if (this.deferred) {
                    SwitchPanelTask.runPanelSwitchAsync(this, owner, currentSelection, sendPUSelection);
                } else {
                    viewer.runOnUiThread(sendPUSelection);
                }
            }
            // requestId stays null on the local path, whose request id is set inside the Runnable
            // instead.
            if (requestId != null) {
                viewer.setPendingRequestId(requestId);
            }
        } catch (ServiceException e) {
            viewer.handleError(e.getMessage(), false);
        }
    }

    /**
     * Scans every pending controller and returns the last one whose element index equals index, or
     * null when none match or the list was never set.
     */
    public SectionLayoutController findControllerById(int index) {
        SectionLayoutController sectionLayoutController = null;
        for (int i = 0; pendingControllers != null && i < pendingControllers.size(); i++
                ) {
            SectionLayoutController slc = pendingControllers.get(i);
            if (slc.getElement() != null && slc.getElement().getIndex() == index) {
                sectionLayoutController = slc;
            }
        }
        return sectionLayoutController;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the selected node's element name on the text-length-3 path and an empty string
     * otherwise; SwitchPanelTask.getControllersForPanel uses it as its key, so an empty result
     * means no panel stacks are touched.
     */
    public String getLocalKey() {
        String ret = "";
        NodeProperties prop = getDocumentModel();
        if (controller.getTextLength() == 3) {
            String parentKey = model.getName();
            TitledNode currentSelection = (TitledNode) prop.getPageInfo().findNode(
                    selectorKey, parentKey);
            ret = currentSelection.getElementName();
        }
        return ret;
    }

    public boolean isLocalPu() {
        return localPu;
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.ChangeSelector.getName();
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setPendingControllers(List<SectionLayoutController> pendingControllers) {
        this.pendingControllers = pendingControllers;
    }

    /**
     * Only the expression request in execute reads this flag, so it must be set before execute to
     * take effect.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
}
