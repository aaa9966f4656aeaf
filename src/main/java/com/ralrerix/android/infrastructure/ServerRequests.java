/*
 * Builds server task requests as parameter maps and sends them through the application's HTTP
 * transport, returning a request id that callers can later match or cancel. Each public builder
 * fills a map with a taskId and its task fields, then passes it to sendRequest. sendRequest logs
 * in first only when a project is given and the app is online, and it adds a default document key
 * for tasks outside the exempt set before calling dispatchRequest. dispatchRequest fills in the
 * host URL, server and project, wraps the map as JSON and hands it to the transport together with
 * a ResponseHandler. That handler forwards progress and replies to the caller's callback. For
 * failed incremental replies carrying certain session codes, it instead drops the session and
 * resends the same map after a new login.
 */
package com.ralrerix.android.infrastructure;

import app.config2.Project;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.config2.SourceConfig;
import app.core.InfoWindowSettings;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.TextNode;
import app.core.TitledElement;
import app.data.ConfigIdComparer;
import app.data.UriHelper;
import app.logging.AppLog;
import app.prompt.ItemGroup;
import app.report.ActionItem;
import app.report.ReportLink;
import app.report.TrackingInfo;
import app.routing.DeviceUtils;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.ImmutableSet;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.PreloadResult;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.ui.view.widget.MediaFileHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one static request counter. Many builders catch every Exception
 * and rethrow a ServiceException built from its message alone, so the original exception type and
 * stack are not passed on. Cache and content queries further down skip the request path and call
 * the transport directly.
 */
public class ServerRequests {

	// tasks that are sent without a default document key
	private static final Set<String> taskIds = ImmutableSet.of( "getPrivileges", "getOfflineTransaction", "preloadSubscription", "preloadReport",
			"folderBrowse", "getSubscriptions", "submitOfflineTransaction", "getProjectSettings", "mobileLogin", "usherLogin"
			);

