/*
 * Lays out a Likert scale bar with two text labels below it, which name the first and last options
 * along with the delegate's left and right texts. initViews builds the three children once, and
 * updateLabels caches the delegate and its options for later measuring, scaling and selection.
 * Each measure computes a content width wide enough for every option, applies any scale change
 * since the last pass, and sizes the view to that content or to the cell bounds. Layout stacks the
 * children at the position the delegate's getCellRect returns.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.ralrerix.android.R;

/**
 * LikertView groups a scale bar with labels for its first and last options.
 */
public class LikertView extends BaseTransactionView implements LikertScaleBar.SelectionListener {

    private LikertScaleBar scaleBar;
    private TextView leftLabel;
    private TextView rightLabel;

    /**
     * Set by measureContent; its width is the width the scale bar is measured at.
     */
    private Rect contentRect;
    /**
     * Scale of the last applied change; onMeasure passes it to applyScale as the old scale.
     */
    private float currentScale = 1;

    /**
     * This field and options have no initializers, so the values updateLabels assigns during the
     * superclass constructor survive.
     */
    private LikertDelegate likertDelegate;
    private ArrayList<Pair<String, String>> options;

    public LikertView(Context context, CellDelegate delegate) {
        super(context, delegate);
    }

    private void applyScale(float oldScale, float newScale, float fontSize) {
        // Returns without change for a zero old scale, a ratio of 1 or a negative ratio. The
        // labels get the delegate's absolute pixel size, while the bar receives the ratio together
        // with that size.
        if (oldScale == 0) return;

        float ratio = newScale / oldScale;
        if (ratio == 1 || ratio < 0) return;

        leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        scaleBar.applyScale(ratio, fontSize);
        // Recorded so the next measure does not apply the same change again.
        currentScale = newScale;

        if (indicator != null) {
            indicator.setScaleRatio(newScale);
        }
    }

