/*
 * Shows the label/value pairs in a drop-down spinner and reports the user's choice to the
 * selection listener. When no choice exists (position -1), an empty prompt row is put at adapter
 * position 0. toDataPosition then shifts adapter positions back to item indexes, and the drop-down
 * adapter hides that row. The binder resolves each row's text through the owner's value source
 * type, and styles it from either a data-input controller or a grid cell. Cell-hosted spinners get
 * their own background and are sized exactly to the owner's bounds.
 */
package com.ralrerix.android.ui.view.transaction;

import app.adapter.GenericListAdapter;
import app.adapter.PairListAdapter;
import app.editor.InputHost;
import app.grid.GridCellView;
import com.ralrerix.android.R;
import app.data.DateParser;
import app.data.StyleUtils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DataInputController;

import java.util.List;

public class SpinnerTransactionView extends TransactionElement
        implements AdapterView.OnItemSelectedListener {

    private Spinner spinner;

    public SpinnerTransactionView(Context context, ListDelegate owner) {
        super(context, owner);
        // container holds the Spinner returned by createContainer during the base constructor.
        spinner = (Spinner) container;
        spinner.setOnItemSelectedListener(this);
        if (owner.getStyle() instanceof GridCellView) {
            spinner.setBackgroundResource(R.drawable.spinnerBackground);
        }
    }

    /**
     * Maps an adapter position to an item index. With the prompt row present, adapter position 3
     * is item 2.
     */
    private int toDataPosition(int position) {
        return hasPromptItem() ? position - 1 : position;
    }

    /**
     * An adapter with more entries than the item list is taken to hold the prompt row.
     */
    private boolean hasPromptItem() {
        return adapter.getCount() > items.size();
    }

    private boolean isHeaderItem(int i) {
        return i == 0 && hasPromptItem();
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        if (owner.getStyle() instanceof GridCellView) {
            Rect bounds = owner.getBounds();
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);
            spinner.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void applyScale(float scale) {
        if (!(scale > 0) || scale == 1) {
            return;
        }
        // Scales the current padding, so repeated calls compound. For example, left padding 8 at
        // factor 1.5 becomes 12. Other factors are filtered as in other elements.
        container.setPadding(
                Math.round(container.getPaddingLeft() * scale),
                Math.round(container.getPaddingTop() * scale),
                Math.round(container.getPaddingRight() * scale),
                Math.round(container.getPaddingBottom() * scale)
        );

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        // The drop-down rows use the platform's standard spinner drop-down layout, while the
        // closed spinner uses getItemLayoutResource.
        DropDownAdapter tmpAdapter = new DropDownAdapter(getContext(), this.items,
                getItemLayoutResource(),
                createCellRenderer());
        tmpAdapter.setDropDownLayout(android.R.layout.simple_spinner_dropdown_item);
        adapter = tmpAdapter;
        spinner.setAdapter(adapter);
    }

    @Override
    public void setSelectedPosition(int position) {
        // -1 means no choice. The empty prompt pair is inserted only if it is not already there,
        // then shown at position 0.
        if (position == -1) {
            if (!hasPromptItem()) {
                adapter.insertItem(0, new Pair<String, String>("", ""));
            }
            position = 0;
        }
        // selectedPosition is updated before setSelection, so the selection callback that follows
        // finds no change and does not notify the listener.
        selectedPosition = position;
        spinner.setSelection(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (selectedPosition != i) {
            selectedPosition = i;
            // Choosing the prompt row updates the position but is not reported, because it stands
            // for no value.
            if (!isHeaderItem(i)) {
                listener.onSelect((Pair<String, String>) adapter.getItem(i));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public int getItemLayoutResource() {
        return R.layout.spinnerItemLayout;
    }

    public GenericListAdapter.ItemBinder<Pair<String, String>> createCellRenderer() {
        return new GenericListAdapter.ItemBinder<Pair<String, String>>() {

            @Override
            public void bind(View v, Pair<String, String> item, int i, ViewGroup parent) {
                TextView view = (TextView) v;
                DateParser.getInstance().setContext(context);
                ValueSourceType resourceType = ValueSourceType.fromCode(getOwner().getSelectedIndex());
                String text;
                if (selectedPosition == i) {
                    text = resourceType.resolveSelection(getOwner(), items,
                            adjustPosition(SpinnerTransactionView.this, i));
                } else {
                    text = resourceType.getOptionValue(getOwner(), items,
                            adjustPosition(SpinnerTransactionView.this, i));
                }
                view.setText(text);

                InputHost host = owner.getStyle();
                // Fonts come from the controller's container and model. For a grid cell they come
                // from the cell element's decoration and viewer instead.
                if (host instanceof DataInputController) {
                    DataInputController controller = (DataInputController) host;
                    StyleUtils.applyFont(controller.getContainer(), controller.getModel(),
                            view, 0);
                } else if (host instanceof GridCellView) {
                    GridCellView cell = (GridCellView) host;
                    StyleUtils.applyTextStyle(cell.getMeasurer().element.decoration, view,
                            cell.getMeasurer().getController().getViewer());
                }
            }
        };
    }

    @Override
    public AdapterView createContainer() {
        return new Spinner(getContext());
    }

    static int adjustPosition(SpinnerTransactionView v, int i) {
        return v.toDataPosition(i);
    }

    static boolean isHeaderItemOf(SpinnerTransactionView v, int i) {
        return v.isHeaderItem(i);
    }

    /**
     * Adapter whose drop-down rows are sized by the element's scale and tinted when selected, and
     * whose prompt row is collapsed to nothing.
     */
    public class DropDownAdapter extends PairListAdapter {

        private int dropDownLayout;

        /**
         * Text size read from the first inflated drop-down view, in pixels; 0 means not read yet.
         * Storing the unscaled size keeps repeated binds from compounding the scale.
         */
        private float textScale = 0;

        private int getDimensionPixels(int id) {
            return getContext().getResources().getDimensionPixelOffset(id);
        }

        public DropDownAdapter(Context context, List<Pair<String, String>> data, int layoutId,
                               ItemBinder<Pair<String, String>> cellRenderer) {
            super(context, data, layoutId, cellRenderer);
        }

        public void setDropDownLayout(int resourceId) {
            dropDownLayout = resourceId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            if (!isHeaderItemOf(SpinnerTransactionView.this, position)) {
                // Views tagged as hidden prompt rows are never reused for real rows; a fresh row
                // is inflated instead.
                if (convertView == null || (convertView.getTag() != null && convertView.getTag().equals("tag_hide_view"))) {
                    view = inflater.inflate(dropDownLayout, parent, false);
                    view.setBackgroundResource(R.drawable.dropDownBackground);
                    if (textScale == 0)
                        textScale = ((TextView) view).getTextSize(); // get text size from style
                } else {
                    view = convertView;
                }
                TextView textView = ((TextView) view);
                textView.setText(((Pair<String, String>) getItem(position)).first);
                // apply style
                int colorId = (position == selectedPosition ? R.color.colorSelected : R.color.colorNormal);
                textView.setTextColor(getContext().getResources().getColor(colorId));
                // Width limits, row height and text size are all the resource values times the
                // scale set through setScale.
                textView.setMaxWidth(Math.round(getDimensionPixels(R.dimen.dimenDropDownMaxWidth) * scale));
                textView.setMinWidth(Math.round(getDimensionPixels(R.dimen.dimenDropDownMinWidth) * scale));
                textView.getLayoutParams().height = Math.round(getDimensionPixels(R.dimen.dimenDropDownHeight) * scale);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * scale);
                textView.setEllipsize(TextUtils.TruncateAt.END);

            } else {
                // The prompt row becomes an empty, zero-height, GONE view, tagged so it is not
                // recycled for a real row.
                view = new TextView(getContext());
                ((TextView) view).setHeight(0);
                view.setVisibility(View.GONE);
                view.setTag("tag_hide_view");
            }
            return view;
        }
    }
}
