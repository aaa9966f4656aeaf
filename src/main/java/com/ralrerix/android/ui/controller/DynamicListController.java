/*
 * Builds and caches the views for a form-like list of data items from a DataSource, with items
 * that are required or already answered moved ahead of the rest. The constructor fixes that order
 * once. getItemView wraps each item's ValidatedItemView, which createItemView picks by element
 * type, in an inflated list cell. Cells and item views are both cached by position, so refreshItem
 * and refreshAll rebind the same objects. Each item view reports its validity back through
 * notifyChanged, which finds the view's position and passes it to the selection listener.
 * getOrCreateLayout creates the SectionedListLayout lazily, and until it runs getLayout returns
 * null.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.adapter.SearchAdapter;
import app.report.TextPrompt;
import com.ralrerix.android.R;
import com.ralrerix.android.MstrApplication;
import app.data.RestrictedAction;

import app.prompt.CalendarItem;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;
import app.prompt.ItemGroup;

import com.ralrerix.android.ui.view.SectionedListLayout;
import com.ralrerix.android.ui.view.dynamiclist.BarcodeTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.GeoLocationItemView;
import com.ralrerix.android.ui.view.dynamiclist.ListSummaryView;
import com.ralrerix.android.ui.view.dynamiclist.RangeSliderItemView;
import com.ralrerix.android.ui.view.dynamiclist.SliderItemView;
import com.ralrerix.android.ui.view.dynamiclist.StepperItemView;
import com.ralrerix.android.ui.view.dynamiclist.SwitchItemView;
import com.ralrerix.android.ui.view.dynamiclist.TextInputItemView;
import com.ralrerix.android.ui.view.dynamiclist.ValidatedItemView;

import androidx.collection.ArrayMap;

import elements.DataElement;
import elements.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public abstract class DynamicListController implements DataItem.PromptValidationListener {
    private DataSource dataSource;
    private Activity activity;
    private SectionedListLayout layout;
    /**
     * Model order used by every position-based method: prompt items first, then the rest, each
     * group in its source order.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Item views keyed by model position; notifyChanged reverses this map to turn a sender back
     * into its position.
     */
    protected ArrayMap<Integer, ValidatedItemView> validatedItemViews = new ArrayMap<>();
    private ArrayMap<Integer, SearchAdapter> searchAdapters = new ArrayMap<>();
    /**
     * Inflated cells in position order, filled by getItemView and reused by refreshItem.
     */
    private ArrayList<View> itemViews = new ArrayList<>();
    private ItemGroup.ItemSelectionListener selectionListener;
    /**
     * -1 means nothing is selected, and getSelectedItem returns null for it.
     */
    private int selectedIndex = -1;

    public DynamicListController(Activity activity, DataSource dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
        orderItems();
    }

    /**
     * Stable partition of the source items. For example, source [A, B(required), C] becomes [B, A,
     * C]. A null data source leaves the list empty.
     */
    private void orderItems() {
        if (dataSource != null) {
            ArrayList<DataItem> itemsWithoutPrompt = new ArrayList<>();
            //reorder items, bring prompt items to the top
            for (int i = 0; i < dataSource.getSize(); i++) {
                DataItem item = (DataItem) dataSource.getItem(i);
                // A null item is not a prompt item, so it lands in the trailing group.
                if (isPromptItem(item)) {
                    items.add(item);
                } else {
                    itemsWithoutPrompt.add(item);
                }
            }
            for (int j = 0; j < itemsWithoutPrompt.size(); j++) {
                items.add(itemsWithoutPrompt.get(j));
            }
        }
    }

    /**
     * An item counts as a prompt item when it is required, or when it is an ElementSourceImpl that
     * already has at least one answer item.
     */
    private boolean isPromptItem(DataItem item) {
        boolean isPrompt = false;
        if (item != null) {
            int selectionCount = 0;
            if (item instanceof ElementSourceImpl) {
                selectionCount = ((ElementSourceImpl) item).getAnswerItems().size();
            }
            if (item.isRequired() || selectionCount > 0) {
                isPrompt = true;
            }
        }
        return isPrompt;
    }

    @Override
    public synchronized void notifyChanged(Object sender, boolean isValid) {
        // Only views created by createItemView are in the map; senders from anywhere else are
        // ignored.
        if (this.validatedItemViews.containsValue(sender)) {
            Iterator iter = validatedItemViews.entrySet().iterator();
            int position = -1;
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                // Matches by identity, so the key found belongs to this exact view instance.
                if (pair.getValue() == sender) {
                    position = (int) pair.getKey();
                    break;
                }
            }
            // If no listener is set, the validity change is dropped.
            if (position != -1 && selectionListener != null) {
                selectionListener.onSelect(position, isValid);
            }
        }
    }

    public SectionedListLayout getOrCreateLayout() {
        if (this.layout == null) {
            this.layout = new SectionedListLayout(this.activity, this);
        }
        return layout;
    }

    /**
     * Returns the cell view at the given position, inflating and caching it on first use.
     *
     * @param position index of the cell
     * @return a View
     */
    public View getItemView(int position) {
        View cellView = null;
        if (itemViews.size() > position) {
            cellView = itemViews.get(position);
        }
        if (cellView == null) {
            // Inflated with the list layout as parent only for layout params; the cell is not
            // attached here.
            cellView = activity.getLayoutInflater().inflate(R.layout.listCell, getLayout(), false);
            // Put the ValidatedItemView to the corresponding container; reuse the ValidatedItemView if it has one
            LinearLayout container = (LinearLayout) cellView.findViewById(R.id.itemContainer);
            container.removeAllViews();
            // The returned item view is cached, so the same instance is reused when a cell is
            // rebuilt for this position.
            ValidatedItemView validatedItemView = createItemView(position);
            validatedItemView.bind();
            // Remove from another parent, if any
            if (validatedItemView.getParent() != null) {
                ((ViewGroup) validatedItemView.getParent()).removeView(validatedItemView);
            }
            // Bind the ValidatedItemView's content layout to the new container
            container.addView(validatedItemView);

            if (!validatedItemView.isAvailable()) {
                // Items that are not available lose the cell's default background.
                cellView.setBackground(null);
            }
            // Inserts at the index rather than appending, so position must not exceed the current
            // cache size. Requesting positions in ascending order from 0 keeps cache index equal
            // to position.
            itemViews.add(position, cellView);
        }
        return cellView;
    }

    public SectionedListLayout getLayout() {
        return layout;
    }

    /**
     * Throws if the index is outside the ordered item list.
     */
    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * The barcode view offers the camera only when the device restrictions allow camera access.
     */
    public boolean isCameraEnabled() {
        return MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.CameraAccess);
    }

    /**
     * Returns the cached ValidatedItemView for the Object from the model, creating and populating it if needed
     *
     * @param index index of the Object from the model
     * @return the ValidatedItemView
     */
    public synchronized ValidatedItemView createItemView(int index) {
        // The index is a position in the reordered item list, not in the data source.
        ValidatedItemView itemView = this.validatedItemViews.get(index);
        if (itemView == null) {
            DataElement dataElement = (DataElement) getItem(index);
            DataElement.ElementType2 type = dataElement.getType();
            switch (type) {
                case TextBox:
                    itemView = new DynamicTextBoxView(this.activity);
                    break;
                case Barcode:
                    itemView = new BarcodeTextBoxView(this.activity, this);
                    break;
                // Only CalendarItem elements get the geolocation view here; any other geolocation
                // element is shown as a text box.
                case Geolocation: {
                    if (dataElement instanceof CalendarItem) {
                        itemView = new GeoLocationItemView(this.activity);
                        break;
                    } else {
                        itemView = new DynamicTextBoxView(this.activity);
                        break;
                    }
                }
                case Calendar:
                    if (dataElement instanceof CalendarItem) {
                        itemView = new TextInputItemView(this.activity);
                    }
                    // When an element is both kinds, the list summary view wins because it is
                    // assigned last. An element that is neither falls back to a plain text box.
                    if (dataElement instanceof ElementSourceImpl) {
                        itemView = new ListSummaryView(this.activity);
                    }
                    if (itemView == null) {
                        itemView = new DynamicTextBoxView(this.activity);
                    }
                    break;
                case Slider:
                    itemView = new SliderItemView(this.activity);
                    break;
                case MultiSlider:
                    itemView = new RangeSliderItemView(this.activity);
                    break;
                case AttributeElement:
                case ElementsInline:
                    itemView = new ListSummaryView(this.activity);
                    break;
                case Switch:
                    itemView = new SwitchItemView(this.activity);
                    break;
                case Stepper:
                    itemView = new StepperItemView(this.activity);
                    break;
                default:
                    itemView = new DynamicTextBoxView(this.activity);
                    break;
            }
            // Wiring this controller as listener is what lets notifyChanged map validity reports
            // back to this position.
            if (itemView != null) {
                itemView.setDataItem(dataElement);
                itemView.setPromptValidationListener(this);
                this.validatedItemViews.put(index, itemView);
            }
        }

        return itemView;
    }

    // 1: first item is a prompt item, 2: first item after the prompt items, 0: otherwise
    public int getSectionType(int position) {
        // Example: items [P, P, N, N], where P is a prompt item, give types 1, 0, 2, 0.
        // Out-of-range positions give 0.
        if (position >= 0 && position < items.size()) {
            DataItem item = (DataItem) items.get(position);
            if (position == 0 && isPromptItem(item)) {
                return 1;
            } else if (position > 0 && isPromptItem(((DataItem) items.get(position - 1))) && !isPromptItem(item)) {
                return 2;
            }
        }

        return 0;
    }

    public DataElement getSelectedItem() {
        // Guards both the -1 default and an index set beyond the current item count.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.getItemCount()) {
            return (DataElement) this.getItem(this.selectedIndex);
        }

        return null;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * True only for an ItemGroup source holding exactly one TextPrompt; other item types are
     * not counted.
     */
    public boolean isSingleItemGroup() {
        boolean singlePrompt = false;
        if (this.dataSource instanceof ItemGroup) {
            ItemGroup itemGroup = (ItemGroup) this.dataSource;
            int numberOfTextboxes = 0;
            for (DataItem item : itemGroup.getItems()) {
                if (item instanceof TextPrompt) {
                    numberOfTextboxes++;
                }
            }
            singlePrompt = numberOfTextboxes == 1;
        }
        return singlePrompt;
    }

    /**
     * Does nothing until getOrCreateLayout has created the layout.
     */
    public void highlightItem(int index) {
        if (this.getLayout() != null) {
            this.getLayout().performClickAt(index);
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectionListener(ItemGroup.ItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void refreshAll() {
        for (int i = 0; i < getItemCount(); i++) {
            refreshItem(i);
        }
    }

    public void refreshItem(int position) {
        // Only positions whose cell getItemView already built are refreshed; others wait until
        // they are first shown.
        if (position >= 0 && position < itemViews.size()) {
            View cellView = itemViews.get(position);
            // Put the ValidatedItemView to the corresponding container; reuse the ValidatedItemView if it has one
            LinearLayout container = (LinearLayout) cellView.findViewById(R.id.itemContainer);
            ValidatedItemView validatedItemView = createItemView(position);
            validatedItemView.bind();
            // Remove from another parent, if any
            if (validatedItemView.getParent() != container) {
                if (validatedItemView.getParent() != null) {
                    ((ViewGroup) validatedItemView.getParent()).removeView(validatedItemView);
                }
                // Clears the container so it holds only this item's view.
                container.removeAllViews();
                // Bind the ValidatedItemView's content layout to the new container
                container.addView(validatedItemView);
            }
        }
    }

    /**
     * Validates the created item views, stopping at the first invalid one
     *
     * @return true if all validated item views are valid, false if any is invalid
     */
    public boolean isAllValid() {
        boolean isValid = true;
        for (int i = 0; i < this.validatedItemViews.size(); i++) {
            // Looks up keys 0 through size−1. This covers the created views when they were made
            // for a contiguous run of positions starting at 0, as getItemView produces when called
            // in order.
            isValid = this.validatedItemViews.get(i).validate();
            if (!isValid) {
                break;
            }
        }

        return isValid;
    }
}
