package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.ReportNode;
import app.data.StyleUtils;
import app.report.ReportElement;
import app.routing.DashedLineDrawable;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.CornerShapeLayout;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.TouchAbsorbingView;

/**
 * Frame element that shows a TouchAbsorbingView, optionally wrapped in a CornerShapeLayout and
 * then in a container; the outermost existing wrapper is the view handed out.
 */
public class FrameController extends ElementController {
    private TouchAbsorbingView absorbingView;
    private CornerShapeLayout cornerLayout;
    
    FrameController(Commander commander, ReportNode elt, ViewController parent) {
        super(commander, elt, parent);

        DocumentViewerActivity activity = this.commander.getActivity();

        absorbingView = new TouchAbsorbingView(activity);
        
        Highlightable hl = absorbingView;
        
        // The corner layout, when used, sits between the absorbing view and any container, so the
        // container holds the corner layout rather than the bare view.
        if(useCornerLayout()) {
            // Wrap the frame view in a corner layout.
            cornerLayout = new CornerShapeLayout(activity);
            cornerLayout.addView(this.absorbingView);
            hl = cornerLayout;
        }

        if(needsContainer()) {
            container = createContainer();
            container.setView(hl);
        }
    }

    @Override
    public Highlightable createView() {
        // Same precedence as getDisplayView: container, then corner layout, then the absorbing
        // view.
        if(needsContainer()) {
            return container;
        }

        if(useCornerLayout()) {
            return cornerLayout;
        }

        return absorbingView;
    }

    @Override
    public void refreshLayout() {
        // Run the normal layout first, then apply the frame's own layout.
        super.refreshLayout();
        applyLayout();
    }

    @Override
    public Highlightable getDisplayView() {
        // Layout is applied before returning, so the returned view already carries current size,
        // margins and background.
        applyLayout();
        if(needsContainer()) {
            return container;
        }

        if(useCornerLayout()) {
            return cornerLayout;
        }
        
        return absorbingView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyLayout() {
    	// Guards calls made during super construction, before absorbingView is assigned.
    	if (absorbingView == null)
    		return;

        boolean isContainer = isContainer();

        // createBackground also sets viewWidth and viewHeight, so it runs before the frame size is
        // read below.
        absorbingView.setBackgroundDrawable(createBackground());

        // With a corner layout the absorbing view is a child of a RelativeLayout and needs fresh
        // RelativeLayout params; otherwise it uses the element's own params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (useCornerLayout()
        ? new RelativeLayout.LayoutParams(0, 0)
        : getLayoutParams());

        lp.width = getFrameWidth();
        lp.height = getFrameHeight();
        // Inside a container the frame sits at the container origin, so the offsets are dropped.
        lp.topMargin = isContainer ? 0 : getFrameTop();
        lp.leftMargin = isContainer ? 0 : getFrameLeft();

        if(useCornerLayout()) {
            // Right and bottom padding of cornerOffset scaled to the viewer make room for the
            // corner decoration; at scale 2 an offset of 5 gives 10 px.
            cornerLayout.setPadding(0, 0, Math.round(cornerOffset * viewer.getScaleRatio()), Math.round(cornerOffset * viewer.getScaleRatio()));

            ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) getLayoutParams();

            rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rlp.topMargin = isContainer ? 0 : getFrameTop();
            rlp.leftMargin = isContainer ? 0 : getFrameLeft();

            cornerLayout.setLayoutParams(rlp);
            cornerLayout.offset = Math.round(cornerOffset * viewer.getScaleRatio());
            // The position now lives on the corner layout, so the inner view is placed at its
            // top-left.
            lp.topMargin = 0;
            lp.leftMargin = 0;
        }
        absorbingView.setLayoutParams(lp);
        super.applyLayout();
    }

    Drawable createBackground() {
        DocumentViewerActivity activity = commander.getActivity();

        Drawable background = null;
        ElementInfo info = (ElementInfo)getElementInfo();
        
        int widthMode = (int)info.getNumericValue("WidthMode");
        int heightMode = (int)info.getNumericValue("HeightMode");
        int frameWidth = getFrameWidth();
        int frameHeight = getFrameHeight();
        // A zero width in WidthMode 1 becomes -1, which keeps that size out of the line length and
        // out of scaling below.
        if (frameWidth == 0 && widthMode == 1) frameWidth = -1;
        if (frameHeight == 0 && heightMode == 1) frameHeight = -1;

        switch (node.getStyle().getPrimitiveType()) {
        case 101://DssRWStylePrimitiveRectangle:
            background = StyleUtils.createBorderDrawableWithFlag(info, activity, true);
            // Apply padding for the border.
            StyleUtils.applyPadding(activity, absorbingView, info, background);
            break;
        case 105://DssRWStylePrimitiveLine:
            int lineOrientation = (int)info.getNumericValue("LineOrientation");
            int lineWeight = (int)info.getNumericValue("LineWeight");
            // A LineWeight of 0 still draws a 1 px line.
            int lineThicknessPix = (lineWeight != 0) ? StyleUtils.dpToPxRounded(lineWeight, activity) : 1;
            int lineLength = (lineOrientation == 0) ? ((frameWidth != -1) ? getFrameWidth() : -1)
                                                    : ((frameHeight != -1) ? getFrameHeight() : -1);
            int lineStyle = (int)info.getNumericValue("LineStyle");
            int lineColor = StyleUtils.getColorProperty(activity, info, "LineColor");
            // A horizontal line (orientation 0) spans the width and is lineThicknessPix tall; any
            // other orientation swaps the two.
            frameWidth = (lineOrientation == 0) ? lineLength : lineThicknessPix;
            frameHeight = (lineOrientation == 0) ? lineThicknessPix : lineLength;

            // Create a line drawable from the style.
            DashedLineDrawable dld = new DashedLineDrawable(lineStyle, lineOrientation, lineThicknessPix, frameWidth, frameHeight);
            dld.setColor(lineColor);
            background = dld;
            break;
        case 112: //TouchDownStylePanelStackCurveEdgeBorder:
            background = StyleUtils.createBorderDrawableWithFlag(info, activity, true);

            boolean isTop = ((ReportElement) node.getStyle()).isTop();
            // Sets corners of drawable:
            if (background instanceof GradientDrawable) {
                if (isTop) {
                    ((GradientDrawable)background).setCornerRadii(new float[] {15,15,15,15,0,0,0,0});
                } else {
                    ((GradientDrawable)background).setCornerRadii(new float[] {15,15,15,15,15,15,15,15});
                }
            }
            // Set the corner attributes of the corner layout
            if (useCornerLayout()) {
                cornerLayout.cornerRadius = 15;
                // A top panel leaves its bottom corners square on the drawable, so the corner
                // layout draws the rounded bottom.
                if (isTop)
                    cornerLayout.roundedBottom = true;
            }
            break;
        }
        // Store the frame size unscaled; negative sizes are kept as they are.
        viewWidth = frameWidth >= 0 ? frameWidth / viewer.getScaleRatio() : frameWidth;
        viewHeight = frameHeight >= 0 ? frameHeight / viewer.getScaleRatio() : frameHeight;
        return background;
    }

    @Override
    public Highlightable getControlView() {
        return absorbingView;
    }
}
