/*
 * A horizontal LinearLayout with one single-line title TextView that is cut off with an ellipsis
 * at the end. Text and gravity go straight to that view. loadTitle hands font styling to
 * StyleUtils using the TitleBuilder's own controller, and the TitleBuilder can be replaced after
 * construction.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ElementInfo;
import app.data.StyleUtils;

import com.ralrerix.android.ui.controller.TitleBuilder;

public class TitleBarViewer extends LinearLayout implements Highlightable {
    TitleBuilder controller;
    private TextView titleView;

    public TitleBarViewer(Context context, TitleBuilder controller) {
        super(context);
        this.controller = controller;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.titleView = new TextView(context);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setSingleLine();
        // A zero width with weight 1 makes the title take all the spare width, so long text is
        // ellipsized at the layout's edge instead of pushing it wider.
        LayoutParams prmTitleView = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        prmTitleView.weight = (float) 1.0;
        addView(this.titleView, prmTitleView);
        this.setContentDescription("TitleBarViewer");
    }

    public void loadTitle(ElementInfo title) {
        // controller must be non-null here, because its getController result is passed to
        // StyleUtils along with the title element and the text view.
        StyleUtils.applyFont(controller.getController(), title, this.titleView, 0);
    }

    public TitleBuilder getTitleBarViewerController() {
        return this.controller;
    }

    @Override
    public void clearHighlight() {
        // no highlight
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleBarViewerController(TitleBuilder controller) {
        this.controller = controller;
    }

    public void setTitleGravity(int gravity) {
        this.titleView.setGravity(gravity);
    }
}
