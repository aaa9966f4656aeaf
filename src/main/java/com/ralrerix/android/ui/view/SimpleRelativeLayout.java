package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that, when possible, measures and lays out its children directly.
 * <p/>
 * it will simply use the amount of padding and margin to place the views
 * it will forgo an expensive dependency graph; a child with any rule set to -1 disables the simplified layout
 * only explicit and MatchParent sizes are handled; alignment options are ignored and the children are placed at their margins
 */
public class SimpleRelativeLayout extends RelativeLayout {
    private boolean simplifiedLayoutActive = false;
    private boolean simplifiedDisabled = false;

    public SimpleRelativeLayout(Context context) {
        super(context);
    }

    /**
     * The simplified path needs this view to have an explicit size, or a parent with an explicit
     * size on both axes. Every child must have explicit or match-parent sizes and no rule equal to
     * -1. It assumes this view has layout params.
     */
    private boolean canUseSimplifiedLayout() {
        if(simplifiedDisabled) {
            return false;
        }

        boolean simplifiedLayout = false;
        int childCount = getChildCount();

        boolean parentFillWidth = false;
        boolean parentFillHeight = false;
        boolean parentExplicitWidth = false;
        boolean parentExplicitHeight = false;

        ViewParent parent  = this.getParent();

        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentLayoutParams = parentViewGroup.getLayoutParams();
            parentExplicitWidth = isExplicitSize(parentLayoutParams.width);
            parentExplicitHeight = isExplicitSize(parentLayoutParams.height);

            // This is true only when the parent is explicit on both axes. Despite its name, it
            // gates both the width and the height checks.
            parentFillWidth = parentExplicitWidth && parentExplicitHeight;
        }

        boolean explicitWidth = false;
        boolean explicitHeight = false;
        boolean fillWidth = false;
        boolean fillHeight = false;

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (isExplicitSize(layoutParams.width) && isExplicitSize(layoutParams.height)) {
            explicitWidth = true;
            explicitHeight = true;
        } else {
            fillWidth = this.isMatchParent(layoutParams.width);
            fillHeight = this.isMatchParent(layoutParams.height);
        }

        boolean parentWidthIsValid = parentExplicitWidth || fillWidth;
        boolean parentHeightIsValid = parentExplicitHeight || fillHeight;

        if (explicitWidth || (parentFillWidth && parentWidthIsValid && parentHeightIsValid)) {
            simplifiedLayout = true;
        }

        if(simplifiedLayout) {
            for (int i = 0; i < childCount; i++) {
                View view = this.getChildAt(i);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                int[] rules = params.getRules();
                if (rules != null && rules.length > 0) {
                    for (int ruleIndex = 0; ruleIndex < rules.length; ruleIndex++) {
                        // A rule value of -1 marks a relative rule that is turned on, which the
                        // simplified path cannot honor.
                        if (rules[ruleIndex] == -1) {
                            simplifiedLayout = false;
                            break;
                        }
                    }

                    if (!simplifiedLayout) {
                        break;
                    }
                }

                if ((isMatchParent(params.width) && isExplicitSize(params.height))
                        || (isMatchParent(params.height) && isExplicitSize(params.width))
                        || (isMatchParent(params.width) && isMatchParent(params.height))
                        || (isExplicitSize(params.width) && isExplicitSize(params.height))) {
                    // will work with given simplified layout approaches
                    continue;
                } else {
                    // override simplified layout flag
                    simplifiedLayout = false;
                    break;
                }
            }
        }
        return simplifiedLayout;
    }

    /**
     * This reads sizes from layout params, not measure specs. A match-parent size takes the
     * parent's param value, which is itself still match-parent if the parent also fills.
     */
    private void computeLayoutSize( int[] outSize) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        ViewParent parent = this.getParent();
        ViewGroup.LayoutParams parentLayoutParams = null;

        if (parent instanceof ViewGroup) {
            parentLayoutParams = ((ViewGroup) parent).getLayoutParams();
        }

        int viewFinalWidth = layoutParams.width;
        int viewFinalHeight = layoutParams.height;


        outSize[0] = viewFinalWidth;
        outSize[1] = viewFinalHeight;

        if (parentLayoutParams == null) {
            // can't compute, parent will be responsible for width and height;
            return;
        }

        if (isMatchParent(viewFinalWidth)) {
            viewFinalWidth = parentLayoutParams.width;
            outSize[0] = viewFinalWidth;
        }

        if (isMatchParent(viewFinalHeight)) {
            viewFinalHeight = parentLayoutParams.height;
            outSize[1] = viewFinalHeight;
        }
    }

    private boolean isExplicitSize(int size) {
        return (size != LayoutParams.MATCH_PARENT && size != LayoutParams.WRAP_CONTENT);
    }

    private boolean isMatchParent(int size) {
        return (size == LayoutParams.MATCH_PARENT);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (simplifiedLayoutActive) {
            int count = getChildCount();// get the number of children
            int[] layoutSize = new int[2];

            computeLayoutSize(layoutSize);

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int cl = 0, ct = 0, cr = 0, cb = 0;

                if (child.getVisibility() != GONE) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();

                    cl = lp.leftMargin + getPaddingLeft();
                    ct = lp.topMargin + getPaddingTop();

                    // An explicit size places the child at its margins plus padding. For example,
                    // a left margin of 10, left padding of 5 and width of 100 gives left 15 and
                    // right 115.
                    cr = cl + lp.width;
                    cb = ct + lp.height;

                    if (isMatchParent(lp.width)) {
                        cl = lp.leftMargin + getPaddingLeft();
                        cr = layoutSize[0] - lp.rightMargin - getPaddingRight();
                    }

                    if (isMatchParent(lp.height)) {
                        ct = lp.topMargin + getPaddingTop();
                        cb = layoutSize[1] - lp.bottomMargin - getPaddingBottom();
                    }

                    if (cr < cl || cb < ct) {
                        Log.v("View", "May be invalid layout parameter in SimpleRelativeLayout");
                    }

                    child.layout(cl, ct, cr, cb);
                }
            }

        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int defaultHeightMeasureSpec) {


        boolean simplifiedLayout = this.canUseSimplifiedLayout();

        int count = getChildCount();// get the number of children

        if (simplifiedLayout) {
            int[] layoutSize = new int[2];
            this.computeLayoutSize(layoutSize);

            for (int i = 0; i < count; i++) {
                View view = this.getChildAt(i);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

                int childDesiredWidth = lp.width;
                int childDesiredHeight = lp.height;

                // A match-parent width of -1 would produce a bad spec here, which is why it is
                // replaced just below.
                int childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(childDesiredWidth, MeasureSpec.EXACTLY);
                int childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(childDesiredHeight, MeasureSpec.EXACTLY);

                if (isMatchParent(lp.width)) {
                    childDesiredWidth = layoutSize[0] - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
                    childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(childDesiredWidth, MeasureSpec.EXACTLY);
                }

                if (isMatchParent(lp.height)) {
                    childDesiredHeight = layoutSize[1] - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin;
                    childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(childDesiredHeight, MeasureSpec.EXACTLY);
                }

                view.measure(childMeasureWidthSpec, childMeasureHeightSpec);

            }
            this.setMeasuredDimension(layoutSize[0], layoutSize[1]);
            // This flag makes onLayout follow the same path measure chose, so the two passes stay
            // consistent.
            simplifiedLayoutActive = true;
        } else {
            super.onMeasure(widthMeasureSpec, defaultHeightMeasureSpec);
            simplifiedLayoutActive = false;
        }

    }

    public void setDisableSimplified(boolean disable){
        simplifiedDisabled = disable;
    }
}
