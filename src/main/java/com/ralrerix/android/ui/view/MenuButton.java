/*
 * A dropdown selector: setMenuText builds a PopupWindow holding one TextView per string and shows
 * the selected string in the inherited titleView. Clicking the button body or its arrow shows that
 * popup below the button and collapses the arrow, and any dismissal of the popup expands it again.
 * Tapping an item dismisses the popup and calls setSelected, which moves the highlight colour,
 * updates the title, stores the index and notifies the listener. Until setMenuText has run with a
 * non-empty array, clicks do nothing and setSelected rejects every index because itemCount is
 * zero.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.ui.view.selector.CalendarUtils;

public class MenuButton extends ExpandableArrowView implements View.OnClickListener {

    public interface OnSelectionListener {
        void onSelectionChanged(MenuButton widget, int selectedIndex);
    }

    /**
     * Orientation at the moment the popup was last shown, compared in onConfigurationChanged.
     */
    private int lastOrientation;
    private OnSelectionListener selectionListener;
    /**
     * Kept across setMenuText calls; if a later list is shorter than this index, no item gets the
     * highlight and the title is not set by that call.
     */
    private int selectedIndex = 0;
    private int itemCount = 0;
    /**
     * Read from the menuButtonSelectedColor attribute, falling back to blue when the attribute is
     * absent.
     */
    private int selectedColor;
    private LinearLayout itemContainer;

    private PopupWindow dropdownPopup;

    public MenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // get Highlighted color
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.menuButtonAttrs);
        selectedColor = a.getColor(R.styleable.menuButtonAttrs_menuButtonSelectedColor, Color.BLUE);
        a.recycle();

        // Both the body and the arrow route to the same onClick, so either one opens the popup.
        setOnClickListener(this);
        setOnArrowClickListener(this);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onClick(View v) {
        // The popup is null until setMenuText succeeds, so earlier clicks are ignored.
        if (dropdownPopup != null) {
            lastOrientation = getResources().getConfiguration().orientation;
            CalendarUtils.showPopupBelow(dropdownPopup, this);
            // Collapsing here pairs with the dismiss listener that calls expand when the popup
            // closes.
            collapse();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The popup is closed only when the orientation differs from the one recorded when it was
        // shown.
        if (dropdownPopup != null && lastOrientation != newConfig.orientation) {
            dropdownPopup.dismiss();
        }
    }

    public void setMenuText(String[] texts) {
        // Null or empty input leaves any previous popup, items and itemCount untouched.
        if (texts == null || texts.length == 0) {
            return;
        }

        itemCount = texts.length;

        // The old popup is dismissed before being replaced, so it does not stay on screen with no
        // reference left to it.
        if (dropdownPopup != null) {
            dropdownPopup.dismiss();
        }
        dropdownPopup = new PopupWindow();
        dropdownPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dropdownPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dropdownPopup.setOutsideTouchable(true);
        dropdownPopup.setFocusable(true);
        dropdownPopup.setBackgroundDrawable(getContext().getDrawable(R.drawable.dropdownBackground));
        dropdownPopup.setElevation(30f);
        View popupContainer = LayoutInflater.from(this.getContext()).inflate(
                R.layout.menuPopup,
                null);
        // setSelected recolours children of this container, so it always refers to the popup built
        // most recently.
        itemContainer = (LinearLayout) popupContainer.findViewById(R.id.popupItemContainer);

        for (int i = 0; i < itemCount; i++) {
            final String text = texts[i];

            // With attachToRoot true the inflated item is added to itemContainer, so it is fetched
            // back by index i; this relies on the container starting empty and on each item
            // layout's root being a TextView.
            LayoutInflater.from(this.getContext()).inflate(
                    R.layout.menuPopupItem,
                    itemContainer,
                    true);
            final int position = i;
            TextView item = (TextView) itemContainer.getChildAt(i);
            item.setText(text);

            if (i == selectedIndex) {
                item.setTextColor(selectedColor);
                titleView.setText(text);
            } else {
                item.setTextColor(Color.BLACK);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss popup
                    MenuButton.this.dropdownPopup.dismiss();
                    // Dismissal comes first so the dismiss listener expands the arrow; setSelected
                    // then ignores a tap on the item that is already selected.
                    setSelected(position);
                }
            });
        }

        dropdownPopup.setContentView(popupContainer);
        dropdownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                expand();
            }
        });
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Out-of-range indexes and the current index are ignored, so the listener fires only on a real
     * change.
     */
    public void setSelected(int index) {
        if (index >= 0 && index < itemCount && selectedIndex != index) {
            // highlight the new selection and clear the previous one
            if (itemContainer != null) {
                // Despite its name, this is the child at the newly chosen index, which receives
                // the highlight and supplies the title text.
                TextView previousSelectedView = (TextView) itemContainer.getChildAt(index);
                titleView.setText(previousSelectedView.getText());
                previousSelectedView.setTextColor(selectedColor);
                // Guards the case where selectedIndex was left from a longer, earlier list.
                if (selectedIndex < itemCount) {
                    ((TextView) itemContainer.getChildAt(selectedIndex)).setTextColor(Color.BLACK);
                }
            }
            selectedIndex = index;

            // The listener runs after selectedIndex is updated, so getSelectedIndex already
            // returns the new value inside the callback.
            if (this.selectionListener != null) {
                this.selectionListener.onSelectionChanged(this, index);
            }
        }
    }
}
