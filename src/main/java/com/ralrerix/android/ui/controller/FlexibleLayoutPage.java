/*
 * Controls one report section page whose style can turn on a flexible layout, where children are
 * packed into rows and the page height follows its content. The static helpers work on any
 * GroupController. layoutChildren stacks children top to bottom and uses layoutRow to place runs
 * of marked children side by side. applyHeight and getHeightOf store and read a height on pages
 * and cached panels, with -1 meaning none. pause builds the SectionViewer, wrapped in a
 * FlexContentWrapper when the style is flagged, and createView returns it, so pause has to run
 * first. applyLayout fits the frame to a marked parent, then reattaches the view, which resizes
 * and centers it.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import app.core.ElementInfo;
import app.core.ElementWithFlags;
import app.core.ReportNode;
import app.data.StyleUtils;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import app.task2.ParentKeyManipulation;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.BaseContainer;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.SectionViewer;

import java.util.HashMap;
import java.util.List;

public class FlexibleLayoutPage extends BaseViewerController {
    /**
     * Created in pause only for flagged pages, and it carries the background color. It stays null
     * otherwise, so applyBackground is reached only after it exists.
     */
    FlexContentWrapper wrapper;
    boolean flexEnabled = false;
    SectionViewer sectionViewer;
    /**
     * -1 means no height has been applied, which getHeightOf reports as unknown.
     */
    float pageHeight = -1;
    /**
     * Transparent means no background; a color set before pause is applied once the wrapper is
     * built.
     */
    private int backgroundColor = Color.TRANSPARENT;

    FlexibleLayoutPage(Commander commander, ReportNode node) {
        super(commander, node);

        ElementWithFlags style = (ElementWithFlags) getElement().getStyle();
        int elementIndex = style.getElementIndex();

        // The style's flagged bit enables flexible behavior, while isFlexibleMarked reads the
        // separate marked bit for layout.
        flexEnabled = style.isFlagged();
        if (flexEnabled) {
            // A flexible page registers itself on the shared layout state as its left or right
            // page according to its element index.
            if (elementIndex == 6) {
                getState().leftPage = this;
            } else if (elementIndex == 7) {
                getState().rightPage = this;
            }
        }
    }

    /**
     * Sets the controller's frame height to the parent's stored height, keeping the top. Example:
     * frame top 10 and bottom 60 with a parent height of 80 becomes top 10 and bottom 90, and the
     * controller's own height is set to 80.
     */
    public static void fitFrameToParent(GroupController controller) {
        RectF currentFrame = controller.getFrame();

        GroupController parent = controller.getParentGroup();

        // Without a parent there is no height to match, so an existing frame is set again
        // unchanged.
        if (parent == null || currentFrame == null) {
            if (currentFrame != null) {
                controller.setFrame(currentFrame);
            }
            return;
        }

        float height = getHeightOf(parent);

        RectF newFrame = new RectF(currentFrame);

        // A parent of an unsupported type, or a page whose height was never set, yields -1 and
        // leaves the height alone.
        if (-1 != height && (currentFrame.height() != height)) {

            newFrame.bottom = currentFrame.top + height;

            applyHeight(controller, newFrame.height());
        }
        controller.setFrame(newFrame);

    }

    private void applyBackground() {
        if (!flexEnabled || backgroundColor == Color.TRANSPARENT) {
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        wrapper.setBackgroundDrawable(drawable);
    }

    /**
     * Pages report their stored height and cached panels their zoom scale, which serves as their
     * height here; anything else, including null, gives -1.
     */
    public static float getHeightOf(GroupController controller) {
        if (controller != null) {

            if (controller instanceof FlexibleLayoutPage) {
                FlexibleLayoutPage page = (FlexibleLayoutPage) controller;
                return page.getHeight();
            }

            if (controller instanceof CachedPanelController) {
                CachedPanelController c = (CachedPanelController) controller;
                return c.getZoomScale();
            }
        }
        return -1;
    }

    public static boolean isFlexibleMarked(ViewController viewController) {
        if (viewController == null || !(viewController instanceof FlexibleLayoutPage)) {
            return false;
        }
        FlexibleLayoutPage page = (FlexibleLayoutPage) viewController;

        ElementWithFlags style = (ElementWithFlags) page.getElement().getStyle();

        return style.isMarked();
    }

    /**
     * Places children from startIndex left to right at y = top. Example: attached children of
     * width 100 and 50 and height 30 and 40 get x ranges 0–100 and 100–150, giving width 150 and
     * height 40.
     */
    private static RowMetrics layoutRow(GroupController controller, int startIndex, boolean lookForFlexible, float top) {
        float maxHeight = 0;
        float width = 0;

        // set to the index of each laid-out child
        int end = startIndex - 1;

        List<ViewController> list = controller.getAllChildren();
        // With lookForFlexible false the row ends at the first child that is not marked; frameless
        // or detached children are skipped without ending it.
        for (int i = startIndex; i < list.size(); i++) {

            ViewController v = list.get(i);
            RectF frame = v.getFrame();
            boolean isFlexible = isFlexibleMarked(v);
            if (lookForFlexible || isFlexible) {
                if (frame == null || !v.isAttached()) {
                    continue;
                }
                float h = frame.height();
                float w = frame.width();

                frame.left = width;
                frame.right = width + w;
                frame.top = top;
                frame.bottom = top + h;

                width += w;


                maxHeight = Math.max(maxHeight, h);
                v.setBoundsFrom(frame);
                // Stays startIndex − 1 when no child was laid out, so the caller resumes right
                // after startIndex.
                end = i;
            } else {
                break;
            }
        }
        // Stores the row height on the group itself. Each row call overwrites it, so after the
        // vertical pass the group holds the last row's height.
        applyHeight(controller, maxHeight);
        RowMetrics m = new RowMetrics();

        m.width = width;
        m.height = maxHeight;
        m.start = startIndex;
        m.end = end;
        return m;
    }

    public static void layoutChildren(GroupController controller) {

        List<ViewController> list = controller.getAllChildren();

        boolean flexible = isFlexibleMarked(controller);

        float heightSoFar = 0;
        float maxWidth = 0;

        RowMetrics metrics;

        // A marked group lays out all its attached children in one row.
        if (flexible) {
            metrics = layoutRow(controller, 0, true, 0);
            maxWidth = metrics.width;
            heightSoFar = metrics.height;
        } else {
            for (int i = 0; i < list.size(); i++) {

                ViewController v = list.get(i);
                RectF frame = v.getFrame();
                boolean isFlexible = isFlexibleMarked(v);

                if (frame == null || !v.isAttached()) {
                    continue;
                }

                // A marked child begins a horizontal row of consecutive marked children at the
                // current height.
                if (isFlexible) {
                    metrics = layoutRow(controller, i, flexible, heightSoFar);
                    heightSoFar += metrics.height;
                    maxWidth = Math.max(maxWidth, metrics.width);
                    // Jumps to the row's last child so the loop increment continues after the row.
                    // Skipped children after the row's last laid-out child are skipped again here.
                    i = metrics.end;
                } else {
                    float h = frame.height();

                    // Unmarked children keep their x range and are stacked below what is already
                    // placed.
                    frame.top = heightSoFar;
                    frame.bottom = heightSoFar + h;

                    v.setBoundsFrom(frame);
                    heightSoFar += h;

                    maxWidth = Math.max(maxWidth, frame.right);
                }


            }

        }

        // The group's bounds become the union extent from the origin: widest row or right edge by
        // total stacked height.
        RectF newFrame = new RectF(0, 0, maxWidth, heightSoFar);

        controller.setBoundsFrom(newFrame);
    }

    /**
     * Counterpart of getHeightOf: controllers of other types are ignored.
     */
    public static void applyHeight(GroupController controller, float height) {
        if (controller != null) {
            if (controller instanceof FlexibleLayoutPage) {
                FlexibleLayoutPage page = (FlexibleLayoutPage) controller;
                page.setHeight(height);
            } else if (controller instanceof CachedPanelController) {
                CachedPanelController c = (CachedPanelController) controller;
                c.setZoomScale(height);
            }
        }
    }

    private void updateLayoutParams() {
        if (sectionViewer == null) {
            return;
        }

        // Sizes the viewer in scaled pixels from the page frame, with no offset by default.
        RectF scaledRectForFloatingView = StyleUtils.toScaledPxRect(new RectF(getFrame()), this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(scaledRectForFloatingView.width()), Math.round(scaledRectForFloatingView.height()));
        params.topMargin = 0;
        params.leftMargin = 0;


        int screenWidth = DeviceUtils.getScreenWidth(getActivity());

        DocumentLayoutController dc = getState();
        // In fit-page zoom, a narrower page is centered. For example, a 1080 px screen and an 800
        // px page give a left margin of 140.
        if (dc != null && dc.isFitPageZoom() && Math.round(scaledRectForFloatingView.width()) < screenWidth) {
            params.leftMargin = (screenWidth - Math.round(scaledRectForFloatingView.width())) / 2;
        }

        sectionViewer.setLayoutParams(params);
    }

    public boolean isFlexible() {
        return flexEnabled;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // Before pause builds the wrapper, the color is only stored and applied later in pause.
        if (flexEnabled && wrapper != null) {
            applyBackground();
        }
    }

    public float getHeight() {
        return pageHeight;
    }

    public void setHeight(float height) {
        pageHeight = height;
    }

    @Override
    public void reattachView() {
        super.reattachView();
        // Layout params are refreshed only for flexible pages that are attached, after the base
        // class reattaches the view.
        if (flexEnabled && isAttached()) {
            updateLayoutParams();
        }
    }

    @Override
    public boolean fitsIn(RectF parent) {
        boolean fitsIn = true;
        // Flexible pages always fit, and focusability follows the result.
        if (!flexEnabled) {
            fitsIn = super.fitsIn(parent);
        }
        setFocusable(fitsIn);
        return fitsIn;
    }

    @Override
    public void restoreState(HashMap<String, Object> params) {
        if (params != null) {
            ParentKeyManipulation parent = Manipulation.fromOptions(params, ParentKeyManipulation.class);
            String parentedKey = (parent == null) ? null : parent.getParentKey();

            ViewController.ControllerVisitor handleEventCB = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");

            // When the options name this page's key as parent, the floating controller renders
            // this section and runs the callback; otherwise the callback is applied to this page
            // directly.
            if (parentedKey != null && parentedKey.equals(getElement().getKey())) {
                getState().getFloatingController().renderSectionWithCallback(this, handleEventCB);
            } else {
                if (handleEventCB != null) {
                    handleEventCB.applyAll(FlexibleLayoutPage.this);
                }
            }
        }
    }

    @Override
    public HighlightContainer createView(ViewController parent) {
        // Returns the viewer built in pause, and null before pause has run.
        return sectionViewer;
    }

    @Override
    public void pause() {
        sectionViewer = new SectionViewer(getCommander().getActivity(), this);

        DocumentViewerActivity activity = getCommander().getActivity();

        ElementWithFlags style = (ElementWithFlags) getElement().getStyle();
        boolean isFlexible = style.isFlagged();

        ElementInfo elementInfo = style.getElementParent();
        if (elementInfo != null) {
            Drawable background = StyleUtils.create3DBorderDrawable(elementInfo, activity);
            sectionViewer.setBackgroundDrawable(background);
        }

        Highlightable view = null;
        // Flagged pages put the viewer inside a wrapper, and the wrapper becomes the page's view
        // and highlight target.
        if (isFlexible) {
            wrapper = new FlexContentWrapper(getCommander().getActivity());

            wrapper.addView(sectionViewer);

            updateLayoutParams();

            view = wrapper;

            if (backgroundColor != Color.TRANSPARENT) {
                applyBackground();
            }
        } else {
            view = sectionViewer;
        }
        setView(view);
        getWidget().addHighlight(view);

        updateElevation();
    }

    @Override
    public void applyLayout() {
        boolean thisIsFlexible = isFlexibleMarked(this);

        GroupController parent = getParentGroup();

        boolean parentIsFlexible = isFlexibleMarked(parent);

        // The frame follows the parent's height only when this page or its parent is marked;
        // otherwise the standard layout is restored.
        if (thisIsFlexible || parentIsFlexible) {
            fitFrameToParent(this);
        } else {
            resetLayout();
        }
        reattachView();
    }

    @Override
    public void hide() {
        // Hiding triggers the child layout pass for this page.
        layoutChildren(this);
    }

    /**
     * Container for a flexible page's SectionViewer, holding its layout params and background.
     */
    public class FlexContentWrapper extends BaseContainer implements HighlightContainer{

        public FlexContentWrapper(Context context) {
            super(context);
        }

        @Override
        public void addHighlight(Highlightable v) {

        }

        @Override
        public void clearHighlight() {

        }
    }

    /**
     * Result of one layoutRow call: total width, tallest child, and the first and last child
     * indices, both inclusive; end is start − 1 for an empty row.
     */
    static class RowMetrics {
        float width = 0;
        float height = 0;

        int start = 0;
        int end = 0;
    }

}
