/*
 * Switches a panel stack to another panel by applying the selection locally through the session
 * controller and then sending setPanelForStack to the server. execute only resets the started flag
 * and logs the end when the key is empty or equals the panel model's info text. Otherwise it looks
 * up the chosen node, sets previews on the panel stack controllers, and either posts the request
 * on the UI thread right away or defers it behind runPanelSwitchAsync. runPanelSwitchAsync,
 * getControllersForPanel and applyStateToControllers are static and also serve
 * SelectorSelectionTask, which they recognise with instanceof.
 */
package app.task2;

import android.os.AsyncTask;
import android.util.Log;

import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.NodeProperties;
import app.core.TitledNode;
import app.memory.MemoryUtils;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.CachedPanelController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.SectionLayoutController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a task that switches panel with specified model
 */
@MSTRLogInclude(tag = MSTRLogFeature.SwitchPanel)
public class SwitchPanelTask extends Manipulation {
    /**
     * Set only when execute takes the switch path; it stays 0 when the key is unchanged.
     */
    private long startTime;

    private InfoWindowNode panelModel;

    private String panelKey;

    /**
     * Set by runPanelSwitchAsync to the cached children it removed under low memory; it stays null
     * otherwise, and findControllerById then returns null.
     */
    private List<SectionLayoutController> pendingControllers;

    private boolean deferred;

