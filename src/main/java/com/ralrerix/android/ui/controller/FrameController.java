/*
 * Builds the Android view for a frame element: a TouchAbsorbingView, wrapped in a
 * CornerShapeLayout when the element has a drop shadow, and added as a highlight to an element
 * view when the container is ready. The constructor creates these views, and createView,
 * getDisplayView and getControlView pick which one to hand out. applyLayout first calls
 * createBackground, which picks a drawable by the style's element index and writes the unscaled
 * frame size into x and y. It then reads that size back to set width, height and margins on the
 * absorbing view and, with a drop shadow, on the corner layout.
 */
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

public class FrameController extends ElementController {
    /**
     * The innermost view, created in the constructor; applyLayout does nothing while it is null.
     */
    private TouchAbsorbingView absorbingView;
    /**
     * Only created when hasDropShadow() is true at construction, and later code uses it only
     * behind the same check, so that check must give the same answer for the life of the
     * controller.
     */
    private CornerShapeLayout cornerLayout;
    
    FrameController(Commander commander, ReportNode elt, ViewController parent) {
        super(commander, elt, parent);

        DocumentViewerActivity activity = this.viewer.getActivity();

        absorbingView = new TouchAbsorbingView(activity);
        
        // Ends up as the outermost view of the frame: the corner layout with a drop shadow,
        // otherwise the absorbing view.
        Highlightable hl = absorbingView;
        
        if(hasDropShadow()) {
            // Wrap the frame view in a corner layout.
            cornerLayout = new CornerShapeLayout(activity);
            cornerLayout.addView(this.absorbingView);
            hl = cornerLayout;
        }

        // When the container is ready, the element view is created here and the outermost frame
        // view is registered on it as a highlight.
        if(isContainerReady()) {
            elementView = createElementView();
            elementView.addHighlight(hl);
        }
    }

    @Override
    public Highlightable createView() {
        // Priority is element view, then corner layout, then absorbing view; getDisplayView uses
        // the same order.
        if(isContainerReady()) {
            return elementView;
        }

        if(hasDropShadow()) {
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
        // Lays out first so the returned view has its current background, size and margins.
        applyLayout();
        if(isContainerReady()) {
            return elementView;
        }

        if(hasDropShadow()) {
            return cornerLayout;
        }
        
        return absorbingView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyLayout() {
    	if (absorbingView == null)
    		return;

        boolean isContainer = isContainerReady();

        // createBackground also sets x and y (the frame size), so it runs before the frame size is
        // read below.
        absorbingView.setBackgroundDrawable(createBackground());

        // With a drop shadow the absorbing view sits inside the corner layout, so it gets plain
        // RelativeLayout params; otherwise it takes params from createLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (hasDropShadow()
        ? new RelativeLayout.LayoutParams(0, 0)
        : createLayoutParams());

        lp.width = getScaledX();
        lp.height = getScaledY();
        // Inside a ready container the view sits at the origin; otherwise the margins come from
        // getScaledHeight and getScaledWidth.
        lp.topMargin = isContainer ? 0 : getScaledHeight();
        lp.leftMargin = isContainer ? 0 : getScaledWidth();

        if(hasDropShadow()) {
            // Right and bottom padding of dropShadowDepth scaled to the viewer make room for the
            // corner decoration; at scale 2 an offset of 5 gives 10 px.
            cornerLayout.setPadding(0, 0, Math.round(dropShadowDepth * container.getScaleRatio()), Math.round(dropShadowDepth * container.getScaleRatio()));

            // The corner layout takes over the parent placement and wraps its content, so it grows
            // by the padding set above.
            ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) createLayoutParams();

            rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rlp.topMargin = isContainer ? 0 : getScaledHeight();
            rlp.leftMargin = isContainer ? 0 : getScaledWidth();

            cornerLayout.setLayoutParams(rlp);
            cornerLayout.offset = Math.round(dropShadowDepth * container.getScaleRatio());
            // The margins now live on the corner layout, so the inner view is zeroed to keep the
            // offset from being applied twice.
            lp.topMargin = 0;
            lp.leftMargin = 0;
        }
        absorbingView.setLayoutParams(lp);
        // Runs last, after both views have their new layout params.
        super.applyLayout();
    }

