/*
 * Performs an undo, redo, discard, submit or recalculate action on a document, chosen by the
 * transaction state text node held as the grid node's style. execute sends the transaction with a
 * viewer callback, and prepare then reads the response stored in params. On failure, prepare
 * handles rejection and required-field errors. On success, it takes the offline path or runs the
 * subsequent action encoded in the action flags. logStart, logEnd and handleSubsequentAction share
 * analytics stages, and the restoring and no-render states set by the subsequent action make
 * logEnd skip its output.
 */
package app.task2;

import com.ralrerix.android.R;

import android.widget.Toast;

import app.core.GridNode;
import app.core.TextNode;
import app.auth.ReportFragment;
import app.config.ClientInfo;
import app.logging.AnalyticsTracer;
import app.logging.AppLog;
import toast.ToastMaker;
import action.OfflineTransactionQueue;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputController;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.GridGraphViewerController;
import com.ralrerix.android.ui.controller.SectionPageController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionAction)
public class SubmitTransactionAction extends Manipulation {

    /**
     * Set when a failed response carries target keys; onPrepareOptions then adds the
     * showRequiredFailed option.
     */
    private boolean hasRequiredFailed;
    /**
     * Grid node whose style is the transaction state text node read by the getters below. Its
     * definition's document id and its key are also sent when a submit is tracked.
     */
    private GridNode manipulation;

    public SubmitTransactionAction(GridNode manipulation, HashMap<String, Object> options, ViewController controller, Runnable callback) {
        super(ManipulationType.ManipulationTransactionAction, options, controller, callback);
        this.manipulation = manipulation;
    }

    /**
     * Records a "Submit Action" tracking event for this document and node key, but only when a
     * controller is attached.
     */
    private void logSubmitAction() {
        if (getController() != null) {
            getController();
            Commander.addTrackData(this.manipulation.getDefinition().getDocumentId(), this.manipulation.getKey(), "Transaction", null, "Submit Action", 1L, true);
        }
    }

