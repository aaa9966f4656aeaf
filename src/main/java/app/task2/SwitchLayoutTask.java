/*
 * Switches a document to another layout by loading it from the server, optionally freeing cached
 * layout memory in the background first. execute derives a group-by layout key from
 * resolveLayoutKey, decides whether the page is refreshed, and wraps the loadDocLayout request in
 * a Runnable. Every branch hands that Runnable to runSwitchAsync, which posts it through the
 * activity after the memory step. The branches differ in the finish action they install. They also
 * differ in whether the page container is built first (keepLayout false) or the document's layout
 * key is set to the new page (keepLayout true).
 */
package app.task2;

import android.os.AsyncTask;

import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportDocumentView;
import app.core.SectionNode;
import app.memory.MemoryUtils;
import app.report.ScreenMetrics;
import app.auth.ReportFragment;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a task that switches layout with specified model
 */
@MSTRLogInclude(tag = MSTRLogFeature.ChangeLayout)
public class SwitchLayoutTask extends Manipulation {

    /**
     * Its style is cast to PageNode in execute, and the selection text of its view is compared
     * with the target model's in resolveLayoutKey.
     */
    private SectionNode layoutModel;

    private String layoutKey;

    private boolean keepLayout;

    /**
     * Set by runSwitchAsync to the cache entry it removed for the page under low memory; it stays
     * null otherwise.
     */
    private LayoutController.LayoutCacheEntry layoutState;

    /**
     * Stays -1 until execute runs.
     */
    private long startTime = -1;

