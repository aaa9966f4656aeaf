/*
 * Supplies group and child rows for an expandable list from a DrillMenuModel, choosing between two
 * group layouts and two child layouts by the type numbers the model reports. Drill rows show an up
 * arrow, a down arrow (the same image turned 180 degrees), a template icon or nothing, and their
 * left padding grows by the arrow width so the text lines up. A group arrow animates only if
 * setPendingGroup or setExpandedGroup was called before the list redraws: the arrow is first set
 * to its old angle, then a posted runnable turns it. When any arrow animation ends, both markers
 * return to -1.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.StyleUtils;
import app.report.ActionItem;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.controller.DrillMenuModel;

/**
 * Expandable list adapter for the drill menu; group arrows are rotated with an
 * animation when a group expands or collapses.
 */
public class ExpandableDrillAdapter extends BaseExpandableListAdapter {
    /**
     * Source of all counts, names, types and items; when null, the adapter reports zero groups and
     * empty strings.
     */
    private DrillMenuModel controller;
    /**
     * String resource used as the title of a type-6 group whose name is empty; it is loaded on
     * first use and then reused.
     */
    private String emptyGroupLabel;
    /**
     * Group whose arrow should turn from 180 back to 0 the next time it is bound collapsed; -1
     * means none. Set from outside and cleared when an arrow animation ends.
     */
    private int expandedGroup = -1;
    /**
     * Group whose arrow should turn from 0 to 180 the next time it is bound expanded; -1 means
     * none.
     */
    private int pendingGroup = -1;
    /**
     * One shared listener for both runnables, so the end of either animation clears both markers.
     */
    private CollapseAnimationListener collapseListener = new CollapseAnimationListener();
    /**
     * One reusable instance per direction: removeCallbacks cancels a queued post before its arrow
     * and group fields are overwritten for the new one.
     */
    private ExpandRunnable expandRunnable = new ExpandRunnable();
    private CollapseRunnable collapseRunnable = new CollapseRunnable();
    private boolean childSelectable = true;
    /**
     * Drill arrow bitmap width in pixels; -1 until first measured, 0 if the drawable had no
     * bitmap.
     */
    private int arrowWidthCache = -1;

    public ExpandableDrillAdapter(DrillMenuModel controller) {
        this.controller = controller;
    }

    private class ExpandRunnable implements Runnable {
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        View arrowView;
        int groupIndex;

        /**
         * Runs on a later UI pass after binding; if the pending marker changed or was cleared
         * meanwhile, the arrow stays at its starting angle of 0.
         */
        public void run() {
            if (arrowView != null && pendingGroup == groupIndex) {
                arrowView.animate().rotation(180f).setInterpolator(interpolator).setListener(collapseListener).start();
            }
        }
    }

    private class CollapseRunnable implements Runnable {
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        View arrowView;
        int groupIndex;

        /**
         * Mirror of ExpandRunnable: turns the arrow from 180 down to 0, but only while
         * expandedGroup still names this group.
         */
        public void run() {
            if (arrowView != null && expandedGroup == groupIndex) {
                arrowView.animate().rotation(0f).setInterpolator(interpolator).setListener(collapseListener).start();
            }
        }
    }