	/**
	 * Asks for graph or report data to be drawn onto the given SurfaceTexture, using the report
	 * task when isReport is set. No project is passed, so there is no login and, with incremental
	 * false, no session retry. vc must be a VisualizationController; otherwise the cast throws and
	 * surfaces as ServiceException.
	 */
	public static String renderGraphToSurface(DocumentViewerActivity activity, MstrApplication mstrapp, String type,
			TitledElement e, int objectID, boolean isReport, ViewController vc, boolean isAnimationEnable,
			boolean isDataChanged, SurfaceTexture surface, ResponseCallback cb) throws ServiceException {
		try {
			String taskname = "renderGraphData";
			if(isReport){
				taskname = "renderReportData";
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", type);
			params.put("taskId", taskname);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey", e.getElementText());
			params.put("sliceID", objectID);
			params.put("isAnimationEnable", isAnimationEnable);
			params.put("isDataChanged", isDataChanged);
			// The size is read from the legacy delegate's secondary rect and cast from float to
			// int, so 320.7 by 240.2 becomes 320 by 240. Reports send it as
			// availableWidth/availableHeight, graphs as width/height.
			RectF cgRect = ((VisualizationController)vc).getLegacyDelegate().getSecondaryRect();
						
			if (isReport){
				int h = (int) cgRect.height();
				int w = (int) cgRect.width();
				params.put("availableHeight",h);
				params.put("availableWidth",w);
			} else {
				int w = (int) cgRect.width();
				int h = (int) cgRect.height();
				params.put("width",w);
				params.put("height",h);
			}
			// The Surface is stored under the surface key because dispatchRequest reads exactly
			// that key and passes the object to the transport along with the request.
			Surface s = new Surface(surface);
	        params.put("surface", s);
			return sendRequest(mstrapp, taskname, params, null, false, cb);
		} catch (Exception e1) {
			throw new ServiceException(e1.getMessage());
		}
		
	}
	
    /**
     * Requests the document definition for the given page key. Because the key is sent as
     * currentDocument, no default document key is added. The orientation code and available size
     * come from the activity, so activity must be non-null. With a project passed, sendRequest
     * logs in first when online, and the incremental flag lets ResponseHandler retry on session
     * codes.
     */
    public static String getDocumentJSON(DocumentViewerActivity activity, MstrApplication mstrApp, String page, Project project, ResponseCallback handler)
            throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String docJSON = page;
            params.put("currentDocument", docJSON);

            /*
             * documents need these 2 parameters to describe how the document
             * should be executed.
             */
            params.put("executionOrientation", activity.getDocumentOrientation().getCode());
            params.put("availableHeight", DeviceUtils.getAvailableHeight(activity));

            params.put("availableWidth", DeviceUtils.getAvailableWidth(activity));
            params.put("useTerseElementId", 1);

            String taskId = "getDocumentJSON";
            params.put("taskId", taskId);
            
            // Asks for the layout only; isIncludeData false keeps data out of this reply.
            params.put("isIncludeData", false);
            params.put("styleName", "RWDocumentMobileStyle");
            return sendRequest(mstrApp, taskId, params, project, true, handler);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Runs a document by message id with the orientation and size supplied by the caller. A null
     * project falls back to the app's server state, and the resolved project is always passed on,
     * so a login precedes the request when online. A null server state would throw when the
     * project id is read and surface as ServiceException. docRefresh calls this to follow up a
     * refresh that asks for a binary download.
     */
    public static String executeRWDocument(Project project, MstrApplication mstrApp, int orientation, int availableWidth,
            int availableHeight, String messageId, boolean csp, String currentDocument, String pendingDocument,
            ResponseCallback callback) throws ServiceException {
        try {
            if (project == null) {
                project = mstrApp.getServerState();
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", messageId);
            params.put("executionOrientation", orientation);
            params.put("availableHeight", availableHeight);
            params.put("availableWidth", availableWidth);
            params.put("useTerseElementId", 1);
            params.put("taskId", "androidRWExecute");
            params.put("isIncludeData", false);
            params.put("styleName", "RWDocumentMobileStyle");
            params.put("projectID", project.getProjectId());
            params.put("server", project.getServerName());
            params.put("enableIncremental", true);
            // Setting both document keys explicitly stops addDefaultDocument from adding its own.
            params.put("pendingDocument", pendingDocument);
            params.put("currentDocument", currentDocument);
            params.put("csp", csp);
            return sendRequest(mstrApp, "androidRWExecute", params, project, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Fetches project settings. The service URL is built here and stored as hostUrl, so
     * dispatchRequest keeps it instead of deriving one. getProjectSettings is in the exempt task
     * set, so no default document key is added. Only JSONException is turned into
     * ServiceException; any other runtime exception, such as one from a null project, propagates
     * unchanged.
     */
    public static String getProjectSettings(MstrApplication mstrApp, Project project, boolean checkCache, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String taskId = "getProjectSettings";
            params.put("taskId", taskId);
            params.put("hostUrl", project.getServerConfig().buildServiceUrl(false));
            params.put("projectID", project.getProjectId());
            params.put("checkCache", checkCache);

            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Executes a report or document by id and picks the task from objectType. Type 3 uses
     * reportExecute with reportID and a fixed style; any other value uses RWExecute with objectID.
     * The id is also sent as dssId and did. A null project falls back to the app's server state,
     * so the request logs in first whenever the app is online.
     */
    public static String executeObject(Project project, String objectId, int objectType, boolean forceExecute,
            NodeProperties props, boolean linkAnswers, boolean isLinkDrill, ResponseCallback callback)
            throws ServiceException {
        try {
            MstrApplication mstrApp = MstrApplication.getInstance();
            Project targetProject = project == null ? mstrApp.getServerState() : project;
            String taskId;
            if (objectType == 3) {
                taskId = "reportExecute";
            } else {
                taskId = "RWExecute";
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskId);
            if (objectType == 3) {
                params.put("reportID", objectId);
                params.put("styleName", "AndroidTabletMessageResultStyle");
            } else {
                params.put("objectID", objectId);
            }
            params.put("dssId", objectId);
            params.put("did", objectId);
            params.put("objType", objectType);
            params.put("forceExec", forceExecute);
            params.put("isLinkDrill", isLinkDrill);
            // A forced execution also sends doNotUpdateCaches and freshExec; without forceExecute
            // neither key is present.
            if (forceExecute) {
                params.put("doNotUpdateCaches", true);
                params.put("freshExec", true);
            }
            // linkAnswers is sent as an empty marker value. Answer XML is added only when props,
            // its cell style and that style's answers are all present; otherwise just the marker
            // goes out.
            if (linkAnswers) {
                params.put("linkAnswers", "");
                if (props != null && props.getCellStyle() != null && props.getCellStyle().hasAnswers()) {
                    params.put("promptsAnswerXML", props.getCellStyle().getAnswerXML());
                }
            }
            params.put("projectID", targetProject.getProjectId());
            params.put("server", targetProject.getServerName());
            return sendRequest(mstrApp, taskId, params, targetProject, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Chooses the task as executeObject does, but from an ExecuteParams bundle. Keys are written
     * in an order where later steps win: fixed fields, then whatever the ReportLink adds, then
     * prompt answers, then project and server. currentDocument is always set from the bundle, so
     * no default document key is added. Login uses params.project even when server and projectID
     * come from a subscription.
     */
    public static String executeDocument(ExecuteParams params) throws ServiceException {
        try {
            MstrApplication mstrApp = MstrApplication.getInstance();
            String taskId = null;
            if (params.isReport) {
                taskId = "reportExecute";
            } else {
                taskId = "RWExecute";
            }

            HashMap<String, Object> jsonParams = new HashMap<String, Object>();

            jsonParams.put("dssId", params.objectId);

            jsonParams.put("ttl", "n");

            // A non-empty subtype from the document is used. Otherwise a fixed value per kind is
            // sent: 768 for reports, 14081 for anything else. getSubtype must not return null when
            // document is set, because equals is called on it.
            if (params.document != null && !params.document.getSubtype().equals("")) {
                jsonParams.put("st", params.document.getSubtype());
            } else {
                jsonParams.put("st", params.isReport ? 768 : 14081);
            }
            jsonParams.put("isLinkDrill", params.isLinkDrill);
            jsonParams.put("isRefresh", params.isRefresh);
            jsonParams.put("did", params.objectId);
            jsonParams.put("taskId", taskId);

            if (params.isReport) {
                jsonParams.put("reportID", params.objectId);
                jsonParams.put("styleName", "AndroidTabletMessageResultStyle");
            } else {
                jsonParams.put("objectID", params.objectId);
            }

            // The document's prompt request id is sent as srcAnswerXML whenever it is non-null.
            if (params.document != null && params.document.getPromptRequestId() != null) {
                jsonParams.put("srcAnswerXML", params.document.getPromptRequestId());
            }

            // Runs after the fixed keys, so the document can add or replace them. It also runs
            // before the prompt step, so answered prompts can still remove a linkAnswers key added
            // here.
            if (params.document != null) {
                params.document.putRequestParams(jsonParams);
            }
            
            // Answers from promptState win over link answers. The answer XML is added and any
            // linkAnswers entry, including one from the document, is removed.
            if (params.promptState != null && params.promptState.getCellStyle() != null && params.promptState.getCellStyle().hasAnswers()) {
                jsonParams.put("promptsAnswerXML", params.promptState.getCellStyle().getAnswerXML());
                // answered prompts replace the link answers
                jsonParams.remove("linkAnswers");
            }

            // For a subscription, sub_id, unread, n, t and projectID are copied with optString,
            // which yields an empty string for any missing field. The project is then looked up by
            // that id; a null lookup result would throw on getServerName and surface as
            // ServiceException.
            if (params.subscription != null) {
                jsonParams.put("sub_id", params.subscription.optString("sub_id"));
                jsonParams.put("unread", params.subscription.optString("unread"));
                jsonParams.put("n", params.subscription.optString("n"));
                jsonParams.put("t", params.subscription.optString("t"));
                String projectId = params.subscription.optString("projectID");
                jsonParams.put("projectID", projectId);
                Project project = mstrApp.getConfigObject().findItem(projectId);
                jsonParams.put("server", project.getServerName());
                jsonParams.put("isSubscription", params.isSubscription);
            } else {
                // Without a subscription, params.project must be set, because its id and server
                // name are read here.
                jsonParams.put("projectID", params.project.getProjectId());
                jsonParams.put("server", params.project.getServerName());
            }

            // selectorKeys is sent only for link drills, and only when present.
            if (params.isLinkDrill && params.selectorKeys != null) {
                jsonParams.put("selectorKeys", params.selectorKeys);
            }

            jsonParams.put("csp", params.csp);
            jsonParams.put("currentDocument", params.currentDocument);

            return sendRequest(mstrApp, taskId, jsonParams, params.project, true, params.callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Mutable bundle of inputs for executeDocument; callers set only the fields they need. project
     * is required unless subscription is set. objectId is sent under several keys. currentDocument
     * defaults to "0" and is always sent. isSubscription is read only when subscription is
     * non-null.
     */
    public static class ExecuteParams {
        public Project project = null;
        public NodeProperties promptState = null;
        public JSONObject subscription = null;
        public ReportLink document = null;
        public ResponseCallback callback = null;
        public String objectId = null;
        public String selectorKeys = null;
        public boolean isReport = false;
        public boolean isLinkDrill = false;
        public boolean isRefresh = false;
        public boolean csp = false;
        public String currentDocument = "0";
        public boolean isSubscription = false;
    }

    /**
     * Refreshes the current document, optionally with new prompt answers, and wraps the caller's
     * callback in one that inspects the reply. isNewPrompt is sent as fresh and loadMessageID as
     * refreshMessageId. docRefresh is among the tasks ResponseHandler forwards on its first
     * session code, so that error reaches this wrapper instead of causing a new login.
     */
    public static String docRefresh(final DocumentViewerActivity activity, NodeProperties props, Project project,
            MstrApplication mstrApp, boolean isNewPrompt, boolean loadMessageID, final String currentDocument, final ResponseCallback finalCallback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("fresh", isNewPrompt);
            params.put("taskId", "docRefresh");
            params.put("refreshMessageId", loadMessageID);

            if (props != null && props.getCellStyle() != null && props.getCellStyle().hasAnswers()) {
                params.put("promptsAnswerXML", props.getCellStyle().getAnswerXML());
            }

            final boolean refreshMessageId = loadMessageID;
            final Project finalProject = project;
            final MstrApplication finalApp = mstrApp;
            ResponseCallback callback = new ResponseCallback() {

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void returnResponse(String json, boolean success) {
                    try {
                        JSONObject object = new JSONObject(json);

                        // A missing downloadBinary flag counts as false.
                        boolean downloadBinary = object.optBoolean("downloadBinary", false);

                        // A successful reply asking for a binary download is not passed on.
                        // Instead, androidRWExecute runs the returned message id with the
                        // activity's current orientation and size, csp false and pendingDocument
                        // "0", and its reply goes to finalCallback.
                        if (success && downloadBinary) {
                            String messageId = object.optString("id");
                            executeRWDocument(finalProject, finalApp, activity.getDocumentOrientation().getCode(),
                                    DeviceUtils.getAvailableWidth(activity), DeviceUtils.getAvailableHeight(activity), messageId, false,
                                    currentDocument, "0", finalCallback);
                        } else {
                            if (finalCallback != null) {
                                // the failed response is only passed on when the message id is to be refreshed
                                String sendResponse = (success || !refreshMessageId) ? "{}" : json;
                                finalCallback.returnResponse(sendResponse, success);
                            }
                        }
                    } catch (Exception e) {
                        // Unparsable or null reply text, and a ServiceException from the follow-up
                        // execute, all end here and reach finalCallback as an error reply carrying
                        // the exception text.
                        String error = e.toString();
                        if (finalCallback != null) {
                            sendErrorResponse(finalCallback, error);
                        }

                    }

                }
            };
            return sendRequest(mstrApp, "docRefresh", params, project, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Asks whether a graph's background is transparent, using the report or document variant of
     * the task. No project is passed, so the request skips login, is not incremental and gets no
     * session retry. The task is not in the exempt set, so the default document key is added.
     */
    public static String checkBackgroundTransparent(DocumentViewerActivity activity, MstrApplication mstrApp, String messageId,
            TitledElement graphNode, int sliceId, boolean isReport, ResponseCallback handler) throws ServiceException {
        try {
        	String taskName = "checkRWGraphBackgroundTransparent";
            if(isReport){
            	taskName = "checkReportBackgroundTransparent";
            	
            }
            
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", messageId);
            params.put("taskId", taskName);
            params.put("taskEnv", "xhr");
            params.put("imgType", 4);
            params.put("nodeKey", graphNode.getElementText());
            params.put("sliceID", sliceId);
            
            return sendRequest(mstrApp, taskName, params, null, false, handler);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Adds the previous page key as currentDocument when the caller set neither document key; a
     * request that names either key keeps its own values. sendRequestWithSession calls this for
     * every task outside the exempt set.
     */
    private static void addDefaultDocument(Map<String, Object> params) {
        if (!params.containsKey("pendingDocument") && !params.containsKey("currentDocument")) {
            params.put("currentDocument", PageHistory.getPreviousPageKey());
        }
    }

    /**
     * Builds an error reply of the form {"message": text}, quoting the text with JSONObject.quote
     * so quotes and control characters stay valid JSON. It then logs the reply and reports it as a
     * failure. With a null callback it only logs.
     */
    private static void sendErrorResponse(ResponseCallback callback, String errorMessage) {
        String error = "{\"message\":" + JSONObject.quote(errorMessage) + "}";

        AppLog.error(error);

        if (callback != null) {
            callback.returnResponse(error, false);
        }
    }

    /**
     * Sets both document keys from page history when the caller set neither. The current page
     * becomes pendingDocument and the previous page becomes currentDocument; when the two match,
     * pendingDocument is "0". Example: current B, previous A gives pending B, current A; both A
     * gives pending "0", current A. TextUtils.equals treats two nulls as equal, which also gives
     * "0". Once both keys exist, the later addDefaultDocument call does nothing.
     */
    private static void addDocumentParams(Map<String, Object> params) {
        if (!params.containsKey("pendingDocument") && !params.containsKey("currentDocument")) {
            String currentPage = PageHistory.getCurrentPageKey();
            String previousPage = PageHistory.getPreviousPageKey();

            String keyToUse = currentPage;
            if (TextUtils.equals(previousPage, currentPage))
                keyToUse = "0";

            params.put("pendingDocument", keyToUse);
            params.put("currentDocument", previousPage);
        }
    }

    /**
     * Changes group-by units for the node named by its format name; gbKeys is sent as changedUnit.
     * The incremental argument only sets the enableIncremental field. The transport-level
     * incremental flag is false, so session error codes are not retried.
     */
    public static String groupByElements(MstrApplication mstrApp, NodeProperties node, String groupBy, String gbKeys,
            boolean incremental, ResponseCallback callback) throws ServiceException {

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "groupbyElements";
            params.put("taskId", taskId);
            params.put("messageID", node.getFormatName());
            params.put("gbUnits", groupBy);
            params.put("changedUnit", gbKeys);
            params.put("enableIncremental", incremental);
            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Fetches the group-by rows from startIndex to endIndex for a node key, always with
     * enableIncremental true. The bounds are sent as given, without any checks.
     */
    public static String groupByIncrementalFetch(MstrApplication mstrApp, NodeProperties node, String nodeKey,
            int startIndex, int endIndex, String groupBy, String changedUnit, ResponseCallback callback)
            throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "groupbyIncrementalFetch";
            params.put("taskId", taskId);
            params.put("messageID", node.getFormatName());
            params.put("nodeKey", nodeKey);
            params.put("startIndex", startIndex);
            params.put("endIndex", endIndex);
            params.put("gbUnits", groupBy);
            params.put("changedUnit", changedUnit);
            params.put("enableIncremental", true);
            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * The groupBy string goes under gbUnits when changedUnit is true and under gbNodes otherwise,
     * never both. Data is excluded from the reply.
     */
    public static String changeDocGroupBy(DocumentViewerActivity activity, MstrApplication mstrApp, NodeProperties props,
            String groupBy, ResponseCallback callback, boolean changedUnit) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "changeDocGroupBy";
            params.put("taskId", taskId);
            params.put("messageID", props.getFormatName());
            if (changedUnit) {
                params.put("gbUnits", groupBy);
            } else {
                params.put("gbNodes", groupBy);
            }

            params.put("isIncludeData", false);
            params.put("enableIncremental", true);

            return sendRequest(mstrApp, taskId, params, null, false, callback);

        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Per-request record that ResponseHandler needs for a resend: the task, the parameter map, the
     * caller's callback, the incremental flag and the project. It holds the same map that
     * dispatchRequest filled, so a resend carries the requestID, hostUrl, server, projectID and
     * old sessionState already stored there.
     */
    private static class RequestState {

        private String taskId;
        private Map<String, Object> params;
        private ResponseCallback callback;
        private boolean incremental;
        private Project project;

        public RequestState(String taskId, Map<String, Object> params, ResponseCallback callback) {
            this.taskId = taskId;
            this.params = params;
            this.callback = callback;
        }

        public ResponseCallback getCallback() {
            return callback;
        }

        public Project getProject() {
            return project;
        }

        public boolean isIncremental() {
            return incremental;
        }

        public void setIncremental(boolean incremental) {
            this.incremental = incremental;
        }

        public void setProject(Project project) {
            this.project = project;
        }
    }

    /**
     * Callback given to the transport for each dispatched request. It passes progress and replies
     * through to the caller's callback. The exception is a failed incremental reply with one of
     * three session codes, which it either forwards or answers with a new login and a resend.
     */
    public static class ResponseHandler implements ResponseCallback {

        private RequestState request;
        private MstrApplication application;
        /**
         * True only from the moment this handler decides to log in again until it receives its
         * next reply.
         */
        private boolean reauthenticating = false;

        ResponseHandler(MstrApplication app, RequestState request) {
            this.application = app;
            this.request = request;
        }

        /**
         * Lists the tasks whose first session code is forwarded instead of triggering a new login.
         * The two drill names match ignoring case; the other three must match exactly, so
         * "griddrill" qualifies but "DocRefresh" does not.
         */
        private boolean isDrillOrBrowseTask(String taskId) {
            return "GridDrill".equalsIgnoreCase(taskId)
                    ||  "DrillWithin".equalsIgnoreCase(taskId)
                    || "RWGridDrillToReport".equals(taskId)
                    || "browseElements".equals(taskId)
                    || "docRefresh".equals(taskId);
        }

        @Override
        public void onProgress(int progress) {
            // The caller's callback may be null, in which case progress is dropped.
            if (request.getCallback() != null) {
                request.getCallback().onProgress(progress);
            }
        }

        public boolean isReauthenticating() {
            return reauthenticating;
        }

        @Override
        public void returnResponse(String responseJson, boolean ok) {
            try {
                
                // Cleared on every reply, so the flag describes only the current one.
                reauthenticating = false;

                // Only failed incremental replies with a body are examined. Replies to requests
                // sent with incremental false, and empty or null bodies, go straight to the
                // callback. A body that is not JSON throws here and becomes an error reply.
                if (!ok && request.isIncremental() && responseJson != null && !responseJson.isEmpty()) {

                    // on these error codes the session is dropped, a new login is made and the request is resent
                    JSONObject jsonResponse = new JSONObject(responseJson);
                    // optInt gives 0 when code is missing, which matches none of the three codes,
                    // so such replies are forwarded unchanged.
                    int code = jsonResponse.optInt("code");

                    if (code == -2147468986 || code == -2147209051
                            || code == -2147207307) {
                        // drill, browse and refresh tasks pass code -2147468986 on without a new login
                        if (isDrillOrBrowseTask(request.taskId) && code == -2147468986) {
                            if (request.getCallback() != null) {
                                request.getCallback().returnResponse(responseJson, ok);
                            }
                        } else {
                            // From here on isReauthenticating reports true until the next reply
                            // reaches this handler.
                            reauthenticating = true;
                            Project project = request.getProject();
                            // The old session is read from the shared map and removed from
                            // SessionManager before the resend logs in again.
                            String oldSession = (String) request.params.get("sessionState");
                            SessionManager.getInstance().removeSession(project, oldSession);
                            // forceAuto is true even when request.project is null, so the login
                            // falls back to the app's server state. The map still holds requestID,
                            // so the resend keeps the same id and the callback stays registered
                            // under it. The new sessionState overwrites the old one.
                            ServerRequests.sendRequestWithSession(application, request.taskId,
                                    request.params, request.project, true,
                                    true, request.callback);
                        }
                        // Returning here keeps the original failure from also reaching the
                        // callback; the resent request's reply arrives through a new handler.
                        return;
                    }
                }
                if (request.getCallback() != null) {
                    request.getCallback().returnResponse(responseJson, ok);
                }
            } catch (Exception e) {
                // With a null caller callback, sendErrorResponse only logs the failure.
                sendErrorResponse(request.getCallback(), e.getMessage());
            }
        }
    }

    /**
     * Shared counter appended to generated request ids, giving 0, 1, 2 and so on. It is read and
     * changed only through the two synchronized methods, which lock on the class.
     */
    private static int requestCounter = 0;

    /**
     * Returns the current value and then increments it, so the first call after a reset returns 0.
     * Past Integer.MAX_VALUE the int wraps to negative values.
     */
    public static synchronized int nextRequestId() {
        return requestCounter++;
    }

    /**
     * Restarts numbering at 0 for later ids, so later ids can repeat counter values and then
     * differ only by their time and task parts.
     */
    public static synchronized void resetRequestCounter() {
        requestCounter = 0;
    }

    /**
     * Entry point for most builders. forceAuto is project != null, so only requests that carry a
     * project go through login. Others, even when online, are dispatched at once with no
     * sessionState unless the caller put one in params. A JSONException raised while building the
     * request propagates to the caller.
     */
    public static String sendRequest(MstrApplication mstrApp, String taskId, Map<String, Object> params, Project project, boolean incremental, ResponseCallback callback) throws JSONException {
        return sendRequestWithSession(mstrApp, taskId, params, project, incremental, project != null, callback);
    }

    /**
     * Maps any mode into 1 to 4: 0 and 1 become 1, 2 and 3 stay the same, and every other value,
     * negatives included, becomes 4. So 7 gives 4 and -1 gives 4.
     */
    public static int normalizeMode(int mode) {
        return (mode == 0 || mode == 1) ? 1 :
                mode == 2 ? 2 : mode == 3 ? 3
                        : 4;
    }

    /**
     * Core send path. The request id is taken from params when present, which is how a resend
     * keeps its id. Otherwise it is the current time in milliseconds, then taskId, then the next
     * counter value, so pollStatus with counter 7 ends in pollStatus7. The id is returned on every
     * branch, including when the login or project lookup fails and the error goes to the callback.
     */
    public static String sendRequestWithSession(final MstrApplication mstrApp, final String taskId, final Map<String, Object> params, final Project project,
            final boolean incremental, final boolean forceAuto, final ResponseCallback callback) throws JSONException {
        final String requestId = params.get("requestID") != null ?
                (String) params.get("requestID") : System.currentTimeMillis() + taskId + nextRequestId();

        // A null taskId also skips the default document key.
        if (taskId != null && !taskIds.contains(taskId)) {
            addDefaultDocument(params);
        }

        // when online, log in first and send the request with the session state
        if (forceAuto && mstrApp.isOnlineAccessible()) {

            // Login needs a transport plus either the given project or the app's server state;
            // otherwise the error branch below runs.
            final HttpBinaryRequestTransport transport = mstrApp.getHttpTransport();
            if ((project != null || mstrApp.getServerState() != null) && transport != null) {
                // The callback is registered under the id before login, so a cancel during login
                // removes it and the login result below can detect that.
                transport.addCallback(requestId, callback);
                SessionManager.getInstance().login(project == null ? mstrApp.getServerState() : project, null,
                        new SessionManager.LoginCallback() {
                    @Override
                    public void onResult(Map response) {
                        // In the login result, a non-empty sessionState means success; otherwise
                        // errorMessage is what gets reported.
                        String state = (String) response.get("sessionState");
                        String error = (String) response.get("errorMessage");

                        ResponseCallback cb = transport.getCallback(requestId);
                        // With no caller callback there is no registration to check, so such
                        // requests always go on to dispatch.
                        if (callback != null && cb == null) {
                            // request got canceled, don't dispatch
                            return;
                        }

                        if (state != null && state.length() > 0) {
                            try {
                                // The session is stored in the shared map, where ResponseHandler
                                // later reads it as the old session to drop.
                                params.put("sessionState", state);
                                dispatchRequest(mstrApp, requestId, taskId, params,
                                        project == null ? mstrApp.getServerState() : project,
                                        incremental, callback);
                            } catch (JSONException e) {
                                AppLog.ignore(e);
                                if (callback != null) {
                                    sendErrorResponse(callback, e.getMessage());
                                    transport.removeCallback(requestId);
                                }
                            }
                        } else {
                            // Failed login: the error reaches the callback and the id is removed
                            // from the transport, so a later lookup will not find it.
                            if (callback != null) {
                                sendErrorResponse(callback, error);
                                transport.removeCallback(requestId);
                            }
                        }
                    }
                }, false);
            } else {
                // No project, no server state or no transport: nothing is sent, and only the
                // callback hears of it.
                if (callback != null) {
                    sendErrorResponse(callback, "Cannot find specified project.");
                }
            }
        } else { // otherwise send the request without a session.
            // Offline, or no project passed through sendRequest: dispatched at once, without
            // registering the callback beforehand and without logging in.
            dispatchRequest(mstrApp, requestId, taskId, params, project, incremental, callback);
        }
        return requestId;
    }

    /**
     * Completes the parameter map and hands it to the transport. It changes the caller's map in
     * place, so every key added here stays visible to ResponseHandler for a resend.
     */
    private static void dispatchRequest(MstrApplication mstrApp, String requestId,
            String taskId, Map<String, Object> params, final Project project,
            boolean incremental, ResponseCallback callback) throws JSONException {

        JSONObject json = new JSONObject();

        // Login tasks keep whatever hostUrl they carry. Other tasks get one when it is missing or
        // empty: first from the project's server config, otherwise from the app's session key if
        // that is non-empty, otherwise none.
        if (!LoginRequest.isLoginTask(taskId)) {
            String url =  (String) params.get("hostUrl");
            if (url == null || url.isEmpty()) {
                // non-login tasks need the host URL of the project or the application
                if (project != null && project.getServerConfig() != null) {
                    params.put("hostUrl", project.getServerConfig().buildServiceUrl(false));
                } else {
                    if (mstrApp.getSessionKey() != null && !mstrApp.getSessionKey().isEmpty()) {
                        params.put("hostUrl", mstrApp.getSessionKey());
                    }
                }
            }
        }

        // if a project was passed, use it to add some data to the request.
        if (project != null) {
            // Server and projectID already set by the caller win; the project only fills gaps,
            // which is why executeDocument's subscription values are kept.
            if (!params.containsKey("server")) {
                params.put("server", project.getServerName());
            }

            if (!params.containsKey("projectID")) {
                params.put("projectID", project.getProjectId());
            }
        }

        // requestID is written into the map so that a resend through ResponseHandler reuses the
        // same id.
        params.put("requestID", requestId);
        JSONObject param = new JSONObject(params);

        // The outgoing body has the form {"params": {...}}, with the completed map as the params
        // member.
        json.put("params", param);

        HttpBinaryRequestTransport transport = mstrApp.getHttpTransport();
        if (transport != null) {
            RequestState state = new RequestState(taskId, params, callback);
            state.setIncremental(incremental);
            state.setProject(project);
            // Among the builders here, only renderGraphToSurface sets surface; for other tasks
            // this is null.
            Object surface = params.get("surface");
            // Every reply for this id is routed through a fresh ResponseHandler that carries this
            // request's state.
            transport.serverRequest("NativeMain", requestId, json.toString(),
                    "", "", new ResponseHandler(mstrApp, state), surface);
        } else {
            // Without a transport the callback gets a failure reply directly, and no id is
            // registered anywhere.
            if (callback != null) {
                callback.returnResponse("{'message':'cannot find transport for network'}", false);
            }
        }
    }

    /**
     * Expands or collapses an outline level. The boolean named type is sent as isCollapse and the
     * message id as key; axis, depth, ordinal and slice are passed through unchanged.
     */
    public static String manipulateOutline(String msgId, int objId, int axis, int depth, int ordinal, boolean type,
            ResponseCallback callback) throws ServiceException {
        try {
            MstrApplication mstr = MstrApplication.getInstance();

            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "outlineManipulation";

            params.put("taskId", taskId);
            params.put("taskEnv", "xhr");
            params.put("key", msgId);

            params.put("axis", axis);
            params.put("depth", depth);
            params.put("ordinal", ordinal);
            params.put("isCollapse", type);
            params.put("sliceID", objId);

            return sendRequest(mstr, taskId, params, null, false, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Submits edited cells for a node as a JSON array, with archiveId sent under updateChanges. No
     * project is passed, so there is no login or retry.
     */
    public static String changeData(MstrApplication mstrApp, String nodeKey, ArrayList<JSONObject> cells,
            boolean autoRefresh, String archiveId, int sliceId, ResponseCallback callback) throws ServiceException {

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "changeData";
            params.put("taskId", taskId);
            JSONArray cellsJson = new JSONArray(cells);
            params.put("cells", cellsJson);
            params.put("autoRefresh", autoRefresh);
            params.put("updateChanges", archiveId);
            params.put("nodeKey", nodeKey);
            // sliceID is an optional key
            if (sliceId != -1) {
                params.put("sliceID", sliceId);
            }
            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Marks one row by ordinal with an action type. Unlike changeData, sliceID is always sent,
     * including -1.
     */
    public static String markRow(MstrApplication mstrApp, String nodeKey, int rowOrdinal, int actionType,
            String archiveId, int sliceId, ResponseCallback callback) throws ServiceException {

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "markRow";
            params.put("taskId", taskId);
            params.put("nodeKey", nodeKey);
            params.put("rowOrdinal", rowOrdinal);
            params.put("actionType", actionType);
            params.put("updateChanges", archiveId);
            params.put("sliceID", sliceId);

            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Pages a crosstab: rowPosition is pageNo and maxRows is pageSize, both sent as given. The
     * size comes from the legacy delegate's primary rect, truncated to int.
     */
    public static String fetchXtabIncremental(MstrApplication mstrApp, String type, TitledElement e, int objectId,
            int pageNo, int pageSize, ViewController vc, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "DocXtabIncrementalFetch";
            params.put("messageID", type);
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("imgType", 4);
            params.put("nodeKey", e.getElementText());
            params.put("sliceID", objectId);
            RectF cgRect = ((VisualizationController)vc).getLegacyDelegate().getPrimaryRect();
            int w = (int) cgRect.width();
            int h = (int) cgRect.height();
            params.put("width", w);
            params.put("height", h);
            params.put("rowPosition", pageNo);
            params.put("maxRows", pageSize);
            return sendRequest(mstrApp, taskname, params, null, false, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Same request as fetchXtabIncremental, except the size is taken from the style delegate's
     * bounds. Both methods require vc to be a VisualizationController.
     */
    public static String fetchXtabIncrementalWithView(MstrApplication mstrApp, String type, TitledElement e, int objectId,
            int pageNo, int pageSize, ViewController vc, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "DocXtabIncrementalFetch";
            params.put("messageID", type);
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("imgType", 4);
            params.put("nodeKey", e.getElementText());
            params.put("sliceID", objectId);
            RectF cgRect = ((VisualizationController)vc).getStyleDelegate().getBounds();
            int w = (int) cgRect.width();
            int h = (int) cgRect.height();
            params.put("width", w);
            params.put("height", h);
            params.put("rowPosition", pageNo);
            params.put("maxRows", pageSize);
            return sendRequest(mstrApp, taskname, params, null, false, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }

    }
    
    /**
     * Sends applySorts with sortType 1 and clearSort true, and no sort list.
     */
    public static String applySort(MstrApplication mstrApp,String key,
    		ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "applySorts";
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("key", key);
            params.put("sortType", 1);
            params.put("clearSort", true);
            return sendRequest(mstrApp, taskname, params, null, false, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }

    }
    
    /**
     * Sends a single sort entry made of id, pid under fid, and asc, wrapped in a one-element
     * sortList array. sortType is passed through as given.
     */
    public static String applySortWithType(MstrApplication mstrApp,String key,int sortType,String id,
    		String pid,boolean asc, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "applySorts";
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("key", key);
            params.put("sortType", sortType);
            
            ArrayList<JSONObject> al = new ArrayList<JSONObject>();
            JSONObject jsobj = new JSONObject();
            jsobj.put("id", id);
            jsobj.put("fid", pid);
            jsobj.put("asc", asc);
            al.add(jsobj);
            
            JSONArray jsa = new JSONArray(al);
            params.put("sortList", jsa);
            
            return sendRequest(mstrApp, taskname, params, null, false, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }

    }
    
    //for edit sorting
    public static String applySortWithAxis(MstrApplication mstrApp,String key,String id,
    		String pid,int axis,int ordinal,int unitindex,boolean asc,
    		ResponseCallback callback) throws ServiceException {
        // Like applySortWithType, but sortType is fixed at 1 and the single entry also carries
        // axis, ordinal and unitindex.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "applySorts";
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("key", key);
            params.put("sortType", 1);
            
            ArrayList<JSONObject> al = new ArrayList<JSONObject>();
            JSONObject jsobj = new JSONObject();
            jsobj.put("id", id);
            jsobj.put("fid", pid);
            jsobj.put("asc", asc);
            jsobj.put("axis", axis);
            jsobj.put("ordinal", ordinal);
            jsobj.put("unitindex", unitindex);
            al.add(jsobj);
            
            JSONArray jsa = new JSONArray(al);
            params.put("sortList", jsa);
            
            return sendRequest(mstrApp, taskname, params, null, false, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }

    }

    /**
     * Reports closed keys and a restored layout. Unlike the other builders, it queues the request
     * on PageRequestQueue instead of sending it, so no request id is available and an empty string
     * is returned. A null closed list leaves that key out.
     */
    public static String setCurrentView(MstrApplication mstrApp, ArrayList<String> closed,
            String restoredKey, String layoutKey, Project project, ResponseCallback cb) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "setCurrentView";
            params.put("taskId", taskId);

            if (closed != null) {
                JSONArray closedJson = new JSONArray(closed);
                params.put("closed", closedJson);
            }

            // only send restored if it is a valid key
            if (PageHistory.isValidKey(restoredKey)) {
                // restored and layoutKey are always sent together, and only when page history
                // accepts the key.
                params.put("restored", restoredKey);
                params.put("layoutKey", layoutKey);
            }

            PageRequestQueue.getInstance().enqueue(mstrApp, taskId, params, project, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }

        return "";
    }

    /**
     * Checks a transaction for one node key. It is sent without a project, so there is no login or
     * session retry.
     */
    public static String validateTransaction(MstrApplication mstrApp, String nodeKey, ResponseCallback cb) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String taskId = "validateTransaction";
            params.put("taskId", taskId);
            params.put("nodeKey", nodeKey);

            return sendRequest(mstrApp, taskId, params, null, false, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Blocking wrapper around sendRequest. The caller holds the lock on result while sending and
     * then waits on it, which releases the lock. A reply on another thread must take that same
     * lock to set finished and notify, so it cannot slip in between the check and the wait. A
     * reply delivered on the calling thread re-enters the lock, sets finished, and the wait is
     * skipped.
     */
    public static PreloadResult sendRequestSync(MstrApplication mstrApp, String taskId, Map<String, Object> params, Project project, boolean incremental) throws InterruptedException {
        final PreloadResult result = new PreloadResult();
        final boolean [] finished = new boolean[1];
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onProgress(int progress) {}
            @Override
            public void returnResponse(String response, boolean success) {
                // let synchronized caller continue
                result.success = success;
                result.response = response;
                synchronized(result) {
                    finished[0] = true;
                    result.notifyAll();
                }
            }
        };
        synchronized (result) {
            try {
                // caller waits on the result class
                sendRequest(mstrApp, taskId, params, project, incremental, callback);
            } catch (JSONException e) {
                // A JSONException while building returns the result untouched, with
                // PreloadResult's initial field values.
                return result;
            }
            if (!finished[0]) {
                // After 600000 ms without a reply the result is returned as it stands; nothing is
                // cancelled.
                result.wait(1000 * 60 * 10); // 10 minute timeout on sync request
            }
        }
        return result;
    }
    
    /**
     * Decides from stored credentials whether a server counts as connected. lo, ps and am are read
     * from the server's web service config, with am defaulting to "1". An am of "1" returns true
     * at once; otherwise an empty lo or ps returns false.
     */
    public static boolean isConnectedToHomeScreen(MstrApplication app, ServerConfig server) throws JSONException {
        JSONObject cfg = server.getWebServiceConfigJson();
        String lo = cfg.optString("lo", "");
        String ps = cfg.optString("ps", "");
        String am = cfg.optString("am", "1");

        ProjectConfig projects = app.getConfigObject();

        // Servers that use default credentials take all three values from the app-wide server
        // credentials instead, replacing the ones read above.
        if (server.isUseDefaultCredentials()) {
            JSONObject defCfg = projects.getServerConfig().getCredentialsJson();
            am = defCfg.optString("am", "1");
            lo = defCfg.optString("lo", "");
            ps = defCfg.optString("ps", "");
        }
        if ("1".equals(am)) {
            return true;
        }

        if (lo.length() == 0 || ps.length() == 0) {
            return false;
        }
        
        // for gateway sources, look for the MSTR_CONNECTED value of the service URL
        SourceConfig ubc = projects.getHandshake();
        // The host check applies only to handshake source types 3 and 4, and only when this server
        // holds the handshake's profile project; every other case returns true.
        int type = ubc.getSourceType();
        if (type == 3 || type == 4) { 
            if (server.findProjectById(ubc.getProfileId()) != null) {
                try {
                    String serviceUrl = server.buildServiceUrl(false);
                    URI uri = new URI(serviceUrl);
                    // If the marker is missing from the service URL's host values the result is
                    // false. A malformed URL or any other error is logged, and the method still
                    // returns true.
                    if (UriHelper.getValuesForHost(uri).get("MSTR_CONNECTED") == null) {
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("RequestHelper", "Exeception checking home screen context", e);
                }
            }
        }
        return true;
    }

    /**
     * Deletes a stored offline transaction. The project is looked up by id and passed to
     * sendRequest, so the request logs in first when online. dispatchRequest then adds its own
     * projectID and server alongside the projectId key set here. Only JSONException is wrapped.
     */
    public static String deleteOfflineTransaction(MstrApplication application, final String projectId, final String documentId,
            final String isPendings, final String timeStamp, final int availableWidth, final int availableHeight,
            final ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<>();
            final String taskId = "deleteOfflineTransaction";
            params.put("taskId", taskId);
            params.put("projectId", projectId);
            params.put("documentId", documentId);
            params.put("isPendings", isPendings);
            params.put("timeStamp", timeStamp);
            params.put("availableWidth", availableWidth);
            params.put("availableHeight", availableHeight);
            return sendRequest(application, taskId, params,
                    MstrApplication.getInstance().getConfigObject().findItem(projectId), true,
                    callback);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Returns false when there is no transport; otherwise returns whatever the transport reports
     * for that message name.
     */
    public static boolean cancelRequest(MstrApplication mstrApp, String messageName) throws ServiceException{
    	  boolean retValue = false;
    	  try {
    		  if (mstrApp.getHttpTransport() != null) {
    			  retValue = mstrApp.getHttpTransport().cancelRequest(messageName);
    		  }
            } catch (Exception e) {
                throw new ServiceException(e.getMessage());
            }
    		return retValue;
    }

    /**
     * The boolean arguments go under other names: incremental is sent as isAutoRefresh and
     * overrideLocalPrompt as disableForNoCacheDoc. The request itself is always sent as
     * incremental.
     */
    public static String checkCache(MstrApplication mstrApp, TrackingInfo trackingInfo, Project project, boolean overrideLocalPrompt,
                                    boolean incremental, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<>();
            final String taskId = "checkCache";
            params.put("taskId", taskId);
            params.put("cid", trackingInfo.getContentId());
            params.put("utm", trackingInfo.getUtmValue());
            params.put("tp", trackingInfo.getTrackingType());
            params.put("isAutoRefresh", incremental);
            params.put("disableForNoCacheDoc", overrideLocalPrompt);
            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Plain tap: the same request as handleSelectableTap, with selectable false.
     */
    public static String handleSingleTap(MstrApplication mstrApp, TitledElement e, int sliceId, int x, int y,
            ResponseCallback callback) throws ServiceException {
        return handleUserSingleTap(mstrApp, e, sliceId, x, y, false, callback);
    }

    public static String handleSelectableTap(MstrApplication mstrApp, TitledElement e, int sliceId, int x, int y,
            ResponseCallback callback) throws ServiceException {
        return handleUserSingleTap(mstrApp, e, sliceId, x, y, true, callback);
    }

    /**
     * Sends the tap coordinates x and y for an element's slice. No project is passed, so there is
     * no login or session retry.
     */
    public static String handleUserSingleTap(MstrApplication mstrApp, TitledElement e, int sliceId, int x, int y,
            boolean selectable, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "handleUserSingleTap";
            params.put("taskId", taskId);
            params.put("taskEnv", "xhr");
            params.put("nodekey", e.getElementText());
            params.put("sliceID", sliceId);
            params.put("x", x);
            params.put("y", y);
            params.put("selectable", selectable);
            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }

    /**
     * selectedNum is the count of triple ids, so three ids give 3. tripleIds must be non-null,
     * because size() is called on it.
     */
    public static String updateTooltipAfterRotation(MstrApplication mstrApp, TitledElement e, int sliceId,
            ArrayList<JSONObject> tripleIds, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "updateTooltipAfterRotation";
            params.put("taskId", taskId);
            params.put("nodekey", e.getElementText());
            params.put("sliceID", sliceId);
            params.put("tripleIds", new JSONArray(tripleIds));
            params.put("selectedNum", tripleIds.size());
            return sendRequest(mstrApp, taskId, params, null, false, callback);
        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }

    /**
     * Stops graph rendering for an element's slice. No project is passed, so the request goes out
     * at once without a login.
     */
    public static String stopGraphRendering(MstrApplication mstrApp, TitledElement e, int sliceId,
            ResponseCallback handler) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "stopGraphRendering";
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("nodekey", e.getElementText());
            params.put("sliceID", sliceId);
            return sendRequest(mstrApp, taskname, params, null, false, handler);
        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Sends a transaction's actions for a message and key context. With a project given, the
     * request logs in when online and gets session retries.
     */
    public static String docTransaction(final String messageId, final boolean isPending, final String timestamp,
            MstrApplication mstrApp, String keyContext, int actions, Project project, ResponseCallback handler) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String taskname = "DocTransaction";
            params.put("taskId", taskname);
            params.put("messageID", messageId);            
            params.put("keyContext", keyContext);
            params.put("actions", actions);
            params.put("enableIncremental", true);
            params.put("isPending", isPending);
            params.put("timestamp", timestamp);
            return sendRequest(mstrApp, taskname, params, project, true, handler);
        } catch (Exception e) {
             throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Requests a graph image. Reports take their size from DeviceUtils' graph area for the
     * activity; documents take it from the legacy delegate's secondary rect, so vc is cast only
     * for documents.
     */
    public static String getGraphImage(DocumentViewerActivity activity, MstrApplication mstrApp, String type,
            TitledElement e, int objectId, boolean isReport, ViewController vc, boolean isAnimationEnable, boolean isDataChanged, ResponseCallback cb) throws ServiceException {
        try {
            String taskname = "getRWGraphImage";
            if(isReport)
            {
            	 taskname = "getReportGraphImage";
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", type);
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("imgType", 4);
            params.put("nodeKey", e.getElementText());
            params.put("sliceID", objectId);
            params.put("isAnimationEnable",isAnimationEnable);
            params.put("isDataChanged",isDataChanged);
            if (isReport){
            	int avaiHeight = DeviceUtils.getGraphAvailableHeight(activity);
            	int avaiWidth = DeviceUtils.getGraphAvailableWidth(activity);
            	
            	params.put("availableHeight",avaiHeight);
            	params.put("availableWidth",avaiWidth);
            } else {
            	RectF fr = ((VisualizationController)vc).getLegacyDelegate().getSecondaryRect();
            	int w = (int) fr.width();
            	int h = (int) fr.height();
            	params.put("width",w);
            	params.put("height",h);
            }
            
            // DPI comes from the activity's display metrics, or from the system's when activity is
            // null.
            DisplayMetrics di = activity == null ? Resources.getSystem().getDisplayMetrics() : activity.getResources().getDisplayMetrics();
            params.put("DPI",di.densityDpi);           
            
            return sendRequest(mstrApp, taskname, params, null, false, cb);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }

    /**
     * Builds the same fields as renderGraphToSurface plus DPI, with no surface, under the
     * getRWGraphCreated or getReportCreated task.
     */
    public static String getGraphCreated(DocumentViewerActivity activity, MstrApplication mstrApp, String type,
            TitledElement e, int objectId, boolean isReport, ViewController vc, boolean isAnimationEnable, boolean isDataChanged, ResponseCallback cb) throws ServiceException {
        try {
            String taskname = "getRWGraphCreated";
            if(isReport)
            {
                taskname = "getReportCreated";
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", type);
            params.put("taskId", taskname);
            params.put("taskEnv", "xhr");
            params.put("imgType", 4);
            params.put("nodeKey", e.getElementText());
            params.put("sliceID", objectId);
            params.put("isAnimationEnable",isAnimationEnable);
            params.put("isDataChanged",isDataChanged);
            RectF cgRect = ((VisualizationController)vc).getLegacyDelegate().getSecondaryRect();
            if (isReport){
                int h = (int) cgRect.height();
                int w = (int) cgRect.width();
                params.put("availableHeight",h);
                params.put("availableWidth",w);
            } else {
                int w = (int) cgRect.width();
                int h = (int) cgRect.height();
                params.put("width",w);
                params.put("height",h);
            }
            
            DisplayMetrics di = activity == null ? Resources.getSystem().getDisplayMetrics() : activity.getResources().getDisplayMetrics();
            params.put("DPI",di.densityDpi);           
            
            return sendRequest(mstrApp, taskname, params, null, false, cb);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Uses loadDocLayout, or setDocLayout for a new layout that is not a duplicate. activity must
     * be non-null for the orientation and size.
     */
    public static String loadDocLayout(DocumentViewerActivity activity, MstrApplication mstrApp, PageNode node,
            final String layoutKey, ResponseCallback handler, boolean newLayout, boolean isDuplicate, String desiredElements, Project project)
            throws ServiceException {
        try {
        	String taskId = "loadDocLayout";
        	if(newLayout && !isDuplicate)
        	{
        		taskId =  "setDocLayout";
        	}
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskId);
            params.put("layoutKey", layoutKey);
            params.put("executionOrientation", activity.getDocumentOrientation().getCode());

            // Non-empty desiredElements sets the map's taskId to loadDocLayout and adds the
            // elements. Otherwise, a new duplicate layout sends reload true.
            if (desiredElements != null && desiredElements.length() > 0) {
                params.put("taskId", "loadDocLayout");
                params.put("desiredElements", desiredElements);
            } else if (newLayout && isDuplicate) {
                params.put("reload", true);
            }
            
            params.put("availableWidth", DeviceUtils.getAvailableWidth(activity));
            params.put("availableHeight", DeviceUtils.getAvailableHeight(activity));
            params.put("isIncludeData", false);

            return sendRequest(mstrApp, taskId, params, project, true, handler);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * getPrivileges is in the exempt task set, so no default document key is added. A non-null
     * project makes it log in first when online.
     */
    public static String getPrivileges(MstrApplication mstrApp, Project project, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String taskId = "getPrivileges";
            params.put("taskId", taskId);

            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Applies a graph selection at x, y. It is sent without a project but as incremental, so a
     * failed reply with a session code triggers a new login through the app's server state.
     */
    public static String applyGraphSelectorAction(MstrApplication mstrApp, final String keyContext,final String ctrlKeys,final int sliceId,final int x,final int y, ResponseCallback cb) throws ServiceException {
        try
        {
        	Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "applyGraphSelectorAction";
            params.put("taskId", taskId);
            params.put("selectorKeyContext", keyContext);
            params.put("ctrlKeys", ctrlKeys);
            params.put("sliceID", sliceId);
            params.put("x", x);
            params.put("y", y);
            return sendRequest(mstrApp, taskId, params, null, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
       
    }
     
    /**
     * Returns false when there is no transport; otherwise returns the transport's answer for the
     * URL.
     */
    public static boolean doneViewingContent(MstrApplication mstrApp, String absoluteURL) throws ServiceException {
        boolean retValue = false;
        try
        {
	    	if (mstrApp.getHttpTransport() != null) {
	            retValue = mstrApp.getHttpTransport().doneViewingContentForURL(absoluteURL);
	
	        }
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
	    return retValue;
    }

    /**
     * Drills within when the action says so, otherwise uses grid drill. The target element ids are
     * sent as a JSON array. Both task names have their first session code forwarded instead of
     * triggering a new login.
     */
    public static String gridDrill(MstrApplication mstrApp, ActionItem action, String msgId, List<String> target, Project project, ResponseCallback callback) throws ServiceException {
       try
       {
           String taskId = action.isWithin() ? "DrillWithin" : "GridDrill";
           Map<String, Object> params = new HashMap<String, Object>();
           params.put("taskId", taskId);
           params.put("messageID", msgId);
           params.put("drillPathKey", action.getKey());
           params.put("drillPathIndex", action.getDpi());
    
           JSONArray jsa = new JSONArray(target);
    
           params.put("elementList", jsa);
    
           return sendRequest(mstrApp, taskId, params, project, true, callback);
    
       } catch (Exception e) {
           throw new ServiceException(e.getMessage());
       }
    }

    /**
     * Drill within a cell for a specific node and control. sliceId is sent as a string under the
     * key sliceId.
     */
    public static String drillWithin(MstrApplication mstrApp, String drillCellElement, ActionItem action, String msgId,
            List<String> target, String nodeKey, String controlKey, int sliceId, Project project,
            ResponseCallback callback) throws ServiceException {
        try {
            String taskId = "DrillWithin";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskId);
            params.put("messageID", msgId);
            params.put("drillPathKey", action.getKey());
            params.put("drillPathIndex", action.getDpi());
            params.put("elementList", new JSONArray(target));
            params.put("nodeKey", nodeKey);
            params.put("controlKey", controlKey);
            params.put("sliceId", String.valueOf(sliceId));
            params.put("drillCellElement", drillCellElement);
            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Drills from a grid to a report. displayMode, retainParent and retainThreshold are always
     * sent with fixed values, and the element list is sent as a JSON array.
     */
    public static String gridDrillToReport(MstrApplication mstrApp, ActionItem action, String msgId, List<String> target,
                                    String nodeKey, String rwGroupByElements, Project project, ResponseCallback callback) throws ServiceException {
        try {
            String taskId = "RWGridDrillToReport";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskId);
            params.put("messageID", msgId);
            params.put("drillPathKey", action.getKey());
            params.put("drillPathIndex", action.getDpi());

            JSONArray jsa = new JSONArray(target);
            params.put("elementList", jsa);
            params.put("nodeKey", nodeKey);
            params.put("rwGroupByElements", rwGroupByElements);
            params.put("displayMode", -1);
            params.put("retainParent", 3);
            params.put("retainThreshold", 3);
            return sendRequest(mstrApp, taskId, params, project, true, callback);

        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    public static String setDocSelectorExpression(MstrApplication mstrApp,TextNode node,String expression, boolean isUnset, boolean  cgnk, ResponseCallback cb) throws ServiceException {
    	// Only nodes whose isTextItalic is true are accepted; otherwise ServiceException is thrown
    	// before anything is built.
    	if (!node.isTextItalic()) {
            throw new ServiceException("This request is for metric conditional selector only!");
        }
        try {
                String taskId = isUnset ? "setDocSelectorExpressionUnset" : "setDocSelectorExpression";
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("taskId", taskId);
                params.put("selectorKeyContext", node.getTextLabel());
                params.put("ctlKey", node.getElementText());
                // expression needs at least three parts separated by ';', and the first two must
                // be integers. "2;7;10" sends type 2, function 7 and constants "10". Extra parts
                // are ignored, so "2;7;1;5" sends constants "1". split drops trailing empty
                // strings, so "2;7;" has two parts, and the index error becomes ServiceException,
                // as does a non-numeric first or second part.
                String[] exp = expression.split(";");
                params.put("expFunctionType", Integer.valueOf(exp[0]));
                params.put("expFunction", Integer.valueOf(exp[1]));
                params.put("expConstants", exp[2]);
                params.put("renderCtrlNodeInGBSection", cgnk);
                return sendRequest(mstrApp, taskId, params, null, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * include comes from the node's selected state, and searchOnServer from usesItemList. The
     * selected elements go as given under elemList.
     */
    public static String setDocSelectorElementsFromControl(MstrApplication mstrApp, TextNode ctlNode, String elems, boolean cgnk, ResponseCallback cb) throws ServiceException {
        try{
        	Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "androidSetDocSelectorElements";
            params.put("taskId", taskId);
            params.put("selectorKeyContext", ctlNode.getTextLabel());
            params.put("ctlKey", ctlNode.getElementText());
            params.put("include", ctlNode.isTextSelected());
            params.put("elemList", elems);
            // Depth 9 sets isSearchBoxSelector true and any other depth sets it false. Depth 11
            // adds cal true; otherwise cal is not sent.
            if (ctlNode.getTextDepth() == 9) {
                params.put("isSearchBoxSelector", true);
            } else {
                params.put("isSearchBoxSelector", false);
            }
            if (ctlNode.getTextDepth() == 11) {
                params.put("cal", true);
            }
            params.put("searchOnServer", ctlNode.usesItemList());
            params.put("renderCtrlNodeInGBSection", cgnk);
            return sendRequest(mstrApp, taskId, params, null, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Sets selector elements from explicit keys; every string is sent as given, and the request is
     * incremental without a project.
     */
    public static String setDocSelectorElements(MstrApplication mstrApp, String keyContext, String tks, String ctlKey, String elemList, String elemListName, ResponseCallback cb) throws ServiceException {
        try {
        	Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "androidSetDocSelectorElements";   
            params.put("taskId", taskId);
            params.put("selectorKeyContext", keyContext);
            params.put("tks", tks);
            params.put("ctlKey", ctlKey);
            params.put("elemList", elemList);
            params.put("elemListName", elemListName);
            
            return sendRequest(mstrApp, taskId, params, null, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    public static String setMultiDocSelectorElements(MstrApplication mstrApp, boolean multiSelect, String elems, ResponseCallback cb) throws ServiceException {
        try {
        	Map<String, Object> params = new HashMap<String, Object>();
            String taskId = "setMultiDocSelectorElements";
            params.put("taskId", taskId);
            params.put("multiSelect", multiSelect);
            // elems must be JSON array text. It is parsed here, and malformed text becomes
            // ServiceException.
            JSONArray jsa = new JSONArray(elems);
            params.put("selectorObjects", jsa);
            return sendRequest(mstrApp, taskId, params, null, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Browses one block of elements, starting at blockBegin and covering blockCount items. Each
     * string field of the cache key is sent under its own request key, with null turned into an
     * empty string, so each key is always present. The two boolean fields are sent as matchCase
     * and requestFromSearchBoxSelector.
     */
    public static String browseElements(MstrApplication mstrApp, Project project, BlockCache.CacheKey key,
            int blockBegin, int blockCount, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<>();
            final String taskId = "browseElements";
            params.put("taskId", taskId);
            params.put("attributeID",
                    key.objectId == null ? "" : key.objectId);
            params.put("blockBegin", blockBegin);
            params.put("blockCount", blockCount);
            params.put("filterXML",
                    key.sourceId == null ? "" : key.sourceId);
            params.put("shortFilterXML",
                    key.parentId == null ? "" : key.parentId);
            params.put("matchCase", key.expanded);
            params.put("dataSourcesXML",
                    key.path == null ? "" : key.path);
            params.put("targetAttributeID",
                    key.templateId == null ? "" : key.templateId);
            
            params.put("searchPattern",
                    key.folderPath == null ? "" : key.folderPath);
            params.put("searchForms", key.viewKey == null ? "" : key.viewKey);
            
            params.put("requestFromSearchBoxSelector", key.sorted);
            params.put("datasetID",
                    key.title == null ? "" : key.title);
            params.put("messageID",
                    key.subtitle == null ? "" : key.subtitle);
            params.put("browseFlags", 1);

            params.put("ctlKey", key.label == null ? "" : key.label);
            params.put("styleName", "MojoAttributeStyle");

            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Lists a folder. folderBrowse is in the exempt task set, so no default document key is added.
     */
    public static String folderBrowse(MstrApplication mstrApp, JSONObject jso, boolean uselastproject,
            boolean isRefresh, ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("taskId", "folderBrowse");
            params.put("styleName", "MojoFolderStyle");

            params.put("includeObjectDesc", true);
            params.put("objectType", "8,3,55");
            params.put("useEncoding", false);
            params.put("dereferenceShortcuts", false);
            params.put("st", 2048);

            // With uselastproject the folder comes from the server-state project, systemFolder 7
            // is added and jso is not read. Otherwise folderID and did both take jso's did, and
            // optString gives "" for any missing field.
            if (uselastproject) {
                Project project = mstrApp.getServerState();
                params.put("did", project.getProjectId());
                params.put("desc", project.getServerName());
                params.put("n", project.getProjectName());
                params.put("systemFolder", 7);
            } else {
                params.put("folderID", jso.optString("did"));
                params.put("did", jso.optString("did"));
                params.put("n", jso.optString("n"));
                params.put("acg", jso.optString("acg"));
            }

            // server, projectID and the login project come from the server state whichever branch
            // ran, so a null server state throws and becomes ServiceException.
            params.put("server", mstrApp.getServerState().getServerName());
            params.put("projectID", mstrApp.getServerState().getProjectId());
            params.put("refresh", isRefresh);
            params.put("t", 8);

            return sendRequest(mstrApp, "folderBrowse", params, mstrApp.getServerState(), true, callback);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Polls a message's status. With a project given, it logs in first when online.
     */
    public static String pollStatus(MstrApplication mstrApp, String type, Project project, ResponseCallback callback)
            throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", type);
            String taskId = "pollStatus";
            params.put("taskId", taskId);

            return sendRequest(mstrApp, taskId, params, project, true, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Answers prompts for a message. The document keys are set now from page history, before the
     * answers are ready, so a delayed send uses the pages as they were at this call. The same
     * final map is shared with the callback, which adds promptAnswerXML and sends.
     */
    public static String answerPrompts(final MstrApplication mstrApp, final Project project,
            final String messageId, final ItemGroup pg, boolean isNodeSelected, boolean resetPageBy, final ResponseCallback callback)
            throws ServiceException {
        try {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("msgID", messageId);
            params.put("objectType", 55);
            String taskId = "answerPrompts";
            params.put("taskId", taskId);
            params.put("isPartialUpdate", isNodeSelected);
            params.put("ignoreCache", resetPageBy);

            addDocumentParams(params);

            // sends the request once the answers become available later
            ItemGroup.PromptAnswerCallback cb = new ItemGroup.PromptAnswerCallback() {

                @Override
                public void onAnswered() {
                    try {
                        params.put("promptAnswerXML", pg.getAnswerXML());
                        sendRequest(mstrApp, "answerPrompts", params, project, true, callback);
                    } catch (JSONException e) {
                        // A JSONException in the delayed send is swallowed, so the caller's
                        // callback never hears of it.
                        AppLog.ignore(e);
                    }
                }
            };

            // A true result means the answers are ready now, and the request goes out at once
            // below.
            if (pg.prepareAnswers(cb)) {
                params.put("promptAnswerXML", pg.getAnswerXML());
            } else {
                // The answers are not ready yet, so onAnswered sends the request later under a
                // fresh id. The id returned here is never registered and does not match that later
                // request.
                return System.currentTimeMillis() + taskId + nextRequestId();
            }
            return sendRequest(mstrApp, taskId, params, project, true, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Returns false when there is no transport; otherwise returns the transport's result for the
     * URL.
     */
    public static boolean setNewRibbonTimeForCache(MstrApplication mstrApp, String url) throws ServiceException {
        boolean retValue = false;
        try {
            if (mstrApp.getHttpTransport() != null) {
                retValue = mstrApp.getHttpTransport().setNewRibbonTimeForCacheWithURL(url);
            }
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
        return retValue;
    }
    
    /**
     * Lets JSONException propagate instead of wrapping it. No project is passed, so there is no
     * login, and the task is exempt from the default document key.
     */
    public static String getSubscriptions(MstrApplication mstrApp, ResponseCallback cb) throws JSONException {
        Map<String, Object> params = new HashMap<String, Object>();

        String taskId = "getSubscriptions";
        params.put("taskId", taskId);
        return sendRequest(mstrApp, taskId, params, null, false, cb);
    }

    /**
     * Looks up the project by id and builds hostUrl from it. If the lookup returns null, the
     * resulting NullPointerException is not a JSONException, so it escapes unwrapped.
     */
    public static String editOfflineTransaction(final MstrApplication mstrApp, final String projectId, final String documentId, final Boolean isPending,
                                                final String timestamp, final int availableWidth, final int availableHeight, final ResponseCallback handler)
            throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            final String taskId = "editOfflineTransaction";
            params.put("taskId", taskId);
            Project project = MstrApplication.getInstance().getConfigObject().findItem(projectId);
            params.put("hostUrl", project.getServerConfig().buildServiceUrl(false));
            params.put("projectId", projectId);
            params.put("documentId", documentId);
            params.put("isPending", isPending);
            params.put("timeStamp", timestamp);
            params.put("availableWidth", availableWidth);
            params.put("availableHeight", availableHeight);
            params.put("enableIncremental", true);
            return sendRequest(mstrApp, taskId, params, project, true, handler);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }    
    
    /**
     * Fetches offline transactions without a project, so the request skips login and is not
     * incremental.
     */
    public static String getOfflineTransaction(final MstrApplication mstrApp, final ResponseCallback handler) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            final String taskId = "getOfflineTransaction";
            params.put("taskId", taskId);
            return sendRequest(mstrApp, taskId, params, null, false, handler);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Returns false when there is no transport; otherwise returns what the transport reports for
     * that URL.
     */
    public static boolean setVisitedForCacheItem(MstrApplication mstrApp, String absoluteUrl) throws ServiceException {
		boolean retValue = false;
		try {
			if (mstrApp.getHttpTransport() != null) {
				retValue = mstrApp.getHttpTransport().setVisistedForCacheItemWithURL(absoluteUrl);

			}
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		return retValue;
	}
    
    /**
     * Returns false when there is no transport; otherwise returns the transport's answer for the
     * URL and role id.
     */
    public static boolean isCacheItemNew(MstrApplication mstrApp, String url, String dbRoleId) throws ServiceException {
        boolean retValue = false;
        try {
            if (mstrApp.getHttpTransport() != null) {
                retValue = mstrApp.getHttpTransport().isCacheItemNewWithURL(url, dbRoleId);
            }

        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
        return retValue;
    }

    /**
     * Never throws: any failure is logged and ignored and the answer is false, the same as when
     * there is no transport.
     */
    public static boolean isDocumentCached(String projectID, String objectID, int subtype, boolean onlyPageCache) {
        try {
            HttpBinaryRequestTransport transport = MstrApplication.getInstance().getHttpTransport();
            if (transport != null) {
                return transport.isDocumentCached(projectID, objectID, subtype, onlyPageCache);
            }
        } catch (Exception e) {
            AppLog.ignore(e);
        }
        return false;
    }

    /**
     * Same pattern as isDocumentCached: false when there is no transport or on any exception.
     */
    public static boolean isSubscriptionCached(String serverName, String objectId, int subtype, boolean offline) {
        try {
            HttpBinaryRequestTransport transport = MstrApplication.getInstance().getHttpTransport();
            if (transport != null) {
                return transport.isSubscriptionCached(serverName, objectId, subtype, offline);
            }
        } catch (Exception e) {
            AppLog.ignore(e);
        }
        return false;
    }

    /**
     * Null or empty ids give false without consulting the transport.
     */
    public static boolean isLayoutCached(String objectId, String layoutId) {
        try {
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(layoutId)) {
                HttpBinaryRequestTransport transport = MstrApplication.getInstance().getHttpTransport();
                if (transport != null) {
                    return transport.isLayoutCached(objectId, layoutId);
                }
            }
        } catch (Exception e) {
            AppLog.ignore(e);
        }
        return false;
    }

    /**
     * When MediaFileHandler.canOpenFile accepts dbRoleId, the URL is normalized through
     * ConfigIdComparer first. Returns "" when there is no transport.
     */
    public static String getCachedWebDavContent(MstrApplication mstrApp, String absoluteURL, String dbRoleId) throws ServiceException {
        String retValue = "";
        try {
            String absUrl = (MediaFileHandler.canOpenFile(dbRoleId)) ? ConfigIdComparer.normalizeUrl(absoluteURL) : absoluteURL;
            if (mstrApp.getHttpTransport() != null) {
                retValue = mstrApp.getHttpTransport().getWebDavCachedContent(absUrl);

            }
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }

        return retValue;
    }

    public static String checkWebDavCache(MstrApplication mstrApp, String absoluteURL, String dbRoleId,
    		String dbRole_dataSize) throws ServiceException {
        String retValue = "";
        // Here dbRole_dataSize, not dbRoleId, decides both whether the URL is normalized and
        // whether the role is blanked to "". These steps run before the try, so an exception from
        // them propagates unwrapped.
        String absUrl = MediaFileHandler.canOpenFile(dbRole_dataSize) ? ConfigIdComparer.normalizeUrl(absoluteURL) : absoluteURL;
        String dbRole = MediaFileHandler.canOpenFile(dbRole_dataSize) ? "" : dbRoleId;
        
        try {
            if (mstrApp.getHttpTransport() != null) {
                retValue = mstrApp.getHttpTransport().checkWebDavCache(absUrl, dbRole);
            }
            
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
        return retValue;
    }

    /**
     * Requests one piece of content: one URL, one role id and one timestamp, each sent as a
     * single-element array.
     */
    public static String requestWcDataService(MstrApplication mstrApp, String url, String timestamp, String dbRoleID, Project project,
            ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<>();
            // support direct download
            String requestUrl = url;
            // When the role id is accepted by canOpenFile, the URL is normalized and
            // directDownload is set; otherwise the URL goes as given.
            if (MediaFileHandler.canOpenFile(dbRoleID)) {
                requestUrl = ConfigIdComparer.normalizeUrl(url);
                params.put("directDownload", true);
            }
            final JSONArray urlArray = new JSONArray();
            urlArray.put(requestUrl);
            final JSONArray dbRoleIDArray = new JSONArray();
            dbRoleIDArray.put(dbRoleID);
            final JSONArray timestamps = new JSONArray();
            timestamps.put(timestamp);

            final String taskId = "wcDataService";
            params.put("taskId", taskId);
            params.put("contentUrls", urlArray);
            params.put("DBRoleIDs", dbRoleIDArray);
            params.put("timeStamps", timestamps);
            // projectID comes from the project, or from the server state when the project is null.
            // Only a non-null project makes the request log in first.
            params.put("projectID", project != null ? project.getProjectId() : mstrApp.getServerState().getProjectId());
            params.put("callback", callback);
            return sendRequest(mstrApp, taskId, params, project, true, callback);

        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
    
    /**
     * Submits pending offline transactions for a project looked up by id. hostUrl and projectId
     * are taken from that project, and the task is exempt from the default document key.
     */
    public static String submitOfflineTransaction(final MstrApplication mstrApp, final String projectId, final ResponseCallback callback) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            final String taskId = "submitOfflineTransaction";
            params.put("taskId", taskId);
            Project project = MstrApplication.getInstance().getConfigObject().findItem(projectId);
            params.put("hostUrl", project.getServerConfig().buildServiceUrl(false));
            params.put("projectId", project.getProjectId());
            return sendRequest(mstrApp, taskId, params, project, true, callback);
        } catch (JSONException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * objectType is 3 for reports and 55 otherwise. The document keys come from addDocumentParams,
     * as in answerPrompts.
     */
    public static String getPrompts(MstrApplication mstrApp, Project project, String msgId, ResponseCallback cb, boolean isReport, boolean includeFormats, int showPrompts, boolean promptsRequireServerApplication) throws ServiceException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("msgID", msgId);
            params.put("objectType", isReport ? 3 : 55);
            params.put("taskId", "getPrompts");
            params.put("includeFormats", includeFormats);
            params.put("showPrompts", showPrompts);
            params.put("promptsRequireServerApplication", promptsRequireServerApplication);
            addDocumentParams(params);
            return sendRequest(mstrApp, "getPrompts", params, project, true, cb);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
    
    /**
     * Selection panel stacks use setCurrentPanel; all others use requestNewPanel. The stack key is
     * the node's first text line, so an empty list throws and becomes ServiceException. context is
     * sent as both directKeys and key.
     */
    public static String setPanel(MstrApplication mstrApp,TextNode tn,String context,  ResponseCallback callback, boolean selectionPanelStack)
            throws ServiceException {
         try {
            String taskId = selectionPanelStack ? "setCurrentPanel" : "requestNewPanel";
            Map<String, Object> p = new HashMap<String, Object>(); 
            p.put("taskId", taskId);
            p.put("panelStackKey", tn.getTextLines().get(0));
            p.put("directKeys", context);
            p.put("selectorKeyContext", tn.getTextLabel());
            p.put("key", context);
    
            p.put("isIncludeData", false);
            return sendRequest(mstrApp, taskId, p, null, false, callback);
        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }
   
    /**
     * Same request as setPanel, but the settings' element text serves as both panelStackKey and
     * selectorKeyContext, and panelKey as both directKeys and key.
     */
    public static String setPanelForStack(MstrApplication mstrApp,final InfoWindowSettings settings,final String panelKey,  ResponseCallback callback, boolean selectionPanelStack) throws ServiceException {
        try {
            String taskId = selectionPanelStack ? "setCurrentPanel" : "requestNewPanel";

            Map<String, Object> p = new HashMap<String, Object>(); 
            p.put("taskId", taskId);
            p.put("panelStackKey", settings.getElementText());
            p.put("directKeys", panelKey);
            
            p.put("selectorKeyContext", settings.getElementText());
            p.put("key", panelKey);
    
            p.put("isIncludeData", false);
            return sendRequest(mstrApp, taskId, p, null, false, callback);
        } catch (Exception e1) {
            throw new ServiceException(e1.getMessage());
        }
    }

}
