/*
 * Shows a header, as an image or text, above an expandable list of drill actions built from
 * ActionItem entries. Callers set items, header and online state, then call bindData. bindData
 * builds an ExpandableDrillAdapter and, in a Runnable posted to the list, expands each group the
 * adapter does not mark special. Special groups open one at a time, tracked by expandedGroup: the
 * header detail shows the open group's title, and the view's top and bottom are animated to their
 * new place. A selectable child click is reported to DrillClickListener as the item's index in the
 * items list.
 */
package com.ralrerix.android.ui.view.grid;

import com.ralrerix.android.R;

import app.report.ActionItem;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DrillMenuModel;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ExpandableDrillAdapter;

public class DrillAnywhereView extends LinearLayout implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Length in milliseconds of the top and bottom animation after a special group opens or
     * closes.
     */
    private static int animationDuration = 150;
    private List<ActionItem> items;
    private DrillClickListener drillListener;
    private String headerInfo;
    private Bitmap headerInfoImage;
    private TextView headerText;
    private ImageView headerImage;
    private ViewGroup headerContainer;
    private TextView headerDetail;
    private ExpandableListView listView;
    private ExpandableDrillAdapter adapter;
    private boolean selectable = false;
    /**
     * Position of the open special group, or -1 when none is open.
     */
    private int expandedGroup = -1;
    private boolean online = true;

    public DrillAnywhereView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    /**
     * Static accessors read by the Runnable posted in bindData.
     */
    static ExpandableDrillAdapter adapterOf(DrillAnywhereView view) {
        return view.adapter;
    }

    static ExpandableListView listViewOf(DrillAnywhereView view) {
        return view.listView;
    }

    static int getAnimationDuration() {
        return animationDuration;
    }

    private void initViews() {
        this.setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.drillAnywhereLayout, this, true);
        this.headerText = (TextView)this.findViewById(R.id.drillHeaderText);
        this.headerImage = (ImageView)this.findViewById(R.id.drillHeaderImage);
        this.headerContainer = (ViewGroup)this.findViewById(R.id.drillHeaderContainer);
        this.headerDetail = (TextView)this.findViewById(R.id.drillHeaderDetail);
        this.listView = (ExpandableListView)this.findViewById(R.id.drillList);
    }

    private void notifyDrillItem(ActionItem item) {
        // A null item or one not in the list is not reported. The index comes from the items list,
        // not from the adapter position.
        if (this.drillListener != null && item != null) {
            int index = -1;
            if (this.items != null) {
                index = this.items.indexOf(item);
            }

            if (index != -1) {
                this.drillListener.onDrill(index);
            }
        }
    }

    private void animateLayoutChange() {
        // One-shot listener: it removes itself after the first layout change, so each group click
        // animates only the layout that follows it.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom != oldBottom || top != oldTop) {
                    List<Animator> animations = new ArrayList<>();
                    ObjectAnimator animator;
                    if (top != oldTop) {
                        // The animation starts at the old edge, so the view moves from its
                        // previous bounds to the new ones over animationDuration.
                        animator = ObjectAnimator.ofInt(DrillAnywhereView.this, "top", new int[]{oldTop, top});
                        animations.add(animator);
                    }

                    if (bottom != oldBottom) {
                        animator = ObjectAnimator.ofInt(DrillAnywhereView.this, "bottom", new int[]{oldBottom, bottom});
                        animations.add(animator);
                    }

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(animations);
                    set.setDuration(DrillAnywhereView.getAnimationDuration());
                    set.start();
                }

                DrillAnywhereView.this.removeOnLayoutChangeListener(this);
            }
        });
    }

    private void showHeaderText(boolean show, String text) {
        if (this.headerContainer != null && this.headerDetail != null) {
            // The hidden header keeps its space.
            this.headerContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            this.headerDetail.setText(text);
        }

    }

    public void updateOnline(boolean online) {
        if (this.adapter != null) {
            // The adapter is refreshed only when selectability actually changes.
            if (this.adapter.isChildSelectionEnabled() != online) {
                this.adapter.setChildSelectable(online);
                this.adapter.notifyDataSetChanged();
            }
        }

    }

    public void bindData() {
        // An image header takes priority over the text.
        if (this.headerImage != null && this.headerInfoImage != null) {
            this.headerImage.setImageBitmap(this.headerInfoImage);
            this.headerImage.setVisibility(VISIBLE);
            this.headerText.setVisibility(GONE);
        } else if (this.headerText != null && this.headerImage != null) {
            this.headerText.setText(this.headerInfo);
            this.headerText.setVisibility(VISIBLE);
            this.headerImage.setVisibility(GONE);
        }

        if (this.listView != null) {
            DrillMenuModel adapterModel = new DrillMenuModel(this.items, this.selectable);
            this.adapter = new ExpandableDrillAdapter(adapterModel);
            // Children are selectable only while online.
            this.adapter.setChildSelectable(this.online);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnGroupClickListener(this);
            this.listView.setOnChildClickListener(this);
            // Posting delays the expansion until the list has processed the new adapter.
            this.listView.post(new Runnable() {
                public void run() {
                    for(int g = 0; g < DrillAnywhereView.adapterOf(DrillAnywhereView.this).getGroupCount(); ++g) {
                        if (!DrillAnywhereView.adapterOf(DrillAnywhereView.this).isSpecialGroup(g)) {
                            DrillAnywhereView.listViewOf(DrillAnywhereView.this).expandGroup(g);
                        }
                    }

                }
            });
        }
    }

    public void setItems(List<ActionItem> items, boolean selectable) {
        this.items = items;
        this.selectable = selectable;
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (this.adapter == null) {
            return false;
        } else {
            // Children that are not selectable, as when offline, are ignored, but the click is
            // still consumed.
            if (this.adapter.isChildSelectable(groupPosition, childPosition)) {
                ActionItem item = this.adapter.getDrillInfo(groupPosition, childPosition);
                if (item != null) {
                    this.notifyDrillItem(item);
                }
            }

            return true;
        }
    }

    /**
     * With an adapter set, returning true consumes every group click, so the list never toggles
     * groups by itself; only special groups change here.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (this.adapter == null) {
            return false;
        } else {
            if (this.adapter.isSpecialGroup(groupPosition)) {
                this.animateLayoutChange();
                // Clicking the open special group closes it and hides the header detail.
                if (this.expandedGroup == groupPosition) {
                    this.adapter.setExpandedGroup(groupPosition);
                    parent.collapseGroup(groupPosition);
                    this.showHeaderText(false, null);
                    this.expandedGroup = -1;
                } else {
                    // Another open special group is collapsed first, so at most one stays open.
                    if (this.expandedGroup != -1) {
                        this.adapter.setExpandedGroup(this.expandedGroup);
                        parent.collapseGroup(this.expandedGroup);
                        this.showHeaderText(true, this.adapter.getGroupTitle(groupPosition, parent.getContext()));
                    } else {
                        this.showHeaderText(true, this.adapter.getGroupTitle(groupPosition, parent.getContext()));
                    }

                    // The new group is expanded with animation and made the selected group.
                    this.adapter.setPendingGroup(groupPosition);
                    parent.expandGroup(groupPosition, true);
                    parent.setSelectedGroup(groupPosition);
                    this.expandedGroup = groupPosition;
                }
            }

            return true;
        }
    }

    public void setHeaderInfoImage(Bitmap headerPic) {
        this.headerInfoImage = headerPic;
    }

    public void setHeaderInfoText(String headerInfo) {
        this.headerInfo = headerInfo;
    }

    public void setOnDrillClickListener(DrillClickListener listener) {
        this.drillListener = listener;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public interface DrillClickListener {
        void onDrill(int index);
    }
}
