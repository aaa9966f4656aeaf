/*
 * Runs a document viewer screen that keeps a stack of ReportFragment documents, executes each one
 * against the server through ServerRequests, and renders the returned model with a new Commander
 * and DocumentViewerController. Server replies come back through ResponseCallback objects. Each
 * reply is checked against _currentDocument, so a reply for a document the user has already left
 * is dropped. Results are parsed on BackgroundExecutor and handed back to the main thread through
 * _messageHandler, and the server's status code picks the next step: download data, fetch prompts
 * or poll again. Around this flow sit per-orientation layout handling, a timer-driven auto refresh
 * guarded by RefreshState, back navigation across prompts, info windows and stacked documents, and
 * screenshot sharing that layers map snapshots under the captured content.
 */
package com.ralrerix.android.ui.activity;

import app.adapter.ViewerListAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.html.CacheCleaner;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DialogUtils;
import com.ralrerix.android.infrastructure.LoginRequest;
import com.ralrerix.android.infrastructure.PageHistory;
import com.ralrerix.android.infrastructure.PrivilegeManager;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.gcm.MstrFcmListenerService;
import com.ralrerix.android.network.ObjectInfoTask;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.controller.AutoAnswerValuePromptHelper;
import com.ralrerix.android.ui.controller.BaseViewerController;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.ui.controller.BaseElement;
import com.ralrerix.android.ui.view.ActionBarSpinner;
import com.ralrerix.android.ui.view.PerformanceView;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.selector.SelectorView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.ui.view.widget.MapWidget;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import executor.BackgroundExecutor;
import executor.UiExecutor;

import app.core.NodeProperties;
import app.core.PageNode;
import app.core.SectionNode;

import app.auth.InfoWindowFragment;
import app.auth.ReportFragment;

import app.data.ImageShare;
import app.data.JsonUtils;
import app.data.LocaleConfig;
import app.data.ScreenshotHelper;
import app.text2.StringUtils;
import app.data.ViewBitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.widget.AppListener;

import app.logging.AnalyticsTracer;
import app.logging.AppLog;
import app.logging.LogFeatureNames;

import app.task2.Manipulation;
import app.task2.RotationManipulation;
import app.task2.SubmitTransactionAction;

import app.auth.CallbackFragment;

import app.memory.StabilityGuard;

import action.OfflineTransactionQueue;

import org.json.JSONException;
import org.json.JSONObject;

import app.prompt.CalendarItem;
import app.prompt.DataItem;
import app.prompt.ItemGroup;

import app.report.PromptFactory;
import app.report.TrackingInfo;
import app.report.ReportLink;
import app.report.TextPrompt;

import com.ralrerix.android.R;

import app.config2.Project;

import app.routing.DeviceUtils;
import app.routing.PerformanceTracer;

import toast.ToastMaker;

/**
 * Implements several host interfaces so that fragments, controllers and helpers can call back into
 * the activity. Most of its state follows _currentDocument, the fragment most recently pushed or
 * activated, while documentStack holds the navigation history. Many members are static forwarders
 * (the "...For" methods) that let anonymous callback classes reach private members.
 */