    /**
     * Creates a task that switches panel of report with specified model
     *
     * @param model       specifies the panel model
     * @param panelKey specifies the key of the panel to switch to
     * @param finishAction specifies the callback to run after the task has finished
     */
    public SwitchPanelTask(InfoWindowNode model, String panelKey, HashMap<String, Object> options,
                           ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationSwitchPanel, options, owner, finishAction);
        this.panelModel = model;
        this.panelKey = panelKey;
        // Starts deferred; execute clears this only when a local update key can be used right
        // away.
        this.deferred = true;
    }

    /**
     * Asynchronously frees cached panel controllers when memory is low.
     *
     * @param task   the task
     * @param owner  the view controller that owns the task
     * @param model  the selected panel model
     * @param onDone the callback run on the UI thread afterwards
     */
    public static void runPanelSwitchAsync(final Manipulation task, final ViewController owner,
                                           final TitledNode model, final Runnable onDone) {
        // When memory is sufficient nothing is freed, controllerList stays null and onPostExecute
        // only posts onDone. Under low memory, with a controller state present, it removes the
        // cached children of the selected node's key from the active layout, hands them to the
        // task, and collects the controllers bound to the node's element name; it then finishes
        // animations, cancels pending rendering and calls System.gc.
        new AsyncTask<Void, Void, List<ViewController>>() {
            @Override
            protected List<ViewController> doInBackground(Void... params) {
                boolean hasEnoughMemory = MemoryUtils.hasEnoughMemory(owner.getContext());
                List<ViewController> controllerList = null;
                if (!hasEnoughMemory) {
                    if (owner.getState() != null) {
                        CachedPanelController panelLayoutController = null;
                        if (owner.getState().getRootController() != null) {
                            panelLayoutController = owner.getState().getRootController().getActiveLayout();
                        }
                        // Removal and collection need both an active layout and a model;
                        // animations are finished and rendering is cancelled even without them.
                        String panelKey = model != null ? model.getNodeKey() : null;
                        if (panelLayoutController != null && model != null) {
                            // get pending controllers
                            List<SectionLayoutController> childrenSlcs = panelLayoutController.findCachedChildren(panelKey);
                            if (childrenSlcs != null) {
                                panelLayoutController.removeChildren(panelKey, false, false);
                                // Only SwitchPanelTask and SelectorSelectionTask receive the
                                // removed children; for any other Manipulation they are removed
                                // and dropped.
                                if (task instanceof SwitchPanelTask) {
                                    ((SwitchPanelTask) task).setPendingControllers(childrenSlcs);
                                } else if (task instanceof SelectorSelectionTask) {
                                    ((SelectorSelectionTask) task).setPendingControllers(childrenSlcs);
                                }
                            }
                            // collect the controllers bound to the local update key
                            String localPuKey = model.getElementName();
                            controllerList = owner.getCommander().getControllersByKey(localPuKey);
                        }
                        owner.getState().finishAnimations();
                        owner.getState().cancelPendingRender();

                        Log.d("CacheManager", "delete model and controller");
                    }
                    System.gc();
                }
                return controllerList;
            }

            @Override
            protected void onPostExecute(List<ViewController> controllerList) {
                // Panel stack controllers among those collected drop their panel view with false;
                // other controller types are skipped.
                if (controllerList != null) {
                    for (int idx = 0; idx < controllerList.size(); idx++) {
                        ViewController vc = controllerList.get(idx);
                        if (vc instanceof PanelStackViewerController) {
                            ((PanelStackViewerController) vc).removePanelView(false);
                        }
                    }
                }

                if (onDone != null) {
                    task.getActivity().runOnUiThread(onDone);
                }
            }
        }.execute(null, null);
    }

    /**
     * The key comes from getModelKey for a panel task or getLocalKey for a selector task. Returns
     * null for any other task, a null or empty key, a missing controller or a null match list;
     * otherwise returns a possibly empty list of the PanelStackViewerController entries found for
     * that key.
     */
    public static List<PanelStackViewerController> getControllersForPanel(Manipulation task) {
        ArrayList<PanelStackViewerController> panelStacks = null;
        String parentKey = null;
        if (task != null) {
            if (task instanceof SwitchPanelTask) {
                parentKey = ((SwitchPanelTask) task).getModelKey();
            } else if (task instanceof SelectorSelectionTask) {
                parentKey = ((SelectorSelectionTask) task).getLocalKey();
            }
        }
        if (task != null && task.getController() != null &&
                parentKey != null && parentKey.length() > 0) {
            List<ViewController> controllers =
                    task.getController().getControllersByKey(parentKey);
            if (controllers != null) {
                panelStacks = new ArrayList<PanelStackViewerController>();
                for (int i = 0; i < controllers.size(); i++) {
                    if (controllers.get(i) instanceof PanelStackViewerController) {
                        panelStacks.add((PanelStackViewerController) controllers.get(i));
                    }
                }
            }
        }
        return panelStacks;
    }

    /**
     * Does nothing for a null task or a null selection; otherwise every panel stack found for the
     * task gets setPreviewTo with the selection's node key and the deferred flag.
     */
    public static void applyStateToControllers(final Manipulation ma, TitledNode currentSelection, boolean deferred) {
        if (ma == null || currentSelection == null) return;
        List<PanelStackViewerController> controllers = SwitchPanelTask.getControllersForPanel(ma);
        if (controllers != null) {
            for (int i = 0; i < controllers.size(); i++) {
                String key = currentSelection.getNodeKey();
                controllers.get(i).setPreviewTo(key, deferred);
            }
        }
    }

    @Override
    public void execute() {
        // Switches only for a non-empty key that differs from the model's info text; e.g. info
        // text p1 with panelKey p1 takes the else branch.
        if (panelKey != null && panelKey.length() > 0 && !panelModel.getInfoText().equals(panelKey)) {
            super.execute();
            HashMap<String, Object> options = this.options;
            // A fresh map is stored back to this.options, so keys put into it here reach the
            // task's own options.
            if (options == null) {
                options = this.options = new HashMap<String, Object>(1);
            }
            // A DISABLE_INFO_WINDOW_POPING value supplied by the caller is kept; only a missing
            // one is set to true.
            if (!options.containsKey("DISABLE_INFO_WINDOW_POPING")) {
                options.put("DISABLE_INFO_WINDOW_POPING", true);
            }

            startTime = System.currentTimeMillis();

            DocumentViewerActivity.ManipulationCallback callback = createViewerContext();
            // The style is cast to InfoWindowSettings and becomes the target passed to
            // setPanelForStack.
            final InfoWindowSettings panel = (InfoWindowSettings) panelModel.getStyle();
            final NodeProperties prop = getDocumentModel();

            final String parentKey = panelModel.getName();
            // the selected panel is looked up by its key within the parent
            final TitledNode currentSelection = (TitledNode) prop.getPageInfo().findNode(panelKey,
                    parentKey);
            // Unlike the selector path, a collapsed node also counts as not ready, so its send is
            // deferred.
            boolean localPuReady = (currentSelection != null) && (currentSelection.isReady())
                    && (!currentSelection.isCollapsed());
            // applyValueSelection gets the options map and !localPuReady here; its returned key is
            // used only in the ready case.
            String puKey = getDocumentSession().getController().applyValueSelection(prop, currentSelection, parentKey,
                    options, !localPuReady);
            if (localPuReady) {
                this.deferred = false;
                ArrayList<String> pu = new ArrayList<String>(1);
                pu.add(puKey);
                options.put("LOCAL_PU_KEYS", pu);
            } else {
                this.deferred = true;
            }

            // Previews are set before the request is sent, so the stacks already reflect the
            // selection and the deferred flag while the server call is pending.
            applyStateToControllers(this, currentSelection, this.deferred);

            final boolean local = localPuReady;
            Runnable sendPUSelection = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Runnable runs after execute has returned, so a ServiceException is
                        // handled inside it; unlike the selector path, the id is stored even when
                        // null.
                        String id = ServerRequests.setPanelForStack(getMstrApplication(), panel, panelKey, callback, local);
                        getActivity().setPendingRequestId(id);
                    } catch (ServiceException e1) {
                        getActivity().handleError(e1.getMessage(), false);
                    }
                }
            };

            // When deferred, the send waits for the low-memory cleanup of cached panel
            // controllers; otherwise it is posted straight to the UI thread.
            if (this.deferred) {
                runPanelSwitchAsync(this, owner, currentSelection, sendPUSelection);
            } else {
                getActivity().runOnUiThread(sendPUSelection);
            }

        } else {
            // No request is made on this branch and super.execute is not called.
            setStarted(false);
            logEnd();
        }
    }

    /**
     * Returns the last pending controller whose element index equals id, or null when none match
     * or the list was never set.
     */
    public SectionLayoutController findControllerById(int id) {
        SectionLayoutController sectionLayoutController = null;
        for (int i = 0; pendingControllers != null && i < pendingControllers.size(); i++) {
            SectionLayoutController slc = pendingControllers.get(i);
            if (slc.getElement() != null && slc.getElement().getIndex() == id) {
                sectionLayoutController = slc;
            }
        }
        return sectionLayoutController;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Empty string for a null model, which getControllersForPanel treats as no key.
     */
    public String getModelKey() {
        return panelModel != null ? panelModel.getKey() : "";
    }

    public boolean isDeferred() {
        return deferred;
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.SwitchPanel.getName();
    }

    public void setPendingControllers(List<SectionLayoutController> pendingControllers) {
        this.pendingControllers = pendingControllers;
    }
}
