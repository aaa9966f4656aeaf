package com.ralrerix.android.ui.view.grid;

import app.data.StyleUtils;
import popover.AnchoredPopover;
import com.ralrerix.android.R;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.GridActionPopoverController.PopoverModel;

import java.util.ArrayList;

/**
 * This view is the available actions popover for certain objects on a grid.
 * It shows a panel with all the available actions of that object.
 * <p>
 * To use this class, do the following: <br/>
 * 1. place it in the view hierarchy <br/>
 * 2. set its {@link #setModel(PopoverModel) model}, {@link #setOnActionClickListener(OnActionClickListener) click listener} and {@link #setAnchorArea(Rect) anchor area} <br/>
 * 3. call {@link #show(Rect, Rect) show} to show it <br/>
 * 4. call {@link #dismiss(boolean) dismiss} to dismiss it <br/>
 */
public class GridActionPopover extends AnchoredPopover {
    /**
     * Listen to action click.
     */
    public interface OnActionClickListener {
        /**
         * @param actionId ID of the action.
         * @param sub Index of the sub-action.
         */
        void onActionClick(int actionId, int sub);
    }
    
    /**
     * Use this class instance to animate in/out of the popover.
     */
    public class PopoverAnimator {
        
        /**
         * Starts the view at the reference rectangle's position and size and animates it to its
         * own laid-out frame. Example: ref 100x50 centred at (200,300) and view 400x200 centred at
         * (500,500) give scale 0.25, dx -300, dy -200. The transition passed in is cancelled when
         * the animation starts or is cancelled, so the previous view is removed.
         */
        public void animateIn(PendingTransition who, Rect ref, View view, ViewGroup container) {
            // Any of the three being null makes this a no-op, and the view stays invisible as
            // added by showPopupView.
            if (ref == null || view == null || container == null)
                return;
            
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            // Puts the view's visible rectangle into the container's coordinates, the same space
            // as ref, so the centre differences are real offsets.
            container.offsetDescendantRectToMyCoords(view, rect);
            
            // calculate offset
            float scaleX = (float) ref.width() / rect.width();
            // A zero-width or zero-height visible rect gives an infinite or NaN scale here, which
            // is why the scales are clamped before being applied.
            float scaleY = (float) ref.height() / rect.height();
            int dx = ref.centerX() - rect.centerX();
            int dy = ref.centerY() - rect.centerY();
            
            // The start state is applied at once, before the view is made visible, so the first
            // visible frame is already at the reference position.
            view.setTranslationX(dx);
            view.setTranslationY(dy);
            view.setScaleX(StyleUtils.clampToFloatRange(scaleX));
            view.setScaleY(StyleUtils.clampToFloatRange(scaleY));
            view.setVisibility(View.VISIBLE);
            view.animate()
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(150)
                .setListener(new Animator.AnimatorListener() {
                    // Removing the previous view at the start means both views are never shown
                    // together for the whole transition.
                    @Override
                    public void onAnimationStart(Animator animation) {
                        who.cancel();
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {}
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        who.cancel();
                    }
                })
                .start();
        }
        