    Drawable createBackground() {
        DocumentViewerActivity activity = viewer.getActivity();

        Drawable background = null;
        ElementInfo info = getProperties();
        
        // A zero size with mode 1 becomes -1; for example width 0 and WidthMode 1 give frameWidth
        // -1, which keeps the line length at -1 and is stored in x unchanged.
        int widthMode = (int)info.getLongAttr("WidthMode");
        int heightMode = (int)info.getLongAttr("HeightMode");
        int frameWidth = getScaledX();
        int frameHeight = getScaledY();
        if (frameWidth == 0 && widthMode == 1) frameWidth = -1;
        if (frameHeight == 0 && heightMode == 1) frameHeight = -1;

        switch (model.getStyle().getElementIndex()) {
        case 101://DssRWStylePrimitiveRectangle:
            background = StyleUtils.createBorderDrawableWithFlag(info, activity, true);
            // Apply padding for the border.
            StyleUtils.applyPadding(activity, absorbingView, info, background);
            break;
        case 105://DssRWStylePrimitiveLine:
            int lineOrientation = (int)info.getLongAttr("LineOrientation");
            int lineWeight = (int)info.getLongAttr("LineWeight");
            // A LineWeight of 0 gives a 1 px line; any other weight is converted from dp to px.
            int lineThicknessPix = (lineWeight != 0) ? StyleUtils.dpToPxRounded(lineWeight, activity) : 1;
            // Orientation 0 runs the line along the width; with scaled width 200 and weight 0 this
            // gives frameWidth 200 and frameHeight 1, while other orientations swap the two.
            int lineLength = (lineOrientation == 0) ? ((frameWidth != -1) ? getScaledX() : -1)
                                                    : ((frameHeight != -1) ? getScaledY() : -1);
            int lineStyle = (int)info.getLongAttr("LineStyle");
            int lineColor = StyleUtils.getColorProperty(activity, info, "LineColor");
            frameWidth = (lineOrientation == 0) ? lineLength : lineThicknessPix;
            frameHeight = (lineOrientation == 0) ? lineThicknessPix : lineLength;

            // Create a line drawable from the style.
            DashedLineDrawable dld = new DashedLineDrawable(lineStyle, lineOrientation, lineThicknessPix, frameWidth, frameHeight);
            dld.setColor(lineColor);
            background = dld;
            break;
        case 112: //TouchDownStylePanelStackCurveEdgeBorder:
            background = StyleUtils.createBorderDrawableWithFlag(info, activity, true);

            boolean isTop = ((ReportElement) model.getStyle()).isTop();
            // Sets corners of drawable:
            if (background instanceof GradientDrawable) {
                if (isTop) {
                    ((GradientDrawable)background).setCornerRadii(new float[] {15,15,15,15,0,0,0,0});
                } else {
                    ((GradientDrawable)background).setCornerRadii(new float[] {15,15,15,15,15,15,15,15});
                }
            }
            // Set the corner attributes of the corner layout
            if (hasDropShadow()) {
                // Keeps the corner layout's radius the same as the drawable's 15, and marks a
                // rounded bottom for top elements.
                cornerLayout.cornerRadius = 15;
                if (isTop)
                    cornerLayout.roundedBottom = true;
            }
            break;
        }
        // Store the frame size unscaled; negative sizes are kept as they are.
        x = frameWidth >= 0 ? frameWidth / container.getScaleRatio() : frameWidth;
        y = frameHeight >= 0 ? frameHeight / container.getScaleRatio() : frameHeight;
        return background;
    }

    @Override
    public Highlightable getControlView() {
        // Always the absorbing view, even when it is wrapped by the corner layout or an element
        // view.
        return absorbingView;
    }
}
