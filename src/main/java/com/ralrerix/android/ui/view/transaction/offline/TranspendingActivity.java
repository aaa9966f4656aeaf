/*
 * Shows the offline transaction queue in a selectable expandable list, as a small popup on large
 * screens or as a dialog-themed screen on small ones. onCreate builds the window and layout, then
 * addOfflineBar adds the list only when the queue has groups. The list's selection callbacks add
 * and remove a selection bar whose cancel and done buttons end selection mode. Selected items are
 * deleted on the server and removed from the queue when that succeeds. Tapping an item asks the
 * server to edit it and, on success, returns the reply through setResult and closes. A change in
 * connectivity submits the pending queue and reloads the list.
 */
package com.ralrerix.android.ui.view.transaction.offline;

import app.data.StyleUtils;

import com.ralrerix.android.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import action.OfflineTransactionQueue;
import toast.ToastMaker;
import app.logging.AppLog;
import ui.selection.SelectableExpandableListView;
import ui.selection.SelectionListener;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.MstrBaseActivity;

public class TranspendingActivity extends MstrBaseActivity implements View.OnClickListener, SelectionListener {
    /**
     * Shared queue instance; every list position used below indexes into it.
     */
    private OfflineTransactionQueue transactions = OfflineTransactionQueue.getInstance();
    private SelectableExpandableListView offlinePanel;
    /**
     * Holds the inflated selection bar layout. It is inflated once and then removed and re-added
     * as selection mode changes.
     */
    private View loadingView;
    private RelativeLayout backgroundLayout;
    /**
     * Set from the launching intent's extras; stays empty when none are given.
     */
    private String documentId = "";
    /**
     * Last known connectivity, so that only a real change triggers a submission.
     */
    private boolean networkOnline;
    /**
     * Set from the intent; it centres the popup and turns off the slide animations.
     */
    private boolean urlApi = false;