        /**
         * The reverse of animateIn: fades the view out while shrinking and moving it onto ref. The
         * finisher runs on end and on cancel, so callers get their cleanup either way.
         */
        public void animateOut(Rect ref, View view, ViewGroup container, final Runnable finisher) {
            if (ref == null || view == null || container == null)
                return;
            
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            container.offsetDescendantRectToMyCoords(view, rect);
            
            // calculate offset
            float scaleX = (float) ref.width() / rect.width();
            // As in animateIn, a zero-sized visible rect gives an infinite or NaN scale here, so
            // the scales are clamped before being applied.
            float scaleY = (float) ref.height() / rect.height();
            int dx = ref.centerX() - rect.centerX();
            int dy = ref.centerY() - rect.centerY();
            
            view.animate()
                .alpha(0)
                .scaleX(StyleUtils.clampToFloatRange(scaleX))
                .scaleY(StyleUtils.clampToFloatRange(scaleY))
                .translationX(dx)
                .translationY(dy)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(150)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (finisher != null) {
                            finisher.run();
                        }
                    }
                    // Cancel is treated like end so the finisher still runs, for example when a
                    // new animation replaces this one.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (finisher != null) {
                            finisher.run();
                        }
                    }
                })
                .start();
        }
    }
    
    /**
     * An adapter that supports enabling/disabling items in the list.
     */
    private static class EnabledArrayAdapter<T> extends ArrayAdapter<T> {
        /**
         * Null until a large enough array is given, and while null every item counts as enabled.
         */
        private boolean[] enabledFlags;
        /**
         * Starts true, so all items are enabled until filtering is turned off.
         */
        private boolean filterEnabled = true;
        
        public EnabledArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }
        
        /**
         * Set the flags of enabled/disabled items.
         * @param flags The array of flags, must be at least the size of the list.
         */
        public void setEnabledFlags(boolean[] flags) {
            // Don't set flags if it doesn't have enough elements
            if (flags != null && flags.length >= getCount())
                enabledFlags = flags;
        }
        
        /**
         * Set whether all items are enabled regardless of the flags.
         * @param filter true to enable all items, and thus disables filtering.
         */
        public void setFilterEnabled(boolean filter) {
            filterEnabled = filter;
        }
        
        /**
         * Enable/disable the item as specified by {@link #setEnabledFlags(boolean[])}.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Mirrors isEnabled on the row view so disabled rows also look disabled, not only
            // refuse clicks.
            view.setEnabled(isEnabled(position));
            return view;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Disabled only when filtering is off, flags are set and the flag for this position is
            // false.
            if (filterEnabled || enabledFlags == null || enabledFlags[position])
                return true;
            
            return false;
        }
    }
    
    /**
     * A pending transition that is executed shortly after layout.
     * This is required mainly to allow the layout to be complete,
     * so all the measurement is done. Otherwise, if we change
     * the scale of the contents when it hasn't been measured yet,
     * it may cause the view to render inconsistently.
     */
    private class PendingTransition implements Runnable {
        /**
         * A single instance is reused across shows, so these fields are overwritten each time
         * showPopupView reschedules it.
         */
        View view;
        Rect rect;
        View anchorView = null;
        boolean removeOnEnd = false;

        /**
         * Removes the previous view from its parent, if requested.
         */
        public void cancel() {
            // Removes only when asked to and only if the old view is still attached, so it is
            // harmless if called twice.
            if (removeOnEnd && null != anchorView && null != anchorView.getParent())
                ((ViewGroup) anchorView.getParent()).removeView(anchorView);
        }
        
        public void setView(View view) {
            this.view = view;
        }
        
        public void setRemoveOnEnd(boolean remove) {
            this.removeOnEnd = remove;
        }
        
        public void setRect(Rect rect) {
            this.rect = rect;
        }
        
        public void setAnchorView(View anchorView) {
            this.anchorView = anchorView;
        }
        
        @Override
        public void run() {
            // The view may have been removed before the delayed run, and animateIn needs a
            // ViewGroup parent as its coordinate space.
            if (view == null
                    || view.getParent() == null
                    || !(view.getParent() instanceof ViewGroup))
                return;
            
            animator.animateIn(this, rect, view, (ViewGroup) view.getParent());
        }
    }
    
    /**
     * The string of "Link" action.
     */
    private String linkText;
    
    /**
     * The string of "Drill" action.
     */
    private String drillText;
    
    /**
     * The string of "Sort On" action.
     */
    private String sortOnText;
    
    /**
     * The string of "Sort Off" action.
     */
    private String sortOffText;
    
    /**
     * The array of string IDs of action labels
     */
    private static int[] actionLabelIds = {
        R.string.outline_label_first, R.string.outline_label_second, R.string.outline_label_third, R.string.outline_label_fourth
    };
    
    /**
     * The model.
     */
    private PopoverModel model;
    
    /**
     * The listener that listens to which action is pressed.
     */
    private OnActionClickListener actionListener;
    
    /**
     * The list of pending actions that will be executed when
     * the online flag changes through {@link #setOnlineAndUpdate(boolean)}.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
    
    /**
     * The currently shown content view.
     */
    private View anchorView;
    
    /**
     * The animator to animate the popover in and out.
     */
    private PopoverAnimator animator = new PopoverAnimator();
    
    /**
     * This flag controls whether the popover is fully-featured.
     */
    private boolean online = true;
    
    /**
     * Anchor area
     */
    private Rect anchorArea;
    
    /**
     * Click targets are told apart by these tags, so tags set in createActionView must match them
     * exactly.
     */
    private final String outlineTag = "Outline";
    private final String linkTag = "Link";
    private final String drillTag = "Drill";
    private final String sortTag = "Sort";
    private final String magnifierTag = "Magnifier Sort Container";
    private PendingTransition popoverTask = new PendingTransition();
    /**
     * Dispatches on the tag of the clicked view. Action IDs passed on are 16 for outline, 2 for
     * link, 4 for drill and 8 for sort.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            
            if (outlineTag.equals(tag)) {
                dismiss(true);
                notifyAction(16, 0);
            } else if (linkTag.equals(tag)) {
                showLinkMenu(v);
            } else if (drillTag.equals(tag)) {
                showDrill(v);
            } else if (sortTag.equals(tag) && v instanceof TextView) {
                toggleSort((TextView) v);
            } else if (magnifierTag.equals(tag)) {
                toggleOutline(v);
            }
        }
    };
    
    public GridActionPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTexts();
    }
    
    /**
     * @see #setOnlineAndUpdate(boolean)
     */
    private boolean isDrillEnabled() {
        return online;
    }
    
    /**
     * @see #setOnlineAndUpdate(boolean)
     */
    private boolean isLinkEnabled() {
        // regardless of the popover model, the link is enabled if the grid
        // is in online mode
        if (online) {
            return true;
        }
        
        // enabled if any link is checked
        boolean[] checked = model.getChecked();
        // Reached only offline, and it reads model.getChecked() without a null check.
        for (int i = 0; i < checked.length; i++)
            if (checked[i]) {
                return true;
            }
            
        return false;
    }
    
    private void notifyAction(int action, int index) {
        if (actionListener != null) {
            actionListener.onActionClick(action, index);
        }
    }
    
    /**
     * Replaces the action view with the drill menu, animating from the current content's
     * rectangle. The current view is removed once the new one starts animating.
     */
    private void showDrill(View v) {
        if (model == null)
            return;
        
        Rect rect = new Rect();
        measureAnchor(anchorView, rect);
        
        final DrillAnywhereView drillView = (DrillAnywhereView) LayoutInflater.from(getContext()).inflate(R.layout.popover_drill_menu, this, false);
        drillView.setItems(model.getItems(), model.isPinned());
        drillView.setHeaderInfoText(model.getTitle());
        drillView.setHeaderInfoImage(model.getIcon());
        drillView.setOnline(online);
        drillView.setOnDrillClickListener(new DrillAnywhereView.DrillClickListener() {
            
            @Override
            public void onDrill(int position) {
                dismiss(true);
                notifyAction(4, position);
            }
        });
        drillView.bindData();
        
        // enable lazy updating of online flag
        addPendingAction(new Runnable() {
            @Override
            public void run() {
                if (drillView != null)
                    drillView.updateOnline(getOnline());
            }
        });
        
        showPopupView(drillView, true, rect, anchorView, true);
    }
    
    private void showLinkMenu(View v) {
        if (model == null)
            return;
        
        // With exactly one link there is nothing to choose, so it is followed straight away as
        // index 0.
        if (model.getLabels() != null && model.getLabels().length == 1) {
            dismiss(true);
            notifyAction(2, 0);
            return;
        }
        
        Rect rect = new Rect();
        measureAnchor(anchorView, rect);
        final EnabledArrayAdapter<String> adapter = new EnabledArrayAdapter<String>(getContext(), R.layout.simple_single_choice_list_item_1, model.getLabels());
        adapter.setEnabledFlags(model.getChecked());
        // Online means filtering is off, so every link is selectable. Offline, only the checked
        // ones can be picked.
        adapter.setFilterEnabled(getOnline());
        ListView listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.popover_item_view_list, this, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
            {
                // A second check, because ListView may still deliver clicks for rows the adapter
                // reports as disabled.
                if (adapter != null && adapter.isEnabled(position)) {
                    dismiss(true);
                    notifyAction(2, position);
                }
            }
        });
        
        // enable lazy updating of online flag
        addPendingAction(new Runnable() {
            @Override
            public void run()
            {
                if (adapter != null) {
                    adapter.setFilterEnabled(getOnline());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        
        showPopupView(listView, true, rect, anchorView, true);
    }
    
    /**
     * Switches the sort direction between 0 and 1 with a 250 ms arrow spin. The listener reports
     * the new count only after the spin ends or is cancelled.
     */
    private void toggleOutline(View v) {
        if (model == null || v == null)
            return;
        
        int state = model.getCount();
        // Any other count, for example -1 meaning sort off, leaves the state unchanged.
        if (state != 0 && state != 1)
            return;
        
        state = (state == 0) ? 1 : 0;
        model.setCount(state);
        
        // outline view send
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (model != null)
                    notifyAction(8, model.getCount());
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                // Since we must execute the action after this transition,
                // we treat onCancel as onEnd
                if (model != null)
                    notifyAction(8, model.getCount());
            }
        };
        
        View arrow = v.findViewById(R.id.sortArrow);
        if (arrow != null) {
            arrow.setVisibility(View.VISIBLE);
            state = model.getCount();
            if (state == 0) {
                // Spinning from 180 to 360 instead of back to 0 keeps the arrow turning in the
                // same direction. The other branch resets 360 to 0 before going to 180.
                int rotation = (arrow.getRotation() == 180f) ? 360 : 0;
                arrow.animate().rotation(rotation).setListener(listener).setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(250).start();
            } else if (state == 1) {
                if (arrow.getRotation() == 360f)
                    arrow.setRotation(0f);
                arrow.animate().rotation(180f).setListener(listener).setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(250).start();
            }
        }
    }

    private void toggleSort(TextView view)
    {
        if (model == null)
            return;
        
        int state = model.getCount();
        // Only -1 (off) and 1 are written. Any value other than -1, including 0, switches sorting
        // off.
        state = (state == -1) ? 1 : -1;
        model.setCount(state);
        
        // determine the new state of magnifier
        state = model.getCount();
        // top level sort group should respond to click event only when
        // sorting is on
        ((ViewGroup) findViewById(R.id.sortContainer)).setClickable(state != -1);
        // update the sort text and arrow
        updateSortText(view, findViewById(R.id.sortArrow));
        
        notifyAction(8, model.getCount());
    }
    
    /**
     * Remove the popover from its parent if it has been added.
     */
    private void removeFromParent() {
        // Safe to call when already detached, as dismiss may reach this more than once.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
    }
    
    /**
     * Show the view.
     * @param view  The popover view, it can be null, which means nothing is shown.
     * @param animated Whether to animate while showing.
     */
    private void showPopupView(View view, boolean animated, Rect rect, View anchorView, boolean removeOnEnd) {
        if (!removeOnEnd || !animated) {
            // allow at most 2 children views, one for previous view,
            // one for the current view currently transiting between
            removeAllViews();
        }
        
        // remember the current content view
        this.anchorView = view;
        if (view == null)
            return;
        
        if (!animated || animator == null) {
            // no animation
            addView(view);
        } else {
            // add animation transition
            view.setVisibility(View.INVISIBLE);
            addView(view);
            // An already scheduled transition is unposted and its old view removed at once, so a
            // quick second show cannot leave a stale child behind.
            if (popoverTask == null)
                popoverTask = new PendingTransition();
            else {
                removeCallbacks(popoverTask);
                popoverTask.cancel();
            }
            popoverTask.setView(view);
            popoverTask.setRect(rect);
            popoverTask.setAnchorView(anchorView);
            popoverTask.setRemoveOnEnd(removeOnEnd);
            
            view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs once, on the first layout. The short delay lets measurement settle
                    // before the scale is changed.
                    v.removeOnLayoutChangeListener(this);
                    
                    // the idea is to have hidden view laid out before visible
                    postDelayed(popoverTask, 20);
                }
            });
        }
    }
    
    /**
     * A count of -1 means sort off: the text shows "Sort On" and the arrow is hidden. Otherwise
     * the text shows "Sort Off" and the arrow points at 0 for count 0 and 180 for any other value.
     */
    private void updateSortText(TextView textView, View arrow) {
        if (model == null)
            return;
        int collapsed = model.getCount();
        int state = collapsed == -1 ? 1 : 0;
        if (textView != null)
            textView.setText(state != 0 ? sortOnText : sortOffText);
        if (arrow != null) {
            arrow.setVisibility(state != 0 ? View.INVISIBLE : View.VISIBLE);
            if (0 == state) {
                float rotation = (collapsed == 0) ? 0 : 180;
                arrow.setRotation(rotation); // set rotation angle
            }
        }
    }
    
    /**
     * Add a pending action, which will be executed when {@link #setOnlineAndUpdate(boolean)} changes the online flag.
     * @param action The action to be added.
     */
    private void addPendingAction(Runnable action) {
        // Actions only pile up here, and show() is what clears them. Each one holds a view from an
        // earlier build.
        if (pendingActions == null)
            pendingActions = new ArrayList<Runnable>();
        
        pendingActions.add(action);
    }
    
    /**
     * Create the outline view
     * @param container View container of action view
     * @param forceGray Force the background to be gray color.
     * @return action view or null if there are no available actions.
     */
    private View createOutlineView(ViewGroup container, boolean forceGray) {
        if (model == null)
            return null;
        
        View contentView;
        // A Bitmap is shown as an image, and anything else falls back to the title text.
        if (model.getIcon() != null && model.getIcon() instanceof Bitmap) {
            // what we expect:
            //
            // 1. image center fit if it's smaller than half of the container size
            // 2. fit center if the image is bigger than half of the container size
            
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.popover_view_image, container, false);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.actionImage);
            imageView.setImageBitmap(model.getIcon());
            
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Scale choice needs fixed positive layout dimensions. With wrap or match sizes, the
            // layout's own scale type stays.
            if (lp != null && lp.width > 0 && lp.height > 0) {
                int width = (model.getIcon() == null) ? 0 : model.getIcon().getWidth();
                int height = (model.getIcon() == null) ? 0 : model.getIcon().getHeight();
                
                // Example: in a 200x200 slot, a 100x80 image is centred without scaling, while a
                // 120x80 image is fit.
                boolean smallImageSize = width <= (lp.width / 2) && height <= (lp.height / 2);
                
                imageView.setScaleType(smallImageSize ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.popover_view_text, container, false);
            ((TextView) contentView.findViewById(R.id.actionText)).setText(model.getTitle());
        }
        
        if (!forceGray)
            contentView.setBackground(getResources().getDrawable(R.drawable.popover_background));
        
        return contentView;
    }
    
    /**
     * Create the action view
     * @return action view or null if there are no available actions.
     */
    private View createActionView(ViewGroup parent) {
        if (model == null)
            return null;
        
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.popover_actions_view, parent, false);
        
        // outline view
        ViewGroup imageContainer = (ViewGroup) contentView.findViewById(R.id.imageContainer);
        View outlineView = createOutlineView(imageContainer, true);
        if (outlineView != null)
            imageContainer.addView(outlineView);
        
        ViewGroup actionContainer = (ViewGroup) contentView.findViewById(R.id.actionContainer);
        // outline action
        if (model.isSelectable()) {
            TextView actionButton = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.popover_actions_button, actionContainer, false);
            actionButton.setTag(outlineTag);
            actionButton.setOnClickListener(clickListener);
            // model.getIndex() must be within 0..3, or the lookup throws.
            actionButton.setText(actionLabelIds[model.getIndex()]);
            actionContainer.addView(actionButton);
        }
        
        // link
        if (model.hasLabels()) {
            final TextView linkView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.popover_actions_button, actionContainer, false);
            linkView.setTag(linkTag);
            linkView.setOnClickListener(clickListener);
            linkView.setText(linkText);
            linkView.setEnabled(isLinkEnabled());
            actionContainer.addView(linkView);
            
            // enable lazy updating of online flag
            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    linkView.setEnabled(isLinkEnabled());
                }
            });
        }
        
        // drill
        if (model.hasItems()) {
            final TextView drillView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.popover_actions_button, actionContainer, false);
            drillView.setTag(drillTag);
            drillView.setOnClickListener(clickListener);
            drillView.setText(drillText);
            drillView.setEnabled(isDrillEnabled());
            actionContainer.addView(drillView);
            
            // enable lazy updating of online flag
            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    drillView.setEnabled(isDrillEnabled());
                }
            });
        }
        
        // sort
        if (model.isExpanded()) {
            // the outer container
            ViewGroup sortGroup = (ViewGroup) contentView.findViewById(R.id.sortContainer);
            sortGroup.setTag(magnifierTag);
            sortGroup.setOnClickListener(clickListener); // separate clickable group for the sort arrow
            sortGroup.setClickable(model.getCount() != -1);
            
            // button
            final AutoResizeTextView autoResizeTextButton = (AutoResizeTextView) LayoutInflater.
                    from(getContext()).inflate(R.layout.popover_actions_button, actionContainer, false);
            autoResizeTextButton.setTag(sortTag);
            autoResizeTextButton.setOnClickListener(clickListener);
            autoResizeTextButton.setEnableAutoResize(true); // enable auto resize
            // The longer label is set first so the measured width fits both labels. The post then
            // fixes that width before the real label is applied.
            autoResizeTextButton.setText(sortOnText); // default text width should cover both sort on/off
            final View arrow = sortGroup.findViewById(R.id.sortArrow);
            actionContainer.addView(autoResizeTextButton);
            autoResizeTextButton.post(new Runnable() {
                @Override
                public void run() {
                    autoResizeTextButton.setWidth(autoResizeTextButton.getWidth());
                    updateSortText(autoResizeTextButton, arrow);
                }
            });
        }
        
        return contentView;
    }
    
    /**
     * Calculate the rectangle that is relative to this view.
     */
    private void measureAnchor(View anchorView, Rect anchorRect) {
        if (anchorRect == null || anchorView == null)
            return;
        
        anchorView.getLocalVisibleRect(anchorRect);
        offsetDescendantRectToMyCoords(anchorView, anchorRect);
    }
    
    /**
     * Initialize the text labels
     */
    protected void initTexts() {
        linkText = getResources().getString(R.string.string_link);
        drillText = getResources().getString(R.string.string_drill);
        sortOnText = getResources().getString(R.string.string_sort_on);
        sortOffText = getResources().getString(R.string.string_sort_off);
    }
    
    /**
     * Show the popup
     * @param anchor The rectangular area that the previous view is animated out to.
     * @param offset The area to animate from when no view is shown yet.
     */
    public void show(Rect anchor, Rect offset) {
        if (model == null)
            return;
        
        // Rebuild the list of pending actions
        if (pendingActions != null)
            pendingActions.clear();
        
        // setup the contents first
        View actionView = model.hasContent()
                                            ? createActionView(GridActionPopover.this)
                                            : createOutlineView(GridActionPopover.this, false);
        // With no model content and no model, nothing is shown and the current view stays.
        if (actionView == null)
            return;
        
        Rect rect = offset;
        
        // determine whether to use transition
        View cell = null;
        if (anchorView != null) {
            // animate out the previous view, and put new one in
            animateOutView(anchor, anchorView);
            
            // measure the rectangle of the new view
            cell = anchorView;
            rect = new Rect();
            measureAnchor(cell, rect);
        }
        
        showPopupView(actionView, true, rect, cell, true);
    }
    
    /**
     * Get the model of the popover.
     * @return The model of the popover.
     */
    public PopoverModel getModel() {
        return model;
    }
    
    /**
     * Get the online flag of the popover.
     * @return The online flag of the popover.
     */
    public boolean getOnline() {
        return online;
    }
    
    /**
     * Override on touch event to dismiss view. 
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
         // Dismiss the view if the user just touched down, instead of lifting finger up or other motions (dragging)
         // This will dismiss the view as soon as possible.
         if (event.getAction() == MotionEvent.ACTION_DOWN)
         {
            dismiss(true);
        }
        
        return true;
    }
    
    @Override
    public void setAnchorArea(Rect anchor) {
        super.setAnchorArea(anchor);
        
        // Only the first anchor area is stored in this field, and later calls just pass through to
        // the superclass.
        if (anchorArea == null)
            anchorArea = anchor;
    }
    
    /**
     * Set the model of the popover
     * @param model The model of the popover.
     */
    public void setModel(PopoverModel model) {
        this.model = model;
    }
    
    /**
     * Set the action listener to this popover.
     * @param listener The listener that listens to action click on the popover.
     */
    public void setOnActionClickListener(OnActionClickListener listener) {
        actionListener = listener;
    }
    
    /**
     * Set the online flag and update its related views.
     * @param online The online flag of the popover.
     */
    public void setOnlineAndUpdate(boolean online) {
        // Pending actions run only on a real change.
        if (this.online == online)
            return;
        
        this.online = online;
        if (pendingActions != null) {
            for (Runnable r : pendingActions)
                r.run();
        }
    }
    
    /**
     * Dismiss the popover, with or without animation.
     * @param animated Whether to animate while dismissing the popover.
     */
    public void dismiss(boolean animated) {
        // conditions to remove the popup directly: not animated, or no popup view
        if (!animated || getChildCount() == 0)
            removeFromParent();
        
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            
            // remove at the animation finish for the last one
            if (animator != null)
                animator.animateOut(getAnchorArea(), view, this,
                        (i < (getChildCount() - 1)) ? null : new Runnable() {
                            @Override
                            public void run() {
                                removeFromParent();
                            }
                        });
        }
    }
}