@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends MstrBaseActivity
implements PromptSummaryHelper.PromptCallback, ReportFragment.ReportHost, InfoWindowFragment.InfoWindowListener, StabilityGuard.OomListener, androidx.fragment.app.FragmentManager.OnBackStackChangedListener, Commander.OverlayHost, AppListener.PageSwitchDelegate, AutoAnswerValuePromptHelper.PromptHandler {
    /**
     * Delay used by hideActionBarDelayed. scheduleActionBarHide shows the bar at once (message 8)
     * and queues message 9 after this delay, so a tap on the full-screen close button shows the
     * bar and hides it again 2000 ms later.
     */
    private static long hideDelayMillis = 2000L;
    /**
     * Popover that takes the back key first: onBackPressed dismisses it while it is showing,
     * before it looks at info windows or the fragment back stack.
     */
    private GridActionPopoverController backHandler;
    /**
     * Commanders created by renderDocument whose rendering has not finished yet. Each one removes
     * itself at render phase 100, or as soon as its data service no longer matches the fragment it
     * was built for.
     */
    private ArrayList<Commander> _documentControllers;
    /**
     * Set by onSaveInstanceState and cleared in onResume. While it is true, runWhenResumed queues
     * fragment work in _pendingRunnables instead of running it, because committing a fragment
     * transaction after the state is saved throws.
     */
    private boolean _saveStatePending;
    private ProgressBar _progressBar;
    private View _progressOverlay;
    /**
     * Format name the auto-refresh cycle last saw. runAutoRefresh compares it and the interval
     * with the document's current values to decide whether the timer has to be rebuilt.
     */
    private String _refreshKey;
    /**
     * Auto-refresh state: Nil when no cycle is set up, Idle while waiting for a tick, Running
     * while a cache check or refresh is in flight. It is read through synchronized accessors
     * because Timer threads also call runAutoRefresh.
     */
    private RefreshState _refreshState;
    private boolean _refreshPending;
    /**
     * Repeating timer built by runAutoRefresh. It is cancelled and purged whenever the interval
     * changes, and is also nulled when stopAutoRefresh ends the cycle.
     */
    private Timer _refreshTimer;
    /**
     * Id of the document the current auto-refresh cycle belongs to. startAutoRefresh stops the old
     * cycle when the current document has a different id. It is non-null whenever the state is not
     * Nil.
     */
    private String _refreshDocumentId;
    private String _refreshSessionKey;
    /**
     * Interval in seconds that the running timer uses. It is -1 after resetRefreshState and 0
     * after stopAutoRefresh. Any positive document interval then differs from it, so the next
     * runAutoRefresh tick builds a new timer.
     */
    private int _refreshIntervalSec;
    private TextView _offlineBannerTextView;
    /**
     * Lets runAutoRefresh build a timer even though the document has no format name yet. The flag
     * is cleared as soon as it has been used.
     */
    private boolean _refreshForced;
    /**
     * Document id from the launching intent. shouldRefreshCache asks the server to refresh its
     * cache for any other id.
     */
    private String _documentId;
    private ReconcilerService.ReconcileListener _reconcilerCallback;
    /**
     * Handle of the server request in flight, which cancelPendingRequest and onDestroy use to
     * cancel it. Most reply callbacks clear it as their first step, so a non-null value means a
     * reply is still expected.
     */
    private String _pendingRequestId;
    /**
     * Copy of the data-download handle set in downloadDocumentData. When the server reports newer
     * data, checkForUpdates cancels that download through this copy, even after _pendingRequestId
     * has been reused for the cache check.
     */
    private String _secondaryRequestId;
    private View _loadingView;
    /**
     * Last Configuration orientation seen (1 portrait, 2 landscape). onConfigurationChanged
     * compares it with the new configuration to detect a real rotation.
     */
    private int _orientation;
    /**
     * Fragment the viewer is working on. Async callbacks capture the fragment they were started
     * for and compare it with this field, so that replies arriving after navigation are ignored.
     */
    private ReportFragment _currentDocument;
    /**
     * Receives the result intent of an activity started with request code 16. It is used for one
     * result and then cleared.
     */
    private IntentHandler _resultHandler;
    private SelectorView.Callback _spinnerCallback;
    private ScreenshotHelper _screenshotHelper;
    /**
     * Fragment built from the launching intent. restoreRootDocument returns to it when the viewer
     * serves as a home screen.
     */
    private ReportFragment _rootDocument;
    private OrientationEventListener orientationEventListener;
    /**
     * Orientation the device has at rotation 0, set by detectNaturalOrientation.
     * computeOrientationTarget maps sensor angles against it.
     */
    private int _naturalOrientation;
    private ActionBar mActionBarCompat;
    private ViewerListAdapter _layoutAdapter;
    /**
     * Titles last handed to the layout spinner. setupLayoutSpinner refills the adapter only when
     * the newly computed titles differ from these.
     */
    private ArrayList<String> layoutNames;
    private String _documentTitle;
    /**
     * Navigation history of opened documents, oldest first; the last entry is the top document.
     * PageHistory receives this same list object in onCreate.
     */
    private ArrayList<ReportFragment> documentStack = new ArrayList<>(1);
    /**
     * Guarded by synchronizing on the list itself. onPause, onResume, onStop and onActivityResult
     * notify each registered listener while holding that lock.
     */
    private ArrayList<ActivityLifecycleListener> _activityLifecycleListeners = new ArrayList<>();
    /**
     * While true, the orientation sensor listener watches for the device to reach the document's
     * orientation and then releases the orientation lock.
     */
    private boolean _autoRotateEnabled = false;
    /**
     * Set when a configuration change reports the RotateDevice result. onResume then requests the
     * orientation the document needs and clears the flag.
     */
    private boolean _orientationMatchPending = false;
    /**
     * Turned off while the progress overlay shows. It disables every menu item and the layout
     * spinner.
     */
    private boolean _actionsEnabled = true;
    /**
     * When false, dispatchTouchEvent swallows every touch that does not land on the visible action
     * bar.
     */
    private boolean _touchEnabled = true;
    private boolean _isOverlayShowing = false;
    /**
     * Work to run after the next content layout change that moves the bottom edge. The layout
     * listener registered in onCreate posts it once and then clears it.
     */
    private Runnable _pendingOrientationRunnable = null;
    private View.OnClickListener _actionBarClickListener = null;
    private View.OnAttachStateChangeListener _onAttachStateChangeListener = null;
    /**
     * True from onCreate until execution finishes, and cleared when a link drill or subsequent
     * action starts. Render phase 100 reads it together with the fragment's pending-refresh flag
     * to decide whether to hide the overlay.
     */
    private boolean _executing = false;
    /**
     * Set when the reply for a pending document arrives in loadDocumentFromServer. The deferred
     * step in renderDocument skips its fragment transaction while the flag is set and then clears
     * it.
     */
    private boolean _documentLoaded = false;
    /**
     * Taken from the application in onStart. onResume uses it to run one cache check and then
     * clears it.
     */
    private boolean _refreshOnResume = false;
    private boolean _animationsDisabled = !DocumentViewerController.isDefaultEnabled();
    /**
     * Callbacks keyed by request code as text. onActivityResult calls the callback for codes 10
     * and 11 once and then removes it.
     */
    private Map<String, ResultCallback> _activityCallbackMap = new HashMap<>();
    /**
     * Work deferred by runWhenResumed. onResume runs and removes the entries in insertion order.
     */
    private List<Runnable> _pendingRunnables = Collections.synchronizedList(new ArrayList<>(2));
    /**
     * Posted to _messageHandler by startAutoRefresh to run the first auto-refresh tick.
     * runAutoRefresh posts it again one second later when the document has no format name yet.
     */
    private Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            DocumentViewerActivity.this.runAutoRefresh();
        }
    };
    /**
     * From the checkSubscriptionCache intent extra. It makes shouldRefreshCache ask for a cache
     * refresh even for the launch document.
     */
    private boolean _checkSubscriptionCache = false;
    /**
     * Manipulation type and item name being traced. logExecutionFinished closes their analytics
     * step when the type is non-empty.
     */
    private String _trackingManipulationType = null;
    private String _trackingItemName = null;
    /**
     * Handler created with the activity on the main thread; it turns message codes posted by
     * background work into UI steps. 1 polls the execution status, 2 and 6 render the document, 4
     * updates the loading text, 8 shows and 9 hides the action bar, and 11 marks the render state
     * and applies the layout orientation again.
     */
    private Handler _messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Messages that arrive after finish() are dropped, so no fragment or view work runs on
            // an activity that is closing.
            if (DocumentViewerActivity.this.isFinishing()) {
                return;
            }
            int what = message.what;
            if (what != 1) {
                if (what != 2) {
                    if (what == 4) {
                        DocumentViewerActivity activity = DocumentViewerActivity.this;
                        activity.setLoadingMessage(DocumentViewerActivity.loadingViewFor(activity), "Loading graph data..", true);
                        return;
                    }
                    if (what != 6) {
                        if (what != 11) {
                            if (what != 8) {
                                if (what != 9) {
                                    return;
                                }
                                DocumentViewerActivity.setActionBarVisibleFor(DocumentViewerActivity.this, false);
                                return;
                            }
                            DocumentViewerActivity.setActionBarVisibleFor(DocumentViewerActivity.this, true);
                            return;
                        }
                        // For message 11 the render state is set to 2 only when obj is the current
                        // document's id and a controller exists. The orientation update that
                        // follows runs in every case.
                        if (DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this) != null) {
                            String documentId = (String) message.obj;
                            if (documentId != null && documentId.equals(DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).getDocumentId())
                                    && DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).getController() != null) {
                                DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).getController().setRenderState(2);
                            }
                        }
                        DocumentViewerActivity.updateOrientationFor(DocumentViewerActivity.this);
                        return;
                    }
                }
                // messages 2 and 6: the document model is ready to be rendered
                DocumentViewerActivity activity = DocumentViewerActivity.this;
                activity.setLoadingMessage(DocumentViewerActivity.loadingViewFor(activity), "Execute succeded!\n Render the document from here.",
                        false);
                Object obj = message.obj;
                // The instanceof check also rejects null, so a message 2 or 6 without a fragment
                // only changes the loading text.
                if (obj != null && obj instanceof ReportFragment) {
                    DocumentViewerActivity.this.renderDocument((ReportFragment) obj);
                }
            } else {
                // Message 1 carries the fragment whose execution status has to be polled again.
                DocumentViewerActivity.fetchDocumentDetails(DocumentViewerActivity.this, (ReportFragment) message.obj);
            }
        }
    };

    /**
     * Static forwarder that lets anonymous callbacks reach the private executeStepNow.
     */
    static void executeStep(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment, final String messageId, final int rawStatus, final boolean notify, final Project session) {
        documentViewerActivity.executeStepNow(reportFragment, messageId, rawStatus, notify, session);
    }

    /**
     * True when the current document's data holds more than one section. runAfterLayout then
     * routes its work through a RotationManipulation instead of posting it. _currentDocument must
     * be set.
     */
    private boolean hasMultipleLayouts() {
        final NodeProperties document = this._currentDocument.getDocument();
        if (document != null) {
            List<SectionNode> layouts = document.getData().getSections();
            if (layouts != null && layouts.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: launched with id A, a check for A returns false unless the intent set
     * checkSubscriptionCache, while a check for B, or any check after a launch without an id,
     * returns true.
     */
    private boolean shouldRefreshCache(final String documentId) {
        final String current = this._documentId;
        return current == null || !current.equals(documentId) || this._checkSubscriptionCache;
    }

    static boolean isOrientationAllowed(final DocumentViewerActivity documentViewerActivity, final int orientation, final NodeProperties.PageOrientation pageOrientation) {
        return documentViewerActivity.isOrientationMatch(orientation, pageOrientation);
    }

    private boolean isOrientationMatchPending() {
        return this._orientationMatchPending;
    }

    /**
     * The decision uses only the mobile-view flag and the normalized status. Example: mobile view
     * with raw status normalizing to 1 gives true; the same status without mobile view gives
     * false.
     */
    private boolean canRotateToLayout(final boolean mobileView, final ReportLink reportLink, final int rawStatus) {
        int status = ServerRequests.normalizeMode(rawStatus);
        return mobileView && status == 1;
    }

    static boolean canAutoRotate(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity.isAutoRotateEnabled();
    }

    static void logExecutionResult(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment, final boolean success, final String message) {
        documentViewerActivity.logExecutionFinished(reportFragment, success, message);
    }

    /**
     * Wrap-content size (-2 is WRAP_CONTENT) aligned to the parent's right edge (rule 11 is
     * ALIGN_PARENT_RIGHT). updateFullScreenControls uses it to place the close button.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(11);
        return layoutParams;
    }

    static boolean isDocumentInactive(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity.isDocumentMissing();
    }

    /**
     * Built on first use and shared by every close button. A tap shows the action bar and
     * schedules it to hide again.
     */
    private View.OnClickListener getClickListener() {
        if (this._actionBarClickListener == null) {
            this._actionBarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DocumentViewerActivity.this.hideActionBarDelayed();
                }
            };
        }
        return this._actionBarClickListener;
    }

    static void fetchDocumentDetails(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment) {
        documentViewerActivity.requestDocumentDetails(reportFragment);
    }

    static void runDocumentTaskFor(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment, final String json, final boolean success, final Project sessionInfo) {
        documentViewerActivity.runDocumentTask(reportFragment, json, success, sessionInfo);
    }

    /**
     * With share set, the bitmap is sent out through ImageShare under the title-based file name;
     * otherwise it goes to the annotation screen.
     */
    private void shareBitmap(final Bitmap bitmap, final boolean share, final String text) {
        if (share) {
            ImageShare.shareBitmap(this.getScreenshotFileName(), bitmap, this, text);
        } else {
            this.annotateBitmap(bitmap);
        }
    }

    static void setActionBarVisibleFor(final DocumentViewerActivity documentViewerActivity, final boolean visible) {
        documentViewerActivity.setActionBarVisible(visible);
    }

    /**
     * Creates the ScreenshotHelper on first use and gives it a listener for this request. A
     * capture is shared or annotated; a failure posts a toast to the UI thread.
     */
    private void shareScreenshot(final boolean share, final String text) {
        if (this._screenshotHelper == null) {
            this._screenshotHelper = ScreenshotHelper.create(this);
        }
        this._screenshotHelper.setListener(new ScreenshotHelper.ScreenshotCallback() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                DocumentViewerActivity.shareBitmapFor(DocumentViewerActivity.this, bitmap, share, text);
            }

            @Override
            public void onFailed() {
                UiExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // While the count of failed captures in a row is 3 or less, the legacy
                        // failure texts show; past that, the newer ones.
                        int messageId = ScreenshotHelper.getFailureCount() <= 3
                                ? share ? R.string.shareFailedLegacy : R.string.annotateFailedLegacy
                                : share ? R.string.shareFailed : R.string.annotateFailed;
                        ToastMaker.fromResource(DocumentViewerActivity.this, messageId, 0).show();
                    }
                });
            }
        });
    }

    static void setAutoRotateEnabledFor(final DocumentViewerActivity documentViewerActivity, final boolean enabled) {
        documentViewerActivity.setAutoRotateEnabled(enabled);
    }

    /**
     * An info window or overlay always gets the plain title. Otherwise the layout count for the
     * current orientation decides: zero or one layout shows the title and selects index 0, and two
     * or more turn the bar into the layout spinner.
     */
    private void refreshTitleBar(final ReportFragment reportFragment) {
        if (this.isAnyOverlayShown()) {
            this.showDocumentTitle();
        } else if (reportFragment.getDocument() != null) {
            List<SectionNode> layouts = LayoutController.getLayoutModels(reportFragment.getDocument(), this.getDocumentOrientation());
            if (layouts.size() <= 1) {
                this.showDocumentTitle();
                this.onLayoutSelected(0);
            } else if (layouts.size() > 1) {
                this.setupLayoutSpinner(null, reportFragment.getController());
            }
        }
    }

    static boolean shouldRefreshCacheFor(final DocumentViewerActivity documentViewerActivity, final String documentId) {
        return documentViewerActivity.shouldRefreshCache(documentId);
    }

    private int getNaturalOrientation() {
        return this._naturalOrientation;
    }

    /**
     * Runs only when the whole chain fragment, controller, root controller and scroll view exists;
     * otherwise even the pending bar messages stay queued. Full-screen adds the close button and
     * schedules the bar to hide, and other documents show the bar.
     */
    private void updateFullScreenControls(final ReportFragment reportFragment) {
        if (reportFragment != null && reportFragment.getController() != null && reportFragment.getController().getRootController() != null
                && reportFragment.getController().getRootController().getViewerScrollView() != null) {
            final NodeProperties document = reportFragment.getDocument();
            this.cancelPendingMessages();
            if (document == null) {
                return;
            }
            final boolean fullScreen = reportFragment.isFullScreen();
            // The close button only appears in full-screen and only when the fragment enables it.
            final boolean showCloseButton = fullScreen && reportFragment.isCloseButtonEnabled();
            if (fullScreen) {
                if (showCloseButton) {
                    final RootViewerContainer container = reportFragment.getController().getRootController().getViewerScrollView();
                    if (!container.isImageViewAdded()) {
                        // isImageViewAdded keeps repeated calls from stacking several close
                        // buttons in the container.
                        container.addImageView(this.createCloseButton(), this.createLayoutParams());
                    }
                }
                // Only a bar that is showing is scheduled to hide, so a bar that is already hidden
                // is not shown again by message 8.
                if (this.getSupportActionBar().isShowing()) {
                    this.hideActionBarDelayed();
                }
            } else {
                this.setActionBarVisible(true);
            }
        }
    }

    static boolean canRotateToLayoutFor(final DocumentViewerActivity documentViewerActivity, final boolean mobileView, final ReportLink reportLink, final int rawStatus) {
        return documentViewerActivity.canRotateToLayout(mobileView, reportLink, rawStatus);
    }

    // maps a sensor angle to a portrait/landscape target, -1 for angles in between
    private int computeOrientationTarget(final int angle) {
        // Angles within 10 degrees of 0/360 or of 180 count as the natural orientation, and angles
        // within 10 degrees of 90 or 270 as the other one. Example: natural portrait (1) and angle
        // 95 give 2, while angle 45 gives -1, which the listener ignores.
        if ((angle >= 350 && angle <= 360) || (angle >= 0 && angle <= 10) || (angle >= 170 && angle <= 190)) {
            return this.getNaturalOrientation();
        }
        if ((angle >= 80 && angle <= 100) || (angle >= 260 && angle <= 280)) {
            return (this.getNaturalOrientation() == 1) ? 2 : 1;
        }
        return -1;
    }

    static void shareBitmapFor(final DocumentViewerActivity documentViewerActivity, final Bitmap bitmap, final boolean share, final String text) {
        documentViewerActivity.shareBitmap(bitmap, share, text);
    }

    /**
     * The capture is written into bitmaps[0] so the caller's array also holds it, and the callback
     * then runs on the UI thread. x and y are passed through from captureScreenshot.
     */
    private void captureAndRun(final BitmapCallback callback, final float x, final float y, final Bitmap[] bitmaps) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onBitmapReady(bitmaps[0]);
            }
        };
        // The helper is created on first use and kept for the activity's lifetime.
        // onActivityResult forwards request code 30 to it.
        if (this._screenshotHelper == null) {
            this._screenshotHelper = ScreenshotHelper.create(this);
        }
        this._screenshotHelper.setListener(new ScreenshotHelper.ScreenshotCallback() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                bitmaps[0] = bitmap;
                if (callback != null) {
                    DocumentViewerActivity.this.runOnUiThread(runnable);
                }
            }

            @Override
            public void onFailed() {}
        });
    }

    private void setDocumentTitle(final String title) {
        this._documentTitle = title;
    }

    static void shareScreenshotNow(final DocumentViewerActivity documentViewerActivity, final boolean share, final String text) {
        documentViewerActivity.shareScreenshot(share, text);
    }

    static void refreshTitleBarFor(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment) {
        documentViewerActivity.refreshTitleBar(reportFragment);
    }

    /**
     * Fetches the JSON of a pending document key and sends it down the normal execution-result
     * path. The fragment is captured before the call, so a reply for a document that is no longer
     * current only clears the request id.
     */
    private void loadDocumentFromServer(final String pendingDocument) {
        try {
            final ReportFragment report = this._currentDocument;
            // Records the current screen orientation on the activity and on the current fragment
            // before the request is made.
            this.setOrientation(this.getResources().getConfiguration().orientation);
            this._pendingRequestId = ServerRequests.getDocumentJSON(this, this.myApp, pendingDocument, this.getSession(), new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    if (report != DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this)) {
                        DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                        return;
                    }
                    DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                    // Marks the document as loaded, which makes the deferred step in
                    // renderDocument skip its fragment transaction once.
                    DocumentViewerActivity.setDocumentLoadedFor(DocumentViewerActivity.this, true);
                    DocumentViewerActivity.runDocumentTaskFor(DocumentViewerActivity.this, report, response, success, null);
                }
            });
        }
        catch (ServiceException ex) {
            // A request that cannot be sent clears the loaded flag and reports the message as a
            // toast through handleError.
            this._documentLoaded = false;
            this.handleError(ex.getMessage(), false);
        }
    }

    /**
     * Needs at least four values. The first four are keyed "100" to "103" and written as text into
     * each GeoLocation calendar item whose GeographicCoordinate property equals one of those keys.
     * Example: values [a, b, c, d] give an item with coordinate "102" the text c. Shorter lists
     * change nothing.
     */
    private void applyGeoLocation(final List<Double> list) {
        if (list != null && list.size() >= 4) {
            final Map<String, Double> hashMap = new HashMap<>();
            hashMap.put("100", list.get(0));
            hashMap.put("101", list.get(1));
            hashMap.put("102", list.get(2));
            hashMap.put("103", list.get(3));
            for (DataItem dataItem : this._currentDocument.getDataSet().getItems()) {
                if (dataItem instanceof CalendarItem && "GeoLocation".equals(dataItem.getProperty("DisplayStyle"))) {
                    final String attribute = dataItem.getProperty("GeographicCoordinate");
                    if (hashMap.containsKey(attribute)) {
                        ((CalendarItem) dataItem).setText("" + hashMap.get(attribute));
                    }
                }
            }
        }
    }

    static void setTitleFromName(final DocumentViewerActivity documentViewerActivity, final String title) {
        documentViewerActivity.setDocumentTitle(title);
    }

    /**
     * Requests the executed document's data for the current display size and page orientation,
     * showing download progress on the overlay. The resulting JSON goes to runDocumentTask with
     * the session that was used.
     */
    private void downloadDocumentData(final ReportFragment reportFragment, final String messageId, final Project sessionInfo) {
        reportFragment.setRefreshing(false);
        // Clears the overlay disable type before the download starts.
        Commander.setOverlayForDisableType(this, null);
        try {
            // Falls back to the activity's session when the caller passes none.
            final Project session = (sessionInfo == null) ? this.getSession() : sessionInfo;
            final String currentPageKey = PageHistory.getCurrentPageKey();
            final String previousPageKey = PageHistory.getPreviousPageKey();
            // an all-zero message id means the data comes from the device cache
            final boolean download = messageId != null && !messageId.matches("0+");
            AnalyticsTracer.beginStep(LogFeatureNames.rsdExecutionName, download ? "Data Download" : "Data Decompress");
            // Both request-id fields take the handle. The reply clears only _pendingRequestId, and
            // shouldRefreshCache decides whether the server has to bypass its cache for this
            // document id.
            this._secondaryRequestId = this._pendingRequestId = ServerRequests.executeRWDocument(session, this.myApp, this.getDocumentOrientation().getCode(),
                    DeviceUtils.getDisplayWidth(this), DeviceUtils.getDisplayHeight(this), messageId, this.shouldRefreshCache(reportFragment.getDocumentId()),
                    previousPageKey, currentPageKey, new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                    Commander.setOverlayProgress(DocumentViewerActivity.this, progress);
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                    AnalyticsTracer.endStep(LogFeatureNames.rsdExecutionName, download ? "Data Download" : "Data Decompress");
                    DocumentViewerActivity.runDocumentTaskFor(DocumentViewerActivity.this, reportFragment, response, success, session);
                }
            });
        }
        catch (ServiceException ex) {
            this.handleError(ex.getMessage(), false);
        }
    }

    static boolean canRenderModel(final Project sessionInfo, final NodeProperties nodeProperties) {
        return canRenderModelFor(sessionInfo, nodeProperties);
    }

    /**
     * Slashes in the title become underscores so the name can serve as a file name. A null title
     * yields null, and onDestroy then skips deleting the image.
     */
    private String getScreenshotFileName() {
        final String title = this._documentTitle;
        return title != null ? title.replaceAll("/", "_") : title;
    }

    private View getContentView() {
        return this.findViewById(R.id.documentContainer);
    }

    /**
     * Polls the execution status of the fragment's message. The status goes to executeStepNow with
     * notify set, so an unfinished execution schedules another poll through message 1.
     */
    private void requestDocumentDetails(final ReportFragment currentReport) {
        try {
            this._pendingRequestId = ServerRequests.pollStatus(this.myApp, currentReport.getMessageId(), currentReport.getSession(),
                    new ResponseCallback() {
                        @Override
                        public void onProgress(final int progress) {
                        }

                        @Override
                        public void returnResponse(final String response, final boolean success) {
                            DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                            try {
                                final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                                if (success) {
                                    DocumentViewerActivity.executeStep(DocumentViewerActivity.this, currentReport, currentReport.getMessageId(), jsonObject.optInt("status"), true, null);
                                }
                                else {
                                    // A failed poll shows the server's message in a dialog; an
                                    // unparsable reply shows the parse error as a toast.
                                    DocumentViewerActivity.this.handleError(jsonObject.optString("message"), true);
                                }
                            }
                            catch (JSONException ex) {
                                DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                            }
                        }
                    });
        }
        catch (ServiceException ex) {
            this.handleError(ex.getMessage(), false);
        }
    }

    private void runDocumentTask(final ReportFragment reportFragment, final String json, final boolean success, final Project sessionInfo) {
        // The result is parsed and rendered on a background thread by handleExecutionResult.
        this.handleExecutionResult(reportFragment, json, success, null);
    }

    // keeps at most two documents loaded, the one three levels down is unloaded
    private void addDocumentToStack(final ReportFragment reportFragment) {
        // Every push goes through here, including the root document from initDocument.
        this.documentStack.add(reportFragment);
        if (this.documentStack.size() >= 3) {
            // Example: pushing a fourth document brings the size to 4, so index 1, the second
            // document, is disposed and unloaded. The first one was unloaded when the third was
            // pushed.
            final ReportFragment oldReport = this.documentStack.get(this.documentStack.size() - 3);
            final BaseViewerController presenterFor = this.presenterFor(oldReport);
            if (presenterFor != null) {
                presenterFor.dispose();
            }
            // The fragment stays in documentStack after unloading; only its model and controller
            // are released.
            oldReport.unloadDocument();
        }
    }

    /**
     * Parses a server reply on a background thread and builds the document model. The reply is
     * discarded and the overlay hidden when the fragment is no longer current or the activity is
     * finishing. On success the model is loaded into the fragment and then either moved to another
     * layout or sent through message 2 for rendering; on failure the server message is shown in a
     * dialog.
     */
    private void handleExecutionResult(final ReportFragment reportFragment, final String json, final boolean success, final String timestamp) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ReportFragment current = DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this);
                    if (reportFragment != current || DocumentViewerActivity.this.isFinishing()) {
                        Commander.hideOverlayAnimated(DocumentViewerActivity.this, true, false, false);
                        return;
                    }
                    final JSONObject jsonObject = JsonUtils.parseJsonObject(json);
                    if (success) {
                        final PerformanceTracer tracer = PerformanceTracer.getInstance();
                        tracer.recordPhase(PerformanceTracer.Phase.REQUEST, null);
                        tracer.beginPhase(PerformanceTracer.Phase.MODELCREATION, null);
                        final NodeProperties document = PromptFactory.getInstance().createPrompt(jsonObject);
                        document.setDataSource(DocumentViewerActivity.this.getSession());
                        // A model without data stops here; no error is shown and the overlay is
                        // left as it is.
                        if (document.getData() == null) {
                            return;
                        }
                        // A model from a subscription is only renderable with a usable cache; see
                        // canRenderModelFor.
                        final boolean canRender = DocumentViewerActivity.canRenderModel(DocumentViewerActivity.this.getSession(), document);
                        reportFragment.loadDocument(document, canRender);
                        reportFragment.setSession(DocumentViewerActivity.this.getSession());
                        reportFragment.setReportName(document.getAlias());
                        reportFragment.setDocumentId(document.getDocumentId());
                        reportFragment.setOfflineTimestamp(timestamp);
                        final JSONObject transactionRecord = jsonObject.optJSONObject("txrcd");
                        // A reply without a transaction record counts as pending.
                        final boolean pending = transactionRecord != null ? transactionRecord.optBoolean("pending", true) : true;
                        reportFragment.setTransactionPending(pending);
                        final String pendingDocument = reportFragment.getPendingDocument();
                        // A still-valid pending key from the fragment's earlier view is released
                        // on the server before the key from this reply replaces it. A failure of
                        // that release is logged and ignored.
                        if (PageHistory.isValidKey(pendingDocument)) {
                            try {
                                final ArrayList<String> list = new ArrayList<>();
                                list.add(pendingDocument);
                                DocumentViewerActivity activity = DocumentViewerActivity.this;
                                ServerRequests.setCurrentView(activity.myApp, list, "0", "", activity.getSession(), null);
                            }
                            catch (ServiceException ex) {
                                AppLog.ignore(ex);
                            }
                        }
                        // Defaults to "0" when the reply carries no pendingDocument field.
                        reportFragment.setPendingDocument(jsonObject.optString("pendingDocument", "0"));
                        DocumentViewerActivity.setTitleFromName(DocumentViewerActivity.this, document.getAlias());
                        // When the model has no cell style, which showPrompts reads as its prompt
                        // set, the fragment's existing data set is passed to the model through
                        // setPrompts.
                        if (reportFragment.getDataSet() != null && document.getCellStyle() == null) {
                            document.setPrompts(reportFragment.getDataSet());
                        }
                        // When the model's current layout does not fit the orientation,
                        // LayoutController moves to another layout and message 2 is not sent from
                        // here.
                        if (LayoutController.rotateForLayout(DocumentViewerActivity.this, document) == LayoutController.RotateType.EnumRotateTypeRenderNewLayout) {
                            LayoutController.navigateToLayout(DocumentViewerActivity.this, document, 6, 0);
                        }
                        else {
                            tracer.recordPhase(PerformanceTracer.Phase.MODELCREATION, null);
                            tracer.setDocumentName(document.getAlias());
                            // Rendering has to happen on the main thread, so the fragment travels
                            // to the handler as the obj of message 2.
                            final Message obtainMessage = DocumentViewerActivity.messageHandlerFor(DocumentViewerActivity.this).obtainMessage(2);
                            obtainMessage.obj = reportFragment;
                            DocumentViewerActivity.messageHandlerFor(DocumentViewerActivity.this).sendMessage(obtainMessage);
                        }
                    }
                    else {
                        DocumentViewerActivity.this.handleError(jsonObject.optString("message"), true);
                    }
                }
                catch (JSONException ex2) {
                    DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                }
            }
        });
    }

    static SelectorView.Callback spinnerCallbackFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._spinnerCallback;
    }

    /**
     * After each page render, an open info window keeps the home button disabled; otherwise the up
     * state is recomputed from the back stack. The menu and the title bar are refreshed in both
     * cases.
     */
    private void registerRenderListener(final DocumentLayoutController documentLayoutController) {
        documentLayoutController.addRenderListener(new DocumentLayoutController.RenderListener() {
            @Override
            public void onPageRendered(final DocumentLayoutController controller) {
                if (DocumentViewerActivity.this.isInfoWindowShown()) {
                    DocumentViewerActivity.this.getSupportActionBar().setHomeButtonEnabled(false);
                }
                else {
                    DocumentViewerActivity.this.onBackStackChanged();
                }
                DocumentViewerActivity.this.invalidateOptionsMenu();
                DocumentViewerActivity activity = DocumentViewerActivity.this;
                DocumentViewerActivity.refreshTitleBarFor(activity, DocumentViewerActivity.currentDocumentFor(activity));
            }
        });
    }

    /**
     * Returns a parsed link when the intent carries the external URL extra, and null otherwise.
     */
    private ReportLink getExternalUrlFromIntent(final Intent intent) {
        final String stringExtra = intent.getStringExtra("com.ralrerix.android.webapp.ExternalUrl");
        if (stringExtra != null) {
            final ReportLink reportLink = new ReportLink();
            reportLink.parseLink(stringExtra);
            return reportLink;
        }
        return null;
    }

    static RefreshState refreshStateFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._refreshState;
    }

    /**
     * Saves the bitmap into the cache under the title-based name and opens AnnotationActivity with
     * request code 0, passing the path, the title and the current requested orientation. A failed
     * save is logged and nothing opens.
     */
    private void annotateBitmap(final Bitmap bitmap) {
        final String name = this.getScreenshotFileName();
        File saveBitmapToCache;
        try {
            saveBitmapToCache = ImageShare.saveBitmapToCache(name, bitmap, this);
        }
        catch (Exception ex) {
            AppLog.ignore(ex);
            return;
        }
        // Nothing opens when the save returned no file or the file does not exist.
        if (saveBitmapToCache != null && saveBitmapToCache.exists()) {
            final Intent intent = new Intent(this, AnnotationActivity.class);
            intent.putExtra("imageUriString", saveBitmapToCache.getAbsolutePath());
            intent.putExtra("title", name);
            intent.putExtra("requestedOrientation", this.getRequestedOrientation());
            this.startActivityForResult(intent, 0);
        }
    }

    /**
     * Returns the last stack entry, or null for an empty stack.
     */
    private ReportFragment topDocument() {
        if (this.documentStack != null && !this.documentStack.isEmpty()) {
            return this.documentStack.get(this.documentStack.size() - 1);
        }
        return null;
    }

    /**
     * Disposes every controller and unloads every fragment in the stack, then empties it.
     * onDestroy calls it.
     */
    private void cancelStackTasks() {
        if (this.documentStack == null) {
            return;
        }
        for (int i = 0; i < this.documentStack.size(); ++i) {
            final ReportFragment reportFragment = this.documentStack.get(i);
            final BaseViewerController presenterFor = this.presenterFor(reportFragment);
            if (presenterFor != null) {
                presenterFor.dispose();
            }
            reportFragment.unloadDocument();
        }
        this.documentStack.clear();
    }

    static ReportFragment currentDocumentFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._currentDocument;
    }

    /**
     * Returns how many layouts the current document has for a Configuration orientation: 1 counts
     * portrait layouts and any other value counts landscape ones. Without a model it returns 0.
     */
    private int getLayoutOrientation(final int orientation) {
        final ReportFragment currentDocument = this._currentDocument;
        final NodeProperties document = currentDocument == null ? null : currentDocument.getDocument();
        if (document == null) {
            return 0;
        }
        return LayoutController.countLayoutModels(document,
                orientation == 1 ? NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait : NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape);
    }

    static ArrayList<ReportFragment> documentStackFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity.documentStack;
    }

    /**
     * Draws a map snapshot at the map view's offset inside the content view, then draws the
     * content capture on top of it, so the map shows only where the content capture is
     * transparent. Passing the previous result as captureView layers several maps one after
     * another. Example: a map view at window (40, 300) over content at (0, 80) places the snapshot
     * at (40, 220).
     */
    private Bitmap composeScreenshot(final View view, final Bitmap bitmap, Bitmap captureView) {
        if (captureView == null) {
            captureView = ViewBitmapHelper.captureView(this.getContentView());
        }
        final int[] viewLocation = new int[2];
        final int[] contentLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        this.getContentView().getLocationInWindow(contentLocation);
        // The composed bitmap takes the size of the content capture; a map snapshot that reaches
        // past it is clipped.
        final Bitmap composed = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(composed);
        canvas.drawBitmap(bitmap, viewLocation[0] - contentLocation[0], viewLocation[1] - contentLocation[1], null);
        canvas.drawBitmap(captureView, 0.0f, 0.0f, null);
        return composed;
    }

    static View loadingViewFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._loadingView;
    }

    /**
     * Unloads the fragment, removes it from the stack and resets its pending key to "0". Callers
     * read the key before calling this.
     */
    private void popDocument(final ReportFragment reportFragment) {
        if (reportFragment != null) {
            reportFragment.unloadDocument();
            this.documentStack.remove(reportFragment);
            reportFragment.setPendingDocument("0");
        }
    }

    static Handler messageHandlerFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._messageHandler;
    }

    /**
     * The close icon uses the shared click listener, so a tap shows the action bar briefly.
     */
    private ImageView createCloseButton() {
        final ImageView imageView = new ImageView(this.getApplicationContext());
        imageView.setImageResource(R.drawable.closeIcon);
        imageView.setOnClickListener(this.getClickListener());
        return imageView;
    }

    static boolean executingFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._executing;
    }

    static boolean documentLoadedFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._documentLoaded;
    }

    /**
     * A locked document is refused with an error before any request is made. keepAnswers is set
     * when the fragment's link requires the server application, and PromptsResponseCallback
     * handles the reply. repeated skips opening a new analytics step.
     */
    private void requestPrompts(final String messageId, final boolean repeated, final boolean refresh, final int showPrompts, final boolean linkDrill) {
        try {
            if (this._currentDocument.isLocked()) {
                this._currentDocument.setRefreshing(false);
                this.handleError(this.getResources().getString(R.string.executionBlocked), false);
                return;
            }
            if (!repeated) {
                AnalyticsTracer.beginStep(LogFeatureNames.rsdExecutionName, "Get Prompts Request");
            }
            final ReportLink link = this._currentDocument.getRequestParams();
            // False when the fragment has no request link.
            final boolean keepAnswers = link != null && link.isServerApplicationRequired();
            this._pendingRequestId = ServerRequests.getPrompts(this.myApp, this.getSession(), messageId,
                    new PromptsResponseCallback(this, repeated, messageId, linkDrill, refresh), this._currentDocument.isAllowEdit(),
                    this._currentDocument.getDocument() != null && this._currentDocument.getDocument().isIncludeFormats(), showPrompts, keepAnswers);
        }
        catch (ServiceException ex) {
            this.showErrorOrToast(ex.getMessage(), false);
        }
    }

    static String secondaryRequestIdFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._secondaryRequestId;
    }

    static ArrayList<Commander> documentControllersFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._documentControllers;
    }

    /**
     * Switches the action bar from the spinner back to the plain document title.
     */
    private void showDocumentTitle() {
        this.setShowTitleEnabled(true);
        this.setShowSpinnerEnabled(false);
        this.setActionBarTitle(this._documentTitle);
    }

    static Runnable pendingLayoutActionFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._pendingOrientationRunnable;
    }

    /**
     * Follows fragment, Commander and root controller in turn, and returns null as soon as a link
     * is missing.
     */
    private DocumentLayoutController presenterFor(final ReportFragment reportFragment) {
        final Commander controller = reportFragment != null ? reportFragment.getController() : null;
        return controller != null && controller.getRootController() != null ? controller.getRootController() : null;
    }

    /**
     * Reads the annotation privilege from the application's server state; with no state the
     * feature is off.
     */
    private boolean canAnnotate() {
        final Project session = this.myApp.getServerState();
        return session != null ? session.isAnnotationEnabled() : false;
    }

    /**
     * In full-screen, opening the overflow menu cancels the pending bar hide and closing it hides
     * the bar at once. The second listener closes the navigator whenever the menu opens, whether
     * or not the document is full-screen.
     */
    private void addActionBarMenuListeners() {
        final ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean visible) {
                if (DocumentViewerActivity.this.isFullScreen()) {
                    if (visible) {
                        DocumentViewerActivity.this.cancelPendingMessages();
                    } else {
                        DocumentViewerActivity.this.scheduleActionBarHide(0L);
                    }
                }
            }
        });
        supportActionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean visible) {
                if (visible) {
                    DocumentViewerActivity.this.dismissNavigator(false);
                }
            }
        });
    }

    static ReconcilerService.ReconcileListener reconcilerCallbackFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._reconcilerCallback;
    }

    /**
     * Reads the send-file privilege from the application's server state; with no state sharing is
     * off.
     */
    private boolean canShare() {
        final Project session = this.myApp.getServerState();
        return session != null ? session.isSendFileEnabled() : false;
    }

    /**
     * A normal viewer disposes every controller, releases each stacked document's pending key on
     * the server and finishes. A home-screen viewer stays open instead: it pops an active prompt,
     * closes info windows and the navigator, and returns to the root document.
     */
    private void handleBackKey() {
        AppLog.infoTagged(MSTRLogFeature.PressBack.getName(),
                String.format("Press Back or Close in DocumentViewerActivity, current document: \"%s\", use as home screen: %s",
                this._currentDocument.getReportName(), Boolean.valueOf(this.isUsedAsHomeScreen())));
        // The request in flight is cancelled first on both paths.
        this.cancelPendingRequest();
        if (!this.isUsedAsHomeScreen()) {
            this.disposePresenters();
            try {
                final ReportFragment currentDocument = this._currentDocument;
                final NodeProperties document = currentDocument != null ? currentDocument.getDocument() : null;
                if (this.myApp != null && document != null) {
                    final ArrayList<String> list = new ArrayList<>();
                    for (ReportFragment reportFragment : this.documentStack) {
                        list.add(reportFragment.getPendingDocument());
                        // Keys are reset to "0" once collected, so each key is sent to the server
                        // a single time.
                        reportFragment.setPendingDocument("0");
                    }
                    // Sent without a callback. An error goes through handleError, and the activity
                    // finishes either way.
                    ServerRequests.setCurrentView(this.myApp, list, "0", "", document.getBorderStyle(), null);
                }
            }
            catch (ServiceException ex) {
                this.handleError(ex.getMessage(), false);
            }
            this.finish();
        }
        else {
            // The home-screen path hides the loading view and keeps the activity open.
            this._loadingView.setVisibility(View.INVISIBLE);
            final androidx.fragment.app.FragmentManager supportFragmentManager = this.getSupportFragmentManager();
            if (supportFragmentManager.getBackStackEntryCount() >= 1 && this._currentDocument.hasActivePrompt()) {
                this.getSupportFragmentManager().popBackStack();
                supportFragmentManager.getBackStackEntryCount();
            }
            if (this.hasInteractiveController()) {
                this.presenterController().dismissAllInfoWindows();
            }
            this.dismissNavigator(false);
            this.restoreRootDocument();
            Commander.hideOverlay(this);
        }
    }

    /**
     * Calls show or hide only when the bar's state actually changes.
     */
    private void setActionBarVisible(final boolean visible) {
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar.isShowing() != visible) {
            if (visible) {
                supportActionBar.show();
            } else {
                supportActionBar.hide();
            }
        }
    }

    static View loadingContainerFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._progressOverlay;
    }

    /**
     * Returns whether there was a request to cancel.
     */
    private boolean cancelPendingRequest() {
        if (this._pendingRequestId != null) {
            this.myApp.getHttpTransport().cancelRequest(this._pendingRequestId);
            this._pendingRequestId = null;
            return true;
        }
        return false;
    }

    /**
     * The normalized status picks the next step: 1 downloads the data, 2 fetches prompts, 3 does
     * nothing more, and any other status polls again through message 1 when notify is set.
     */
    private void executeStepNow(final ReportFragment reportFragment, final String messageId, final int rawStatus, final boolean notify, final Project session) {
        final int status = ServerRequests.normalizeMode(rawStatus);
        reportFragment.setExecutionStatus(status);
        // Any poll still queued for this message is removed unless the status is 4, which leaves
        // queued polls in place.
        if (status != 4) {
            this._messageHandler.removeMessages(1, messageId);
        }
        // The fragment keeps the latest message id, which later prompt answers and refreshes send
        // back to the server.
        reportFragment.setMessageId(messageId);
        switch (status) {
            case 1: {
                this.setLoadingMessage(this._loadingView, "Getting results...", true);
                this.downloadDocumentData(reportFragment, messageId, session);
                break;
            }
            case 2: {
                this.setLoadingMessage(this._loadingView, "Getting prompts...", true);
                reportFragment.setHasPrompts(true);
                this.requestPrompts(messageId, false, false, reportFragment.getShowPrompts(), false);
                break;
            }
            case 3: {
                break;
            }
            default: {
                if (notify) {
                    final Message obtainMessage = this._messageHandler.obtainMessage(1);
                    obtainMessage.obj = reportFragment;
                    this._messageHandler.sendMessage(obtainMessage);
                }
                break;
            }
        }
    }

    static ProgressBar progressBarFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity._progressBar;
    }

    /**
     * Removes the top document and shows the one beneath it. A current fragment that was never
     * added to the fragment manager is popped from the stack without a transaction. Otherwise a
     * transaction swaps the previous fragment in, or, when none is left, the key is released on
     * the server and the activity finishes.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.PressBack)
    private void handleDocumentFragmentPopped() {
        final String documentName = this._currentDocument.getReportName();
        final ArrayList<String> list = new ArrayList<>();
        final boolean added = this._currentDocument.isAdded();
        String pendingDocument = "0";
        if (!added) {
            final ReportFragment top = this.topDocument();
            if (top != null) {
                list.add(top.getPendingDocument());
                this.popDocument(top);
                if (!this.documentStack.isEmpty()) {
                    this.activateDocument(this.topDocument());
                    pendingDocument = this._currentDocument.getPendingDocument();
                }
                // The popped document's key is released, and the new top's pending key is reloaded
                // when it is valid.
                this.releaseAndReload(list, pendingDocument);
                Commander.hideOverlay(this);
                return;
            }
        }
        // Only reached when the fragment was added or the stack was empty.
        final androidx.fragment.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        final ReportFragment top = this.topDocument();
        if (top != null) {
            list.add(top.getPendingDocument());
            transaction.remove(top);
            this.popDocument(top);
        }
        final boolean closing;
        // A remaining document is swapped into the container and activated; an empty stack means
        // the viewer is closing.
        if (!this.documentStack.isEmpty()) {
            final ReportFragment previous = this.topDocument();
            AppLog.info(String.format("Press back in DocumentViewerActivity, from \"%s\" to \"%s\"", documentName,
                    previous == null ? null : previous.getReportName()));
            transaction.replace(R.id.documentContainer, previous);
            transaction.commit();
            this.activateDocument(previous);
            closing = false;
        } else {
            AppLog.info(String.format("Press Back or Close in DocumentViewerActivity, current document: \"%s\", use as home screen: %s",
                    documentName, Boolean.valueOf(this.isUsedAsHomeScreen())));
            closing = true;
        }
        // Cancels any request in flight before the server view is switched.
        this.cancelPendingRequest();
        final NodeProperties document = this._currentDocument.getDocument();
        if (!closing) {
            // A document with a server instance is switched on the server to its pending key.
            // Otherwise applyManipulations reloads it through loadDocumentFromServer.
            if (document != null && document.hasServerInstance()) {
                this.releaseAndReload(list, this._currentDocument.getPendingDocument());
            } else {
                this.applyManipulations(list);
            }
        } else {
            this.releaseAndReload(list, "0");
            Commander.hideOverlay(this);
            this.finish();
        }
    }

    static void setPendingRequestIdFor(final DocumentViewerActivity documentViewerActivity, final String pendingRequestId) {
        documentViewerActivity._pendingRequestId = pendingRequestId;
    }

    /**
     * Applies the current layout's page orientation to the screen. A layout for both orientations
     * unlocks rotation (2 is SCREEN_ORIENTATION_USER), and if the fragment's orientation no longer
     * matches the screen, it lays the document out again. Other layouts lock the screen to their
     * own orientation and enable auto-rotate.
     */
    private void updateOrientation() {
        final ReportFragment currentDocument = this._currentDocument;
        LayoutController layoutController = null;
        final NodeProperties document = currentDocument == null ? null : currentDocument.getDocument();
        if (document != null) {
            // findModelByKey has to find the document's current section, because its style is read
            // right away.
            final SectionNode layout = LayoutController.findModelByKey(document, document.getKeyName());
            final NodeProperties.PageOrientation layoutOrientation = layout.getStyle() != null
                    ? ((PageNode) layout.getStyle()).getOrientation() : null;
            // The fragment's page orientation, set from the screen by setOrientation.
            final NodeProperties.PageOrientation documentOrientation = this._currentDocument.getCallback();
            final NodeProperties.PageOrientation both = NodeProperties.PageOrientation.EnumRWDocOrientationTypeBoth;
            // Both-orientation layouts do not lock the screen; they only adapt the layout when the
            // fragment disagrees with the screen.
            if (layoutOrientation == both) {
                if (this.getRequestedOrientation() != 2) {
                    this.setRequestedOrientation(2);
                }
                if (!this.isOrientationMatch(this._orientation, documentOrientation)) {
                    this.setOrientation(this._orientation);
                    final DocumentLayoutController presenter;
                    if (this._currentDocument != null && this._currentDocument.getController() != null) {
                        presenter = this._currentDocument.getController().getRootController();
                    } else {
                        presenter = null;
                    }
                    if (presenter != null) {
                        layoutController = presenter.getRootController();
                    }
                    if (layoutController != null) {
                        layoutController.setOrientation(this.getDocumentOrientation());
                        layoutController.refresh();
                    }
                    if (this._currentDocument != null) {
                        this._currentDocument.invalidateLayout();
                        this.refreshTitleBar(this._currentDocument);
                    }
                    // With several sections this runs through the manipulation queue; see
                    // runAfterLayout.
                    this.runAfterLayout(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                presenter.refreshLayout();
                            }
                        }
                    });
                }
            } else if (!this.isOrientationMatch(this._orientation, layoutOrientation) || layoutOrientation != null
                    && LayoutController.countLayoutModels(this._currentDocument.getDocument(),
                    NodeProperties.PageOrientation.fromCode(both.getCode() ^ layoutOrientation.getCode())) > 0) {
                // Reached when the screen disagrees with the layout, or when the document has
                // layouts for the orientation derived from Both's code XOR the layout's code. The
                // screen is then locked to the layout's orientation.
                final int requested = this.getRequestedOrientationFor(layoutOrientation);
                if (requested != this.getRequestedOrientation()) {
                    this.setRequestedOrientation(requested);
                }
                // Enabling auto-rotate lets the sensor listener release the lock once the device
                // is turned to match.
                this.setAutoRotateEnabled(true);
            }
        }
    }

    /**
     * True only when the session has the share privilege and ownerId equals the logged-in user's
     * guid for the session's project. A missing session, an empty owner or a missing
     * PrivilegeManager gives false.
     */
    private static boolean isValidLinkCache(final Project sessionInfo, final String ownerId) {
        boolean valid = false;
        if (sessionInfo != null && ownerId != null && !ownerId.isEmpty()) {
            final PrivilegeManager instance = PrivilegeManager.getInstance();
            if (instance == null) {
                return false;
            }
            final boolean hasSharePrivilege = instance.hasSharePrivilege(sessionInfo);
            final boolean equals = ownerId.equals(LoginRequest.getUserGuid(sessionInfo.getProjectId()));
            if (hasSharePrivilege && equals) {
                valid = true;
            }
        }
        return valid;
    }

    static void setExecutingFor(final DocumentViewerActivity documentViewerActivity, final boolean executing) {
        documentViewerActivity._executing = executing;
    }

    /**
     * Skipped while offline. ObjectInfoTask checks the document on the background executor; a
     * returned error is shown, and dismissing it runs back navigation.
     */
    private void checkDocumentStatus() {
        if (!MstrApplication.getInstance().isOnlineAccessible()) {
            return;
        }
        new ObjectInfoTask(this.getSession(), this._currentDocument.getDocumentId(), this._currentDocument.isAllowEdit()) {
            @Override
            public void onPostExecute(final String errorText) {
                if (errorText != null) {
                    DialogUtils.showAlertWithDismiss(DocumentViewerActivity.this, errorText, null,
                            dialogInterface -> DocumentViewerActivity.this.onBackPressed());
                }
            }
        }.executeOnExecutor(BackgroundExecutor.getExecutor(), new Void[] { null });
    }

    static void setDocumentLoadedFor(final DocumentViewerActivity documentViewerActivity, final boolean documentLoaded) {
        documentViewerActivity._documentLoaded = documentLoaded;
    }

    /**
     * Asks the server whether the document's cache has changed. Newer data drops the prompt
     * answers when the server asks for a reprompt, cancels the download in flight and executes the
     * document again with refresh set; an unchanged cache leads to a status check instead. Failed
     * replies change nothing.
     */
    private void checkForUpdates(final TrackingInfo refreshRequest, final boolean force) {
        if (refreshRequest == null) {
            return;
        }
        try {
            this._pendingRequestId = ServerRequests.checkCache(this.myApp, refreshRequest, this.getSession(), force, false, new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    try {
                        DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                        final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                        if (success) {
                            if (jsonObject.optBoolean("needUpdate", false)) {
                                // Clearing both prompt sets makes the next execution ask for
                                // prompts again.
                                if (jsonObject.optBoolean("reprompt", false)
                                        && DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).getDocument() != null) {
                                    DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).getDocument().setPrompts(null);
                                    DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).setDataSet(null);
                                }
                                // Cancels the data download started by downloadDocumentData,
                                // because newer data is about to be fetched.
                                final String secondaryRequestId = DocumentViewerActivity.secondaryRequestIdFor(DocumentViewerActivity.this);
                                if (secondaryRequestId != null && !secondaryRequestId.isEmpty()) {
                                    DocumentViewerActivity.this.myApp.getHttpTransport().cancelRequest(secondaryRequestId);
                                }
                                // The pending-refresh flag keeps render phase 100 from hiding the
                                // overlay while this execution continues.
                                DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).setPendingRefresh(true);
                                Commander.setOverlayForDisableType(DocumentViewerActivity.this, Commander.DisableType.EnumDisableTypeRefreshDocument);
                                Commander.setOverlayProgress(DocumentViewerActivity.this, 0);
                                final DocumentViewerActivity activity = DocumentViewerActivity.this;
                                activity.executeDocumentWithParams(DocumentViewerActivity.currentDocumentFor(activity),
                                        ImmutableMap.of("refresh", Boolean.TRUE));
                            } else {
                                // Runs when the cache is unchanged.
                                DocumentViewerActivity.checkDocumentStatusFor(DocumentViewerActivity.this);
                            }
                        }
                    } catch (JSONException ex) {
                        DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                        AppLog.ignore(ex);
                    }
                }
            });
        } catch (ServiceException ex) {
            AppLog.ignore(ex);
        }
    }

    /**
     * Example: (1, Portrait) and (2, Landscape) match, (1, Landscape) does not, and Both or null
     * never matches.
     */
    private boolean isOrientationMatch(final int orientation, final NodeProperties.PageOrientation pageOrientation) {
        return orientation == 1 && pageOrientation == NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait
                || orientation == 2 && pageOrientation == NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape;
    }

    /**
     * With a valid pending key, sets render state 1, shows the manipulation overlay and asks the
     * server to switch to that key while releasing the keys in list; ReloadResponseCallback
     * handles the reply. Without a valid key it only releases the keys and hides the overlay.
     * Service errors are logged.
     */
    private void releaseAndReload(final ArrayList<String> list, final String pendingDocument) {
        this.cancelPendingRequest();
        try {
            if (PageHistory.isValidKey(pendingDocument)) {
                if (this._currentDocument != null && this._currentDocument.getController() != null) {
                    this._currentDocument.getController().setRenderState(1);
                }
                if (this._currentDocument != null) {
                    final NodeProperties document = this._currentDocument.getDocument();
                    final String documentId = document != null ? document.getDocumentId() : null;
                    Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeExecuteManipulation);
                    final ReloadResponseCallback callback = new ReloadResponseCallback(this, documentId);
                    // Without a model nothing is sent after the overlay has been set.
                    if (document == null) {
                        return;
                    }
                    ServerRequests.setCurrentView(this.myApp, list, pendingDocument, document.getKeyName(), document.getBorderStyle(), callback);
                }
            } else {
                // The release has no callback, so the overlay is hidden straight away.
                ServerRequests.setCurrentView(this.myApp, list, "0", "", this.getSession(), null);
                Commander.hideOverlay(this);
            }
        } catch (ServiceException ex) {
            AppLog.ignore(ex);
        }
    }

    static void setPendingLayoutActionFor(final DocumentViewerActivity documentViewerActivity, final Runnable pendingOrientationRunnable) {
        documentViewerActivity._pendingOrientationRunnable = pendingOrientationRunnable;
    }

    /**
     * Cache check for the auto-refresh cycle. Newer data runs refreshDocument, which returns the
     * state to Idle when its reply is handled; an unchanged cache or a failed reply returns the
     * state to Idle itself and completes the overlay at 100%.
     */
    private void checkAutoRefresh(final TrackingInfo refreshRequest) {
        if (refreshRequest == null) {
            return;
        }
        try {
            // The refresh overlay is shown before the check, so each tick that reaches here shows
            // it.
            Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeRefreshDocument);
            this._pendingRequestId = ServerRequests.checkCache(this.myApp, refreshRequest, this.getSession(), false, true, new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    try {
                        DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                        final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                        if (success) {
                            if (jsonObject.optBoolean("needUpdate", false)) {
                                Commander.setOverlayProgress(DocumentViewerActivity.this, 0);
                                DocumentViewerActivity.this.refreshDocument(false, false);
                            } else {
                                DocumentViewerActivity.this.markRefreshIdle();
                                Commander.setOverlayProgress(DocumentViewerActivity.this, 100);
                                Commander.hideOverlay(DocumentViewerActivity.this);
                            }
                        } else {
                            DocumentViewerActivity.this.markRefreshIdle();
                            Commander.setOverlayProgress(DocumentViewerActivity.this, 100);
                            Commander.hideOverlay(DocumentViewerActivity.this);
                        }
                    } catch (JSONException ex) {
                        DocumentViewerActivity.this.markRefreshIdle();
                        DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                        AppLog.ignore(ex);
                    }
                }
            });
        } catch (ServiceException ex) {
            AppLog.ignore(ex);
            this.markRefreshIdle();
        }
    }

    /**
     * Releases the keys and switches the server view to the current fragment's view id without
     * waiting for a reply. Errors are logged.
     */
    private void sendManipulationRequest(final ArrayList<String> list) {
        try {
            ServerRequests.setCurrentView(this.myApp, list, "0", this._currentDocument.getEffectiveViewId(), this.getSession(), null);
        } catch (ServiceException ex) {
            AppLog.ignore(ex);
        }
    }

    static void registerRenderListenerFor(final DocumentViewerActivity documentViewerActivity, final DocumentLayoutController documentLayoutController) {
        documentViewerActivity.registerRenderListener(documentLayoutController);
    }

    /**
     * Releases the keys and switches the server view to the current fragment's pending key. When
     * that fragment is still current once the reply arrives, its pending document's JSON is
     * loaded.
     */
    private void applyManipulations(final ArrayList<String> list) {
        this.cancelPendingRequest();
        try {
            Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeExecuteManipulation);
            final ReportFragment report = this._currentDocument;
            ServerRequests.setCurrentView(this.myApp, list, report.getPendingDocument(), this._currentDocument.getEffectiveViewId(), this.getSession(), new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    // A reply for a fragment the user has already left is ignored.
                    if (report != DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this)) {
                        return;
                    }
                    final DocumentViewerActivity activity = DocumentViewerActivity.this;
                    DocumentViewerActivity.loadDocumentFromServerFor(activity, DocumentViewerActivity.currentDocumentFor(activity).getPendingDocument());
                }
            });
        } catch (ServiceException ex) {
            AppLog.ignore(ex);
        }
    }

    static void updateOrientationFor(final DocumentViewerActivity documentViewerActivity) {
        documentViewerActivity.updateOrientation();
    }

    private boolean verifyPushUser(final Project sessionInfo, final String documentName) {
        // The userID intent extra has to belong to the same user as the session. Otherwise a toast
        // is shown and the activity finishes, and the caller stops its setup.
        if (!MstrFcmListenerService.isSameUser(this.getIntent().getStringExtra("userID"), sessionInfo)) {
            ToastMaker.fromResource(this, R.string.userMismatch, 0).show();
            this.finish();
            return false;
        }
        return true;
    }

    /**
     * Rotation 0 or 2 (ROTATION_0 or ROTATION_180) while in landscape, or rotation 1 or 3 while in
     * portrait, means the natural orientation is landscape (2). Any other pairing means portrait
     * (1). Example: a tablet in landscape at rotation 0 is natural landscape, and a phone in
     * landscape at rotation 1 is natural portrait.
     */
    private void detectNaturalOrientation() {
        final WindowManager windowManager = (WindowManager) this.getSystemService("window");
        final Configuration configuration = this.getResources().getConfiguration();
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        if ((rotation != 0 && rotation != 2 || configuration.orientation != 2)
                && (rotation != 1 && rotation != 3 || configuration.orientation != 1)) {
            this._naturalOrientation = 1;
        } else {
            this._naturalOrientation = 2;
        }
    }

    static void checkDocumentStatusFor(final DocumentViewerActivity documentViewerActivity) {
        documentViewerActivity.checkDocumentStatus();
    }

    /**
     * Disposes and removes every entry except the last one, walking downwards so that a removal
     * does not shift entries not yet visited. Example: [A, B, C] becomes [C]. The fragments are
     * not unloaded here.
     */
    private void releaseOldDocuments() {
        for (int i = this.documentStack.size() - 2; i >= 0; --i) {
            final BaseViewerController presenterFor = this.presenterFor(this.documentStack.get(i));
            if (presenterFor != null) {
                presenterFor.dispose();
            }
            this.documentStack.remove(i);
        }
    }

    static void checkForUpdatesFor(final DocumentViewerActivity documentViewerActivity, final TrackingInfo refreshRequest, final boolean force) {
        documentViewerActivity.checkForUpdates(refreshRequest, force);
    }

    /**
     * Built once. 3 is SensorManager.SENSOR_DELAY_NORMAL. The listener stays silent until
     * setAutoRotateEnabled enables it.
     */
    private void ensureOrientationListener() {
        if (this.orientationEventListener == null) {
            this.orientationEventListener = new OrientationEventListener(this, 3) {
                @Override
                public void onOrientationChanged(int angle) {
                    if (DocumentViewerActivity.canAutoRotate(DocumentViewerActivity.this)) {
                        final int target = DocumentViewerActivity.computeOrientationTargetFor(DocumentViewerActivity.this, angle);
                        // -1 means the angle is between orientations, so it is ignored.
                        if (target != -1) {
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            // Once the device reaches the document's orientation, rotation is
                            // unlocked to user rotation (2) and auto-rotate switches itself off,
                            // so each lock is released at most once.
                            if (DocumentViewerActivity.isOrientationAllowed(activity, target, activity.getDocumentOrientation())) {
                                DocumentViewerActivity.this.setRequestedOrientation(2);
                                DocumentViewerActivity.setAutoRotateEnabledFor(DocumentViewerActivity.this, false);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Does nothing before onCreate has found the banner view.
     */
    private void setOfflineBannerVisible(final boolean visible) {
        final View view = this._offlineBannerTextView;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static boolean dispatchBackToControllerFor(final DocumentViewerActivity documentViewerActivity, final boolean enabled) {
        return documentViewerActivity.dispatchBackToController(enabled);
    }

    /**
     * Unlike cancelStackTasks, this keeps the fragments loaded and the stack intact.
     */
    private void disposePresenters() {
        for (int i = this.documentStack.size() - 1; i >= 0; --i) {
            final BaseViewerController presenterFor = this.presenterFor(this.documentStack.get(i));
            if (presenterFor != null) {
                presenterFor.dispose();
            }
        }
    }

    private boolean isAutoRotateEnabled() {
        return this._autoRotateEnabled;
    }

    static boolean handleBackNavigationFor(final DocumentViewerActivity documentViewerActivity) {
        return documentViewerActivity.handleBackNavigation();
    }

    /**
     * Returns the controller's result, or false when there is no controller.
     */
    private boolean dispatchBackToController(final boolean enabled) {
        final DocumentLayoutController presenterController = this.presenterController();
        if (presenterController == null) {
            return false;
        }
        return presenterController.setZoomListenersEnabled(enabled);
    }

    /**
     * True when an info window or the top info window of the current controller is open.
     */
    private boolean hasInteractiveController() {
        return this.hasInfoWindowController() || this.isControllerOverlayOpen();
    }

    private void setOrientationPending(final boolean orientationMatchPending) {
        this._orientationMatchPending = orientationMatchPending;
    }

    static void showDocumentFragmentFor(final DocumentViewerActivity documentViewerActivity) {
        documentViewerActivity.showDocumentFragment();
    }

    /**
     * Hides every info window of the current controller when one is open.
     */
    private void stopPromptRefresh() {
        if (this.hasInteractiveController()) {
            this.presenterController().setInfoWindowsVisible(false);
        }
    }

    /**
     * Posted so the progress bar is touched on the handler's thread.
     */
    private void postProgress(final int progress) {
        this._messageHandler.post(new Runnable() {
            @Override
            public void run() {
                DocumentViewerActivity.progressBarFor(DocumentViewerActivity.this).setProgress(progress);
            }
        });
    }

    static int computeOrientationTargetFor(final DocumentViewerActivity documentViewerActivity, final int angle) {
        return documentViewerActivity.computeOrientationTarget(angle);
    }

    private boolean hasInfoWindowController() {
        final DocumentLayoutController presenterController = this.presenterController();
        return presenterController != null && presenterController.hasInfoWindowOpen();
    }

    /**
     * updateController also updates the controller: showing the container sets the overlay disable
     * type to None, and hiding it asks the controller to show its own progress. The container's
     * visibility change is posted to the handler.
     */
    private void setProgressVisibility(final int visibility, final boolean updateController) {
        if (updateController) {
            if (visibility == View.VISIBLE) {
                final ReportFragment currentDocument = this._currentDocument;
                if (currentDocument != null && currentDocument.getController() != null) {
                    Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeNone);
                }
            } else {
                final ReportFragment currentDocument = this._currentDocument;
                if (currentDocument != null && currentDocument.getController() != null) {
                    this._currentDocument.getController().showProgress();
                }
            }
        }
        this._messageHandler.post(new Runnable() {
            @Override
            public void run() {
                DocumentViewerActivity.loadingContainerFor(DocumentViewerActivity.this).setVisibility(visibility);
            }
        });
    }

    static void captureAndRunFor(final DocumentViewerActivity documentViewerActivity, final BitmapCallback callback, final float x, final float y, final Bitmap[] bitmaps) {
        documentViewerActivity.captureAndRun(callback, x, y, bitmaps);
    }

    /**
     * Turns off the controller's zoom listeners and closes the navigator before prompts are shown.
     */
    private void resetViewState() {
        this.dispatchBackToController(false);
        this.dismissNavigator(false);
    }

    private boolean isControllerOverlayOpen() {
        final DocumentLayoutController presenterController = this.presenterController();
        return presenterController != null && presenterController.isTopInfoWindowOpen();
    }

    static void loadDocumentFromServerFor(final DocumentViewerActivity documentViewerActivity, final String pendingDocument) {
        documentViewerActivity.loadDocumentFromServer(pendingDocument);
    }

    /**
     * Handles the back and up cases that stay inside the document. An active prompt or a reprompt
     * page goes back through onBackPressed, and the reprompt also clears its flag; open info
     * windows are hidden. Returns false when none applies, so the caller performs its own back
     * handling.
     */
    private boolean handleBackNavigation() {
        if (this._currentDocument.hasActivePrompt()) {
            this.onBackPressed();
        } else if (this._currentDocument.isReprompt()) {
            this.onBackPressed();
            this._currentDocument.setReprompt(false);
        } else {
            if (!this.hasInteractiveController()) {
                return false;
            }
            this.stopPromptRefresh();
        }
        return true;
    }

    // a document id is 32 hexadecimal characters
    public static boolean isValidDocumentId(final String documentId) {
        // Length is checked first, so null and wrong-length ids fail without scanning.
        if (documentId != null && documentId.length() == 32) {
            for (int i = 0; i < documentId.length(); i++) {
                final char c = documentId.charAt(i);
                // A character outside 0-9, a-f and A-F rejects the id. Example: 32 characters
                // mixing digits with 'a' to 'F' pass, while a single 'g' fails.
                if ((c > '9' || c < '0') && (c > 'f' || c < 'a') && (c > 'F' || c < 'A')) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static void downloadDocumentDataFor(final DocumentViewerActivity documentViewerActivity, final ReportFragment reportFragment, final String messageId, final Project sessionInfo) {
        documentViewerActivity.downloadDocumentData(reportFragment, messageId, sessionInfo);
    }

    /**
     * Hides the loading view and the overlay, adds the current fragment under its document id if
     * it is not yet added, and asks the fragment to show its prompt set.
     */
    private void showDocumentFragment() {
        final View loadingView = this._loadingView;
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            this._loadingView.setVisibility(View.GONE);
        }
        Commander.hideOverlayAnimated(this, false, false, true);
        if (!this._currentDocument.isAdded()) {
            final androidx.fragment.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            final ReportFragment currentDocument = this._currentDocument;
            transaction.replace(R.id.documentContainer, currentDocument, currentDocument.getDocumentId());
            transaction.commit();
        }
        final ReportFragment currentDocument = this._currentDocument;
        currentDocument.showPrompt(currentDocument.getDataSet(), false, this);
    }

    /**
     * Flag 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON. The keepScreenOn boolean
     * resource can switch the feature off entirely.
     */
    private void setKeepScreenOn(final boolean keepOn) {
        if (this.getResources().getBoolean(R.bool.keepScreenOn)) {
            if (keepOn) {
                this.getWindow().addFlags(128);
            } else {
                this.getWindow().clearFlags(128);
            }
        }
    }

    /**
     * ensureOrientationListener has to run first, which onResume does; before that the listener is
     * null.
     */
    private void setAutoRotateEnabled(final boolean enabled) {
        this._autoRotateEnabled = enabled;
        if (enabled) {
            this.orientationEventListener.enable();
        } else {
            this.orientationEventListener.disable();
        }
    }

    static Bitmap composeScreenshotFor(final DocumentViewerActivity documentViewerActivity, final View view, final Bitmap bitmap, final Bitmap captureView) {
        return documentViewerActivity.composeScreenshot(view, bitmap, captureView);
    }

    /**
     * Takes child 1 of the toolbar as the navigation button. When it is an AppCompatImageButton,
     * its click first tries handleBackNavigation and falls back to handleBackKey.
     */
    private void setupToolbarListener() {
        final View childAt = ((Toolbar) this.findViewById(R.id.toolbar)).getChildAt(1);
        if (childAt instanceof androidx.appcompat.widget.AppCompatImageButton) {
            childAt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!DocumentViewerActivity.handleBackNavigationFor(DocumentViewerActivity.this)) {
                        DocumentViewerActivity.handleBackKeyFor(DocumentViewerActivity.this);
                    }
                }
            });
        }
    }

    static void requestPromptsFor(final DocumentViewerActivity documentViewerActivity, final String messageId, final boolean repeated, final boolean refresh, final int showPrompts, final boolean linkDrill) {
        documentViewerActivity.requestPrompts(messageId, repeated, refresh, showPrompts, linkDrill);
    }

    /**
     * Closes the rendering step and the execution trace, then the manipulation trace when one was
     * recorded by executeDocumentWithParams or executeSubsequentAction.
     */
    private void logExecutionFinished(final ReportFragment reportFragment, final boolean success, final String message) {
        final String documentName = reportFragment == null ? null : reportFragment.getReportName();
        AppLog.info(success ? String.format("[Document execution] finishes, document name: \"%s\", success: \"true\"", documentName)
                : String.format("[Document execution] finishes, document name: \"%s\", success: \"false\", message: \"%s\"",
                documentName, message == null ? "" : message));
        final String feature = LogFeatureNames.rsdExecutionName;
        AnalyticsTracer.endStep(feature, "Document Rendering");
        AnalyticsTracer.finish(feature);
        // A null or empty type means no manipulation is being traced.
        if (!TextUtils.isEmpty(this._trackingManipulationType)) {
            final String manipulationType = this._trackingManipulationType;
            AppLog.infoTagged(manipulationType,
                    String.format("[%s] ends, document name: \"%s\", success: \"%s\"", manipulationType, documentName, success ? "true" : "false"));
            AnalyticsTracer.endStep(this._trackingManipulationType, this._trackingItemName);
            AnalyticsTracer.finish(this._trackingManipulationType);
        }
    }

    /**
     * Builds the root fragment from the intent. An external URL whose object id equals documentId
     * supplies request parameters and a mobile-view flag that overrides the isReport extra. The
     * fragment becomes both root and current, is pushed on the stack and is committed into the
     * container under the document id.
     */
    private void initDocument(final String documentId, final String documentName, final Project session, final JSONObject subscription) {
        final ReportFragment rootDocument = new ReportFragment();
        if (this.getIntent().getExtras() != null) {
            rootDocument.setReport(this.getIntent().getExtras().getBoolean("isReport"));
        }
        final ReportLink link = this.getExternalUrlFromIntent(this.getIntent());
        // documentId is only dereferenced when an external link exists.
        if (link != null && documentId.equals(link.getObjectId())) {
            rootDocument.setRequestParams(link);
            rootDocument.setReport(link.isMobileView());
        }
        rootDocument.setDocumentId(documentId);
        rootDocument.setReportName(documentName);
        rootDocument.setSubscription(subscription);
        if (subscription != null) {
            rootDocument.setFromSubscription(true);
        }
        // The root fragment is not stacked; link drills and subsequent actions create stacked
        // fragments.
        rootDocument.setStacked(false);
        if (this.actionBarSpinner.getOnItemSelectedListener() != null) {
            rootDocument.setItemSelectedListener(this.actionBarSpinner.getOnItemSelectedListener());
        }
        rootDocument.setSession(session);
        this._rootDocument = rootDocument;
        this._currentDocument = rootDocument;
        this.addDocumentToStack(rootDocument);
        final androidx.fragment.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.documentContainer, rootDocument, documentId);
        transaction.commit();
        // Copies the screen orientation onto the new fragment.
        this.setOrientation(this.getResources().getConfiguration().orientation);
    }

    static void handleBackKeyFor(final DocumentViewerActivity documentViewerActivity) {
        documentViewerActivity.handleBackKey();
    }

    /**
     * Push-notification subscriptions wait for the reconciler: the document executes once it
     * reports status 2, after which the listener removes itself and stops the service. Other
     * launches execute at once. Both paths pass whether the intent came with an external URL.
     */
    private void executeFromIntent(final String projectId) {
        final boolean external = this.getExternalUrlFromIntent(this.getIntent()) != null;
        if (this.getIntent().getBooleanExtra("isPushNotificationSubscription", false)) {
            Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeExecuteDocument);
            final boolean externalLink = external;
            ReconcilerService.addListener(this._reconcilerCallback = new ReconcilerService.ReconcileListener() {
                @Override
                public void onStatusChanged(int status) {
                    if (status == 2) {
                        if (!DocumentViewerActivity.this.isFinishing()) {
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            activity.executeDocumentWithParams(DocumentViewerActivity.currentDocumentFor(activity),
                                    ImmutableMap.of("external_link_drill", Boolean.valueOf(externalLink)));
                        }
                        ReconcilerService.removeListener(DocumentViewerActivity.reconcilerCallbackFor(DocumentViewerActivity.this));
                        ReconcilerService.stopService();
                    }
                }
            });
            // Starts the reconcile run that the listener waits for.
            this.myApp.sendReconcilerEvent(2, projectId);
        }
        else {
            this.executeDocumentWithParams(this._currentDocument, ImmutableMap.of("external_link_drill", Boolean.valueOf(external)));
        }
    }

    /**
     * True when there is no current fragment, or when the fragment is not ready, shows no prompt
     * and has no model. showErrorDialog uses it to leave an empty viewer.
     */
    private boolean isDocumentMissing() {
        final ReportFragment currentDocument = this._currentDocument;
        return currentDocument == null || !currentDocument.isReady() && !this._currentDocument.hasActivePrompt() && this._currentDocument.getDocument() == null;
    }

    /**
     * Models that do not come from a subscription can always be rendered. Subscription models need
     * a cache that is available and either shared or covered by isValidLinkCache.
     */
    private static boolean canRenderModelFor(final Project sessionInfo, final NodeProperties nodeProperties) {
        if (!nodeProperties.isFromSubscription()) {
            return true;
        }
        return nodeProperties.isCacheAvailable() && (nodeProperties.isCacheShared() || isValidLinkCache(sessionInfo, nodeProperties.getOwnerName()));
    }

    /**
     * Selects the layout at this index on the current fragment, if there is one.
     */
    @Override
    public void onLayoutSelected(final int index) {
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null) {
            currentDocument.selectHelperItem(index);
        }
    }

    /**
     * Opens a follow-up object in a new stacked fragment and executes it with the previous model
     * as context. Type 3 marks it as a report. The reply's pending key is stored when valid, and
     * its message id and status continue in executeStepNow.
     */
    public void executeSubsequentAction(final boolean fromTransaction, final boolean keepState, final String documentId, final int type) {
        this._trackingManipulationType = MSTRLogFeature.TransactionAction.getName();
        this._trackingItemName = "Subsequent Action";
        AppLog.info(String.format("[Document execution] starts, document name: \"%s\"", documentId));
        final String feature = LogFeatureNames.rsdExecutionName;
        AnalyticsTracer.start(feature, String.format("document name: \"%s\"", documentId));
        AnalyticsTracer.beginStep(feature, "Server Execution Request");
        // Cleared so that render phase 100 hides the overlay when this document finishes.
        this._executing = false;
        final ReportFragment currentDocument = this._currentDocument;
        final NodeProperties document = currentDocument != null ? currentDocument.getDocument() : null;
        final ReportFragment report = new ReportFragment();
        if (this.actionBarSpinner.getOnItemSelectedListener() != null) {
            report.setItemSelectedListener(this.actionBarSpinner.getOnItemSelectedListener());
        }
        report.setDocumentId(documentId);
        report.setStacked(true);
        report.setSubsequentAction(true);
        report.setReport(type == 3);
        report.setSession(this.getSession());
        this.addDocumentToStack(report);
        this._currentDocument = report;
        this.setOrientation(this.getResources().getConfiguration().orientation);
        Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeExecuteDocument);
        try {
            // The previous document's model goes along with the request, so the server has the
            // source context.
            this._pendingRequestId = ServerRequests.executeObject(this.getSession(), documentId, type, fromTransaction, document, keepState, true, new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {}

                @Override
                @MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
                public void returnResponse(final String response, final boolean success) {
                    DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                    try {
                        AnalyticsTracer.endStep(LogFeatureNames.rsdExecutionName, "Server Execution Request");
                        final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                        final String pendingDocument = jsonObject.optString("pendingDocument", "0");
                        // An invalid key leaves the fragment's pending key as it was.
                        if (PageHistory.isValidKey(pendingDocument)) {
                            report.setPendingDocument(pendingDocument);
                        }
                        if (success) {
                            final String messageId = jsonObject.optString("id");
                            final boolean fromCache = messageId.matches("0+");
                            AppLog.info(String.format(" Document \"%s\" is loaded from device cache: %s", documentId,
                                    fromCache ? "true" : "false"));
                            final int status = jsonObject.optInt("status");
                            // The status decides between downloading data, fetching prompts and
                            // polling again.
                            DocumentViewerActivity.executeStep(DocumentViewerActivity.this, report, messageId, status, true, null);
                        } else {
                            DocumentViewerActivity.this.handleError(jsonObject.optString("message"), true);
                        }
                    } catch (JSONException ex) {
                        DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                        AppLog.ignore(ex);
                    }
                }
            });
        } catch (ServiceException ex) {
            this.handleError(ex.getMessage(), false);
        }
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onSubmit(final boolean submitStatus) {
        // Every item is checked, and one unsatisfied item refuses the submit with a toast.
        // Otherwise the answers are sent for the current message and the returned status continues
        // through executeStepNow.
        if (this._currentDocument.getDataSet() != null) {
            boolean ready = true;
            for (DataItem dataItem : this._currentDocument.getDataSet().getItems()) {
                if (!dataItem.isSatisfied()) {
                    ready = false;
                }
            }
            if (!ready) {
                ToastMaker.fromResource(this, R.string.promptsIncomplete, 0).show();
                return false;
            }
        }
        // Clears the overlay disable type before the answer request.
        Commander.setOverlayForDisableType(this, null);
        final PerformanceTracer tracer = PerformanceTracer.getInstance();
        tracer.reset();
        tracer.beginPhase(PerformanceTracer.Phase.REQUEST, null);
        AnalyticsTracer.beginStep(LogFeatureNames.rsdExecutionName, "Answer Prompts Request");
        try {
            // The answers are saved as personal answers when the fragment asks for it.
            this._pendingRequestId = ServerRequests.answerPrompts(this.myApp, this.getSession(), this._currentDocument.getMessageId(),
                    this._currentDocument.getDataSet(), false, this._currentDocument.isPersonalAnswer(), new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {}

                @Override
                public void returnResponse(final String response, final boolean success) {
                    DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                    try {
                        AnalyticsTracer.endStep(LogFeatureNames.rsdExecutionName, "Answer Prompts Request");
                        final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                        if (success) {
                            // The fragment is marked as refreshing while the new status is
                            // processed.
                            DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).setRefreshing(true);
                            final String messageId = jsonObject.optString("id");
                            final int status = jsonObject.optInt("status");
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            DocumentViewerActivity.executeStep(activity, DocumentViewerActivity.currentDocumentFor(activity), messageId, status, true,
                                    null);
                        } else {
                            final int status = jsonObject.optInt("status");
                            final String message = jsonObject.optString("message");
                            // Status 500 with the message "()" shows the generic prompt-answer
                            // error instead of the raw text.
                            if (status == 500 && message != null && message.equals("()")) {
                                final DocumentViewerActivity activity = DocumentViewerActivity.this;
                                activity.showErrorOrToast(activity.getString(R.string.promptAnswerError), true);
                            } else {
                                DocumentViewerActivity.this.showErrorOrToast(jsonObject.optString("message"), true);
                            }
                        }
                    } catch (JSONException ex) {
                        DocumentViewerActivity.this.showErrorOrToast(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                        AppLog.ignore(ex);
                    }
                }
            });
        } catch (ServiceException ex) {
            this.showErrorOrToast(ex.getMessage(), false);
        }
        return true;
    }

    public ActionBar getActionBarCompat() {
        return this.mActionBarCompat;
    }

    @Override
    public void reprompt() {
        this.resetViewState();
        this.showPrompts(false);
    }

    /**
     * Built on first use and shared by every view it is attached to. Attaching cancels a
     * full-screen bar hide and closes the navigator and the zoom listeners; detaching starts the
     * delayed hide again in full-screen.
     */
    public View.OnAttachStateChangeListener getAttachStateListener() {
        if (this._onAttachStateChangeListener == null) {
            this._onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(final View view) {
                    if (DocumentViewerActivity.this.isFullScreen()) {
                        DocumentViewerActivity.this.cancelPendingMessages();
                    }
                    DocumentViewerActivity.this.dismissNavigator(false);
                    DocumentViewerActivity.dispatchBackToControllerFor(DocumentViewerActivity.this, false);
                }

                @Override
                public void onViewDetachedFromWindow(final View view) {
                    if (DocumentViewerActivity.this.isFullScreen()) {
                        DocumentViewerActivity.this.hideActionBarDelayed();
                    }
                }
            };
        }
        return this._onAttachStateChangeListener;
    }

    /**
     * True while an info window is open or the overlay flag is set.
     */
    public boolean isAnyOverlayShown() {
        return this.hasInfoWindowController() || this.isOverlayShowing();
    }

    /**
     * Looks up loadingText and loadingIndicator inside the given view; either of them may be
     * absent.
     */
    protected void setLoadingMessage(final View view, final String text, final boolean showIndicator) {
        final TextView textView = (TextView) view.findViewById(R.id.loadingText);
        final View indicator = view.findViewById(R.id.loadingIndicator);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(View.GONE);
        }
        if (indicator != null) {
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void navigateToDocument(final ReportLink reportLink) {
        this.onLinkDrill(reportLink);
    }

    /**
     * Logs the failed execution. Then, on the UI thread, it pops a document that was never shown,
     * clears _documentLoaded and hides the overlay. Without a dialog, a non-blank message becomes
     * a toast. With a dialog, code 400 and the two server codes listed offer a retry, and other
     * codes show a mapped text or the raw message.
     */
    public void handleExecutionError(final String message, final int code, final boolean showDialog) {
        this.logExecutionFinished(this._currentDocument, false, message);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!DocumentViewerActivity.this.isFinishing()) {
                    // Only a current fragment that was never added is popped; see popAndReload.
                    DocumentViewerActivity.this.popAndReload();
                    DocumentViewerActivity.setDocumentLoadedFor(DocumentViewerActivity.this, false);
                    final DocumentViewerActivity activity = DocumentViewerActivity.this;
                    activity.setLoadingMessage(DocumentViewerActivity.loadingViewFor(activity), message, false);
                    Commander.hideOverlay(DocumentViewerActivity.this);
                    if (!showDialog) {
                        if (message != null && message.trim().length() > 0) {
                            ToastMaker.fromText(DocumentViewerActivity.this, message, 0).show();
                        }
                    } else {
                        // The retry dialog executes the current document again with no parameters.
                        if (code != 400 && code != -2147207307 && code != -2147468986) {
                            final String text = DialogUtils.getErrorMessage(code, DocumentViewerActivity.this);
                            DocumentViewerActivity.this.showErrorDialogText(text == null ? message : text);
                        } else {
                            final DocumentViewerActivity current = DocumentViewerActivity.this;
                            current.showErrorDialog(current.getString(R.string.executionRetry), true);
                        }
                    }
                }
            }
        });
    }

    public void showErrorDialogText(final String message) {
        this.showErrorDialog(message, false);
    }

    @Override
    public boolean isTouchEnabled() {
        return this._touchEnabled;
    }

    /**
     * Uses code 0, which falls into the mapped-message branch when a dialog is shown.
     */
    public void handleError(final String message, final boolean showDialog) {
        this.handleExecutionError(message, 0, showDialog);
    }

    /**
     * With retry, the positive button executes the current document again with no parameters. Any
     * dismissal of a viewer with nothing to show leads back out through onBackPressed.
     */
    public void showErrorDialog(final String message, final boolean retry) {
        DialogUtils.showAlertWithDismiss(this, message, retry ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                final DocumentViewerActivity activity = DocumentViewerActivity.this;
                activity.executeDocumentWithParams(DocumentViewerActivity.currentDocumentFor(activity), null);
            }
        } : null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (DocumentViewerActivity.isDocumentInactive(DocumentViewerActivity.this)) {
                    DocumentViewerActivity.this.onBackPressed();
                }
            }
        });
    }

    /**
     * Snapshot for auto-answered prompts: project, document id, whether a model exists, its format
     * name, the edit flag as 3 or 55, and the prompt answer XML, which is empty without a data
     * set.
     */
    @Override
    public AutoAnswerValuePromptHelper.DocumentState getDocumentState() {
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null) {
            final String dataSetId = currentDocument.getDataSet() != null ? this._currentDocument.getDataSet().getAnswerXML() : "";
            final String stateId = this._currentDocument.getDocument() != null ? this._currentDocument.getDocument().getFormatName() : null;
            final boolean hasDocument = this._currentDocument.getDocument() != null;
            // The current fragment has to carry a session here.
            return new AutoAnswerValuePromptHelper.DocumentState(this._currentDocument.getSession().getProjectId(), this._currentDocument.getDocumentId(),
                    hasDocument, stateId, this._currentDocument.isAllowEdit() ? 3 : 55, dataSetId);
        }
        // Without a current fragment, a blank state with 55 and empty answers is returned.
        return new AutoAnswerValuePromptHelper.DocumentState(null, null, false, null, 55, "");
    }

    public synchronized RefreshState getRefreshState() {
        return this._refreshState;
    }

    /**
     * Pushes a fragment for a result the caller already holds as JSON. Full-screen and
     * close-button settings are copied from the current document, and the JSON goes straight into
     * the execution-result path without a request.
     */
    public void openNewDocument(final String messageId, final String json, final String pendingDocument) {
        this.stopPromptRefresh();
        final ReportFragment report = new ReportFragment();
        if (this.actionBarSpinner.getOnItemSelectedListener() != null) {
            report.setItemSelectedListener(this.actionBarSpinner.getOnItemSelectedListener());
        }
        report.setSubsequent(true);
        // The settings are read before _currentDocument is replaced, so they come from the
        // previous document.
        report.setFullScreen(this._currentDocument.isFullScreen());
        report.setCloseButtonEnabled(this._currentDocument.isFullScreen() && this._currentDocument.isCloseButtonEnabled());
        report.setReport(true);
        report.setStacked(true);
        report.setSession(this.getSession());
        report.setMessageId(messageId);
        report.setPendingDocument(pendingDocument);
        this._currentDocument = report;
        this.addDocumentToStack(report);
        this.setOrientation(this.getResources().getConfiguration().orientation);
        this.runDocumentTask(report, json, true, null);
    }

    /**
     * Opened with request code 1; its result JSON returns through onActivityResult into
     * handleExecutionResult. The current document needs a model to supply its id.
     */
    public void openTranspendingActivity(final boolean isUrlApi) {
        this.dismissNavigator(false);
        final Intent intent = new Intent(this, TranspendingActivity.class);
        intent.putExtra("offsetY", DeviceUtils.getStatusBarHeight(this));
        intent.putExtra("currentDocumentId", this._currentDocument.getDocument().getDocumentId());
        intent.putExtra("isURLApi", isUrlApi);
        // Large screens skip the transition animation.
        this.startActivityForResult(intent, 1);
        if (MstrApplication.getInstance().isLargeScreen()) {
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean isPromptPageVisible() {
        final ReportFragment currentDocument = this._currentDocument;
        return currentDocument != null && currentDocument.hasActivePrompt();
    }

    /**
     * The page orientation stored on the current fragment by setOrientation or
     * setDocumentOrientation.
     */
    public NodeProperties.PageOrientation getDocumentOrientation() {
        return this._currentDocument.getCallback();
    }

    public void hideActionBarIfNeeded() {
        if (this.isFullScreen()) {
            this.hideActionBarDelayed();
        }
    }

    @Override
    public void onStatusText(final String text) {
        this.showErrorOrToast(text, true);
    }

    public ReportFragment getCurrentDocument() {
        return this._currentDocument;
    }

    /**
     * The title defaults to the document title. Share and annotate buttons are offered only when a
     * model is loaded and the server grants the privilege.
     */
    public void openInlineBrowser(final Bundle bundle) {
        this.stopPromptRefresh();
        final String url = bundle.getString("url");
        final String title = bundle.getString("title", this.getDocumentTitle());
        final Intent intent = new Intent(this.getApplicationContext(), InlineBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showShare", this._currentDocument.getDocument() != null && this.canShare());
        intent.putExtra("showAnnotation", this._currentDocument.getDocument() != null && this.canAnnotate());
        this.startActivityForResult(intent, 0);
        this.overridePendingTransition(R.anim.inlineBrowserEnter, R.anim.inlineBrowserExit);
    }

    public String getDocumentTitle() {
        return this._documentTitle;
    }

    /**
     * Fills the geolocation prompt items with the received values, then submits the prompts.
     */
    public void onGeoLocationsReceived(final List<Double> list) {
        this.applyGeoLocation(list);
        this.onSubmit(true);
    }

    public void refreshDocumentView() {
        this.updateDocumentDisplay(this._currentDocument);
    }

    /**
     * An attached info window changes the title and the menu, so both are refreshed.
     */
    @Override
    public void onControllerAttached(final InfoWindowViewerController infoWindowViewerController) {
        this.updateDocumentDisplay(this._currentDocument);
        this.invalidateOptionsMenu();
    }

    /**
     * The response is dropped when the document changed meanwhile. An empty JSON object means
     * nothing changed, so only the overlay is hidden and the refresh state returns to idle.
     */
    public void refreshDocument(final boolean isNewPrompt, final boolean loadMessageId) {
        // Hides open info windows before the refresh request.
        this.stopPromptRefresh();
        try {
            final ReportFragment report = this._currentDocument;
            this._pendingRequestId = ServerRequests.docRefresh(this, report.getDocument(), this.getSession(), this.myApp, isNewPrompt, loadMessageId, report.getPendingDocument(), new ResponseCallback() {
                @Override
                public void onProgress(final int progress) {
                    // Progress is only shown for a current document while the activity is not
                    // finishing.
                    if (!DocumentViewerActivity.this.isFinishing() && report == DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this)) {
                        Commander.setOverlayProgress(DocumentViewerActivity.this, progress);
                    }
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    // A reply for a document the user has left only clears the request id.
                    if (report != DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this)) {
                        DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                        return;
                    }
                    DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
                    try {
                        // A non-empty reply, whether success or failure, goes through
                        // runDocumentTask, which shows the server message for a failure; a failure
                        // also returns the refresh state to Idle first.
                        if (JsonUtils.parseJsonObject(response).length() > 0) {
                            if (!success) {
                                DocumentViewerActivity.this.markRefreshIdle();
                            }
                            DocumentViewerActivity.runDocumentTaskFor(DocumentViewerActivity.this, report, response, success, null);
                        }
                        else {
                            // An empty JSON object completes the overlay at 100% and hides it with
                            // animation.
                            DocumentViewerActivity.this.markRefreshIdle();
                            Commander.setOverlayProgress(DocumentViewerActivity.this, 100);
                            Commander.hideOverlayAnimated(DocumentViewerActivity.this, true, false, false);
                        }
                    }
                    catch (JSONException ex) {
                        DocumentViewerActivity.this.markRefreshIdle();
                        DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                    }
                }
            });
        }
        catch (ServiceException ex) {
            this.markRefreshIdle();
            this.handleError(ex.getMessage(), false);
        }
        this.invalidateOptionsMenu();
    }

    /**
     * Recomputes the title and menu state for a fragment. The title comes from the top info window
     * when one is open, keeps the action bar's title while an overlay shows, and otherwise is the
     * model's alias. With no model and neither of those cases, the method stops after the
     * full-screen controls.
     */
    public void updateDocumentDisplay(final ReportFragment reportFragment) {
        if (reportFragment == null) {
            return;
        }
        final Commander controller = reportFragment.getController();
        final NodeProperties document = reportFragment.getDocument();
        // Full-screen controls are updated before the title is chosen.
        this.updateFullScreenControls(reportFragment);
        final DocumentLayoutController presenter = controller != null && controller.getRootController() != null ? controller.getRootController() : null;
        final String title;
        if (this.hasInteractiveController() && presenter != null && presenter.getTopInfoWindow() != null) {
            title = presenter.getTopInfoWindow().getTitleText();
        }
        else if (this.isOverlayShowing()) {
            title = this.getActionBarTitle();
        }
        else {
            if (document == null) {
                return;
            }
            title = document.getAlias();
        }
        this.setDocumentTitle(title);
        this.refreshTitleBar(reportFragment);
        if (document != null && document.getData() != null) {
            boolean multiPage = false;
            // Example: multi-layout page info with three pages, two of them visible, sets
            // multiPage; with one visible page it stays false.
            if (document.getPageInfo().isMultiLayout()) {
                int visiblePages = 0;
                for (PageNode pageNode : document.getPageInfo().getPages()) {
                    if (pageNode.isVisible()) {
                        ++visiblePages;
                    }
                }
                multiPage = visiblePages > 1;
            }
            reportFragment.setMultiPage(multiPage);
            // The rows flag reflects the section named by the model's key: it is set when that
            // section has a view with at least one entry.
            final SectionNode sectionByKey = document.getData().getSectionByName(document.getKeyName());
            if (sectionByKey != null) {
                reportFragment.setHasRows(sectionByKey.getView() != null && sectionByKey.getView().getViewCount() > 0);
            }
            // Sets the prompts flag when the model's cell style holds at least one entry; an empty
            // or missing one leaves the flag as it was.
            if (document.getCellStyle() != null && document.getCellStyle().getCount() > 0) {
                reportFragment.setHasPrompts(true);
            }
            this.invalidateOptionsMenu();
        }
    }

    @Override
    public void showPromptEditor(final TextPrompt textPrompt) {
        this._currentDocument.forwardToPrompt(textPrompt);
    }

    /**
     * Runs on the UI thread and is skipped once the activity is finishing. The overlay is hidden
     * in every case; a blank message without a dialog shows nothing else.
     */
    public void showErrorOrToast(final String message, final boolean showDialog) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!DocumentViewerActivity.this.isFinishing()) {
                    Commander.hideOverlay(DocumentViewerActivity.this);
                    if (!showDialog) {
                        if (message == null || message.trim().length() == 0) {
                            return;
                        }
                        ToastMaker.fromText(DocumentViewerActivity.this, message, 0).show();
                    }
                    else {
                        DocumentViewerActivity.this.showErrorDialogText(message);
                    }
                }
            }
        });
    }

    public String getDocumentId() {
        return this._currentDocument.getDocumentId();
    }

    /**
     * Stores the page orientation on the current fragment; _currentDocument must be set.
     */
    public void setDocumentOrientation(final NodeProperties.PageOrientation orientation) {
        this._currentDocument.setCallback(orientation);
    }

    /**
     * Changes the layout only when the margin differs from the current one, and hands the new
     * parameters to the parent's updateViewLayout. Example: belowStatusBar with a 24 px status bar
     * gives topMargin 24, and false gives 0. Missing parameters are created as MATCH_PARENT (-1)
     * on both axes.
     */
    public void setTopMargin(final boolean belowStatusBar) {
        final View view = (ViewGroup) this.getWindow().findViewById(android.R.id.content).findViewById(R.id.documentContainer);
        final int topMargin;
        if (belowStatusBar) {
            topMargin = DeviceUtils.getStatusBarHeight(this);
        }
        else {
            topMargin = 0;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null || layoutParams.topMargin != topMargin) {
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(-1, -1);
            }
            layoutParams.topMargin = topMargin;
            ((ViewGroup) view.getParent()).updateViewLayout(view, layoutParams);
        }
    }

    /**
     * When the stack holds only the root document, only the title is reset. Otherwise the current
     * controller is disposed, the bottom entry is removed and the root is appended, the root
     * fragment is shown and activated, the keys of every entry below it are released, and those
     * entries are dropped. Example: [R, A, B] becomes [A, B, R]; A's and B's keys are released and
     * the stack ends as [R].
     */
    public void restoreRootDocument() {
        if (this.documentStack != null && this.documentStack.size() == 1) {
            final Object first = this.documentStack.get(0);
            final ReportFragment rootDocument = this._rootDocument;
            if (first == rootDocument) {
                this.setActionBarTitle(rootDocument.getReportName());
                return;
            }
        }
        if (this.presenterController() != null) {
            this.presenterController().dispose();
        }
        this.documentStack.remove(0);
        this.documentStack.add(this._rootDocument);
        final androidx.fragment.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.documentContainer, this._rootDocument);
        transaction.commit();
        this.activateDocument(this._rootDocument);
        final ArrayList<String> list = new ArrayList<>();
        // Collects every key except the root's, which is now the last entry.
        for (int i = 0; i < this.documentStack.size() - 1; ++i) {
            list.add(this.documentStack.get(i).getPendingDocument());
            this.documentStack.get(i).setPendingDocument("0");
        }
        // A loaded root is switched on the server to its pending key; otherwise it is reloaded
        // through applyManipulations.
        if (this._rootDocument.getDocument() != null) {
            this.releaseAndReload(list, this._rootDocument.getPendingDocument());
        }
        else {
            this.applyManipulations(list);
        }
        this.releaseOldDocuments();
    }

    // Hiding the progress overlay gives the document actions back; leaving the document here
    // would close every document as soon as it had rendered.
    @Override
    public void onOverlayHiding() {
        this.enableActions();
    }

    // A document too big to render closes the viewer once the user confirms the memory dialog.
    @Override
    public void onOutOfMemory() {
        this.finish();
    }

    @Override
    public void onStackOverflow() {
        this.finish();
    }

    @Override
    public boolean isDocumentVisible() {
        return !this.isDocumentMissing();
    }

    // Touch is off while the progress overlay shows (false) and on again when it hides (true).
    @Override
    public void setLoading(final boolean loading) {
        this.setTouchEnabled(loading);
    }

    // The document actions are off while the progress overlay shows.
    @Override
    public void prepareOverlay() {
        this.disableActions();
    }

    /**
     * Opens the navigator with these values unless it is already showing.
     */
    public void setPromptValues(final HashMap<String, String> hashMap) {
        final GroupbySelectionController selectionController = this.selectionController();
        if (selectionController != null && !selectionController.isOverlayShowing()) {
            selectionController.showWithParams(hashMap);
        }
    }

    /**
     * Comes from the UsedAsHomeScreen intent extra, false by default.
     */
    public boolean isUsedAsHomeScreen() {
        return this.getIntent().getBooleanExtra("UsedAsHomeScreen", false);
    }

    /**
     * Resets the layout controller under the current document's root controller when one exists.
     */
    public void resetLayouts() {
        final Commander controller = this._currentDocument.getController();
        LayoutController layoutController = null;
        final DocumentLayoutController presenter = controller == null ? null : controller.getRootController();
        if (presenter != null) {
            layoutController = presenter.getRootController();
        }
        if (layoutController != null) {
            layoutController.reset();
        }
    }

    /**
     * One callback per request code; registering again replaces the earlier callback.
     */
    public void registerResultCallback(final String requestCode, final ResultCallback resultCallback) {
        if (this._activityCallbackMap.containsKey(requestCode)) {
            this._activityCallbackMap.remove(requestCode);
        }
        this._activityCallbackMap.put(requestCode, resultCallback);
    }

    /**
     * A listener already in the list is not added a second time.
     */
    public void addActivityListener(final ActivityLifecycleListener activityLifecycleListener) {
        synchronized (this._activityLifecycleListeners) {
            if (!this._activityLifecycleListeners.contains(activityLifecycleListener)) {
                this._activityLifecycleListeners.add(activityLifecycleListener);
            }
        }
    }

    /**
     * Screen-space rectangle of the document container. Example: a container at (0, 80) sized 1080
     * by 1700 gives Rect(0, 80, 1080, 1780).
     */
    public Rect getContentBounds() {
        final int[] location = new int[2];
        final View contentView = this.getContentView();
        contentView.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + contentView.getWidth(), location[1] + contentView.getHeight());
    }

    /**
     * The navigator controller of the current document, or null when any link in the chain is
     * missing.
     */
    public GroupbySelectionController selectionController() {
        final Commander controller = this._currentDocument.getController();
        final DocumentLayoutController rootController = controller == null ? null : controller.getRootController();
        return rootController != null ? rootController.getFloatingController() : null;
    }

    /**
     * Marks the fragment as reprompted and uses the model's prompt set when the fragment has none.
     * With a prompt set the prompt page shows at once; without one, prompts are requested from the
     * server for the current message.
     */
    public void showPrompts(final boolean refresh) {
        final NodeProperties document = this._currentDocument.getDocument();
        final String messageId = this._currentDocument.getMessageId();
        this._currentDocument.setReprompt(true);
        // The current document needs a model here, because its cell style is read.
        if (this._currentDocument.getDataSet() == null) {
            this._currentDocument.setDataSet(document.getCellStyle());
        }
        if (this._currentDocument.getDataSet() != null) {
            final View loadingView = this._loadingView;
            if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                this._loadingView.setVisibility(View.GONE);
            }
            Commander.hideOverlay(this);
            final ReportFragment currentDocument = this._currentDocument;
            currentDocument.showPrompt(currentDocument.getDataSet(), refresh, this);
        }
        else {
            // -1 passes no showPrompts override from a link.
            this.requestPrompts(messageId, false, false, -1, false);
        }
    }

    public void releaseResources() {}

    /**
     * Drops any queued show (8) and hide (9) messages for the action bar.
     */
    public void cancelPendingMessages() {
        this._messageHandler.removeMessages(9);
        this._messageHandler.removeMessages(8);
    }

    // timer-driven auto refresh; reschedules itself when the refresh interval changes
    public void runAutoRefresh() {
        // Runs on the main thread and on the Timer thread, so the state check and the timer
        // rebuild happen under the activity's lock.
        synchronized (this) {
            final RefreshState state = this.getRefreshState();
            final RefreshState idle = RefreshState.ATRFSTIdle;
            // A tick while a refresh is running, or while offline, does nothing.
            if (state == idle && MstrApplication.getInstance().isOnlineAccessible()) {
                this.setRefreshState(RefreshState.ATRFSTRunning);
                final NodeProperties document = this._currentDocument.getDocument();
                final String stateId = document.getFormatName();
                final int interval = this.getRefreshInterval(document);
                // A refresh key that is already set while the document has lost its format name
                // ends this tick and returns to Idle.
                if (!StringUtils.isEmpty(this._refreshKey) && StringUtils.isEmpty(stateId)) {
                    this.setRefreshState(idle);
                    return;
                }
                // Same cycle and unchanged interval: only the stored format name follows the
                // document, and the timer is kept.
                if (!StringUtils.isEmpty(this._refreshKey) && interval == this._refreshIntervalSec) {
                    if (!this._refreshKey.equals(stateId)) {
                        this._refreshKey = stateId;
                    }
                } else {
                    // No format name yet and no forced start: this tick is tried again one second
                    // later.
                    if (StringUtils.isEmpty(stateId) && !this._refreshForced) {
                        this._messageHandler.postDelayed(this._refreshRunnable, 1000L);
                        this.setRefreshState(idle);
                        return;
                    }
                    // A document without a format name starts the cycle with no key and uses up
                    // the forced flag.
                    if (!StringUtils.isEmpty(stateId)) {
                        this._refreshKey = stateId;
                    } else {
                        this._refreshKey = null;
                        this._refreshForced = false;
                    }
                    // Rebuild: the old timer is cancelled and a new one repeats at the document's
                    // interval. Example: an interval of 30 schedules the first tick after 30000 ms
                    // and then one every 30000 ms.
                    final Timer timer = this._refreshTimer;
                    if (timer != null) {
                        timer.cancel();
                        this._refreshTimer.purge();
                    }
                    this._refreshIntervalSec = interval;
                    final Timer newTimer = this._refreshTimer = new Timer();
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            DocumentViewerActivity.this.runAutoRefresh();
                        }
                    };
                    final int seconds = this._refreshIntervalSec;
                    newTimer.schedule(task, seconds * 1000L, seconds * 1000L);
                }
                final ReportFragment currentDocument = this._currentDocument;
                // A tick is skipped while the controller still has user work pending, and the
                // state returns to Idle.
                if (currentDocument != null && currentDocument.getController() != null && this._currentDocument.getController().hasPendingWork()) {
                    this.markRefreshIdle();
                    AppLog.warnTagged("MSTR Android Library", "auto refresh will be ignored when user manipulation is executing");
                } else {
                    this.triggerAutoRefresh();
                }
            }
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeActivityListener(final ActivityLifecycleListener activityLifecycleListener) {
        synchronized (this._activityLifecycleListeners) {
            final ArrayList<ActivityLifecycleListener> listeners = this._activityLifecycleListeners;
            if (listeners != null) {
                listeners.remove(activityLifecycleListener);
            }
        }
    }

    /**
     * Brings the cycle back to its starting point; onCreate calls this before any refresh starts.
     */
    public void resetRefreshState() {
        this.setRefreshState(RefreshState.ATRFSTNil);
        // -1 never equals a document interval, so the first tick always builds a timer.
        this._refreshIntervalSec = -1;
        this._refreshPending = false;
        this._refreshForced = false;
    }

    public String getMessageId() {
        return this._currentDocument.getMessageId();
    }

    /**
     * True while a cache check or refresh started by a tick is in flight.
     */
    public boolean isRefreshRunning() {
        return this.getRefreshState() == RefreshState.ATRFSTRunning;
    }

    /**
     * Renders the model of the current fragment. A new Commander and DocumentViewerController are
     * created and their render phases are handled: 0 registers the page-render listener, 2
     * attaches the built content view, 4 pops the prompt pages and hides the overlay, and 100
     * completes logging, hides the overlay and restarts auto refresh. In full-screen without a
     * close button, the bar is hidden and building starts 250 ms later.
     */
    public void renderDocument(final ReportFragment report) {
        final NodeProperties document = report.getDocument();
        // A call for a stale fragment, a missing model or a finishing activity does nothing.
        if (!this.isFinishing() && report == this._currentDocument && document != null) {
            // The fragment transaction is deferred while the instance state is saved.
            this.runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    // Adds the fragment under its document id only when it is ready, not yet
                    // added, and the load flag from loadDocumentFromServer is not set.
                    if (report.isReady() && !DocumentViewerActivity.documentLoadedFor(DocumentViewerActivity.this) && !report.isAdded()) {
                        final androidx.fragment.app.FragmentTransaction transaction = DocumentViewerActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.documentContainer, report, report.getDocumentId());
                        transaction.commit();
                    }
                    DocumentViewerActivity.setDocumentLoadedFor(DocumentViewerActivity.this, false);
                }
            });
            AnalyticsTracer.beginStep(LogFeatureNames.rsdExecutionName, "Document Rendering");
            final Commander commander = new Commander();
            // Tracked until phase 100 or until its data service changes.
            this._documentControllers.add(commander);
            // A Commander created during an auto refresh is flagged as such.
            if (this.getRefreshState() == RefreshState.ATRFSTRunning) {
                commander.isAutoRefresh = true;
            }
            commander.setActivity(this);
            commander.setDataService(report);
            report.resetViews();
            report.setController(commander);
            final DocumentViewerController viewerController = new DocumentViewerController(commander);
            report.setViewController(viewerController);
            viewerController.setAnimated(!this._animationsDisabled);
            viewerController.setRenderListener(new DocumentViewerController.RenderPhaseListener() {
                @Override
                @MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
                public void onDocumentRenderPhase(int phase) {
                    // A controller that has already finished only clears the executing flag.
                    if (viewerController.hasFinished()) {
                        DocumentViewerActivity.setExecutingFor(DocumentViewerActivity.this, false);
                        return;
                    }
                    // A phase from a Commander now serving another fragment is ignored, and the
                    // Commander is dropped from the list.
                    if (commander.getDataService() != report) {
                        if (DocumentViewerActivity.documentControllersFor(DocumentViewerActivity.this).contains(commander)) {
                            DocumentViewerActivity.documentControllersFor(DocumentViewerActivity.this).remove(commander);
                        }
                        return;
                    }
                    final PerformanceTracer tracer = PerformanceTracer.getInstance();
                    if (phase == 2) {
                        final BaseElement rootController = viewerController.getRootContainer();
                        DocumentViewerActivity.loadingViewFor(DocumentViewerActivity.this).setVisibility(View.INVISIBLE);
                        // Actions queued before the view existed run now.
                        if (report.getQueuedActionCount() > 0) {
                            report.flushQueuedActions();
                        }
                        report.invalidateLayout();
                        // The content view built by the viewer becomes the fragment's view.
                        report.initContentView((View) rootController.getContentView());
                        tracer.recordPhase(PerformanceTracer.Phase.VIEWERCREATION, null);
                        tracer.beginPhase(PerformanceTracer.Phase.DRAWING, null);
                        tracer.beginPhase(PerformanceTracer.Phase.VIEWERCONTENTRENDER, null);
                        DocumentViewerActivity.this.updateDocumentDisplay(report);
                    } else if (phase == 0) {
                        // Registers the page-render listener once the controllers are built.
                        DocumentViewerActivity.registerRenderListenerFor(DocumentViewerActivity.this, viewerController.getRootContainer());
                        tracer.recordPhase(PerformanceTracer.Phase.CONTROLLERSBUILDING, null);
                    } else if (phase == 4) {
                        DocumentViewerActivity.this.runWhenResumed(new Runnable() {
                            @Override
                            public void run() {
                                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so each
                                // named entry is popped together with everything above it.
                                DocumentViewerActivity.this.getSupportFragmentManager().popBackStack("prompt", 1);
                                DocumentViewerActivity.this.getSupportFragmentManager().popBackStack("reprompt", 1);
                            }
                        });
                        final DocumentLayoutController presenter = DocumentViewerActivity.this.presenterController();
                        if (presenter != null) {
                            presenter.hideOverlay();
                        }
                        // A reprompt requested while rendering is shown now, and only once.
                        if (report.repromptPending) {
                            report.repromptPending = false;
                            DocumentViewerActivity.this.reprompt();
                        }
                    } else if (phase == 100) {
                        DocumentViewerActivity.logExecutionResult(DocumentViewerActivity.this, report, true, null);
                        Commander.addTrackData(null, null, "Document General", null, "Document Render", 1L, false);
                        if (DocumentViewerActivity.documentControllersFor(DocumentViewerActivity.this).contains(commander)) {
                            DocumentViewerActivity.documentControllersFor(DocumentViewerActivity.this).remove(commander);
                        }
                        if (DocumentViewerActivity.spinnerCallbackFor(DocumentViewerActivity.this) != null) {
                            DocumentViewerActivity.spinnerCallbackFor(DocumentViewerActivity.this).onEvent();
                        }
                        tracer.recordPhase(PerformanceTracer.Phase.VIEWERCONTENTRENDER, null);
                        final RootViewerContainer container = (RootViewerContainer) viewerController.getRootContainer().getContentView();
                        if (container != null && container.getPerformanceEndingView() != null) {
                            final PerformanceView performanceEndingView = container.getPerformanceEndingView();
                            performanceEndingView.setEndPD(true);
                            performanceEndingView.invalidate();
                        }
                        final RefreshState refreshState = DocumentViewerActivity.this.getRefreshState();
                        DocumentViewerActivity.refreshStateFor(DocumentViewerActivity.this);
                        final boolean notRefreshing = refreshState != RefreshState.ATRFSTRunning;
                        // The overlay stays up only when execution is still marked as running and
                        // this fragment has a refresh pending; otherwise the flag is cleared and
                        // the overlay hides.
                        if (!DocumentViewerActivity.executingFor(DocumentViewerActivity.this) || !report.isRefreshPending()) {
                            report.setPendingRefresh(false);
                            // notRefreshing is true unless an auto refresh is running.
                            Commander.hideOverlayAnimated(DocumentViewerActivity.this, true, notRefreshing, false);
                        }
                        DocumentViewerActivity.setExecutingFor(DocumentViewerActivity.this, false);
                        // Synchronizes on the anonymous listener, not on the activity; the two
                        // calls lock the activity themselves where they need to.
                        synchronized (this) {
                            DocumentViewerActivity.this.markRefreshIdle();
                            DocumentViewerActivity.this.startAutoRefresh();
                        }
                        // The viewer controller is released once rendering is done.
                        report.setViewController(null);
                        report.onRenderComplete();
                        if (report.needsPrivilegeCheck()) {
                            UiExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Documents with an offline transaction timestamp skip the
                                    // privilege refresh.
                                    if (!TextUtils.isEmpty(report.getOfflineTimestamp())) {
                                        return;
                                    }
                                    final PrivilegeManager privilegeManager = PrivilegeManager.getInstance();
                                    final DocumentViewerActivity activity = DocumentViewerActivity.this;
                                    privilegeManager.refreshPrivileges(activity, activity.getSession());
                                }
                            });
                        }
                    }
                }
            });
            // Full-screen documents sit under the status bar, and the others below it.
            this.setTopMargin(!report.isFullScreen());
            if (report.isFullScreen() && !report.isCloseButtonEnabled()) {
                this.setActionBarVisible(false);
                // The 250 ms delay gives the bar time to hide before building starts.
                this._messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        report.beforeRender();
                        viewerController.buildReportAsync(document);
                    }
                }, 250L);
            } else {
                report.beforeRender();
                viewerController.buildReportAsync(document);
            }
        }
    }

    /**
     * -1 without a model; otherwise the model's auto-refresh interval.
     */
    public int getRefreshInterval(final NodeProperties document) {
        if (document == null) {
            return -1;
        }
        return document.getAutoRefreshInterval();
    }

    /**
     * Prefers the current fragment's session and falls back to the application's server state.
     */
    public Project getSession() {
        final ReportFragment currentDocument = this._currentDocument;
        final Project session = currentDocument != null ? currentDocument.getSession() : null;
        return session == null ? this.myApp.getServerState() : session;
    }

    // fragment transactions are deferred while the instance state is saved
    public void runWhenResumed(final Runnable runnable) {
        if (this._saveStatePending) {
            this._pendingRunnables.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Only Running moves to Idle, so a stopped (Nil) or terminated cycle stays as it is.
     */
    public void markRefreshIdle() {
        if (this.isRefreshRunning()) {
            this.setRefreshState(RefreshState.ATRFSTIdle);
        }
    }

    public void hideActionBarDelayed() {
        this.scheduleActionBarHide(hideDelayMillis);
    }

    /**
     * A positive interval is required, so 0 or -1 never starts a cycle, and so is online access.
     */
    public boolean isAutoRefreshAllowed(final int interval) {
        return interval > 0 && MstrApplication.getInstance().isOnlineAccessible();
    }

    /**
     * Keeps a reversed orientation the screen is already in. Landscape maps to 8 (reverse
     * landscape) when the screen is at 8 and to 0 (landscape) otherwise; portrait maps to 9 or 1
     * in the same way; any other value maps to 2 (user rotation).
     */
    public int getRequestedOrientationFor(final NodeProperties.PageOrientation pageOrientation) {
        final int screenOrientation = Commander.computeOrientation(this);
        final int requested;
        if (pageOrientation == NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape) {
            requested = screenOrientation == 8 ? 8 : 0;
        } else if (pageOrientation == NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait) {
            requested = screenOrientation == 9 ? 9 : 1;
        } else {
            requested = 2;
        }
        return requested;
    }

    /**
     * Shows the bar now with message 8 and hides it after the delay with message 9. Cancelling
     * first stops an earlier hide from firing early. Example: delay 2000 hides the bar 2000 ms
     * after the last call.
     */
    public void scheduleActionBarHide(final long delay) {
        this.cancelPendingMessages();
        this._messageHandler.sendEmptyMessage(8);
        this._messageHandler.sendEmptyMessageDelayed(9, delay);
    }

    @Override
    public void setTouchEnabled(final boolean enabled) {
        this._touchEnabled = enabled;
    }

    /**
     * Starts a cycle when none exists for the current document, and a different document stops the
     * old cycle first. An interval above 0 while online keeps the screen on, sets Idle and posts
     * the first tick after the interval. A Terminated state or a missing model skips everything.
     */
    public void startAutoRefresh() {
        final NodeProperties document = this._currentDocument.getDocument();
        if (this.getRefreshState() != RefreshState.ATRFSTTerminated && document != null) {
            synchronized (this) {
                final RefreshState state = this._refreshState;
                final RefreshState nil = RefreshState.ATRFSTNil;
                // When the state is not Nil, _refreshDocumentId is set, so the comparison can be
                // made.
                if (state != nil && !this._refreshDocumentId.equals(document.getDocumentId())) {
                    this.stopAutoRefresh();
                }
                if (this._refreshState == nil) {
                    this._refreshDocumentId = document.getDocumentId();
                    if (this.isAutoRefreshAllowed(this._refreshIntervalSec = this.getRefreshInterval(document))) {
                        this.setKeepScreenOn(true);
                        this.setRefreshState(RefreshState.ATRFSTIdle);
                        // Example: an interval of 60 posts the first tick after 60000 ms; later
                        // ticks come from the Timer built by runAutoRefresh.
                        this._messageHandler.postDelayed(this._refreshRunnable, this._refreshIntervalSec * 1000);
                    }
                }
            }
        }
    }

    public DocumentLayoutController presenterController() {
        return this.presenterFor(this._currentDocument);
    }

    /**
     * Undoes startAutoRefresh and runAutoRefresh: it removes the posted tick, ends the timer,
     * releases the keep-screen-on flag and returns to Nil. A cycle that is already Nil is left
     * alone.
     */
    public void stopAutoRefresh() {
        synchronized (this) {
            final RefreshState nil = RefreshState.ATRFSTNil;
            if (this._refreshState != nil) {
                this._refreshKey = null;
                this.setKeepScreenOn(false);
                this._messageHandler.removeCallbacks(this._refreshRunnable);
                final Timer timer = this._refreshTimer;
                if (timer != null) {
                    timer.cancel();
                    this._refreshTimer.purge();
                    this._refreshTimer = null;
                }
                this._refreshDocumentId = null;
                this._refreshSessionKey = null;
                this._refreshIntervalSec = 0;
                this.setRefreshState(nil);
            }
        }
    }

    /**
     * Ignores a Commander whose fragment is no longer current. With two or more layouts for the
     * current orientation, it switches the action bar to the spinner, updates the entries and
     * listener (defaulting to the layout controller's) and selects the controller's index for that
     * orientation.
     */
    public void setupLayoutSpinner(AdapterView.OnItemSelectedListener listener, final Commander commander) {
        if (commander != null && commander.getDataService() != this._currentDocument) {
            return;
        }
        if (this._currentDocument.getController() != null && this._currentDocument.getDocument() != null) {
            if (this.mActionBarCompat == null) {
                this.mActionBarCompat = this.getSupportActionBar();
            }
            final Commander controller = this._currentDocument.getController();
            // Fewer than two layouts leave the spinner untouched; refreshTitleBar shows the plain
            // title instead.
            final List layouts = LayoutController.getLayoutModels(this._currentDocument.getDocument(), this.getDocumentOrientation());
            if (layouts.size() > 1) {
                int selectedIndex = -1;
                // -1 stays selected when no layout controller exists, and no selection is applied
                // then.
                if (controller != null && controller.getRootController() != null) {
                    final LayoutController layoutController = controller.getRootController().getRootController();
                    if (listener == null && layoutController != null) {
                        listener = layoutController.getItemSelectedListener();
                    }
                    if (layoutController != null) {
                        selectedIndex = layoutController.getIndexForOrientation(this.getDocumentOrientation());
                    }
                }
                final ArrayList<String> titles = new ArrayList<>();
                final ArrayList<String> descriptions = new ArrayList<>();
                for (int i = 0; i < layouts.size(); i++) {
                    titles.add(((PageNode) ((SectionNode) layouts.get(i)).getStyle()).getTitle());
                    // The layout title also serves as its description.
                    descriptions.add(((PageNode) ((SectionNode) layouts.get(i)).getStyle()).getTitle());
                }
                final ArrayList<String> previousNames = this.layoutNames;
                final boolean namesChanged;
                // Identical titles leave the stored list in place; otherwise the old list is
                // cleared and the new one takes its place.
                if (previousNames != null && previousNames.equals(titles)) {
                    titles.clear();
                    namesChanged = false;
                } else {
                    if (previousNames != null) {
                        previousNames.clear();
                    }
                    this.layoutNames = titles;
                    namesChanged = true;
                }
                final ActionBarSpinner actionBarSpinner = this.actionBarSpinner;
                if (actionBarSpinner != null) {
                    actionBarSpinner.setActivity(this);
                    this.actionBarSpinner.setUpdateDelegateForPageSwitch(this);
                    this.actionBarSpinner.setContentDescription("LayoutSpinner");
                    this.setShowSpinnerEnabled(true);
                    this.setShowTitleEnabled(false);
                    this.actionBarSpinner.setEnabled(this.isActionsEnabled() && !this.isInfoWindowShown());
                    // The adapter is created once, with its own copy of the names.
                    if (this._layoutAdapter == null) {
                        this._layoutAdapter = new ViewerListAdapter(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(this.layoutNames));
                    }
                    final SpinnerAdapter adapter = this.actionBarSpinner.getAdapter();
                    final ArrayAdapter layoutAdapter = this._layoutAdapter;
                    // An adapter that is not yet installed is set on the spinner; when it is
                    // already installed, it is refilled only after the names changed, and always
                    // notified.
                    if (adapter != layoutAdapter) {
                        this.actionBarSpinner.setAdapter(layoutAdapter);
                    } else {
                        if (namesChanged) {
                            layoutAdapter.clear();
                            this._layoutAdapter.addAll(this.layoutNames);
                        }
                        this._layoutAdapter.notifyDataSetChanged();
                    }
                    this._layoutAdapter.setDescriptions(descriptions);
                    // A new listener is also stored on the current fragment, so later fragments
                    // can take it over.
                    if (this.actionBarSpinner.getOnItemSelectedListener() != listener) {
                        this.actionBarSpinner.setOnItemSelectedListener(listener);
                        final ReportFragment currentDocument = this._currentDocument;
                        if (currentDocument != null) {
                            currentDocument.setItemSelectedListener(listener);
                        }
                    }
                    // Applied only for an index inside the adapter that differs from the spinner's
                    // position; the selection is then forwarded to onLayoutSelected.
                    if (selectedIndex >= 0 && selectedIndex < this._layoutAdapter.getCount() && selectedIndex != this.actionBarSpinner.getSelectedItemPosition()) {
                        this.actionBarSpinner.setSelection(selectedIndex);
                        this.onLayoutSelected(selectedIndex);
                    }
                }
            }
        }
    }

    /**
     * Decides by raw screen y whether the touch lands on the visible action bar. With touch
     * disabled, everything off the bar is swallowed. While the navigator is open, touches on the
     * bar are swallowed, and lifting the finger (action 1 is ACTION_UP) closes it.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final ActionBar supportActionBar = this.getSupportActionBar();
        final float rawY = event.getRawY();
        final int actionBarTop = DeviceUtils.getActionBarTop(this);
        // A hidden bar never counts as hit.
        final boolean onActionBar = supportActionBar.isShowing() && rawY >= actionBarTop && rawY <= actionBarTop + supportActionBar.getHeight();
        if (!this._touchEnabled && !onActionBar) {
            return true;
        }
        if (onActionBar && this.isNavigatorShowing()) {
            if (event.getActionMasked() == 1) {
                this.dismissNavigator(true);
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Requests a snapshot from each visible map fragment. With no maps, or none visible, the
     * screen is captured directly; otherwise MapSnapshotTask collects the snapshots on a
     * background thread.
     */
    public void captureScreenshot(final BitmapCallback callback, final float x, final float y) {
        final Bitmap[] bitmaps = new Bitmap[1];
        final List<Integer> gMapFragmentIDs = MapWidget.getGMapFragmentIDs();
        final List<Integer> visibleMapIds = new ArrayList<>();
        if (gMapFragmentIDs != null && gMapFragmentIDs.size() != 0) {
            final SparseArray<Bitmap> snapshots = new SparseArray<>(gMapFragmentIDs.size());
            for (int i = 0; i < gMapFragmentIDs.size(); i++) {
                final Integer mapId = gMapFragmentIDs.get(i);
                final CallbackFragment mapFragment = (CallbackFragment) this.getSupportFragmentManager().findFragmentById(mapId);
                // Hidden map fragments are left out of the composition.
                if (mapFragment != null && mapFragment.isVisible()) {
                    visibleMapIds.add(mapId);
                    mapFragment.getMapAsync(new MapSnapshotCallback(snapshots, mapFragment));
                }
            }
            if (visibleMapIds.size() == 0) {
                this.captureAndRun(callback, x, y, bitmaps);
                return;
            }
            BackgroundExecutor.execute(new MapSnapshotTask(this, snapshots, visibleMapIds, bitmaps, callback, x, y));
            return;
        }
        this.captureAndRun(callback, x, y, bitmaps);
    }

    @Override
    public ItemGroup getDataSet() {
        final ReportFragment currentDocument = this._currentDocument;
        return currentDocument != null ? currentDocument.getDataSet() : null;
    }

    /**
     * Synchronized with getRefreshState so that Timer threads and the main thread see a consistent
     * value.
     */
    public synchronized void setRefreshState(final RefreshState refreshState) {
        this._refreshState = refreshState;
    }

    /**
     * With several sections, the runnable travels in a RotationManipulation through the
     * controller. With one section it is posted to the UI thread. With several sections but no
     * controller, it is not run.
     */
    public void runAfterLayout(final Runnable runnable) {
        if (this.hasMultipleLayouts()) {
            final ReportFragment currentDocument = this._currentDocument;
            if (currentDocument != null && currentDocument.getController() != null) {
                final RotationManipulation manipulation = new RotationManipulation(null, null, runnable);
                this._currentDocument.getController().executeManipulation(manipulation);
            }
        } else if (runnable != null) {
            this.runOnUiThread(runnable);
        }
    }

    /**
     * Checks the matching privilege first. Visible map fragments are asked for snapshots, and a
     * background task waits until every one has arrived, layers them under the content capture
     * with composeScreenshot, shares or annotates the result and recycles the bitmaps.
     */
    public void shareOrAnnotate(final boolean share, final String text) {
        // A missing privilege only shows a toast.
        if (share && !this.canShare() || !share && !this.canAnnotate()) {
            ToastMaker.fromResource(this, R.string.featureNotAllowed, 0).show();
            return;
        }
        final List<Integer> gMapFragmentIDs = MapWidget.getGMapFragmentIDs();
        final List<Integer> visibleMapIds = new ArrayList<>();
        // Without maps, or with none visible, a plain screenshot is used.
        if (gMapFragmentIDs != null && gMapFragmentIDs.size() != 0) {
            final SparseArray<Bitmap> snapshots = new SparseArray<>(gMapFragmentIDs.size());
            for (Integer mapId : gMapFragmentIDs) {
                final CallbackFragment mapFragment = (CallbackFragment) this.getSupportFragmentManager().findFragmentById(mapId);
                if (mapFragment != null && mapFragment.isVisible()) {
                    visibleMapIds.add(mapId);
                    mapFragment.getMapAsync(new MapSnapshotCallback(snapshots, mapFragment));
                }
            }
            if (visibleMapIds.size() == 0) {
                this.shareScreenshot(share, text);
                return;
            }
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i("DocumentView", "starting new runnable");
                    // wait until every visible map delivered its snapshot
                    while (snapshots.size() < visibleMapIds.size()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                            // On interrupt, the first snapshot that has arrived is shared alone;
                            // with none, a plain screenshot is taken instead, and the thread's
                            // interrupt flag is set again.
                            Log.e("DocumentView", "shareOrAnnotateTask interrupted");
                            for (int i = 0; i < snapshots.size(); i++) {
                                final Bitmap bitmap = snapshots.valueAt(i);
                                if (bitmap != null) {
                                    DocumentViewerActivity.shareBitmapFor(DocumentViewerActivity.this, bitmap, share, text);
                                    bitmap.recycle();
                                    snapshots.clear();
                                    return;
                                }
                            }
                            DocumentViewerActivity.shareScreenshotNow(DocumentViewerActivity.this, share, text);
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    // Starts as null, so the first composeScreenshot call captures the content
                    // view.
                    Bitmap bitmap = null;
                    for (Integer mapId : visibleMapIds) {
                        final Fragment fragment = (CallbackFragment) DocumentViewerActivity.this.getSupportFragmentManager().findFragmentById(mapId);
                        final Bitmap mapBitmap = snapshots.get(mapId.intValue());
                        // Each further map is drawn beneath the result built so far.
                        bitmap = DocumentViewerActivity.composeScreenshotFor(DocumentViewerActivity.this, fragment.getView(), mapBitmap, bitmap);
                        // The entry is cleared before the bitmap is recycled, so the array never
                        // holds a recycled bitmap.
                        snapshots.put(mapId, null);
                        mapBitmap.recycle();
                    }
                    // The composed bitmap is recycled after sharing.
                    DocumentViewerActivity.shareBitmapFor(DocumentViewerActivity.this, bitmap, share, text);
                    snapshots.clear();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    visibleMapIds.clear();
                }
            });
            return;
        }
        this.shareScreenshot(share, text);
    }

    /**
     * Stores only the orientation field, without touching the fragment; compare setOrientation.
     */
    protected void setOrientationFromConfig(final Configuration configuration) {
        this._orientation = configuration.orientation;
    }

    /**
     * Detaching an info window makes the current document active again.
     */
    @Override
    public void onControllerDetached(final InfoWindowViewerController infoWindowViewerController) {
        this.activateDocument(this._currentDocument);
    }

    /**
     * Maps a Configuration orientation to a page orientation (1 to portrait, any other value to
     * landscape) and stores both on the activity and on the current fragment.
     */
    protected void setOrientation(final int orientation) {
        this._orientation = orientation;
        final NodeProperties.PageOrientation pageOrientation = orientation == 1
                ? NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait : NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape;
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null) {
            currentDocument.setCallback(pageOrientation);
        }
    }

    public boolean isActionsEnabled() {
        return this._actionsEnabled;
    }

    public void setPendingRequestId(final String pendingRequestId) {
        this._pendingRequestId = pendingRequestId;
    }

    /**
     * False without a current fragment.
     */
    public boolean isFullScreen() {
        final ReportFragment currentDocument = this._currentDocument;
        return currentDocument != null ? currentDocument.isFullScreen() : false;
    }

    /**
     * Stores the flag on the current fragment and updates the close button and action bar to
     * match.
     */
    public void setFullScreen(final boolean fullScreen) {
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null) {
            currentDocument.setFullScreen(fullScreen);
            this.updateFullScreenControls(currentDocument);
        }
    }

    // The side panel shows the top info window's title in the title bar.
    public void refreshInfoWindowPanel() {
        this.refreshTitleBar(this._currentDocument);
    }

    @Override
    public void onDocumentUpdated() {}

    /**
     * Skipped while offline or when the model has no refresh request.
     */
    public void triggerAutoRefresh() {
        if (!MstrApplication.getInstance().isOnlineAccessible()) {
            return;
        }
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null && currentDocument.getDocument() != null && this._currentDocument.getDocument().getRefreshRequest() != null) {
            this.checkAutoRefresh(this._currentDocument.getDocument().getRefreshRequest());
        }
    }

    /**
     * True while the navigator's overlay is showing.
     */
    public boolean isNavigatorShowing() {
        final GroupbySelectionController selectionController = this.selectionController();
        return selectionController != null && selectionController.isOverlayShowing();
    }

    /**
     * True only for a home-screen viewer with an empty fragment back stack and either an empty
     * document stack or only the root document on it. onBackStackChanged hides the up button then.
     */
    protected boolean isAtHomeRoot() {
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            final ArrayList<ReportFragment> stack = this.documentStack;
            if ((stack == null || stack.isEmpty() || this.documentStack.size() == 1 && this.topDocument() == this._rootDocument) && this.isUsedAsHomeScreen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An answered prompt opens its editor and the prompt page resumes; otherwise the view is reset
     * and the prompts are submitted.
     */
    @Override
    public void onPromptAnswered(final TextPrompt textPrompt, final boolean answered) {
        if (answered) {
            this.showPromptEditor(textPrompt);
            this._currentDocument.resumePrompt();
        } else {
            this.resetViewState();
            this.onSubmit(false);
        }
    }

    public boolean isOverlayShowing() {
        return this._isOverlayShowing;
    }

    /**
     * A change updates the display of the current document, and setting the same value again does
     * nothing.
     */
    public void setOverlayShowing(final boolean isOverlayShowing) {
        if (isOverlayShowing != this._isOverlayShowing) {
            this._isOverlayShowing = isOverlayShowing;
            this.updateDocumentDisplay(this.getCurrentDocument());
        }
    }

    /**
     * Request codes: 10 returns an image path and description as JSON to its callback, 11 calls
     * its callback with an empty string, 1 takes the pending-transaction result into
     * handleExecutionResult, 16 forwards an OK result to the intent handler, and 30 goes to the
     * screenshot helper. Each lifecycle listener then receives the result as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10) {
            // -1 is RESULT_OK; a cancelled result leaves the callback registered.
            if (resultCode == -1 && this._activityCallbackMap.containsKey(String.valueOf(requestCode))) {
                final String imagePath = intent.getStringExtra("imagePath");
                final String imageDesc = intent.getStringExtra("imageDesc");
                final ResultCallback resultCallback = this._activityCallbackMap.get(String.valueOf(requestCode));
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imgurl", imagePath);
                    jsonObject.put("imgdesc", imageDesc);
                } catch (JSONException ex) {
                    AppLog.ignore(ex);
                }
                resultCallback.onResult(jsonObject.toString());
                this._activityCallbackMap.remove(String.valueOf(requestCode));
            }
        } else if (requestCode == 11) {
            // The callback runs for any result code.
            if (this._activityCallbackMap.containsKey(String.valueOf(requestCode))) {
                this.overridePendingTransition(R.anim.resultEnter, R.anim.resultExit);
                this._activityCallbackMap.get(String.valueOf(requestCode)).onResult("");
                this._activityCallbackMap.remove(String.valueOf(requestCode));
            }
        } else if (requestCode == 1) {
            if (intent != null && intent.getExtras() != null) {
                final String result = intent.getExtras().getString("result");
                // The result is handled as a successful execution, with the offline transaction
                // timestamp attached.
                this.handleExecutionResult(this._currentDocument, result, true, intent.getStringExtra("offlineTransactionTimestamp"));
            } else if (!OfflineTransactionQueue.getInstance().hasGroups()) {
                this.invalidateOptionsMenu();
            }
        } else if (requestCode == 16) {
            // The handler is used for one result and then cleared, whatever the result code.
            final IntentHandler resultHandler = this._resultHandler;
            if (resultHandler != null) {
                if (resultCode == -1) {
                    resultHandler.handleIntent(intent);
                }
                this._resultHandler = null;
            }
        } else if (requestCode == 30) {
            final ScreenshotHelper screenshotHelper = this._screenshotHelper;
            if (screenshotHelper != null) {
                screenshotHelper.onActivityResult(requestCode, resultCode, intent);
            }
        }
        // Listeners receive every request code, including those handled above.
        synchronized (this._activityLifecycleListeners) {
            for (ActivityLifecycleListener listener : this._activityLifecycleListeners) {
                if (listener != null) {
                    listener.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }

    /**
     * An open navigator closes first and ends the handling. After that, auto refresh stops; a
     * reprompt page is popped; a prompt page is popped and back runs again for the document; an
     * unnamed top entry with an active prompt is popped and its prompt reset. Next come a showing
     * popover and open info windows, and last, with no entries or a "document" entry on top, the
     * controller is disposed and the document popped.
     */
    @Override
    public void onBackPressed() {
        // dismissNavigator returns true when it closed the navigator.
        if (!this.dismissNavigator(true)) {
            this._loadingView.setVisibility(View.INVISIBLE);
            this.stopAutoRefresh();
            final androidx.fragment.app.FragmentManager supportFragmentManager = this.getSupportFragmentManager();
            if (supportFragmentManager.getBackStackEntryCount() >= 1) {
                final String name = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1).getName();
                if (name != null) {
                    if (name.equals("reprompt")) {
                        this.getSupportFragmentManager().popBackStack();
                        return;
                    }
                    if (name.equals("prompt")) {
                        this.getSupportFragmentManager().popBackStack();
                        // After the prompt page is popped, the same back press also leaves the
                        // document.
                        this.onBackPressed();
                        return;
                    }
                } else if (this._currentDocument.hasActivePrompt()) {
                    this.getSupportFragmentManager().popBackStack();
                    this._currentDocument.resetPrompt();
                    return;
                }
            }
            // The entry count is read again after any pops above.
            final int entryCount = supportFragmentManager.getBackStackEntryCount();
            final String name;
            if (entryCount >= 1) {
                name = supportFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            } else {
                name = null;
            }
            final DocumentLayoutController presenter = this.presenterController();
            final GridActionPopoverController popover = this.backHandler;
            if (popover != null && popover.isShowing()) {
                this.backHandler.dismiss(true);
            } else if (this.hasInteractiveController()) {
                presenter.dismissAllInfoWindows();
            } else if (entryCount == 0 || name != null && name.equals("document")) {
                // The controller is disposed before the fragment is removed.
                if (presenter != null) {
                    presenter.dispose();
                }
                this.handleDocumentFragmentPopped();
            }
        }
    }

    /**
     * Acts only when the orientation really changed, the fragment's page orientation does not
     * match it and the document has layouts for the new one. rotateForLayout then decides whether
     * the saved layout for the new orientation is rendered after layout, or whether the existing
     * viewer is laid out again. With a current fragment, the orientation field takes the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument == null) {
            return;
        }
        final NodeProperties document = currentDocument.getDocument();
        // Number of layouts the document has for the new orientation.
        final int layoutCount = this.getLayoutOrientation(configuration.orientation);
        final int orientation = configuration.orientation;
        final int previousOrientation = this._orientation;
        LayoutController.RotateType rotateType = null;
        if (orientation != previousOrientation && !this.isOrientationMatch(orientation, this.getDocumentOrientation()) && layoutCount > 0) {
            this.setOrientation(configuration.orientation);
            this._currentDocument.invalidateLayout();
            final DocumentLayoutController presenter = this._currentDocument.getController() != null
                    ? this._currentDocument.getController().getRootController() : null;
            final boolean hasPresenter;
            if (presenter != null) {
                presenter.invalidateLayout();
                // RotateDevice, the third result, is handled below through the pending flag.
                rotateType = LayoutController.rotateForLayout(this, document);
                if (rotateType == LayoutController.RotateType.EnumRotateTypeRenderNewLayout) {
                    // The rotating flag stays set until the new layout has been navigated to.
                    this._currentDocument.setRotating(true);
                    presenter.setRunnableAfterLayout(new Runnable() {
                        @Override
                        public void run() {
                            final LayoutController layoutController = presenter.getRootController();
                            // A negative saved index means none was saved. Example: -1 becomes 0,
                            // the first layout for the orientation.
                            int index = layoutController.getSavedIndexForOrientation(DocumentViewerActivity.this.getDocumentOrientation());
                            if (index < 0) {
                                index = 0;
                            }
                            layoutController.setIndexForOrientation(index, DocumentViewerActivity.this.getDocumentOrientation());
                            LayoutController.navigateToLayout(DocumentViewerActivity.this, document, 5, index);
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            DocumentViewerActivity.refreshTitleBarFor(activity, DocumentViewerActivity.currentDocumentFor(activity));
                            DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this).setRotating(false);
                        }
                    });
                } else if (rotateType == LayoutController.RotateType.EnumRotateTypeResetViewer) {
                    // Lays the current viewer out again for the new size without changing the
                    // layout.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            presenter.getViewerScrollView().setSizeChangedBeforeRunnable(true);
                            presenter.pause();
                            presenter.invalidateLayout();
                            presenter.refreshLayout();
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            DocumentViewerActivity.refreshTitleBarFor(activity, DocumentViewerActivity.currentDocumentFor(activity));
                        }
                    };
                    // Runs after the controller's next layout; with several sections it also
                    // passes through the manipulation queue.
                    presenter.setRunnableAfterLayout(new Runnable() {
                        @Override
                        public void run() {
                            DocumentViewerActivity.this.runAfterLayout(runnable);
                        }
                    });
                }
                hasPresenter = true;
            } else {
                hasPresenter = false;
            }
            // Runs on the next layout change that moves the bottom edge. Without a controller, it
            // only fixes the top margin.
            this._pendingOrientationRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!hasPresenter) {
                        final DocumentViewerActivity activity = DocumentViewerActivity.this;
                        activity.setTopMargin(!activity.isFullScreen());
                    }
                }
            };
        }
        this.setOrientationFromConfig(configuration);
        // onResume then locks the screen to the document's orientation.
        if (rotateType == LayoutController.RotateType.EnumRotateTypeRotateDevice) {
            this.setOrientationPending(true);
        }
    }

    /**
     * Reads the document id, name, project, subscription and an optional ready result from the
     * intent. Without a result and without a valid 32-character id, the activity finishes at once.
     * It then sets up the views, creates the root fragment, and either logs in to the named
     * project (execution continues in postLogin), executes directly, or takes the supplied result.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        // PageHistory gets the same list object, so later pushes and pops are visible to it.
        PageHistory.setPageStack(this.documentStack);
        // 9 is Window.FEATURE_ACTION_BAR_OVERLAY; window features have to be requested before the
        // content is set.
        this.requestWindowFeature(9);
        this._executing = true;
        super.onCreate(bundle);
        // Setup stops when the base activity did not finish initializing.
        if (!this.isInitialized()) {
            return;
        }
        this.detectNaturalOrientation();
        final BaseBundle extras = this.getIntent().getExtras();
        final String documentId;
        final String documentName;
        final String projectId;
        final JSONObject subscription;
        final String documentResult;
        if (extras != null) {
            documentId = extras.getString("documentID");
            this._documentId = documentId;
            // The checkSubscriptionCache extra forces a cache refresh for the launch document.
            this._checkSubscriptionCache = extras.getBoolean("checkSubscriptionCache", false);
            documentName = extras.getString("documentName");
            final String subscriptionJson = extras.getString("sub");
            projectId = extras.getString("projectID");
            // A subscription string that does not parse closes the viewer.
            if (subscriptionJson != null) {
                try {
                    subscription = new JSONObject(subscriptionJson);
                } catch (JSONException ex) {
                    this.handleError(this.getString(R.string.jsonParseError), false);
                    AppLog.ignore(ex);
                    this.finish();
                    return;
                }
            } else {
                subscription = null;
            }
            documentResult = extras.getString("documentResult");
        } else {
            documentResult = null;
            documentId = null;
            documentName = null;
            projectId = null;
            subscription = null;
        }
        // A ready result is enough on its own; otherwise a valid id is required.
        if (documentResult == null && (documentId == null || documentId.length() <= 0 || !isValidDocumentId(documentId))) {
            this.finish();
            return;
        }
        this.setContentView(R.layout.documentViewer);
        this.setupActionBarIfNecessary();
        this.setupToolbarListener();
        this.getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only changes of the bottom edge run the pending orientation work.
                if (bottom != oldBottom && DocumentViewerActivity.pendingLayoutActionFor(DocumentViewerActivity.this) != null) {
                    view.post(DocumentViewerActivity.pendingLayoutActionFor(DocumentViewerActivity.this));
                    DocumentViewerActivity.setPendingLayoutActionFor(DocumentViewerActivity.this, null);
                }
            }
        });
        // An unknown or missing project id falls back to the application's server state.
        Project session = this.myApp.getConfigObject().findItem(projectId);
        if (session == null) {
            session = this.myApp.getServerState();
        }
        // A user mismatch has already finished the activity.
        if (!this.verifyPushUser(session, documentName)) {
            return;
        }
        this.initDocument(documentId, documentName, session, subscription);
        this.setTopMargin(true);
        if (documentName != null) {
            this.setDocumentTitle(documentName);
            this.showDocumentTitle();
        }
        // The loading view is found here and kept for later status text.
        this.setLoadingMessage(this._loadingView = this.findViewById(R.id.loadingView), "Executing document...", true);
        this._offlineBannerTextView = (TextView) this.findViewById(R.id.offlineBanner);
        // A named project is logged in to first; execution then starts in postLogin.
        if (projectId != null && projectId.length() > 0) {
            if (session == null) {
                DialogUtils.showAlert(this, String.format(this.getString(R.string.projectNotFound), documentName), null);
                return;
            }
            // Login happens even when the session is already known.
            this.login(session.getServerConfig(), session);
        } else if (documentId != null) {
            this.executeFromIntent(projectId);
        }
        // A supplied result is parsed in addition to any execution started above.
        if (documentResult != null) {
            this.handleExecutionResult(this._currentDocument, documentResult, true, this.getIntent().getStringExtra("offlineTransactionTimestamp"));
        }
        this._progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        this._progressOverlay = this.findViewById(R.id.progressContainer);
        // Auto refresh starts from Nil with interval -1.
        this.resetRefreshState();
        this.addActionBarMenuListeners();
        // A home-screen viewer hides the up button and the action bar.
        if (this.isUsedAsHomeScreen()) {
            this.setDisplayHomeAsUpEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(false);
            this.setActionBarVisible(false);
        }
        this.getSupportFragmentManager().addOnBackStackChangedListener(this);
        // StabilityGuard reports memory and stack problems back to onOutOfMemory and
        // onStackOverflow.
        StabilityGuard.init(this, this);
        // Created last, before any render can need it.
        this._documentControllers = new ArrayList<>();
        if (Commander.isAutoAnswerEnabled()) {
            AutoAnswerValuePromptHelper.initialize(this, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.documentViewer, menu);
        // Share and annotate items are hidden when the server does not grant them.
        if (!this.canShare()) {
            menu.findItem(R.id.menuShare).setVisible(false);
        }
        if (!this.canAnnotate()) {
            menu.findItem(R.id.menuAnnotate).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tears down listeners, the whole document stack, caches, the request in flight and the
     * screenshot file, and leaves the requested orientation at user rotation (2).
     */
    @Override
    protected void onDestroy() {
        ReconcilerService.removeListener(this._reconcilerCallback);
        if (this.orientationEventListener != null) {
            this.orientationEventListener.disable();
        }
        this.getSupportFragmentManager().removeOnBackStackChangedListener(this);
        // Every stacked fragment is unloaded and its controller disposed.
        this.cancelStackTasks();
        CacheCleaner.clear();
        // The request in flight is only cancelled while the application and its transport still
        // exist.
        if (this._pendingRequestId != null) {
            final MstrApplication myApp = this.myApp;
            if (myApp != null && myApp.getHttpTransport() != null) {
                this.myApp.getHttpTransport().cancelRequest(this._pendingRequestId);
            }
            this._pendingRequestId = null;
        }
        StabilityGuard.reset();
        this.releaseResources();
        // Removes the cached screenshot saved under the title-based name.
        if (this.getScreenshotFileName() != null) {
            ImageShare.deleteImage(this.getScreenshotFileName(), this);
        }
        Log.i("DocumentView", "calling onDestroy");
        final ArrayList<ActivityLifecycleListener> listeners = this._activityLifecycleListeners;
        if (listeners != null) {
            listeners.clear();
        }
        Commander.resetOverlayState();
        if (this.getRequestedOrientation() != 2) {
            this.setRequestedOrientation(2);
        }
        ContentCache.getInstance().reset();
        this.setRequestedOrientation(2);
        super.onDestroy();
    }

    /**
     * Checks the target as a 32-character hex id, stops info-window and auto refresh, and then
     * either reopens the prompts for the special prompt URL or pushes a new fragment for the
     * target. The target's session is looked up from the link's project parameters, falling back
     * to the current one, and links between projects are tracked. The current model's subtitle,
     * when present, is sent as select keys.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.LinkDrill)
    public void onLinkDrill(final ReportLink reportLink) {
        if (reportLink == null) {
            return;
        }
        final String targetId = reportLink.getObjectId();
        final boolean valid = isValidDocumentId(targetId);
        String selectKeys = null;
        // An invalid target only shows an alert.
        if (!valid) {
            DialogUtils.showAlert(this, this.getString(R.string.invalidLinkTarget), null);
            return;
        }
        if (AppLog.isEnabled()) {
            AppLog.info(String.format("Link drill start, source document name: \"%s\", target id: \"%s\", parameter json: %s",
                    this._currentDocument.getReportName(), targetId, reportLink.toJsonString()));
        }
        this.stopPromptRefresh();
        this.stopAutoRefresh();
        // The source message id lets the server resolve the link in the context of the current
        // execution.
        reportLink.setSrcMessageId(this._currentDocument.getMessageId());
        final String url = reportLink.getLinkURL();
        // The URL <appScheme>://pr reopens the current document's prompts instead of drilling.
        if ((this.getString(R.string.appScheme) + "://pr").equals(url)) {
            this.showPrompts(this.shouldRepromptFromLink());
            return;
        }
        final NodeProperties document = this._currentDocument.getDocument();
        // The request picks up context from the current model before the new fragment is pushed.
        reportLink.setRequestFromContext(document);
        reportLink.setSrcMessageId(this._currentDocument.getMessageId());
        final ReportFragment report = new ReportFragment();
        report.setLinkPosition(reportLink.anchorX, reportLink.anchorY);
        if (this.actionBarSpinner.getOnItemSelectedListener() != null) {
            report.setItemSelectedListener(this.actionBarSpinner.getOnItemSelectedListener());
        }
        report.setDocumentId(targetId);
        report.setStacked(true);
        report.setRequestParams(reportLink);
        report.setReport(reportLink.isMobileView());
        // The showPrompts link parameter is parsed as an integer, and -1 is used when it is
        // absent.
        report.setShowPrompts(reportLink.getLinkParams() != null && reportLink.getLinkParams().containsKey("showPrompts")
                ? Integer.parseInt((String) reportLink.getLinkParams().get("showPrompts")) : -1);
        final HashMap<String, Object> projectParameters = new HashMap<>();
        // The link's parameters are copied into a map used to find the target project.
        reportLink.putRequestParams(projectParameters);
        Project session = this.myApp.getConfigObject().findItemByParams(projectParameters);
        if (session == null) {
            session = this.getSession();
        }
        // Compares the session objects by identity.
        if (session != this.getSession()) {
            final ReportFragment currentDocument = this._currentDocument;
            if (currentDocument != null && currentDocument.getController() != null) {
                this._currentDocument.getController();
                Commander.addTrackData(null, null, "URL API/Link Drill", null, "Link Between Projects", 1L, true);
            }
        }
        // The new fragment runs under the resolved session, which getSession then returns.
        report.setSession(session);
        this._currentDocument = report;
        this.addDocumentToStack(report);
        this.setOrientation(this.getResources().getConfiguration().orientation);
        final PerformanceTracer tracer = PerformanceTracer.getInstance();
        tracer.reset();
        tracer.beginPhase(PerformanceTracer.Phase.REQUEST, null);
        // Cleared so that render phase 100 hides the overlay for the drilled document.
        this._executing = false;
        // The subtitle is read from the model captured before the new fragment was pushed.
        if (document != null) {
            selectKeys = document.getSubtitle();
        }
        final ReportFragment currentDocument = this._currentDocument;
        final Boolean linkDrill = Boolean.TRUE;
        this.executeDocumentWithParams(currentDocument, selectKeys != null
                ? ImmutableMap.of("link_drill", linkDrill, "select_keys", selectKeys) : ImmutableMap.of("link_drill", linkDrill));
        this.invalidateOptionsMenu();
    }

    @Override
    public void onNetworkConnectivityChanged(final boolean connected) {
        super.onNetworkConnectivityChanged(connected);
        // Back online, queued offline transactions are submitted; when they synced, a toast
        // confirms it, and the menu is refreshed in both cases.
        if (connected) {
            OfflineTransactionQueue.getInstance().submitPending(new OfflineTransactionQueue.SubmitFinishedListener() {
                @Override
                public void onFinished(boolean synced) {
                    if (synced) {
                        ToastMaker.fromResource(DocumentViewerActivity.this.myApp, R.string.backOnline, 0).show();
                    }
                    DocumentViewerActivity.this.invalidateOptionsMenu();
                }
            });
        }
        // The offline banner shows exactly while the device is disconnected.
        this.setOfflineBannerVisible(!connected);
        // startAutoRefresh does not start a cycle while offline, because it checks online access.
        this.startAutoRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The navigator opens only when its model is loaded, and the action bar stays shown while
        // it is open.
        if (itemId == R.id.menuNavigator) {
            this.dispatchBackToController(false);
            final GroupbySelectionController selectionController = this.selectionController();
            if (selectionController != null && selectionController.ensureModelLoaded()) {
                selectionController.showWithParams(null);
                this.cancelPendingMessages();
                this.setActionBarVisible(true);
            }
        } else {
            if (itemId == R.id.menuAnnotate) {
                this.shareOrAnnotate(false, null);
                return true;
            }
            if (itemId == R.id.menuShare) {
                this.shareOrAnnotate(true, null);
                return true;
            }
            if (itemId == R.id.menuReprompt) {
                this.dispatchBackToController(false);
                this.dismissNavigator(false);
                this.showPrompts(false);
            } else {
                // Up first tries the in-document back cases and otherwise behaves like the back
                // key.
                if (itemId == android.R.id.home) {
                    if (!this.handleBackNavigation()) {
                        this.onBackPressed();
                    }
                    return true;
                }
                // Request code 1 brings the transaction result back into this activity.
                if (itemId == R.id.menuPendingTransactions) {
                    this.openTranspendingActivity(false);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the current document's controller before notifying the listeners.
        final ReportFragment currentDocument = this._currentDocument;
        if (currentDocument != null && currentDocument.getController() != null) {
            final DocumentLayoutController presenter = this._currentDocument.getController().getRootController();
            if (presenter != null) {
                presenter.pause();
            }
        }
        // Listeners are called under the list's lock.
        synchronized (this._activityLifecycleListeners) {
            if (this._activityLifecycleListeners != null) {
                for (int i = 0; i < this._activityLifecycleListeners.size(); i++) {
                    this._activityLifecycleListeners.get(i).onActivityPaused(this);
                }
            }
        }
    }

    /**
     * Every item first follows _actionsEnabled. Navigator, reprompt and pending transactions are
     * then hidden while an overlay shows and disabled while an info window shows, and their icons
     * match their enabled state.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this._currentDocument != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setEnabled(this.isActionsEnabled());
            }
            final MenuItem navigatorItem = menu.findItem(R.id.menuNavigator);
            final boolean overlayShown = this.isAnyOverlayShown();
            final boolean infoWindowShown = this.isInfoWindowShown();
            if (navigatorItem != null) {
                // The navigator is offered only for documents that have one.
                navigatorItem.setVisible(this._currentDocument.hasNavigator() && !overlayShown);
                navigatorItem.setEnabled(this.isActionsEnabled() && !infoWindowShown);
                navigatorItem.setIcon(navigatorItem.isEnabled() ? R.drawable.navigatorEnabled : R.drawable.navigatorDisabled);
            }
            final MenuItem repromptItem = menu.findItem(R.id.menuReprompt);
            if (repromptItem != null) {
                repromptItem.setVisible(this._currentDocument.hasPrompts() && !overlayShown);
                repromptItem.setEnabled(this.isActionsEnabled() && !infoWindowShown);
                repromptItem.setIcon(repromptItem.isEnabled() ? R.drawable.repromptEnabled : R.drawable.repromptDisabled);
            }
            final MenuItem transactionsItem = menu.findItem(R.id.menuPendingTransactions);
            if (transactionsItem != null) {
                final OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
                // Pending transactions are offered only when the queue holds groups, and are
                // disabled while it is submitting.
                transactionsItem.setVisible(this._currentDocument.getDocument() != null && queue.hasGroups() && !overlayShown);
                transactionsItem.setEnabled(this.isActionsEnabled() && !queue.isSubmitting() && !infoWindowShown);
                transactionsItem.setIcon(transactionsItem.isEnabled() ? R.drawable.transactionsEnabled : R.drawable.transactionsDisabled);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the auto-refresh cycle that onStop stopped.
        this.startAutoRefresh();
    }

    /**
     * Runs the deferred fragment work before clearing _saveStatePending, checks the cache once
     * when the application flagged a pending resume, notifies the listeners, and applies a pending
     * orientation lock after the next layout pass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Entries are removed before they run, so each one runs once.
        while (this._pendingRunnables.size() > 0) {
            this._pendingRunnables.remove(0).run();
        }
        this._saveStatePending = false;
        // The sensor listener is created here, before setAutoRotateEnabled may use it.
        this.ensureOrientationListener();
        final ReportFragment currentDocument = this._currentDocument;
        final NodeProperties document = currentDocument != null ? currentDocument.getDocument() : null;
        if (document != null && this._refreshOnResume && document.getRefreshRequest() != null
                && !"00000000000000000000000000000000".equals(document.getRefreshRequest().getContentId())) {
            this.checkForUpdates(document.getRefreshRequest(), false);
        }
        // The cache check runs at most once per start.
        this._refreshOnResume = false;
        synchronized (this._activityLifecycleListeners) {
            if (this._activityLifecycleListeners != null) {
                for (int i = 0; i < this._activityLifecycleListeners.size(); i++) {
                    this._activityLifecycleListeners.get(i).onActivityResumed(this);
                }
            }
        }
        if (this.isOrientationMatchPending()) {
            this.findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout, so the computed screen orientation reflects the rotation
                    // that has taken place.
                    final int screenOrientation = Commander.computeOrientation(DocumentViewerActivity.this);
                    final NodeProperties.PageOrientation pageOrientation = DocumentViewerActivity.this.getDocumentOrientation();
                    if (pageOrientation != NodeProperties.PageOrientation.EnumRWDocOrientationTypeBoth) {
                        final NodeProperties.PageOrientation portrait = NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait;
                        // Locks only when the screen is not already in the document's orientation:
                        // portrait accepts screen values 1 or 9, landscape accepts 0 or 8.
                        if ((pageOrientation != portrait || screenOrientation != 1 && screenOrientation != 9)
                                && (pageOrientation != NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape || screenOrientation != 0 && screenOrientation != 8)) {
                            final DocumentViewerActivity activity = DocumentViewerActivity.this;
                            activity.setOrientation(activity.getResources().getConfiguration().orientation);
                            DocumentViewerActivity.this.getRequestedOrientation();
                            // 7 is SCREEN_ORIENTATION_SENSOR_PORTRAIT and 6
                            // SCREEN_ORIENTATION_SENSOR_LANDSCAPE, so either direction of the
                            // needed orientation is accepted.
                            final int requested = pageOrientation == portrait ? 7 : 6;
                            DocumentViewerActivity.this.setRequestedOrientation(requested);
                        }
                    }
                }
            });
            this.setOrientationPending(false);
        }
        this.invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // From here on, runWhenResumed defers fragment work until onResume.
        this._saveStatePending = true;
    }

    @Override
    protected void onStart() {
        // Read before super.onStart so onResume sees the application's flag for this start.
        this._refreshOnResume = MstrApplication.getInstance().isPendingResume();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Auto refresh stops while the activity is not visible.
        this.stopAutoRefresh();
        synchronized (this._activityLifecycleListeners) {
            if (this._activityLifecycleListeners != null) {
                for (int i = 0; i < this._activityLifecycleListeners.size(); i++) {
                    this._activityLifecycleListeners.get(i).onActivityStopped(this);
                }
            }
        }
    }

    /**
     * False here, so a prompt link reopens prompts without reprompting.
     */
    protected boolean shouldRepromptFromLink() {
        return false;
    }

    /**
     * A failed login shows the server's message or a generic text. After a successful login,
     * project settings are requested without a callback (an error is ignored) and the document
     * from the intent is executed.
     */
    @Override
    protected void postLogin(final Project sessionInfo, final String message, final boolean success) {
        if (!success) {
            this.showErrorDialogText(message == null ? this.getString(R.string.loginFailed) : message);
            return;
        }
        try {
            ServerRequests.getProjectSettings(this.myApp, this.getSession(), true, null);
        } catch (ServiceException ex) {}
        // An empty project id is passed when there is no session.
        this.executeFromIntent(this.getSession() != null ? this.getSession().getProjectId() : "");
    }

    public void setBackHandler(final GridActionPopoverController popoverController) {
        this.backHandler = popoverController;
    }

    /**
     * Gives the actions back and updates the display; calling it while they are already enabled
     * does nothing.
     */
    @Override
    public void enableActions() {
        if (!this._actionsEnabled) {
            this._actionsEnabled = true;
            final ReportFragment currentDocument = this._currentDocument;
            if (currentDocument != null) {
                this.updateDocumentDisplay(currentDocument);
            }
        }
    }

    /**
     * True only when the top stacked viewer is an info window that is shown and not waiting to be
     * dismissed.
     */
    public boolean isInfoWindowShown() {
        final DocumentLayoutController presenterController = this.presenterController();
        if (presenterController != null && presenterController.hasStackedViewers()) {
            final Object topViewer = presenterController.getTopViewer();
            if (topViewer instanceof InfoWindowViewerController) {
                final InfoWindowViewerController infoWindowViewerController = (InfoWindowViewerController) topViewer;
                if (!infoWindowViewerController.isDismissPendingState() && infoWindowViewerController.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the navigator was open and has been told to close, which lets
     * onBackPressed stop there.
     */
    public boolean dismissNavigator(final boolean updateOverlay) {
        final GroupbySelectionController selectionController = this.selectionController();
        if (selectionController != null && selectionController.isOverlayShowing()) {
            selectionController.updateOverlay(updateOverlay);
            return true;
        }
        return false;
    }

    public void setResultHandler(final IntentHandler resultHandler) {
        this._resultHandler = resultHandler;
    }

    /**
     * Turns off the spinner and every menu item; calling it while they are already disabled does
     * nothing.
     */
    @Override
    public void disableActions() {
        if (this._actionsEnabled) {
            this._actionsEnabled = false;
            final View actionBarSpinner = this.actionBarSpinner;
            if (actionBarSpinner != null) {
                actionBarSpinner.setEnabled(false);
            }
            this.invalidateOptionsMenu();
        }
    }

    public void setSpinnerCallback(final SelectorView.Callback spinnerCallback) {
        this._spinnerCallback = spinnerCallback;
    }

    /**
     * Only the stack's top fragment can be activated; other calls are ignored. Activation stops
     * auto refresh for the previous document, updates the display and top margin, locks the
     * orientation to the new document's unless it is fixed, and starts auto refresh again.
     */
    @Override
    public void activateDocument(final ReportFragment report) {
        final ArrayList<ReportFragment> stack = this.documentStack;
        if (stack != null && !stack.isEmpty() && report == this.topDocument()) {
            this.stopAutoRefresh();
            final ReportFragment previous = this._currentDocument;
            // The orientation lock only applies when the current fragment actually changes.
            final boolean changed = previous != null && previous != report;
            this._currentDocument = report;
            this.updateDocumentDisplay(report);
            if (report != null && report.getController() != null && report.getController().getRootController() != null
                    && report.getController().getRootController().getViewerScrollView() != null) {
                this.setTopMargin(!this.isFullScreen());
            }
            if (report != null && !report.isOrientationFixed() && changed) {
                // Uses the orientation stored on the fragment's document.
                final int requested = this.getRequestedOrientationFor(report.getDocumentCallback());
                if (this.getRequestedOrientation() != requested) {
                    this.setRequestedOrientation(requested);
                }
            }
            this.startAutoRefresh();
        }
    }

    /**
     * Unpacks the optional keys: manipulation_type and track_item_name for tracing, then
     * link_drill, external_link_drill, refresh and select_keys. A missing boolean key counts as
     * false. A null map leaves the tracing fields as they were.
     */
    public void executeDocumentWithParams(final ReportFragment fragment, final Map<String, Object> map) {
        String selectKeys;
        boolean refresh;
        boolean linkDrill;
        boolean externalLinkDrill;
        if (map != null) {
            this._trackingManipulationType = (String) map.get("manipulation_type");
            this._trackingItemName = (String) map.get("track_item_name");
            linkDrill = map.containsKey("link_drill") ? ((Boolean) map.get("link_drill")).booleanValue() : false;
            externalLinkDrill = map.containsKey("external_link_drill") ? ((Boolean) map.get("external_link_drill")).booleanValue()
                    : false;
            refresh = map.containsKey("refresh") ? ((Boolean) map.get("refresh")).booleanValue() : false;
            selectKeys = (String) map.get("select_keys");
        } else {
            selectKeys = null;
            linkDrill = false;
            externalLinkDrill = false;
            refresh = false;
        }
        this.executeDocumentNow(fragment, linkDrill, externalLinkDrill, refresh, selectKeys);
    }

    /**
     * After an execution error, a current fragment that was never added is popped, the document
     * below is activated and the popped key is released. An added fragment stays where it is.
     */
    public void popAndReload() {
        final Fragment current = this._currentDocument;
        if (current != null && !current.isAdded()) {
            final ArrayList<String> list = new ArrayList<>();
            final ReportFragment top = this.topDocument();
            if (top != null) {
                list.add(top.getPendingDocument());
                this.popDocument(top);
                this.activateDocument(this.topDocument());
                this.sendManipulationRequest(list);
                Commander.hideOverlay(this);
            }
        }
    }

    /**
     * The up button shows everywhere except at the home root.
     */
    @Override
    public void onBackStackChanged() {
        final boolean atHomeRoot = this.isAtHomeRoot();
        this.setDisplayHomeAsUpEnabled(!atHomeRoot);
        this.getSupportActionBar().setHomeButtonEnabled(!atHomeRoot);
    }

    /**
     * Starts tracing, sets the progress bar to 100 and hides its container, switches the overlay
     * to the execute-document state, and runs DocumentRequestTask on the background executor.
     */
    public void executeDocumentNow(final ReportFragment reportFragment, final boolean linkDrill, final boolean externalLinkDrill, final boolean refresh, final String selectKeys) {
        AppLog.info(String.format("[Document execution] starts, document name: \"%s\"", reportFragment.getDisplayName()));
        final String feature = LogFeatureNames.rsdExecutionName;
        AnalyticsTracer.start(feature, String.format("document name: \"%s\"", reportFragment.getDisplayName()));
        AnalyticsTracer.beginStep(feature, "Server Execution Request");
        this.postProgress(100);
        this.setProgressVisibility(View.INVISIBLE, false);
        // The overlay is disabled before its disable type is set for the execution.
        Commander.setOverlayEnabled(this, false);
        Commander.setOverlayForDisableType(this, Commander.DisableType.EnumDisableTypeExecuteDocument);
        reportFragment.setRefreshing(false);
        BackgroundExecutor.execute(new DocumentRequestTask(this, reportFragment, linkDrill, refresh, selectKeys, externalLinkDrill));
    }

    /**
     * Registered through addActivityListener; each method is called while the listener list is
     * locked.
     */
    public interface ActivityLifecycleListener {
        void onActivityResult(final int requestCode, final int resultCode, final Intent intent);

        void onActivityStopped(final Activity activity);

        void onActivityPaused(final Activity activity);

        void onActivityResumed(final Activity activity);
    }

    /**
     * Registered per request code with registerResultCallback and called once from
     * onActivityResult.
     */
    public interface ResultCallback {
        void onResult(final String result);
    }

    /**
     * Receives the captured bitmap on the UI thread.
     */
    public interface BitmapCallback {
        void onBitmapReady(final Bitmap bitmap);
    }

    /**
     * Terminated is checked by startAutoRefresh, which does nothing while the state holds it.
     */
    private enum RefreshState {
        ATRFSTNil,
        ATRFSTIdle,
        ATRFSTRunning,
        ATRFSTTerminated
    }

    /**
     * Handles the reply to one manipulation request for a given fragment. The reply is processed
     * on a background thread: a non-empty success marks the manipulation ready and merges the JSON
     * into the model for partial manipulations, and an empty success leaves it not ready. A failed
     * reply, or a reply for a document the user has left, marks it failed.
     */
    public class ManipulationCallback implements ResponseCallback {
        private HashMap<String, Object> params;
        private Manipulation manipulation;
        private boolean cancelled = false;
        private int index;
        private ReportFragment document;

        /**
         * index is kept with the callback; the document is the fragment the request was made for.
         */
        public ManipulationCallback(final int index, final ReportFragment document) {
            this.index = index;
            this.document = document;
        }

        @Override
        public void onProgress(final int progress) {}

        public void setManipulation(final Manipulation manipulation) {
            this.manipulation = manipulation;
        }

        public void setParams(final HashMap<String, Object> params) {
            this.params = params;
        }

        @Override
        public void returnResponse(final String response, final boolean success) {
            // Cleared before any processing, so a new request can be tracked.
            DocumentViewerActivity.setPendingRequestIdFor(DocumentViewerActivity.this, null);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without a manipulation the reply is dropped.
                    if (manipulation == null) {
                        return;
                    }
                    try {
                        // A reply is only applied while its fragment is current and the activity
                        // is running.
                        if (document == DocumentViewerActivity.currentDocumentFor(DocumentViewerActivity.this)
                                && !DocumentViewerActivity.this.isFinishing()) {
                            final JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                            manipulation.setParams(jsonObject);
                            if (success) {
                                // A success whose body is empty or missing leaves the manipulation
                                // not ready.
                                if (jsonObject != null && jsonObject.length() != 0) {
                                    manipulation.setReady(true);
                                    if (manipulation.isPartial()) {
                                        document.getDocument().updateFromJson(jsonObject);
                                    }
                                } else {
                                    manipulation.setReady(false);
                                }
                            } else {
                                manipulation.setFailure(true,
                                        new ServiceException(String.format("manipulation status is %b", Boolean.valueOf(success))),
                                        Manipulation.FailReason.ManipulationFailReasonCallBackFail);
                                // Failed submit-transaction actions only record the failure; other
                                // manipulations also show an error dialog with the server's code.
                                if (!(manipulation instanceof SubmitTransactionAction)) {
                                    final int code = jsonObject.optInt("code");
                                    DocumentViewerActivity.this.handleExecutionError(jsonObject.optString("message"), code, true);
                                }
                            }
                        } else if (manipulation != null) {
                            // Replies for a fragment the user left are marked as failed by a fast
                            // back.
                            manipulation.setFailure(true, new ServiceException("cancelled for fast back"),
                                    Manipulation.FailReason.ManipulationFailReasonFastBack);
                        }
                    } catch (JSONException ex) {
                        // A parse error hides the overlay, shows a toast and marks the
                        // manipulation failed.
                        Commander.hideOverlay(DocumentViewerActivity.this);
                        DocumentViewerActivity.this.handleError(DocumentViewerActivity.this.getString(R.string.jsonParseError), false);
                        manipulation.setFailure(true, new ServiceException(ex), Manipulation.FailReason.ManipulationFailReasonJsonError);
                        AppLog.ignore(ex);
                    } finally {
                        // The returned manipulation goes back to its commander on the UI thread,
                        // which runs its finish callback. Without one, the manipulation is released.
                        UiExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                // A manipulation with a controller goes back to it for execution;
                                // one without a controller is released.
                                if (manipulation.getController() != null) {
                                    manipulation.getController().executeManipulation(manipulation);
                                } else {
                                    Commander.releaseManipulation(manipulation);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