    @Override
    public void finish() {
        super.finish();

        // On large screens the content slides up out of view and the default exit transition is
        // suppressed, so only the slide is seen.
        if (myApp.isLargeScreen() && !urlApi) {
            startSlideAnimation(false, getContentRoot());
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when no selection is active.
        if (offlinePanel != null && offlinePanel.isSelectionMode()) {
            setPanelVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    private View getContentRoot() {
        // The first child of the system content frame is the root layout set in onCreate.
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    private void startSlideAnimation(boolean in, View target) {
        Animation anim;
        // Sliding in moves the view down from one full height above to its place; sliding out
        // moves it up by its height. setFillAfter keeps the final position after the animation
        // ends.
        if (in) {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        } else {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        }

        anim.setDuration(myApp.getResources().getInteger(android.R.integer.config_shortAnimTime));
        anim.setFillAfter(true);
        target.startAnimation(anim);
    }

    private void addOfflineBar() {
        // Without groups no panel is built and offlinePanel stays null, which setPanelVisible and
        // reloadPanel check for.
        if (transactions.hasGroups()) {
            // add the selectable list panel
            offlinePanel = new SelectableExpandableListView(this, this);

            View separatorView = new View(this);
            // The separator is a 1px grey line laid out directly below the panel.
            RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            separatorView.setLayoutParams(separatorParams);
            separatorView.setBackgroundColor(Color.parseColor("#ffcacaca"));

            // Both branches do the same thing except for which container, large or small, gets the
            // panel.
            if (myApp.isLargeScreen()) {
                ViewGroup usingElement = (ViewGroup) findViewById(R.id.largeContainer);

                RelativeLayout.LayoutParams usingLayout = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                usingLayout.addRule(RelativeLayout.BELOW, R.id.headerBar);

                offlinePanel.setLayoutParams(usingLayout);

                usingElement.addView(offlinePanel);

                // set panel ID for drawing separator view
                offlinePanel.setId(999);
                separatorParams.addRule(RelativeLayout.BELOW, 999);

                usingElement.addView(separatorView);
            } else {
                ViewGroup usingElement = (ViewGroup) findViewById(R.id.smallContainer);

                RelativeLayout.LayoutParams usingLayout = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                usingLayout.addRule(RelativeLayout.BELOW, R.id.headerBar);

                offlinePanel.setLayoutParams(usingLayout);

                usingElement.addView(offlinePanel);

                // set panel ID for drawing separator view
                offlinePanel.setId(999);
                separatorParams.addRule(RelativeLayout.BELOW, 999);

                usingElement.addView(separatorView);
            }

        }
    }

    public void setPanelVisible(boolean isVisible) {
        if (offlinePanel == null) {
            return;
        }

        // true confirms the current selection and false clears it. Either way the selection bar is
        // then taken out of the current container.
        if (isVisible) {
            offlinePanel.confirmSelection();
        } else {
            offlinePanel.clearSelection();
        }

        // remove the selection bar from its container
        View selectionBar = findViewById(R.id.selectionBar);
        ViewGroup usingContainer = (ViewGroup) findViewById(R.id.largeContainer);
        if (!myApp.isLargeScreen()) {
            usingContainer = (ViewGroup) findViewById(R.id.smallContainer);
        }
        // The bar is removed only when it is a child of this container. The reference in
        // loadingView is kept, so onSelectionModeChanged can add it again later.
        if (usingContainer != null && selectionBar != null && selectionBar.getParent() == usingContainer) {
            usingContainer.removeView(selectionBar);
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    @Override
    public void onEmpty() {
        // Called when the list has nothing left to show, which closes the screen.
        finish();
    }

    @Override
    public void onSelectionChanged() {
        TextView title = (TextView) findViewById(R.id.selectionTitle);
        title.setText(String.format(getString(R.string.selectedCountFormat),
                offlinePanel.getSelectedCount()));
    }

    @Override
    protected boolean isActionBarSupported() {
        return false;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public void onSelectionModeChanged(Boolean isSelectionMode) {

        ViewGroup usingContainer = (ViewGroup) findViewById(R.id.largeContainer);
        TextView usingEditButton = (TextView) findViewById(R.id.editButtonLarge);

        if (!myApp.isLargeScreen()) {
            usingContainer = (ViewGroup) findViewById(R.id.smallContainer);
            usingEditButton = (TextView) findViewById(R.id.editButtonSmall);
        }

        // Leaving selection mode removes the bar and stops here; entering it adds the bar and
        // updates its title.
        if (!Boolean.TRUE.equals(isSelectionMode)) {
            if (loadingView != null && loadingView.getParent() == usingContainer) {
                usingContainer.removeView(loadingView);
            }
            return;
        }

        // The bar takes the full width and the height of the edit button it is shown with.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                usingEditButton.getHeight());

        LayoutInflater inflater = LayoutInflater.from(this);

        if (loadingView == null) {

            loadingView = inflater.inflate(R.layout.selectionBarLayout, null);
            usingContainer.addView(loadingView, params);

            //Check if in portrait mode so only one cancel button is visible
            if (!myApp.isLargeScreen()) {
                // On small screens only one cancel button is kept visible.
                findViewById(R.id.extraCancelButton).setVisibility(View.GONE);
            }

            LinearLayout cancelButton = (LinearLayout) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);

            RelativeLayout doneButton = (RelativeLayout) findViewById(R.id.doneButton);
            doneButton.setOnClickListener(this);

        } else if (loadingView.getParent() == null) {
            // Re-adding without params reuses the layout params the bar kept from its first add.
            usingContainer.addView(loadingView);
        }

        TextView title = (TextView) findViewById(R.id.selectionTitle);
        title.setText(String.format(getString(R.string.selectedCountFormat),
                offlinePanel.getSelectedCount()));
    }

    @Override
    public void onItemsSelected(final int[] groupPositions, final int[] childPositions) {
        // Builds parallel values from the first selection, then appends the rest. Keys, ids and
        // timestamps are joined by the U+001F unit separator, while pending flags are appended as
        // one character each with no separator. Selecting group 0 (pending) and group 2 (not
        // pending) gives "key0␟key2" and "10". The two arrays are read as pairs, so they must be
        // the same length and not empty.
        String groupIds = transactions.getGroupKey(groupPositions[0]);
        String projectIds = transactions.getGroupId(groupPositions[0]);
        String usingset = transactions.isPending(groupPositions[0], childPositions[0]) ? "1" : "0";
        String timestampAll = transactions.getTimestamp(groupPositions[0], childPositions[0]);

        for (int i = 1; i < groupPositions.length; i++) {
            groupIds += "\u001f" + transactions.getGroupKey(groupPositions[i]);
            projectIds += "\u001f" + transactions.getGroupId(groupPositions[i]);
            timestampAll += "\u001f" + transactions.getTimestamp(groupPositions[i], childPositions[i]);
            usingset = transactions.isPending(groupPositions[i], childPositions[i]) ? usingset + "1" : usingset + "0";
        }

        try {
            ServerRequests.deleteOfflineTransaction(myApp, groupIds, projectIds, usingset, timestampAll, 0, 0,
                    new ResponseCallback() {
                        @Override
                        public void returnResponse(String response, final boolean isSuccess) {
                            // the reply comes on the transport's thread; the list is changed on
                            // the UI thread, where it is drawn
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSuccess) {
                                        // Items are removed from last to first, so removing one
                                        // does not shift the positions of those still waiting to
                                        // be removed.
                                        for (int i = groupPositions.length - 1; i >= 0; i--) {
                                            transactions.removeTransaction(groupPositions[i], childPositions[i]);
                                        }
                                    }
                                    // The list is reloaded whether or not the delete succeeded.
                                    reloadPanel();
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
        } catch (ServiceException e) {
            // If the request cannot be sent, it is logged and the queue and list stay as they
            // were.
            AppLog.ignore(e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelButton) {
            setPanelVisible(false);
        } else if (view.getId() == R.id.doneButton) {
            setPanelVisible(true);
        } else if (view.getId() == R.id.closeButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, which comes later in both
        // branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the window closes the activity.
        setFinishOnTouchOutside(true);

        networkOnline = MstrApplication.getInstance().isOnlineAccessible();

        RelativeLayout rootView = new RelativeLayout(this);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        float offsetY = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The offset is read as an int and used only as the window's y position when it is
            // anchored top right.
            offsetY = bundle.getInt("offsetY");
            this.documentId = bundle.getString("currentDocumentId");
            this.urlApi = bundle.getBoolean("isURLApi");
        }

        Window window = getWindow();

        myApp = (MstrApplication) getApplication();

        View topRootElement = null;
        if (myApp.isLargeScreen()) {
            setContentView(rootView);

            if (!urlApi) {
                startSlideAnimation(true, rootView);
            }

            this.backgroundLayout = new RelativeLayout(this);
            this.backgroundLayout.setBackgroundResource(R.drawable.popupBackground);
            rootView.addView(this.backgroundLayout, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // Move the window to the top right
            WindowManager.LayoutParams params = window.getAttributes();

            if (urlApi) {
                params.gravity = Gravity.CENTER;
            } else {
                params.gravity = Gravity.TOP | Gravity.RIGHT;

                params.y = (int) offsetY;
            }

            // The large-screen popup is fixed at 500 by 400dp.
            params.width = (int) StyleUtils.dpToPixels(500, this);
            params.height = (int) StyleUtils.dpToPixels(400, this);

            // So we can see the background behind window
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            // add window animation
            params.windowAnimations = R.style.popupWindowAnimation;

            window.setAttributes(params);
        } else {
            // Set the smaller theme for dialogs and inflate the appropriate layout
            setTheme(R.style.smallDialogTheme);
            setContentView(rootView);
        }


        LayoutInflater inflater = LayoutInflater.from(this);

        if (myApp.isLargeScreen()) {
            topRootElement = (RelativeLayout) inflater.inflate(R.layout.pendingListLarge, null);

            RelativeLayout.LayoutParams rootViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            int rootViewMarginLeft = Math.round(StyleUtils.dpToPixels(5, this));
            int rootViewMarginRight = Math.round(StyleUtils.dpToPixels(5, this));
            int rootViewMarginTop = Math.round(StyleUtils.dpToPixels(1, this));
            int rootViewMarginBottom = Math.round(StyleUtils.dpToPixels(9, this));

            rootViewLayoutParams.setMargins(rootViewMarginLeft, rootViewMarginTop, rootViewMarginRight, rootViewMarginBottom);
            topRootElement.setLayoutParams(rootViewLayoutParams);

            rootView.addView(topRootElement);
        } else {
            topRootElement = (RelativeLayout) inflater.inflate(R.layout.pendingListSmall, null);

            // Only the small layout provides the offline indicator.
            this.offlineIndicator = (TextView) topRootElement.findViewById(R.id.offlineIndicator);

            RelativeLayout.LayoutParams tableLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            topRootElement.setLayoutParams(tableLayoutParams);

            rootView.addView(topRootElement);


            // The close button can be found here because the inflated layout has just been added
            // to the content view.
            LinearLayout closeButton = (LinearLayout) findViewById(R.id.closeButton);
            closeButton.setOnClickListener(this);
        }

        topRootElement.setBackgroundColor(Color.argb(255, 255, 255, 255));

        // Runs last because the panel is attached to a container that only exists once the layout
        // has been inflated.
        addOfflineBar();
    }

    public void reloadPanel() {
        if (offlinePanel != null) {
            offlinePanel.refresh();
        }
    }

    //override the callback
    @Override
    public void onNetworkConnectivityChanged(boolean isOnline) {
        super.onNetworkConnectivityChanged(isOnline);

        // Submit pending transactions when connectivity changes.
        if (isOnline != networkOnline) {
            // Selection mode is ended before submitting, so the reload that follows shows the
            // normal list.
            setPanelVisible(false);

            transactions.submitPending(new OfflineTransactionQueue.SubmitFinishedListener() {
                @Override
                public void onFinished(boolean isSuccess) {
                    if (isSuccess) {
                        // The toast is shown only on success; the panel is reloaded either way.
                        ToastMaker.makeText(myApp, R.string.pendingSubmitted, 0).show();
                    }

                    reloadPanel();
                }
            });
        }

        // Updated after the comparison, so the next notification is compared with this one.
        networkOnline = isOnline;
    }

    @Override
    public void onChildClicked(int groupPosition, int childPosition) {
        // Asks the server to edit the tapped transaction. On success the reply, the timestamp and
        // the group key (stored under "projectID") are returned to the caller and the screen
        // closes. On failure the screen stays open.
        if (transactions != null) {
            final String groupKey = transactions.getGroupKey(groupPosition);
            String projectId = transactions.getGroupId(groupPosition);
            Boolean pending = transactions.isPending(groupPosition, childPosition);
            final String timestamp = transactions.getTimestamp(groupPosition, childPosition);

            try {
                ServerRequests.editOfflineTransaction(myApp, groupKey, projectId, pending, timestamp, 0, 0, new ResponseCallback() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void returnResponse(final String response, final boolean isSuccess) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("result", response);
                                    resultIntent.putExtra("offlineTransactionTimestamp", timestamp);
                                    resultIntent.putExtra("projectID", groupKey);

                                    setResult(RESULT_OK, resultIntent);

                                    finish();
                                }
                            }
                        });

                    }
                });
            } catch (ServiceException e) {
                // If the request cannot be sent, it is logged and nothing else happens.
                AppLog.ignore(e);
            }

        }

    }
}
