/*
 * Builds and sends the server request that executes a document. It resolves the target project,
 * attaches it to the current document as data handler, and fills in a cached subscription when the
 * cache must be refreshed. It then picks the page index to send and stores the returned request id
 * on the activity as the pending request. The reply travels through DocumentRequestCallback to
 * DocumentResponseHandler, and a ServiceException while building or sending becomes a non-fatal
 * error on the activity.
 */
package com.ralrerix.android.ui.activity;

import app.auth.ReportFragment;
import app.config2.Project;
import app.data.SubscriptionUtils;
import app.report.ReportLink;

import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.infrastructure.ServerRequests;

import java.util.HashMap;

class DocumentRequestTask implements Runnable {
    final DocumentViewerActivity activity;
    final ReportFragment report;
    final boolean isLinkDrill;
    final boolean isRefresh;
    final String selectorKeys;
    final boolean forceRotate;

    DocumentRequestTask(DocumentViewerActivity activity, ReportFragment report, boolean isLinkDrill, boolean isRefresh, String selectorKeys, boolean forceRotate) {
        this.activity = activity;
        this.report = report;
        this.isLinkDrill = isLinkDrill;
        this.isRefresh = isRefresh;
        this.selectorKeys = selectorKeys;
        this.forceRotate = forceRotate;
    }

    @Override
    public void run() {
        try {
            String id = report.getDocumentId();
            ReportLink reportLinkParams = report.getRequestParams();
            Project targetProject = null;
            // Link parameters, when present, are flattened into a map and used to find a matching
            // project in the app configuration. Without them, or with no match, the activity's
            // session project is used instead, so targetProject is never null past this point.
            if (reportLinkParams != null) {
                HashMap<String, Object> requestParams = new HashMap<>();
                reportLinkParams.putRequestParams(requestParams);
                targetProject = activity.myApp.getConfigObject().findItemByParams(requestParams);
            }
            if (targetProject == null) {
                targetProject = activity.getSession();
            }

            DocumentViewerActivity.currentDocumentFor(activity).setDataHandler(targetProject);
            // A subscription is looked up only when this id's cache must be refreshed and the
            // report has none yet, so an existing one is never replaced.
            if (DocumentViewerActivity.shouldRefreshCacheFor(activity, id) && report.getReportJson() == null) {
                report.setReportJson(SubscriptionUtils.findSubscription(id, targetProject.getProjectId()));
            }
            // For a link drill with at least two documents on the stack, the page index comes from
            // the entry just below the top, the one drilled from; a stack of 3 reads index 1.
            // Otherwise the report's own page index is sent.
            String currentDocument = isLinkDrill && DocumentViewerActivity.documentStackFor(activity).size() >= 2
                    ? ((ReportFragment) DocumentViewerActivity.documentStackFor(activity).get(DocumentViewerActivity.documentStackFor(activity).size() - 2)).getPageIndex()
                    : report.getPageIndex();
            ServerRequests.ExecuteParams params = new ServerRequests.ExecuteParams();
            params.project = targetProject;
            params.objectId = id;
            params.promptState = report.getDocument();
            params.subscription = report.getReportJson();
            params.isReport = report.isAllowEdit();
            params.document = reportLinkParams;
            params.isLinkDrill = isLinkDrill;
            params.isRefresh = isRefresh;
            params.csp = DocumentViewerActivity.shouldRefreshCacheFor(activity, id);
            params.isSubscription = report.isLocked();
            params.currentDocument = currentDocument;
            params.selectorKeys = selectorKeys;
            params.callback = new DocumentRequestCallback(this);

            DocumentViewerActivity.setPendingRequestIdFor(activity, ServerRequests.executeDocument(params));
        } catch (ServiceException e) {
            activity.handleError(e.getMessage(), false);
        }
    }
}
