/*
 * Hosts the input control for a controller's field. For the inline type, the owner control's view
 * becomes a child; for the editor type, a touch released on this layout opens a separate editor.
 * Refreshing updates the owner or the indicator and reattaches the overlay on top. Measuring
 * starts from the controller's scaled bounds and grows to fit free-sized children, while layout
 * pins the overlay to the right edge. Scaling resizes text children and the indicator by the ratio
 * between scales and forwards both scales to the owner.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DataInputController;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.LayerAwareTextView;

import app.editor.BaseInputControl;
import app.editor.InputFieldDelegate;
import app.editor.InputUtils;
import app.fields.FieldDefinition;
import com.ralrerix.android.R;

/**
 * Hosts the view of a data input control and opens an editor when an input cell is tapped.
 */
public class TransactionLayout extends ViewGroup implements Highlightable, View.OnTouchListener {
    /**
     * Supplies the field, owner control, scale, bounds and indicator and overlay flags that every
     * method reads.
     */
    private DataInputController controller;
    /**
     * Created lazily by updateOverlay; removeOverlay drops it, so the next update builds a new
     * one.
     */
    private View overlay;

    private CircleIndicator indicator;

    public TransactionLayout(Context context, DataInputController controller) {
        super(context);

        this.controller = controller;
        // Runs only here. setController replaces the controller later without building new
        // content.
        setupContent();
    }

    private void handleTouchUp() {
        openTransactionEditor();
    }

    private void setupContent() {
        FieldDefinition dataInput = controller.getDataInput();
        if (dataInput == null) {
            return;
        }

        int cellType = InputUtils.getInputType(dataInput);

        // Type 1: the control is shown inline
        if (1 == cellType) {
            // The created control is stored on the controller and may be null, in which case no
            // child is added.
            controller.setOwner(BaseInputControl.create(dataInput, controller));
            if (controller.getOwner() != null) {
                addView(controller.getOwner().getView());
            }
        }
    }

    private void openTransactionEditor() {
        FieldDefinition dataInput = controller.getDataInput();
        if (dataInput == null) {
            return;
        }

        int cellType = InputUtils.getInputType(dataInput);

        // Type 3: the cell is edited in a separate editor
        if (3 == cellType) {
            // A new delegate and control are built for each release, so every tap starts a fresh
            // editing session.
            InputFieldDelegate delegate = new InputFieldDelegate();

            delegate.setView(BaseInputControl.create(dataInput, controller));
            delegate.startEditing(true);

            delegate.getEditor().accept(controller);
        }
    }

    public void removeOverlay() {
        // The overlay is detached only while attached, and the reference is cleared only then.
        if (overlay != null && overlay.getParent() != null) {
            removeView(overlay);
            overlay = null;
        }
    }

    public void applyScale(float oldScale, float newScale) {
        if (oldScale != 0) {
            // A text size of 24 px going from scale 1 to scale 1.5 becomes 36 px; the indicator
            // ratio is multiplied the same way.
            float delta = newScale / oldScale;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View view = getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * delta);
                } else if (view instanceof CircleIndicator) {
                    CircleIndicator indicator = (CircleIndicator) view;
                    indicator.setScaleRatio(indicator.getScaleRatio() * delta);
                }
            }
        }
        // This runs even when the old scale is zero, so the owner always receives both scales.
        if (controller != null && controller.getOwner() != null) {
            controller.getOwner().setPosition(oldScale, newScale);
        }
    }

    public void refreshContent() {
        FieldDefinition dataInput = controller.getDataInput();
        if (dataInput == null) {
            return;
        }

        int inputType = InputUtils.getInputType(dataInput);

        // The inline type refreshes its owner control; every other type only updates the
        // indicator.
        if (1 == inputType) {
            controller.getOwner().update();
        } else {
            updateIndicator();
        }

        // Removing and then re-adding makes the overlay the last child, above the owner and the
        // indicator.
        removeOverlay();
        updateOverlay();
    }

    public void onRectChanged(Rect boundaryRect, float newScale) {
        if (controller != null && controller.getOwner() != null) {
            controller.getOwner().layoutWithin(boundaryRect, newScale);
        }
    }

    public DataInputController getController() {
        return controller;
    }

    public void updateIndicator() {
        // The controller gates whether an indicator exists at all, and at most one is kept.
        if(!controller.hasIndicator()) {
            return;
        }
        boolean visible = controller.showsIndicator();
        if (visible && indicator == null) {
            indicator = new CircleIndicator(getContext(), controller.getScaleRatio());
            addView(indicator);
        } else if (!visible && indicator != null) {
            removeView(indicator);
            indicator = null;
        }
    }

    public void updateOverlay() {
        FieldDefinition dataInput = controller.getDataInput();
        // The overlay is shown only when the field has one, the controller is not focusable and
        // the controller is active.
        if (dataInput.hasOverlay() && !controller.isFocusable() && controller.isActive()) {
            if (overlay == null) {
                overlay = new View(getContext());
                overlay.setBackground(getResources().getDrawable(R.drawable.overlayBackground));
            }
            // An overlay that is already attached is moved to the end of the child list, so it
            // draws over the other children.
            if (overlay.getParent() == null) {
                addView(overlay);
            } else {
                overlay.bringToFront();
            }
        }
    }

    @Override
    public void clearHighlight() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                if (child == overlay) {
                    // For a bounds width of 200 and an overlay 40 wide, the overlay spans 160 to
                    // 200 at the top.
                    int width = controller.getScaledBounds().width();
                    child.layout(width - child.getMeasuredWidth(), 0, width, child.getMeasuredHeight());
                } else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect rect = controller.getScaledBounds();
        // The view starts at the scaled bounds; a free-sized child of 120x40 in 100x50 bounds
        // grows it to 120x50.
        setMeasuredDimension(rect.width(), rect.height());

        int specWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int specHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        int specWidthExactly = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int specHeightExactly = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View childView = getChildAt(i);

            // The exact specs use the measured size at this point of the loop, so children after a
            // larger free-sized child are forced to the grown size.
            if (childView instanceof LayerAwareTextView || childView instanceof CircleIndicator) {
                childView.measure(specWidthExactly, specHeightExactly);
            } else {
                childView.measure(specWidth, specHeight);
                setMeasuredDimension(
                        Math.max(getMeasuredWidth(), childView.getMeasuredWidth()),
                        Math.max(getMeasuredHeight(), childView.getMeasuredHeight()));
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handleTouchUp();
        }
        // Returning true claims the whole gesture, so the release arrives and opens the editor.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches on the layout itself follow the same rule: every event is consumed, and a
        // release opens the editor.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handleTouchUp();
        }
        return true;
    }

    public void setController(DataInputController controller) {
        // Existing children, the indicator and the overlay stay as they are.
        this.controller = controller;
    }
}