    public void initViews() {
        if (scaleBar == null) {
            scaleBar = LikertScaleBar.createBar(getContext());
            scaleBar.setOnCheckChangedListener(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(scaleBar, layoutParams);
            // The ids 1 and 2 are set before the next child is created, so its BELOW rule can name
            // the view above it.
            scaleBar.setId(1);
        }
        if (leftLabel == null) {
            leftLabel = new TextView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, scaleBar.getId());
            addView(leftLabel, layoutParams);
            leftLabel.setId(2);
        }

        if (rightLabel == null) {
            rightLabel = new TextView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, leftLabel.getId());
            addView(rightLabel, layoutParams);
        }
        // updateLabels runs on every call, so calling initViews again refreshes options and labels
        // without adding children.
        updateLabels();
    }

    @Override
    public void onSelected(String selectValue) {
        // The selected value is passed as both key and value.
        likertDelegate.setSelectedValue(selectValue, selectValue);
    }

    protected void measureContent() {
        // Updates currentScale before onMeasure hands it to applyScale as the new scale.
        currentScale = getDelegate().getScaleRatio();

        Rect boundingRect = getDelegate().getBounds();
        Resources resources = getContext().getResources();

        int itemSpacing = resources.getDimensionPixelOffset(R.dimen.likertItemSpacing);
        float fontSize = likertDelegate.getFontSize();

        Paint paint = new Paint();
        paint.setTextSize(fontSize);

        Drawable drawable = resources.getDrawable(R.drawable.likertItem);
        // An intrinsic width of 30 at scale 1.5 gives 45.
        int minItemWidth = (int) Math.round(drawable.getIntrinsicWidth() * currentScale);

        // Label width is taken from the last option
        int longestItemWidth = minItemWidth;
        if (options.size() >= 1) {
            longestItemWidth = (int) paint.measureText(options.get(options.size() - 1).first);
        }
        minItemWidth = minItemWidth > longestItemWidth ? minItemWidth : longestItemWidth;

        // With a per-item width of 60, 5 radios and a spacing of 8, the bar needs 5 * 60 + 4 * 8 =
        // 332; a bounds width of 300 is then exceeded, and 332 is kept.
        int minScaleBarWidth = minItemWidth * scaleBar.getRadioCnt() +
                itemSpacing * (scaleBar.getRadioCnt() - 1);
        minScaleBarWidth = minScaleBarWidth > boundingRect.width() ? minScaleBarWidth : boundingRect.width();

        contentRect = new Rect(0, 0, minScaleBarWidth, boundingRect.height());
    }

    protected void updateLabels() {
        // Every method reading likertDelegate or options needs this to have run first, which the
        // constructor ensures through initViews.
        likertDelegate = (LikertDelegate) getDelegate();
        options = likertDelegate.getItems();
        String defaultKey = likertDelegate.getLabel();
        float fontSize = likertDelegate.getFontSize();
        scaleBar.populate(options, defaultKey, fontSize);
        int optionCount = options.size();
        // With no options the bar is still populated, but the labels keep their previous text and
        // size.
        if (optionCount >= 1) {
            String minLabelText = options.get(0).first;
            String maxLabelText = options.get(optionCount - 1).first;
            leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            // For a first option labelled "1" and a left text "Low", the label reads "1: Low".
            leftLabel.setText(minLabelText + ": " + likertDelegate.getLeftText());
            rightLabel.setText(maxLabelText + ": " + likertDelegate.getRightText());
        }
    }

    public void onScaleChanged(float oldScale, float newScale) {
        // The font size is read here because applyScale sets absolute label sizes.
        float fontSize = likertDelegate.getFontSize();
        applyScale(oldScale, newScale, fontSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Rect boundingRect = getDelegate().getBounds();

        int scaleBarHeight = scaleBar.getMeasuredHeight();
        int labelHeight = leftLabel.getMeasuredHeight();

        int scaleBarWidth = scaleBar.getMeasuredWidth();
        int leftLabelWidth = leftLabel.getMeasuredWidth();
        int rightLabelWidth = rightLabel.getMeasuredWidth();

        // A bar height of 80 and label heights of 20 give 120, which is capped at a bounds height
        // of 100.
        int contentHeight = scaleBarHeight + 2 * labelHeight;
        int contentWidth = scaleBarWidth < boundingRect.width() ? scaleBarWidth : boundingRect.width();
        contentHeight = contentHeight >= boundingRect.height() ? boundingRect.height() : contentHeight;

        Rect boundingRectToLayout = getDelegate().getCellRect(contentWidth, contentHeight);

        // Each child keeps its own measured width, so the bar can extend past the capped content
        // width.
        scaleBar.layout(boundingRectToLayout.left, boundingRectToLayout.top, boundingRectToLayout.left + scaleBarWidth, boundingRectToLayout.top + scaleBarHeight);
        leftLabel.layout(boundingRectToLayout.left, boundingRectToLayout.top + scaleBarHeight, boundingRectToLayout.left + leftLabelWidth, boundingRectToLayout.top + scaleBarHeight + labelHeight);
        rightLabel.layout(boundingRectToLayout.left, boundingRectToLayout.top + scaleBarHeight + labelHeight, boundingRectToLayout.left + rightLabelWidth, boundingRectToLayout.top + scaleBarHeight + 2 * labelHeight);

        if (indicator != null) {
            indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect boundingRect = getDelegate().getBounds();

        // Captured before measureContent overwrites currentScale, so applyScale sees the change
        // since the last pass.
        float oldScale = currentScale;

        measureContent();

        float fontSize = likertDelegate.getFontSize();
        applyScale(oldScale, currentScale, fontSize);

        int priorityWidthSpec = MeasureSpec.makeMeasureSpec(contentRect.width(), MeasureSpec.EXACTLY);
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int atMostSpec = MeasureSpec.makeMeasureSpec(boundingRect.width(), MeasureSpec.AT_MOST);
        int atMostHeightSpec = MeasureSpec.makeMeasureSpec(boundingRect.height(), MeasureSpec.AT_MOST);

        // The bar is forced to the content width with free height, and the labels are limited by
        // the bounds.
        scaleBar.measure(priorityWidthSpec, unspecifiedSpec);
        leftLabel.measure(atMostSpec, atMostHeightSpec);
        rightLabel.measure(atMostSpec, atMostHeightSpec);

        // A fixed layout wraps the content width and the three stacked heights; otherwise the view
        // fills the cell bounds.
        if (getDelegate().isLayoutFixed()) {
            setMeasuredDimension(contentRect.width(), scaleBar.getMeasuredHeight() + leftLabel.getMeasuredHeight() + rightLabel.getMeasuredHeight());
        } else {
            setMeasuredDimension(boundingRect.width(), boundingRect.height());
        }

        if (indicator != null) {
            // The indicator spans the whole view, so its circle sits at the view's top-right
            // corner.
            int indicatorWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int indicatorHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            indicator.measure(indicatorWidthSpec, indicatorHeightSpec);
        }
    }
}
