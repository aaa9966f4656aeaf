/*
 * A relative-layout container that shows one highlighted content view at a time and forwards item
 * selections from the controller's adapter to a value-change delegate. The constructor stores the
 * controller, uses it as the delegate and registers this view as its item-selected listener, so
 * the controller field must be set before registerViewer runs. addHighlight swaps in the new
 * content view and then syncs the action bar selection with the controller's position.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.Commander.ValueChangeListener;

import app.routing.DeviceUtils;

public class LayoutContainerViewer extends SimpleRelativeLayout implements HighlightContainer, AdapterView.OnItemSelectedListener {

    ValueChangeListener manipulateDelegate;
    LinearLayout contentLayout;
    LayoutController layoutContainerViewerController;


    public LayoutContainerViewer(Context context, LayoutController controller) {
        super(context);
        layoutContainerViewerController = controller;

        setManipulateDelegete(controller);

        registerViewer();
        setContentDescription("LayoutContainerViewer");
    }

    @Override
    public void addHighlight(Highlightable content) {
        // Layout params come from DeviceUtils for this content and container, and they are applied
        // only when both they and a View instance are present.
        ViewGroup.LayoutParams layoutParams = DeviceUtils.createLayoutParams(content, this, getLayoutContainerViewerController());
        View contentView = null;
        if(content instanceof View){
            contentView = (View) content;
        }
        if (layoutParams != null && contentView != null) {
            contentView.setLayoutParams(layoutParams);
        }
        // Any existing child is removed first, so the container holds at most the one newly added
        // content view.
        removeAllViews();

        addView(contentView);
        int curPos = getLayoutContainerViewerController().getSelectedPosition();
        getLayoutContainerViewerController().setActionBarSelection(curPos);
    }

    @Override
    public void clearHighlight() {
    }

    public LayoutController getLayoutContainerViewerController() {
        return layoutContainerViewerController;
    }

    public ValueChangeListener getManipulateDelegate() {
        return manipulateDelegate;
    }

    public void registerViewer() {
        getLayoutContainerViewerController().setItemSelectedListener(this);
    }

    public void selectItem(int position) {
        // Choosing the position already saved for the current item fires nothing; otherwise the
        // delegate gets that model, the position as a decimal string, and -1.
        if (position != getLayoutContainerViewerController().getSavedIndexForCurrent()) {
            LayoutController controller = getLayoutContainerViewerController();
            manipulateDelegate.onValueChanged(controller.getModelAt(position), Integer.toString(position), -1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
        // While a refresh is pending, or when no row view is given, one selection event is
        // swallowed and the pending flag is reset, so a refresh-driven callback is not treated as
        // a user choice.
        if (!getLayoutContainerViewerController().isPendingRefresh() && view != null) {
            selectItem(pos);
        } else {
            getLayoutContainerViewerController().setPendingRefresh(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    public void updateLayout() {
        if (contentLayout != null) {
            // Only resized when contentLayout is a direct child; the size comes from DeviceUtils
            // using the commander's activity.
            if (contentLayout.getParent() == this) {
                DocumentViewerActivity activity = getLayoutContainerViewerController().getCommander().getActivity();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceUtils.getLayoutWidth(activity), DeviceUtils.getLayoutHeight(activity, true));

                updateViewLayout(contentLayout, params);
            }
        }
    }

    public void setLayoutContainerViewerController(LayoutController controller) {
        this.layoutContainerViewerController = controller;
    }

    public void setManipulateDelegete(ValueChangeListener delegate) {
        this.manipulateDelegate = delegate;
    }
}