    /**
     * Called from prepare only after the base preparation failed, and branches on the response
     * code. One code shows a rejection toast, a second highlights the rows that failed the
     * required-field check, and any other code treats tks as failed keys. A null response does
     * nothing.
     */
    private void handleSubmitResponse(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            List<String> failedKeys = null;
            final DocumentViewerActivity activity = getActivity();
            int errorCode = jsonResponse.optInt("code");
            if (errorCode == -2147212060) {
                // Hiding the overlay and showing the toast touch views, so they are posted to the
                // UI thread; logEnd below runs without waiting for them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Commander.hideOverlay(activity);
                        ToastMaker.fromResource(getMstrApplication(), R.string.submitRejectedMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                logEnd();
            } else if (errorCode == -2147212061) {
                // Rows that failed the required-field check, grouped by target key
                JSONArray frsArray = jsonResponse.optJSONArray("frs");
                // Example: frs = [{tk: "A", rows: [{row: 2}, {row: 5}]}] gives rowIdxList [2, 5],
                // applied to every controller registered under key A.
                for (int i = 0; i < frsArray.length(); i++) {
                    JSONObject element = frsArray.optJSONObject(i);
                    String tk = element.optString("tk");
                    JSONArray rows = element.optJSONArray("rows");
                    List<Integer> rowIdxList = new ArrayList();
                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject row = rows.optJSONObject(j);
                        rowIdxList.add(row.optInt("row"));
                    }
                    HashMap args = new HashMap();
                    args.put("requiredFailedRows", rowIdxList);
                    // Visualizations highlight the rows in their legacy grid panel when both the
                    // delegate and the panel exist. Section pages instead activate every data
                    // input control and do not use the row list.
                    for (ViewController controller : getController().getControllersByKey(tk)) {
                        if (controller instanceof VisualizationController) {
                            GridController gridController;
                            GridGraphViewerController layout = ((VisualizationController) controller).getLegacyDelegate();
                            if (layout == null) {
                                gridController = null;
                            } else {
                                gridController = layout.getGridPanel();
                            }
                            if (gridController != null) {
                                gridController.highlightRows(rowIdxList);
                            }
                        } else if (controller instanceof SectionPageController) {
                            for (DataInputController dataInputController : ((SectionPageController) controller).getPageControls()) {
                                dataInputController.setActive(true);
                            }
                        }
                    }
                }
                logEnd();
            } else {
                String tks = jsonResponse.optString("tks");
                if (tks != null) {
                    // Keys are separated by the record separator character
                    failedKeys = Arrays.asList(tks.split("\u001e"));
                }
                // Shows the response message and adds the failed keys as pending; unlike the other
                // two branches, this one does not call logEnd.
                if (failedKeys != null) {
                    this.hasRequiredFailed = true;
                    getActivity().showErrorDialogText(jsonResponse.optString("message"));
                    addPendingKeys(failedKeys);
                }
            }
        }
    }

    /**
     * Runs when a successful response has offln set. It tells the user the transaction was kept
     * locally, then reloads the offline queue from the server.
     */
    private void handleOfflineSubmit() {
        ToastMaker.fromResource(getMstrApplication(), R.string.offlineSubmitMessage, Toast.LENGTH_SHORT).show();
        reloadUserSettings();
        AppLog.info("Device is offline, transaction is stored locally and will be submitted when connectivity is resumed");
    }

    /**
     * Runs after a successful online submit and interprets the action flags bit by bit. A refresh
     * counts as pending when the transaction type is 8 and flag 8 is clear. Example: type 2 with
     * flags 1 shows the success toast, sets continuing to false, skips flags 8 and 16, then ends
     * logging and returns.
     */
    private void handleSubsequentAction() {
        DocumentViewerActivity documentViewerActivity = getActivity();
        ReportFragment reportFragment = getDocumentSession();
        MstrApplication application = getMstrApplication();
        int transactionType = getTransactionType();
        int transactionFlags = getActionFlags();
        boolean hasSubsequentRefresh = false;
        if (transactionType == 8 && (transactionFlags & 8) != 8) {
            hasSubsequentRefresh = true;
        }
        AppLog.info(String.format("[Submit to Server] finishes, [Subsequent Action] starts, action type: %d, needRefresh: \"%s\"", new Object[]{Integer.valueOf(transactionFlags), hasSubsequentRefresh ? "true" : "false"}));
        // Flag 1 shows the state's own message, or the default success text when that message is
        // empty.
        if ((transactionFlags & 1) == 1) {
            if (getTransactionState().getMessage().isEmpty()) {
                ToastMaker.fromResource(documentViewerActivity, R.string.submitSuccessMessage, Toast.LENGTH_SHORT).show();
            } else {
                ToastMaker.fromText(documentViewerActivity, getTransactionState().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // With this bit set, the project's live caches are removed, using the cache info list the
        // transport holds for the session's project id.
        if ((transactionFlags & 536870912) == 536870912) {
            String key = documentViewerActivity.getSession().getProjectId();
            Map<String, ClientInfo> clientInfoMap = application.getHttpTransport().getCacheInfoList(key);
            application.getHttpTransport().removeLiveCaches(key, clientInfoMap.values());
        }
        boolean needProcessRequiredFailed = false;
        // With no pending refresh and no flag 4, the manipulation stops continuing. Logging then
        // ends below unless flag 8 or 16 is also set.
        if (!(hasSubsequentRefresh || (transactionFlags & 4) == 4)) {
            setContinuing(false);
            needProcessRequiredFailed = true;
        }
        // Flag 8 re-executes the whole document and marks restoring, which keeps logEnd silent and
        // cancels the early end.
        if ((transactionFlags & 8) == 8) {
            Commander.hideOverlay(documentViewerActivity);
            documentViewerActivity.executeDocumentWithParams(reportFragment, ImmutableMap.of("link_drill", Boolean.FALSE, "manipulation_type", getLogTag(), "track_item_name", "Subsequent Action"));
            setRestoring(true);
            needProcessRequiredFailed = false;
        }
        if ((transactionFlags & 16) == 16) {
            // Flag 16 runs a subsequent action on the activity. Bit 268435456 selects a
            // selection-status clear, bit 1073741824 selects a data refresh, and the state's text
            // value and height are passed along. No-render is then set.
            boolean needSelectionStatusClear = (0x10000000 & transactionFlags) == 268435456;
            boolean needDataRefresh = (0x40000000 & transactionFlags) == 1073741824;
            Commander.hideOverlay(documentViewerActivity);
            documentViewerActivity.executeSubsequentAction(needSelectionStatusClear, needDataRefresh, getTransactionState().getTextValue(), getTransactionState().getTextHeight());
            setNoRender(true);
        } else if (needProcessRequiredFailed) {
            logEnd();
            return;
        }
        // While the document reloads or nothing renders, logEnd skips its stages. So the submit
        // stage is closed here and a Subsequent Action stage is opened instead.
        if (isRestoring() || isNoRender()) {
            AnalyticsTracer.endStage(getLogTag(), "Submit to Backend or Server");
            AnalyticsTracer.beginStage(getLogTag(), "Subsequent Action");
        }
    }

    private boolean hasSubsequentAction() {
        // Used only in the logEnd message, which adds "No subsequent action" when the action
        // failed or the application is not online-accessible.
        return !isFailed() && MstrApplication.getInstance().isOnlineAccessible();
    }

    /**
     * Fetches the offline transaction queue from the server. A successful non-empty response
     * reloads the shared queue and refreshes the options menu, while a JSON parse error or a
     * failed send is reported as an error through the activity.
     */
    private void reloadUserSettings() {
        try {
            ServerRequests.getOfflineTransaction(getMstrApplication(), new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    if (success && response.length() > 0) {
                        OfflineTransactionQueue offlineTransactions = OfflineTransactionQueue.getInstance();
                        try {
                            offlineTransactions.loadFromJson(new JSONObject(response));
                            getActivity().invalidateOptionsMenu();
                        } catch (JSONException e) {
                            DocumentViewerActivity actualActivity = getActivity();
                            actualActivity.handleError(actualActivity.getString(R.string.responseParseErrorMessage), false);
                            AppLog.ignore(e);
                        }
                    }
                }
            });
        } catch (ServiceException e) {
            getActivity().handleError(e.getMessage(), false);
            AppLog.ignore(e);
        }
    }

    @Override
    public void logEnd() {
        // Skipped while restoring or not rendering, so the trace stays open for the Subsequent
        // Action stage started in handleSubsequentAction.
        if (!isNoRender() && !isRestoring()) {
            String tag = getLogTag();
            String documentName = getDocumentName();
            boolean success = !isFailed();
            AppLog.info(String.format("[%s] ends, document name: \"%s\", success: \"%s\"", new Object[]{tag, documentName, success ? "true" : "false"}) + (hasSubsequentAction() ? "" : ", No subsequent action"));
            AnalyticsTracer.endStage(tag, "Submit to Backend or Server");
            AnalyticsTracer.end(tag);
        }
    }

    @Override
    public void logStart() {
        // Opens the trace for this tag and its first stage, "Submit to Backend or Server", which
        // logEnd or handleSubsequentAction closes later.
        String tag = getLogTag();
        String documentName = getDocumentName();
        AppLog.info(String.format("[%s] starts, document name: \"%s\"", new Object[]{tag, documentName}) + ", action: " + getActionLabel());
        AnalyticsTracer.begin(tag, String.format("document name: \"%s\"", new Object[]{documentName}));
        AnalyticsTracer.beginStage(tag, "Submit to Backend or Server");
    }

    @Override
    public void prepare() {
        // params holds the server response. offln marks a transaction stored locally instead of
        // submitted, and a null response on success does nothing.
        super.prepare();
        if (!isFailed()) {
            JSONObject jsonResponse = this.params;
            if (jsonResponse != null) {
                if (jsonResponse.optBoolean("offln")) {
                    handleOfflineSubmit();
                } else {
                    handleSubsequentAction();
                }
            }
        } else {
            handleSubmitResponse(this.params);
        }
    }

    @Override
    public void onPrepareOptions(HashMap<String, Object> options) {
        super.onPrepareOptions(options);
        // The option is added with a null value, so only the presence of the key is set.
        if (this.hasRequiredFailed) {
            options.put("showRequiredFailed", null);
        }
    }

    @Override
    public void execute() {
        super.execute();
        // A request is sent only when the state's text length is 4; otherwise no request is made
        // and no request id is stored. A submit (type 8) is tracked before sending.
        TextNode textNode = getTransactionState();
        DocumentViewerActivity.ManipulationCallback manipulationCallback = createViewerContext();
        try {
            if (textNode.getTextLength() == 4) {
                if (textNode.getManipulationType() == 8) {
                    logSubmitAction();
                }
                // The server's message of the document; for a transaction opened from the offline
                // queue, its timestamp there and whether it was pending (or failed).
                ReportFragment session = getDocumentSession();
                String requestId = ServerRequests.docTransaction(session.getMessageId(), session.isTransactionPending(), session.getOfflineTimestamp(), getMstrApplication(), textNode.getTextLabel(), textNode.getManipulationType(), getActivity().getSession(), manipulationCallback);
                getActivity().setPendingRequestId(requestId);
            }
        } catch (ServiceException e) {
            getActivity().handleError(e.getMessage(), false);
        }
    }

    /**
     * Maps the transaction type to the label written by logStart; any unlisted type gives an empty
     * label.
     */
    public String getActionLabel() {
        switch (getTransactionState().getManipulationType()) {
            case 1:
                return "Undo";
            case 2:
                return "Redo";
            case 4:
                return "Discard";
            case 8:
                return "Submit";
            case 16:
                return "Recalculate";
            default:
                return "";
        }
    }

    @Override
    public Commander.DisableType getDisableType() {
        return Commander.DisableType.EnumDisableTypeSubmitTransaction;
    }

    /**
     * The transaction type, the state and the flags are all read from the same text node: the
     * definition of the selector that submits (as its controller reads it).
     */
    public int getTransactionType() {
        return ((TextNode) this.manipulation.getStyle()).getManipulationType();
    }

    public TextNode getTransactionState() {
        return (TextNode) this.manipulation.getStyle();
    }

    /**
     * The action flags are the state node's text index; handleSubsequentAction and its log line
     * read them.
     */
    public int getActionFlags() {
        return ((TextNode) this.manipulation.getStyle()).getTextIndex();
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.TransactionAction.getName();
    }
}
