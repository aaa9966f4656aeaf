/*
 * Fragment that holds one report or document being viewed, together with the execution state the
 * viewer activity keeps for it. loadDocument attaches a document node and its data handler.
 * unloadDocument or releaseResources detaches it, clears the content view and controllers, and
 * releases a permit on the one-permit semaphore that acquireLock takes, so a caller blocked there
 * resumes. Prompt answers flow through setDataSet, applyPendingSelection and showPrompt, which
 * places a ControllerHostFragment in the prompt container. The content view is inflated once and
 * kept across view recreation.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.config2.Project;
import app.core.DocumentPage;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.SectionNode;
import app.logging.AppLog;
import app.prompt.DataItem;
import app.prompt.ItemGroup;
import app.report.ReportLink;
import app.report.TextPrompt;
import com.ralrerix.android.R;
import app.report.PromptSet;
import app.widget.AppListener;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.BaseViewerController;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.view.PromptSummaryHelper;

import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class ReportFragment extends Fragment {

    /**
     * Implemented by an activity that wants to be told, through activateDocument, when this
     * fragment detaches.
     */
    public interface ReportHost {
        void activateDocument(ReportFragment reportFragment);
    }

    private boolean allowEdit = false;
    private boolean fullPage = true;
    private boolean readOnly = false;
    private boolean editMode = false;
    private boolean printing = false;
    private boolean paused = false;
    private boolean refreshing = false;
    private boolean syncing = false;
    private boolean pendingRefresh = false;
    private boolean useNewStyle = false;
    /**
     * Read in onAttach, so it has to be set before the fragment is attached to affect the
     * home-as-up button.
     */
    private boolean rootView;
    private boolean reprompt = false;
    private boolean scrolling = false;
    private boolean contentDirty = false;
    private boolean initialized;
    private boolean firstRun = false;

    private Commander controller;
    private ControllerHostFragment promptFragment;
    private View contentView;
    private AppListener helper;

    private NodeProperties document;
    private JSONObject reportJson;
    private Project dataHandler;
    private ReportLink requestParams;

    private ReportHost host;

    /**
     * Stays -1 until set. showPrompt resets the prompt group whenever this is below 1 and passes
     * it to the prompt fragment as its display mode.
     */
    private int promptIndex = -1;

    /**
     * Passed together with fullPage to the HTTP transport in loadDocument.
     */
    private String pageIndex = "0";
    private String defaultId;
    private String viewId;
    private String documentId;
    private String title;

    /**
     * Pending selection recorded by setSelection on tablet layouts and consumed by
     * applyPendingSelection.
     */
    private String selectedId = null;
    private String selectedName = null;

    private ItemGroup dataSet;

    /**
     * isDisplayModeFull treats the value 2 as full display.
     */
    private int displayMode;

    /**
     * One-permit semaphore created in onCreate. It is null before then, in which case acquireLock
     * and the release methods do nothing.
     */
    private Semaphore lock;

    private boolean inProgress = false;

    private DocumentViewerController viewController;

    public boolean open = false;

    private boolean locked = false;

    /**
     * Set when a non-empty data set arrives or rendering completes. hasLayoutInfo reads this field
     * directly, while hasContent() also counts a non-null data set.
     */
    private boolean hasContent = false;

    /**
     * Cached page of the document, refreshed by refreshPage. It is kept after unloadDocument, and
     * getDocumentCallback falls back to it once document is null.
     */
    private PageNode currentPage;
    private String reportName;
    private NodeProperties.PageOrientation callback;

    /**
     * Creates the helper lazily. The selection and init calls go through here and never see it
     * null, while the reset, restore and attach calls simply skip a missing helper.
     */
    private void ensureHelper() {

        if (helper == null) {
            helper = new AppListener(this);
        }
    }

    private void refreshPage() {

        // Recomputes currentPage only when nothing is cached or the document's key name differs
        // from the cached page's key. With no document or no key the cache is left untouched.
        if (document != null
                && document.getKeyName() != null && (currentPage == null
                || !(document.getKeyName().equals(currentPage.getNodeKey())))) {

            DocumentPage root = document.getPageInfo();
            // A document without page info yields a null page rather than keeping the old one.
            currentPage = root != null ? root.getNodeByKey(document.getKeyName()) : null;
        }
    }

    /**
     * True when every item in the group other than the one sharing item's dossier id is satisfied.
     * A null item checks all items, and a null group counts as satisfied. For example, with A
     * satisfied and B unsatisfied, passing item B returns true and passing item A returns false.
     */
    private boolean allItemsSatisfied(ItemGroup group, DataItem item) {
        if (group == null) {
            return true;
        }

        for (DataItem current : group.getItems()) {
            if ((item == null || !TextUtils.equals(current.getDossierId(), item.getDossierId())) &&
                    !current.isSatisfied()) {
                return false;
            }
        }

        return true;
    }

    public String getTitle() {
        return title;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public String getReportName() {
        return reportName;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Project getDataHandler() {
        return dataHandler;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public int getPromptIndex() {
        return promptIndex;
    }

    public void  setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public ItemGroup getDataSet() {
        return dataSet;
    }

    public void setRequestParams(ReportLink requestParams) {
        this.requestParams = requestParams;
    }

    public ControllerHostFragment getPromptFragment() {
        return promptFragment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject getReportJson() {
        return reportJson;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /**
     * Applies a selection recorded by setSelection to the matching text prompt and reports the
     * outcome. It returns 0 when there is no selection or the named prompt is not a TextPrompt,
     * and 1 when that prompt or another one still needs an answer. It returns 2 after telling the
     * handler the prompts are answered.
     */
    public int applyPendingSelection(boolean force, DocumentViewerActivity handler) {

        if (hasSelection()) {
            String value = selectedId;
            DataItem prompt = dataSet != null ? dataSet.findPrompt(selectedName) : null;
            boolean answered = allItemsSatisfied(dataSet, prompt);

            // The selection is consumed only when forced, or when the data set exists and all
            // other prompts are satisfied; otherwise it stays recorded for a later call.
            if (force || (dataSet != null && answered)) {
                selectedId = null;
                selectedName = null;
            }

            if (prompt instanceof TextPrompt) {
                ((TextPrompt) prompt).setText(value);
                // Satisfaction is checked after setText, and only a still unsatisfied prompt also
                // gets the value as its text result.
                boolean satisfied = prompt.isSatisfied();
                if (!satisfied) {
                    ((TextPrompt) prompt).setTextResult(value);
                }

                if (!satisfied || !answered) {
                    return 1;
                } else {
                    handler.onPromptAnswered(null, false);
                    return 2;
                }
            }
        }
        return 0;
    }

    public void setReportName(String name) {
        reportName = name;
    }

    public boolean hasGroupByElements() {
        if (requestParams != null) {
            // True only when the link parameters contain the groupByElements key, whatever its
            // value.
            Map<String, String> params = requestParams.getLinkParams();
            return params != null && params.containsKey("groupByElements");
        }

        return false;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void resetHelper() {
        if (helper != null) {
            helper.reset();
        }
    }

    public boolean hasDocument() {
        return document != null;
    }

    public void setDataHandler(Project source) {
        dataHandler = source;
    }

    /**
     * Needs content, an existing prompt fragment and a controller that is not busy.
     */
    public boolean canShowPrompt() {
        return hasContent() && getPromptFragment() != null && !getPromptFragment().isControllerBusy();
    }

    public void setPromptIndex(int index) {
        promptIndex = index;
    }

    public boolean isContentDirty() {
        return contentDirty;
    }

    public void setDataSet(ItemGroup group) {
        // A non-empty group is bound to the current data handler, so setDataHandler has to run
        // first. A null or empty group clears both dataSet and hasContent.
        dataSet = group;
        if (group != null && group.getCount() > 0) {
            hasContent = true;
            group.bind(dataHandler);
            return;
        }

        dataSet = null;
        hasContent = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity becomes the host only if it implements ReportHost; otherwise host is left
        // unchanged.
        if (activity instanceof ReportHost) {
            host = (ReportHost)activity;
        }

        if (activity instanceof DocumentViewerActivity) {
            DocumentViewerActivity host = (DocumentViewerActivity) activity;
            // The up arrow is hidden only when the activity is used as the home screen and this
            // fragment is not the root view; every other case shows it.
            if (host.isUsedAsHomeScreen() && !rootView) {
                host.setDisplayHomeAsUpEnabled(false);
            } else {
                host.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRootView() {
        return rootView;
    }

    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        ensureHelper();
        helper.setSelectionListener(listener);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isPrinting() {
        return printing;
    }

    public void setReprompt(boolean reprompt) {
        this.reprompt = reprompt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the semaphore is created here rather than at construction, the lock methods do
        // nothing on a fragment that has not been created yet.
        lock = new Semaphore(1);
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean hasContent() {
        return hasContent || dataSet != null;
    }

    public void setReportJson(JSONObject json) {
        reportJson = json;
    }

    public boolean isFullPage() {
        return fullPage;
    }

    public void setSelection(String key, String name) {
        // Phone layouts ignore selections, and hasSelection repeats the same layout check.
        if (Commander.isTabletLayout()) {
            selectedId = key;
            selectedName = name;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in contentView and returned again on later calls, so content
        // built into it outlives a destroyed view hierarchy. initContentView may already have
        // created it.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.reportContent, null);
        }

        return contentView;
    }

    public boolean isDisplayModeFull() {
        return displayMode == 2;
    }

    public boolean hasPageDefinitions() {
        refreshPage();
        // Only the new style reports page definitions, taken from the current page's locked flag;
        // otherwise the answer is false.
        if (useNewStyle && currentPage != null) {
            return currentPage.isLocked();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean hasLayoutInfo() {
        refreshPage();
        // Uses the hasContent field, so unlike hasContent() a data set alone is not enough here.
        return hasContent && currentPage != null && currentPage.isBold();
    }

    public boolean hasActivePrompt() {
        return promptFragment != null && promptFragment.isVisible();
    }

    public void resumePrompt() {
        if (promptFragment != null && promptFragment.isAdded()) {
            promptFragment.resetController();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public int getContentChildCount() {
        // Zero before any content view exists. The cast assumes the reportContent layout has a
        // ViewGroup root.
        if (contentView == null) {
            return 0;
        } else {
            return ((ViewGroup)contentView).getChildCount();
        }
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public boolean isReprompt() {
        return reprompt;
    }

    public void selectHelperItem(int index) {
        ensureHelper();
        helper.selectItem(index);
    }

    public boolean isLocked() {
        return locked;
    }

    public void restoreHelper() {
        if (helper != null) {
            helper.restore();
        }
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean hasSelection() {
        return Commander.isTabletLayout() && selectedId != null;
    }

    public void resetPrompt() {
        if (getPromptFragment() == null) {
            return;
        }
        getPromptFragment().pauseController();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void forwardToPrompt(TextPrompt prompt) {
        if (promptFragment != null && promptFragment.isAdded()) {
            promptFragment.attachListener(prompt);
        }
    }

    public void releaseLock() {
        try {
            // Hands back the permit taken by acquireLock; any exception from the release is logged
            // and swallowed.
            if (lock != null) {
                lock.release();
            }
        } catch (Exception ignored){
            AppLog.ignore(ignored);
        }
    }

    public void attachHelperView() {
        if (helper != null) {
            helper.attach(contentView);
        }
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void acquireLock() {
        try {
            if (lock != null) {
                // Blocks until the permit is free. If the wait is interrupted, the thread's
                // interrupt flag is set again and the method returns without holding the permit.
                lock.acquire();
            }
        } catch (Exception e) {
            AppLog.ignore(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setController(Commander controller) {
        this.controller = controller;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Notifies the hosting activity. unloadDocument clears host, so a fragment whose document
        // was unloaded skips this call.
        if (host != null) {
            host.activateDocument(this);
        }
    }

    public void initContentView(View docRoot) {

        // Does nothing without a document root. Otherwise controller must already be set, since
        // both the inflation fallback and the root controller come from it.
        if (docRoot != null) {
            if (contentView == null) {
                contentView = controller.getActivity().getLayoutInflater()
                        .inflate(R.layout.reportContent, null);
            }

            ensureHelper();
            DocumentLayoutController root = controller.getRootController();
            helper.init(contentView, docRoot, root);
        }
    }

    public void setCallback(NodeProperties.PageOrientation callback) {
        this.callback = callback;
    }

    public void releaseResources() {
        // A view controller, when present, is finished instead of releasing the root controller;
        // only one of the two happens.
        if (viewController != null) {
            viewController.finish();
        } else if (controller != null) {
            BaseViewerController root = controller.getRootController();
            if (root != null) {
                root.release();
            }
        }

        if (contentView != null) {
            ((ViewGroup)contentView).removeAllViews();
        }

        // After this the fragment holds no controllers, so getController returns null until
        // setController is called again.
        controller = null;
        viewController = null;

        System.gc();

        // The permit is released whether or not a document was loaded, which wakes a caller
        // waiting in acquireLock.
        if (lock != null) {
            lock.release();
        }
    }

    public void loadDocument(NodeProperties node, boolean fullPage) {
        contentDirty = false;
        document = node;
        this.fullPage = fullPage;
        // The data handler is taken from the node here, and setDataSet binds later groups to it.
        setDataHandler(node.getBorderStyle());
        node.setEditable(allowEdit);

        // defaultId is copied to the node only for editable documents, so setAllowEdit and
        // setDefaultId must be called before loading to take effect.
        if (allowEdit) {
            node.setDefaultId(defaultId);
        }

        MstrApplication.getInstance().getHttpTransport()
                .setHtmlContentAllowedToController(pageIndex, fullPage);
    }

    /**
     * Keeps the id and name of the document in documentId and title so getDocumentId and getTitle
     * still answer after unloading; the lock is released even when no document was loaded.
     */
    public void unloadDocument() {

        if (document != null) {
            documentId = document.getDocumentId();
            if (viewController != null) {
                viewController.finish();
            }
            title = document.getFormatName();
            document = null;
            fullPage = true;
            if (contentView != null) {
                ((ViewGroup)contentView).removeAllViews();
            }
            controller = null;
            viewController = null;
            // Once host is cleared, onDetach no longer calls activateDocument for this fragment.
            host = null;
            System.gc();
        }

        if (lock != null) {
            lock.release();
        }
    }

    public void setViewController(DocumentViewerController viewController) {
        this.viewController = viewController;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void showPrompt(ItemGroup group, boolean refresh, androidx.appcompat.app.AppCompatActivity activity) {

        // A prompt already on screen is left as it is and nothing else happens.
        if (promptFragment != null && promptFragment.isVisible()) {
            return;
        }

        // A promptIndex of -1 or 0 starts the prompts from a reset group.
        if (group != null && promptIndex < 1) {
            group.reset();
        }

        ReportLink params = getRequestParams();
        // With both link parameters and a group, the group must be a PromptSet. On a first prompt
        // it gets the link, and if that leaves no prompts the activity's onSubmit runs directly
        // and no prompt fragment is shown. The activity must then implement
        // PromptSummaryHelper.PromptCallback.
        if (params != null && group != null) {
            ((PromptSet)group).setShowAll(reprompt);
            if (!reprompt) {
                group.setLink(params);
                if (((PromptSet)group).getSize() == 0) {
                    ((PromptSummaryHelper.PromptCallback)activity).onSubmit(refresh);
                    return;
                }
            }
        }

        // The prompt fragment is created once and reused for later prompts.
        if (this.promptFragment == null) {
            promptFragment = new ControllerHostFragment();
        }

        promptFragment.setDisplayMode(promptIndex);
        promptFragment.setSource(group);

        androidx.fragment.app.FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();

        // Both branches replace the prompt container and differ only in the back stack name,
        // reprompt or prompt, so pressing back pops the prompt.
        if (reprompt) {
            tx.replace(R.id.promptContainer, promptFragment);
            tx.addToBackStack("reprompt");
        } else {
            tx.replace(R.id.promptContainer, promptFragment);
            tx.addToBackStack("prompt");
        }

        tx.commit();
    }

    public void setDefaultId(String defaultId) {
        this.defaultId = defaultId;
    }

    public Commander getController() {
        return controller;
    }

    public void setPageIndex(String pageId) {
        pageIndex = pageId;
    }

    public String getDocumentId() {
        // Refreshes the stored id from a loaded document; after unloading, the id captured at that
        // time is returned.
        if (document != null) {
            documentId = document.getDocumentId();
        }
        return documentId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public NodeProperties.PageOrientation getDocumentCallback() {

        // With a document, the page is looked up fresh by key without touching the cache. Without
        // one, the last cached page answers, and null comes back when neither yields a page.
        if (document != null) {
            DocumentPage root = document.getPageInfo();
            if (root != null) {
                PageNode current = root.getNodeByKey(document.getKeyName());
                if (current != null) {
                    return current.getOrientation();
                }
            }
        } else if (currentPage != null) {
            return currentPage.getOrientation();
        }

        return null;
    }

    public void setRootView(boolean rootView) {
        this.rootView = rootView;
    }

    public NodeProperties.PageOrientation getCallback() {
        return callback;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public NodeProperties getDocument() {
        return document;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public String getDefaultId() {
        return defaultId;
    }

    public void setUseNewStyle(boolean useNewStyle) {
        this.useNewStyle = useNewStyle;
    }

    public String getPageIndex() {
        return pageIndex;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public String getViewId() {
        return viewId;
    }

    public void setContentDirty(boolean contentDirty) {
        this.contentDirty = contentDirty;
    }

    public String getEffectiveViewId() {
        String viewId = getViewId();
        // A null or empty view id falls back to the default id, which setDocumentId also fills.
        if (TextUtils.isEmpty(viewId)) {
            viewId = getDefaultId();
        }
        return viewId;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public ReportLink getRequestParams() {
        return requestParams;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    // Execution state that DocumentViewerActivity keeps per document.
    public boolean repromptPending = false;
    private String pendingDocument;
    private String messageId;
    private Project session;
    private String offlineTimestamp;
    private int showPrompts;
    private boolean hasPrompts = false;
    private boolean stacked = false;
    private boolean subsequent = false;
    private boolean subsequentAction = false;
    private boolean transactionPending = false;
    private int executionStatus;
    private boolean multiPage = false;
    private boolean hasRows = false;
    private float linkX;
    private float linkY;
    private boolean rotating = false;
    private boolean fullScreen = false;
    private boolean closeButtonEnabled = false;
    private boolean personalAnswer = false;
    private boolean privilegeCheck = false;
    private boolean orientationFixed = false;
    /**
     * Actions waiting for flushQueuedActions, run in insertion order.
     */
    private final java.util.ArrayList<Runnable> queuedActions = new java.util.ArrayList<>();

    public String getPendingDocument() {
        return pendingDocument;
    }

    public void setPendingDocument(String pendingDocument) {
        this.pendingDocument = pendingDocument;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setDocumentId(String documentId) {
        // Sets defaultId as well, so getEffectiveViewId falls back to this id when no view id is
        // set.
        this.documentId = documentId;
        this.defaultId = documentId;
    }

    /**
     * The title when one is set, otherwise the report name.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(title) ? reportName : title;
    }

    public Project getSession() {
        return session;
    }

    public void setSession(Project session) {
        this.session = session;
    }

    public String getOfflineTimestamp() {
        return offlineTimestamp;
    }

    public void setOfflineTimestamp(String offlineTimestamp) {
        this.offlineTimestamp = offlineTimestamp;
    }

    public int getShowPrompts() {
        return showPrompts;
    }

    public void setShowPrompts(int showPrompts) {
        this.showPrompts = showPrompts;
    }

    public boolean hasPrompts() {
        return hasPrompts;
    }

    public void setHasPrompts(boolean hasPrompts) {
        this.hasPrompts = hasPrompts;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * Writes allowEdit, the same field that setAllowEdit sets.
     */
    public void setReport(boolean report) {
        this.allowEdit = report;
    }

    /**
     * Stores the subscription in reportJson, so getReportJson returns it.
     */
    public void setSubscription(JSONObject subscription) {
        this.reportJson = subscription;
    }

    /**
     * Writes the locked flag that isLocked reads.
     */
    public void setFromSubscription(boolean fromSubscription) {
        this.locked = fromSubscription;
    }

    public void setSubsequent(boolean subsequent) {
        this.subsequent = subsequent;
    }

    public void setSubsequentAction(boolean subsequentAction) {
        this.subsequentAction = subsequentAction;
    }

    public void setTransactionPending(boolean transactionPending) {
        this.transactionPending = transactionPending;
    }

    public boolean isTransactionPending() {
        return transactionPending;
    }

    public void setExecutionStatus(int executionStatus) {
        this.executionStatus = executionStatus;
    }

    // Where the link that opened this document was tapped.
    public void setLinkPosition(float x, float y) {
        this.linkX = x;
        this.linkY = y;
    }

    public void setHasRows(boolean hasRows) {
        this.hasRows = hasRows;
    }

    public void setMultiPage(boolean multiPage) {
        this.multiPage = multiPage;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    public void setCloseButtonEnabled(boolean closeButtonEnabled) {
        this.closeButtonEnabled = closeButtonEnabled;
    }

    /**
     * The navigator is the page-by of the layout shown: offered when that layout's data holds
     * page-by units.
     */
    public boolean hasNavigator() {
        // There is no navigator when there is no document, no data, or no section named by the
        // document's key.
        SectionNode layout = document == null || document.getData() == null ? null
                : document.getData().getSectionByName(document.getKeyName());
        return layout != null && layout.getView() != null && layout.getView().getViewCount() > 0;
    }

    public boolean isPersonalAnswer() {
        return personalAnswer;
    }

    public boolean needsPrivilegeCheck() {
        return privilegeCheck;
    }

    public boolean isOrientationFixed() {
        return orientationFixed;
    }

    public boolean isRefreshPending() {
        return pendingRefresh;
    }

    /**
     * Ready to be shown once a document is loaded.
     */
    public boolean isReady() {
        return document != null;
    }

    public int getQueuedActionCount() {
        return queuedActions.size();
    }

    public void flushQueuedActions() {
        // The list is copied and cleared before any action runs, so the loop iterates a snapshot
        // and the list is already empty when the first action starts.
        java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>(queuedActions);
        queuedActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public void invalidateLayout() {
        if (contentView != null) {
            contentView.requestLayout();
        }
    }

    public void resetViews() {
        if (contentView != null) {
            ((ViewGroup)contentView).removeAllViews();
        }
    }

    public void beforeRender() {
        // Paired with onRenderComplete; isInProgress reports true between the two calls.
        inProgress = true;
    }

    public void onRenderComplete() {
        inProgress = false;
        // Completion also marks the fragment as having content, which hasLayoutInfo and
        // canShowPrompt rely on.
        hasContent = true;
    }
}
