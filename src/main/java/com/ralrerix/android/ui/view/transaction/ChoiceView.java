/*
 * Shows a cell's options in one choice widget whose kind comes from the list delegate's
 * column-count code. initViews builds the widget once and fills it with the options and selected
 * index that the value-source type derives from the delegate. A pick comes back through onSelect
 * and reaches the delegate only when it differs from the stored raw value. Measuring remembers the
 * last scale, so the widget receives only the change since the previous pass.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;

import java.util.List;

/**
 * ChoiceView hosts a spinner or radio-group choice widget, picked from the
 * control type that the list delegate reports.
 */
public class ChoiceView extends BaseTransactionView implements TransactionElement.SelectionListener {
    /**
     * Scale applied at the previous measure; onMeasure divides the delegate's new scale by it.
     */
    private float currentScale = 1;
    private TransactionElement choiceWidget;
    private Context context;

    public ChoiceView(Context context, CellDelegate delegate) {
        super(context, delegate);
        this.context = context;
    }

    /**
     * Returns null when the code maps to no type or to a type matching neither case, and the view
     * then stays empty.
     */
    private TransactionElement createChoiceWidget() {
        ListDelegate delegate = getListDelegate();
        int columnCount = delegate.getColumnCount();
        ChoiceControlType type = ChoiceControlType.fromCode(columnCount);
        if (type == null) {
            return null;
        }

        TransactionElement choiceView = null;
        switch (type) {
            case RADIO_GROUP:
                choiceView = new RadioTransactionView(getContext(), getListDelegate());
                break;
            case SPINNER:
                choiceView = new SpinnerTransactionView(getContext(), getListDelegate());
                break;
        }
        if (choiceView != null) {
            choiceView.setListener(this);
        }
        return choiceView;
    }

    private ListDelegate getListDelegate() {
        return (ListDelegate) getDelegate();
    }

    @Override
    public void initViews() {
        ListDelegate delegate = getListDelegate();
        // This runs inside the superclass constructor, so it uses getContext() and not the context
        // field, which is assigned only after super returns. choiceWidget has no initializer, so
        // the widget created here survives.
        if (choiceWidget == null) {
            choiceWidget = createChoiceWidget();
            if (choiceWidget != null) {
                addView(choiceWidget.getContentView());
            }
        }

        // The selected-index code chooses the value source, which builds the option pairs and
        // finds which of them is current.
        int valueSourceCode = delegate.getSelectedIndex();
        ValueSourceType type = ValueSourceType.fromCode(valueSourceCode);
        List<Pair<String, String>> options = type.buildOptions(delegate);
        int selectedIndex = type.findOptionIndex(delegate, options);
        // A null widget is skipped here, in scaling, layout and measure.
        if (choiceWidget != null) {
            choiceWidget.setItems(options);
            choiceWidget.setSelectedPosition(selectedIndex);
        }
    }

    public void onScaleChanged(float oldScale, float newScale) {
        // The widget gets only the ratio between scales, e.g. 1.0 to 1.5 gives 1.5, while the
        // indicator takes the absolute new scale. A zero old scale is skipped to avoid dividing by
        // it.
        if (oldScale != 0 && choiceWidget != null) {
            choiceWidget.applyScale(newScale / oldScale);
            if (indicator != null) {
                indicator.setScaleRatio(newScale);
            }
        }

    }

    @Override
    public void onSelect(Pair<String, String> option) {
        int selectedIndex = getListDelegate().getSelectedIndex();
        ValueSourceType type = ValueSourceType.fromCode(selectedIndex);
        String value = type.readRawValue(getListDelegate());
        // The delegate is written only when the picked value differs from the current raw value,
        // so picking the current option again leaves it untouched.
        if (!option.second.equals(value)) {
            getDelegate().setSelectedValue(option.second, option.second);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Widget and indicator share the origin, with the indicator lying over the widget.
        if (choiceWidget == null) {
            return;
        }
        choiceWidget.layout(0, 0, choiceWidget.getMeasuredWidth(), choiceWidget.getMeasuredHeight());

        if (indicator != null) {
            indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect boundingRect = getDelegate().getBounds();
        if (choiceWidget == null) {
            // Without a widget the view takes the bounds width and zero height.
            setMeasuredDimension(boundingRect.width(), 0);
            return;
        }
        // With a previous scale of 1 and a delegate scale of 2, the widget gets absolute scale 2
        // and ratio 2. A later pass at the same scale applies ratio 1.
        float oldScale = currentScale;

        currentScale = getDelegate().getScaleRatio();

        choiceWidget.setScale(currentScale);
        choiceWidget.applyScale(currentScale / oldScale);

        int exactWidthSpec = MeasureSpec.makeMeasureSpec(boundingRect.width(), MeasureSpec.EXACTLY);
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // The width is forced to the bounds and the widget picks its own height, which becomes
        // this view's height.
        choiceWidget.measure(exactWidthSpec, unspecifiedSpec);
        setMeasuredDimension(boundingRect.width(), choiceWidget.getMeasuredHeight());

        if (indicator != null) {
            // Both specs are EXACTLY, so the indicator covers the widget's whole area and its
            // circle sits at the widget's top-right corner.
            int atMostWidthSpec = MeasureSpec.makeMeasureSpec(choiceWidget.getMeasuredWidth(), MeasureSpec.EXACTLY);
            int atMostHeightSpec = MeasureSpec.makeMeasureSpec(choiceWidget.getMeasuredHeight(), MeasureSpec.EXACTLY);
            indicator.measure(atMostWidthSpec, atMostHeightSpec);
        }
    }
}
