/*
 * Shows the offline transaction queue as an expandable list of groups with timestamped child rows,
 * and adds long-press multi-selection on the children. The inner GroupAdapter reads groups and
 * children from the OfflineTransactionQueue singleton and builds every row view in code. The click
 * listeners keep the selection in a TreeMap keyed by "group child" strings and report changes
 * through SelectionListener. A long press on a child turns selection mode on, and taps then toggle
 * rows until clearSelection or confirmSelection ends it. The listener is also cast to
 * TranspendingActivity for the document id, theme and pixel sizes, so it must be that activity.
 */
package ui.selection;

import app.data.StyleUtils;

import app.logging.AppLog;

import com.ralrerix.android.R;

import app.routing.DeviceUtils;

import action.OfflineTransactionQueue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public class SelectableExpandableListView extends ExpandableListView {
    /**
     * Receives every callback and is also cast to TranspendingActivity throughout the view code,
     * so passing any other SelectionListener fails with a ClassCastException.
     */
    private SelectionListener listener;
    private GroupAdapter adapter;
    /**
     * Starts false and is set to true only by a long press on a child row; clearSelection and
     * confirmSelection set it back to false.
     */
    private Boolean selectionMode = false;
    /**
     * Created on the first long press. Keys are "group child" strings, so the TreeMap orders them
     * as text: "10 0" sorts before "2 0", and that order carries into the arrays built by
     * confirmSelection.
     */
    private TreeMap<String, SelectedItem> selectedItems;
    /**
     * Group whose arrow getGroupView animates: the group expanded at construction or the last one
     * clicked, and 0 if neither has happened yet.
     */
    private int expandedGroup;
    private ArrayList<Integer> expandedGroups;

    /**
     * Constructor for SelectableExpandableListView. This constructor uses the underlying data model
     * and generates a listener that will respond to different user actions in the list.
     *
     * @param context  your activity that holds the SelectableExpandableListView
     * @param listener your listener that will respond to different user actions in the list
     */
    public SelectableExpandableListView(Context context, SelectionListener listener) {
        super(context);
        // Multiple choice mode lets setItemChecked mark several rows at once.
        this.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        this.listener = listener;
        adapter = new GroupAdapter();
        setAdapter(adapter);
        // The built-in indicator is turned off because getGroupView draws its own arrow image.
        this.setGroupIndicator(null);
        // Opens the group that holds the activity's current document; the range check skips a
        // negative "not found" index or one past the last group.
        int i = OfflineTransactionQueue.getInstance().indexOfGroup(((TranspendingActivity)listener).getDocumentId());
        if(i >= 0 && i < adapter.getGroupCount())
        {
            this.expandGroup(i);
            expandedGroup = i;
        }
        this.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Records the clicked group so its arrow is animated on the next bind; returning
                // false leaves the default expand or collapse in place.
                expandedGroup = groupPosition;
                return false;
            }
        });
        this.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Same key format as the long-press handler and getChildView, so all three find
                // the same entry.
                String key = groupPosition + " " + childPosition;
                // In selection mode a tap toggles the row; outside it the tap goes to the listener
                // as a plain child click.
                if (selectionMode && selectedItems != null) {
                    if (selectedItems.containsKey(key)) {
                        selectedItems.remove(key);
                        // setItemChecked takes flat list positions, which move as groups open and
                        // close, so the packed group and child pair is converted on each call.
                        setItemChecked(getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), false);
                    } else {
                        SelectedItem selectedItem = new SelectedItem();
                        selectedItem.group = groupPosition;
                        selectedItem.child = childPosition;
                        selectedItems.put(key, selectedItem);
                        setItemChecked(getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                    }
                    listener.onSelectionChanged();
                } else {
                    listener.onChildClicked(groupPosition, childPosition);
                }
                return false;
            }
        });

        // long press listener that selects a child and enables the selection mode
        this.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                //the id is a packed value we need to unpack
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    if (selectedItems == null) {
                        selectedItems = new TreeMap<String, SelectedItem>();
                    }
                    SelectedItem selectedItem = new SelectedItem();
                    selectedItem.group = ExpandableListView.getPackedPositionGroup(id);
                    selectedItem.child = ExpandableListView.getPackedPositionChild(id);
                    String key = selectedItem.group + " " + selectedItem.child;
                    // Putting an existing key replaces the entry, so a long press on a selected
                    // row leaves it selected.
                    selectedItems.put(key, selectedItem);
                    SelectableExpandableListView.this.setItemChecked(getFlatListPosition(ExpandableListView.getPackedPositionForChild(selectedItem.group, selectedItem.child)), true);
                    // The first long press reports a mode change instead of a selection change;
                    // later ones in the same mode report onSelectionChanged.
                    if (!selectionMode) {
                        selectionMode = true;
                        listener.onSelectionModeChanged(selectionMode);
                    } else {
                        listener.onSelectionChanged();
                    }
                    // Returning true consumes the long press so no child click follows it.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * clear the selection and recover the list to its non selection mode
     */
    public void clearSelection() {
        // Mode is reset before the empty check, so the list always leaves selection mode even with
        // nothing selected.
        selectionMode = false;
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }
        selectedItems.clear();
        // Redraws the rows so getChildView resets each checked state against the now empty map.
        this.invalidateViews();
    }

    /**
     * confirm the selection and pass the list of the items that are selected to your listener
     */
    public void confirmSelection() {
        selectionMode = false;
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }
        // Two parallel arrays: index i pairs selectedGroups[i] with selectedChildren[i], in the
        // TreeMap's key order.
        int[] selectedGroups = new int[selectedItems.size()];
        int[] selectedChildren = new int[selectedItems.size()];

        int i = 0;
        for (SelectedItem selectedItem : selectedItems.values()) {
            selectedGroups[i] = selectedItem.group;
            selectedChildren[i++] = selectedItem.child;
        }
        listener.onItemsSelected(selectedGroups, selectedChildren);
        // Cleared only after the listener has received the arrays.
        selectedItems.clear();
    }

    /**
     * A public method that returns the selection mode status
     */
    public Boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * return the number of the items selected
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * A public method that can manually refresh the expandable list
     */
    public void refresh() {
        // Rebuilds the rows from the queue and tells the listener when no groups are left.
        adapter.notifyDataSetChanged();
        if (adapter.getGroupCount() == 0) {
            listener.onEmpty();
        }
    }

    // a private group adapter for the Expandable List
    private class GroupAdapter extends BaseExpandableListAdapter {
        OfflineTransactionQueue model;
        public GroupAdapter() {
            // Every adapter reads the shared queue instance and hands itself to it through
            // setAdapter.
            model = OfflineTransactionQueue.getInstance();
            model.setAdapter(this);
        }

        /**
         * Absolute gap between two dates in whole days, rounded toward zero: 47 hours apart gives
         * 1 and 23 hours gives 0, in either argument order.
         */
        public long daysBetween(Date startDate, Date endDate) {
            Calendar sDate = Calendar.getInstance();
            sDate.setTime(startDate);
            long sTime = sDate.getTimeInMillis();

            Calendar eDate = Calendar.getInstance();
            eDate.setTime(endDate);
            long eTime = eDate.getTimeInMillis();

            // 1000 * 60 * 60 * 24 is 86,400,000 milliseconds per day; the integer division drops
            // the part of a day.
            long daysBetween = Math.abs((sTime - eTime) / (1000 * 60 * 60 * 24));
            return daysBetween;
        }

        /**
         * Builds a new grey 18sp text view with the list item background; both row builders start
         * from it and then change padding and colour.
         */
        public TextView createTextView() {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setTextColor(Color.argb(255, 117, 117, 117));
            textView.setTextSize(18.0f);
            textView.setBackground(getResources().getDrawable(R.drawable.list_item_background));
            return textView;

        }

        public String formatTimestamp(String timestamp)
        {
            // Input must be six dash-separated fields from year down to second, read in the
            // default locale.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
            Date date;
            try {
                date = df.parse(timestamp);
                long daysBetween = daysBetween(date, new Date());
                SimpleDateFormat resultFormat;
                // Because of the truncation, anything less than 24 hours old shows "Today".
                // Anything at least 24 but under 48 hours old shows "Yesterday".
                if(daysBetween < 1)
                {
                    resultFormat = new SimpleDateFormat("'Today at' HH:mm:ss", Locale.getDefault());
                    timestamp = resultFormat.format(date);
                }
                else if(daysBetween <= 1)
                {
                    resultFormat = new SimpleDateFormat("'Yesterday at' HH:mm:ss", Locale.getDefault());
                    timestamp = resultFormat.format(date);
                }
                else {
                    // Older items use Locale.ENGLISH, so month names are English, while the Today
                    // and Yesterday forms follow the device locale.
                    resultFormat = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss", Locale.ENGLISH);
                    timestamp = resultFormat.format(date);
                }

            } catch (Exception e) {
                // On a parse failure the input string is returned unchanged.
                AppLog.ignore(e);
            }
            return timestamp;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Returns the display text, not a model object, and getChildView shows it through
            // toString.
            String timestamp = model.getTimestamp(groupPosition, childPosition);
            return formatTimestamp(timestamp);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, matching hasStableIds and getGroupId.
            return childPosition;
        }

        /**
         * A new view is built on every call; convertView is not reused.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutParams param = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = createTextView();
            textView.setLayoutParams(param);
            textView.setText(getChild(groupPosition, childPosition).toString());
            // 40dp left padding sets child text further in than the 26dp used for group titles.
            textView.setPadding((int)StyleUtils.dpToPixels(40, (TranspendingActivity)listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity)listener), 0, (int)StyleUtils.dpToPixels(13.0F, (TranspendingActivity)listener));
            String key = groupPosition + " " + childPosition;
            // Rows are rebuilt on every bind, so the checked state is set again here from
            // selectedItems.
            if (selectedItems != null && selectedItems.containsKey(key)) {
                SelectableExpandableListView.this.setItemChecked(getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
            } else {
                SelectableExpandableListView.this.setItemChecked(getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), false);
            }
            // Only items the queue reports as not pending get the right-hand indicator icon.
            if(!model.isPending(groupPosition, childPosition))
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.non_pending_indicator), null);
            }
            return textView;
        }

        public int getChildrenCount(int groupPosition) {
            return model.getGroupTransactionCount(groupPosition);
        }

        public Object getGroup(int groupPosition) {
            return model.getGroupName(groupPosition);
        }

        public int getGroupCount() {
            return model.getGroupCount();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("UseValueOf")
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            RelativeLayout layout = new RelativeLayout(getContext());
            LayoutParams param = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            layout.setLayoutParams(param);
            layout.setBackgroundColor(Color.parseColor("#f7f7f7"));

            RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TextView textView = createTextView();
            textView.setLayoutParams(rlParam);
            // Large screens get a fixed 420dp title; otherwise the title takes the screen width
            // minus 70dp, leaving room for the count and arrow.
            if(MstrApplication.getInstance().isLargeScreen()) {
                textView.setWidth((int) StyleUtils.dpToPixels(420, (TranspendingActivity) listener));
            }
            else
            {
                textView.setWidth(DeviceUtils.getScreenWidth((TranspendingActivity) listener) - (int) StyleUtils.dpToPixels(70, (TranspendingActivity) listener));
            }
            textView.setText(getGroup(groupPosition).toString());
            textView.setPadding((int)StyleUtils.dpToPixels(26, (TranspendingActivity) listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener));
            textView.setTextColor(Color.parseColor("#333333"));
            // One line, cut with an ellipsis at the end.
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(textView);
            // Reads the platform group indicator drawable from the theme's
            // expandableListViewStyle, to take the place of the disabled built-in indicator.
            Resources.Theme theme = ((TranspendingActivity)listener).getTheme ();
            TypedValue value = new TypedValue ();
            theme.resolveAttribute (android.R.attr.expandableListViewStyle, value, true);
            TypedArray a = theme.obtainStyledAttributes(value.resourceId, new int []{android.R.attr.groupIndicator});
            StateListDrawable indicator = (StateListDrawable)a.getDrawable (0);
            indicator.setState(null);
            RelativeLayout.LayoutParams layparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layparam.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            layparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layparam.setMargins(0,0,(int)StyleUtils.dpToPixels(10, (TranspendingActivity)listener), 0);
            ImageView image = new ImageView(getContext());
            image.setLayoutParams(layparam);

            // Shows the drawable that matches the indicator's current state.
            image.setImageDrawable(indicator.getCurrent());

            layout.addView(image);
            if(expandedGroups == null)
            {
                expandedGroups = new ArrayList<>();
            }
            // Only the group in expandedGroup is animated: expanding turns the arrow from 0 to 180
            // degrees and collapsing turns it back, over 200 ms.
            if(getGroupCount() >= 1 && expandedGroup == groupPosition) {
                RotateAnimation anim;
                if(isExpanded)
                    anim = new RotateAnimation(0f, 180.0f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                else
                    anim = new RotateAnimation(180.0f, 0f,
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);
                anim.setDuration(200);
                anim.setRepeatCount(0);
                anim.setRepeatMode(Animation.REVERSE);
                // Keeps the arrow at its end angle after the animation.
                anim.setFillAfter(true);
                image.setAnimation(anim);
            }
            RelativeLayout.LayoutParams rlParamText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlParamText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            rlParamText.addRule(RelativeLayout.LEFT_OF, image.getId());
            TextView tt = new TextView(getContext());
            tt.setLayoutParams(rlParamText);
            tt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // 50dp right padding keeps the count clear of the arrow at the right edge.
            tt.setPadding((int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener),(int)StyleUtils.dpToPixels(50, (TranspendingActivity) listener), (int)StyleUtils.dpToPixels(13, (TranspendingActivity) listener));
            tt.setTextColor(Color.parseColor("#8c8c8c"));
            tt.setTextSize(18.0f);
            int childCount = getChildrenCount(groupPosition);
            // The count is shown only for groups with at least one child; empty groups show no
            // number.
            if(childCount > 0)
                tt.setText((childCount) + "");
            layout.addView(tt);

            return layout;
        }

        /**
         * Ids are positions, as set in getGroupId and getChildId.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * All children are selectable, so the click and long-click listeners fire for every child
         * row.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // a local class to hold the group and child position of the selected items and convert them to a key for the selectedItems list
    private class SelectedItem {
        /**
         * Group and child positions; the map key is built from these two numbers.
         */
        int group;
        int child;
    }
}