    /**
     * Resetting both markers once an arrow animation ends means later rebinds of the same group
     * set the angle directly instead of animating again.
     */
    private class CollapseAnimationListener extends NoOpAnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            pendingGroup = -1;
            expandedGroup = -1;
        }
    }

    /**
     * Empty bodies for every callback, so a subclass overrides only the ones it needs.
     */
    private static class NoOpAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    /**
     * Binds a type-1 child. A recycled view is reused only if it holds the child title view;
     * otherwise a new one is inflated. Children of a blank drill group get drill icons and
     * indentation from their ActionItem; other children get plain child indentation with both
     * icons hidden.
     */
    private View createChildLayout(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.childTitle) == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.childItemLayout, parent,
                    false);
        }

        ImageView arrowView = (ImageView) convertView.findViewById(R.id.childDrillArrow);
        ImageView templateIcon = (ImageView) convertView.findViewById(R.id.childTemplateIcon);
        if (arrowView != null && templateIcon != null) {
            if (isBlankGroup(groupPosition)) {
                applyDrillIcon(convertView, arrowView, templateIcon, controller.getItem(groupPosition, childPosition),
                        groupPosition, true);
            } else {
                applyIndent(convertView, false, groupPosition, true);
                arrowView.setVisibility(View.GONE);
                templateIcon.setVisibility(View.GONE);
            }
        }

        TextView textView = (TextView) convertView.findViewById(R.id.childTitle);
        textView.setText(getChild(groupPosition, childPosition));
        textView.setEnabled(isChildSelectable(groupPosition, childPosition));

        return convertView;
    }

    /**
     * Binds a type-2 child; unlike type 1, its icon always follows the item's drill type, whatever
     * the group title.
     */
    private View createDrillChildLayout(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.drillChildContent) == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drillChildItemLayout, parent,
                    false);
        }

        ImageView arrowView = (ImageView) convertView.findViewById(R.id.drillChildArrow);
        ImageView templateIcon = (ImageView) convertView.findViewById(R.id.drillChildTemplateIcon);
        if (arrowView != null && templateIcon != null) {
            applyDrillIcon(convertView, arrowView, templateIcon, controller.getItem(groupPosition, childPosition),
                    groupPosition, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.drillChildTitle);
        textView.setText(getChild(groupPosition, childPosition));
        textView.setEnabled(isChildSelectable(groupPosition, childPosition));

        return convertView;
    }

    /**
     * Reuses or inflates the plain group layout; it sets no title or state, so the row shows what
     * the layout itself defines.
     */
    private View createGroupLayout(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.groupHeader) == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.groupItemLayout, parent,
                    false);
        }

        return convertView;
    }

    /**
     * Binds a type-6 drill group: fixed group padding, the title (or the empty-group label), a
     * selected state that mirrors expansion, and the arrow angle.
     */
    private View createDrillGroupLayout(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null || convertView.findViewById(R.id.drillGroupHeader) == null) {
            convertView =
                    LayoutInflater.from(context).inflate(R.layout.drillGroupItemLayout, parent, false);
        }
        applyIndent(convertView, false, groupPosition, false);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.drillGroupTitle);
        if (txtTitle != null) {
            txtTitle.setText(getGroupTitle(groupPosition, context));
            txtTitle.setSelected(isExpanded);
        }
        ImageView arrow = (ImageView) convertView.findViewById(R.id.drillGroupArrow);
        // Stops any animation still running on a recycled arrow, so it cannot overwrite the angle
        // set below.
        arrow.animate().cancel();
        // Example: after setPendingGroup(3), binding group 3 expanded sets rotation 0 and posts a
        // turn to 180. With expandedGroup 3, binding it collapsed sets 180 and posts a turn to 0.
        // In every other case the final angle is set at once.
        if (isExpanded && pendingGroup == groupPosition) {
            // Drops an earlier queued post of the same runnable before its fields are overwritten.
            parent.removeCallbacks(expandRunnable);
            arrow.setRotation(0);
            expandRunnable.arrowView = arrow;
            expandRunnable.groupIndex = groupPosition;
            parent.post(expandRunnable);
        } else if (!isExpanded && expandedGroup == groupPosition) {
            parent.removeCallbacks(collapseRunnable);
            arrow.setRotation(180);
            collapseRunnable.arrowView = arrow;
            collapseRunnable.groupIndex = groupPosition;
            parent.post(collapseRunnable);
        } else {
            arrow.setRotation(isExpanded ? 180 : 0);
        }
        arrow.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return controller != null ? controller.getItemName(groupPosition, childPosition) : "";
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group id is 0, which fits hasStableIds returning false.
        return 0;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if (controller == null) {
            return super.getChildType(groupPosition, childPosition);
        } else {
            // The model's style number picks the child layout in getChildView: 1 is plain, 2 is
            // drill.
            return controller.getItemStyle(groupPosition, childPosition);
        }
    }

    @Override
    public int getChildTypeCount() {
        if (controller == null) {
            return super.getChildTypeCount();
        } else {
            // Android expects every child type to be below this count when it recycles row views.
            return controller.getStyleCount();
        }
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = null;
        // Type 1 binds a plain child row and type 2 a drill child row.
        switch (getChildType(groupPosition, childPosition)) {
            case 1:
                view = createChildLayout(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
            case 2:
                view = createDrillChildLayout(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return controller != null ? controller.getChildCount(groupPosition) : 0;
    }

    @Override
    public int getGroupCount() {
        return controller != null ? controller.getTotalCount() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupType(int groupPosition) {
        if (controller == null) {
            return super.getGroupType(groupPosition);
        } else {
            return controller.getSectionType(groupPosition);
        }
    }

    @Override
    public int getGroupTypeCount() {
        if (controller == null) {
            return super.getGroupTypeCount();
        } else {
            return controller.getSectionTypeCount();
        }
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = null;
        // Section types 1 to 5 share the plain group layout; 6 is the drill group with a title and
        // an animated arrow.
        switch (getGroupType(groupPosition)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                view = createGroupLayout(groupPosition, isExpanded, convertView, parent);
                break;
            case 6:
                view = createDrillGroupLayout(groupPosition, isExpanded, convertView, parent);
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public ActionItem getDrillInfo(int groupPosition, int childPosition) {
        return controller == null ? null : controller.getItem(groupPosition, childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // A single flag for all children, changed through setChildSelectable; it also sets the
        // enabled look of each child title.
        return childSelectable;
    }

    @Override
    public boolean isEmpty() {
        return getGroupCount() == 0;
    }

    @Override
    public String getGroup(int groupPosition) {
        return controller != null ? controller.getGroupName(groupPosition) : "";
    }

    /**
     * Falls back to the cached empty-group string only for a type-6 group whose name is null or
     * empty; any other group returns its name as is, which may be null.
     */
    public String getGroupTitle(int groupPosition, Context context) {
        String title = getGroup(groupPosition);
        if ((title == null || title.isEmpty()) && isSpecialGroup(groupPosition)) {
            if (emptyGroupLabel == null) {
                emptyGroupLabel = context.getResources().getString(R.string.emptyDrillGroupTitle);
            }
            title = emptyGroupLabel;
        }

        return title;
    }

    public boolean isChildSelectionEnabled() {
        return childSelectable;
    }

    /**
     * Type 6 is the drill section type that getGroupView also matches.
     */
    public boolean isSpecialGroup(int groupPosition) {
        return getGroupType(groupPosition) == 6;
    }

    /**
     * True for a drill section with no name; such a group shows the fallback title, and its type-1
     * children get drill icons.
     */
    public boolean isBlankGroup(int groupPosition) {
        String title = getGroup(groupPosition);
        if ((title == null || title.isEmpty()) && isSpecialGroup(groupPosition)) {
            return true;
        } else {
            return false;
        }
    }

    public void setExpandedGroup(int group) {
        this.expandedGroup = group;
    }

    public void setPendingGroup(int group) {
        this.pendingGroup = group;
    }

    public void setChildSelectable(boolean selectable) {
        this.childSelectable = selectable;
    }

    /**
     * Returns the drill arrow bitmap width plus 20dp of padding. The width is read once and
     * cached, and the padding is converted on every call. The drawable is cast to BitmapDrawable,
     * so it must be a bitmap image. Example: a 24-pixel bitmap at density 2 gives 24 + 40 = 64
     * pixels.
     */
    private int getArrowWidth(View target) {
        if (arrowWidthCache == -1) {
            arrowWidthCache = 0;
            Drawable drawable = target.getResources().getDrawable(R.drawable.drillArrow);
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null) {
                arrowWidthCache = bmp.getWidth();
            }
        }
        int padding = StyleUtils.dpToPixelsRounded(20, target.getContext());

        return arrowWidthCache + padding;
    }

    /**
     * Decides whether a row reserves arrow width. A group row does when hasSubMenu is false and
     * the model reports drill items. A child row does only in a blank drill group, with hasSubMenu
     * false, when the model reports drill children for that group.
     */
    private boolean shouldShowArrow(boolean hasSubMenu, int groupPosition, boolean isChild) {
        if (!isChild) {
            return !hasSubMenu && controller != null && controller.hasDrillItems();
        } else if (!hasSubMenu && isBlankGroup(groupPosition)) {
            return controller != null && controller.hasDrillChildren(groupPosition);
        } else {
            return false;
        }
    }

    /**
     * Sets the left padding and keeps the other three sides. Children start at 70dp and groups at
     * 16dp, and arrow widths are added as shouldShowArrow decides. Example: a child in a blank
     * drill group, with hasSubMenu false and a model reporting both drill items and drill
     * children, gets 70dp plus two arrow widths.
     */
    private void applyIndent(View target, boolean hasSubMenu, int groupPosition, boolean isChild) {
        if (target != null) {
            int left;
            if (isChild) {
                left = StyleUtils.dpToPixelsRounded(70, target.getContext());
                // A child row also adds the width a group row would reserve, so child text lines
                // up past the group arrow.
                if (shouldShowArrow(false, groupPosition, false)) {
                    left += getArrowWidth(target);
                }
            } else {
                left = StyleUtils.dpToPixelsRounded(16, target.getContext());
            }

            if (shouldShowArrow(hasSubMenu, groupPosition, isChild)) {
                left += getArrowWidth(target);
            }

            target.setPadding(left, target.getPaddingTop(), target.getPaddingRight(), target.getPaddingBottom());
        }
    }

    /**
     * Shows the arrow for drill up (angle 0) or drill down (angle 180), the template icon for
     * templates, or neither; a null item counts as DssDrillOthers. Rows with an icon pass
     * hasSubMenu true to applyIndent, so they skip the extra arrow width that rows without an icon
     * may get.
     */
    private void applyDrillIcon(View container, ImageView currentArrow, ImageView currentTemplate, ActionItem item,
            int groupPosition, boolean isChild) {
        if (currentArrow != null && currentTemplate != null) {
            ActionItem.DrillType type = item == null ? ActionItem.DrillType.DssDrillOthers : item.getDrillType();
            switch (type) {
                case DssDrillUp:
                    currentArrow.setRotation(0);
                    currentArrow.setVisibility(View.VISIBLE);
                    currentTemplate.setVisibility(View.GONE);
                    applyIndent(container, true, groupPosition, isChild);
                    break;
                case DssDrillDown:
                    currentArrow.setRotation(180f);
                    currentArrow.setVisibility(View.VISIBLE);
                    currentTemplate.setVisibility(View.GONE);
                    applyIndent(container, true, groupPosition, isChild);
                    break;
                case DssDrillTemplate:
                    currentArrow.setVisibility(View.GONE);
                    currentTemplate.setVisibility(View.VISIBLE);
                    applyIndent(container, true, groupPosition, isChild);
                    break;
                case DssDrillOthers:
                default:
                    currentArrow.setVisibility(View.GONE);
                    currentTemplate.setVisibility(View.GONE);
                    applyIndent(container, false, groupPosition, isChild);
                    break;
            }
        }
    }
}