    /**
     * Creates a task that switches layout of report with specified model
     *
     * @param model      specifies the layout model
     * @param layoutKey  specifies the key of the layout to switch to
     * @param keepLayout specifies whether the current layout is kept
     * @param options    custom options for setting layout
     */
    public SwitchLayoutTask(SectionNode model, String layoutKey, Boolean keepLayout,
                            HashMap<String, Object> options, ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationSwitchLayout, options, owner, finishAction);
        this.layoutModel = model;
        this.layoutKey = layoutKey;
        // Unboxing the Boolean parameter throws NullPointerException if it is null.
        this.keepLayout = keepLayout;
    }

    /**
     * Asynchronously frees cached layout memory when memory is low and stores
     * the removed layout state in the task.
     *
     * @param task      the task
     * @param pageModel the associated page model
     * @param onDone    the callback run on the UI thread afterwards
     */
    public static void runSwitchAsync(final SwitchLayoutTask task,
                                      final PageNode pageModel,
                                      final Runnable onDone) {
        // When memory is sufficient, doInBackground does nothing and returns null, so
        // onPostExecute only posts onDone. Under low memory it takes the root layout controller,
        // stores the page's cached layout (keyed by the page's node key) in the task and removes
        // it from the cache, stops animations, collapses the document font and calls System.gc.
        new AsyncTask<Void, Void, LayoutController>() {
            @Override
            protected LayoutController doInBackground(Void... params) {
                boolean hasEnoughMemory = MemoryUtils.hasEnoughMemory(task.getActivity());
                LayoutController layout = null;
                if (!hasEnoughMemory) {
                    if (task.getController() != null) {
                        DocumentLayoutController docLayoutController = task.getController().getRootController();
                        if (docLayoutController != null) {
                            layout = docLayoutController.getRootController();
                        }
                        if (layout != null && pageModel != null) {
                            String layoutKey = pageModel.getNodeKey();
                            LayoutController.LayoutCacheEntry layoutState = layout.getCachedLayout(layoutKey);
                            if (layoutState != null) {
                                task.setLayoutState(layoutState);
                                layout.removeCachedLayout(layoutKey, false, false);
                            }
                        }


                        if (docLayoutController != null) {
                            docLayoutController.stopAnimations();
                        }
                    }
                    NodeProperties prop = task.getDocumentModel();
                    if (prop != null && prop.getFont() != null) {
                        prop.getFont().collapseOthers();
                    }
                    System.gc();
                }
                return layout;
            }

            @Override
            protected void onPostExecute(LayoutController layout) {
                // unload the layout's memory
                if (layout != null) {
                    // layout is non-null only when memory was low and a root layout existed; it is
                    // released here in onPostExecute, after the background step.
                    layout.releaseLayout(false);
                }

                if (onDone != null) {
                    // onDone is posted through the activity; nothing from the background step is
                    // passed to it.
                    task.getActivity().runOnUiThread(onDone);
                }
            }
        }.execute(null, null);
    }

    /**
     * Returns a key only when the document needs layout sync or the session has group-by elements,
     * and the target model's selection text differs from this task's layout model's; e.g. target
     * text A against layout text B returns A, while equal texts or a missing target view return
     * null.
     */
    private String resolveLayoutKey() {
        String ret = null;
        final NodeProperties prop = getDocumentModel();
        ReportFragment docFragment = getDocumentSession();
        boolean hasGroupBy = false;
        if (docFragment != null) {
            hasGroupBy = docFragment.hasGroupByElements();
        }

        if ((prop != null) && (prop.isLayoutSyncRequired() || hasGroupBy)) {
            final String targetKey = prop.getKeyName();
            // The target model is found by the document's key name, not by layoutKey.
            final SectionNode targetModel = LayoutController.findModelByKey(getDocumentModel(), targetKey);
            String modelKey = layoutKeyOf(targetModel);
            String layoutKey = layoutKeyOf(layoutModel);

            if (modelKey != null && !modelKey.equals(layoutKey)) {
                ret = modelKey;
            }
        }
        return ret;
    }

    /**
     * Null for a null model or one without a view; otherwise the selection text built from the
     * view with false as the second argument.
     */
    private String layoutKeyOf(SectionNode m) {
        ReportDocumentView dv = m == null ? null : m.getView();
        return dv != null ? GroupbySelectionController.buildSelectionText(dv, false) : null;
    }

    /**
     * True only when there is more than one page field; a null document model or a null list gives
     * false.
     */
    private boolean hasMultipleDocs() {
        if (getDocumentModel() != null) {
            List<ScreenMetrics> metrics = getDocumentModel().getPageInfo().getPageFields();
            if (metrics != null && metrics.size() > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute() {
        super.execute();
        final PageNode page = (PageNode) layoutModel.getStyle();

        if (options == null) {
            options = new HashMap<String, Object>();
        }

        // Set only when no group-by key was resolved and the page is enabled; it picks the finish
        // action and is passed to loadDocLayout as refreshPage.
        boolean refreshAll = false;
        setUseLocalKeys(false);

        startTime = System.currentTimeMillis();

        DocumentViewerActivity.ManipulationCallback callback = createViewerContext();

        final boolean multipleDocs = hasMultipleDocs();
        final String groupByKeys = resolveLayoutKey();
        // a changed layout key refreshes the layout model, otherwise an enabled page is refreshed
        if (groupByKeys != null && groupByKeys.length() > 0) {
            getLayoutModel().refresh();
        } else if (page != null && page.isEnabled()) {
            refreshAll = true;
        }

        // Final copies let the Runnable read these values, since it runs only after
        // runSwitchAsync's background step.
        final boolean refreshPage = refreshAll;
        final Runnable switchTask = new Runnable() {
            @Override
            public void run() {
                try {
                    String requestId = ServerRequests.loadDocLayout(getActivity(),
                            getMstrApplication(),
                            page,
                            layoutKey,
                            callback,
                            refreshPage,
                            multipleDocs,
                            groupByKeys,
                            getDocumentSession().getDataHandler()
                    );
                    // A ServiceException from loadDocLayout is reported through handleError inside
                    // the Runnable, because execute has already returned by then.
                    getActivity().setPendingRequestId(requestId);
                } catch (ServiceException e) {
                    getActivity().handleError(e.getMessage(), false);
                }

            }
        };

        // Both branches without keepLayout build the page container through executeRequest and put
        // it into options as a one-element LOCAL_PU_CONTROLLERS list before the async switch; they
        // differ only in the finish action.
        if (!keepLayout) {
            ArrayList<ViewController> controllerList = new ArrayList<ViewController>();
            ViewController container = getController().executeRequest(getDocumentModel(), page, options);
            controllerList.add(container);
            options.put("LOCAL_PU_CONTROLLERS", controllerList);

            if (refreshAll) {
                setOnFinish(new Runnable() {

                    @Override
                    public void run() {
                        // Only when ready is false is the display updated and the view of the
                        // model found by layoutKey marked for reload, provided that view has at
                        // least one child view.
                        if (!ready) {
                            getActivity().updateDocumentDisplay(getDocumentSession());
                            final SectionNode targetModel = LayoutController.findModelByKey(getDocumentModel(), layoutKey);
                            ReportDocumentView dv = targetModel == null ? null : targetModel.getView();
                            if (dv != null && dv.getViewCount() > 0) {
                                dv.markForReload();
                            }
                        }
                    }
                });
                runSwitchAsync(this, page, switchTask);
            } else {
                // Installs a finish action that does nothing.
                setOnFinish(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
                runSwitchAsync(this, page, switchTask);
            }
        } else {
            // With keepLayout, the finish action calls prepare and updates the display only if an
            // activity and a document model still exist, and the document's layout key is set to
            // the page's node key before the async switch.
            final NodeProperties prop = getDocumentModel();
            setOnFinish(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getDocumentModel() != null) {
                        prepare();
                        getActivity().updateDocumentDisplay(getDocumentSession());
                    }
                }
            });

            if ((prop != null) && (page != null)) {
                prop.setLayoutKey(page.getNodeKey());
            }
            runSwitchAsync(this, page, switchTask);
        }
    }

    public LayoutController.LayoutCacheEntry getLayoutState() {
        return layoutState;
    }

    public void setLayoutState(LayoutController.LayoutCacheEntry layoutState) {
        this.layoutState = layoutState;
    }

    public SectionNode getLayoutModel() {
        return layoutModel;
    }

    public long getStartTime() {
        return startTime;
    }


    @Override
    public String getLogTag() {
        return MSTRLogFeature.ChangeLayout.getName();
    }
}
