/*
 * Places a page's child view controllers according to a layout XML held in the page model.
 * refreshLayout parses that XML once into a tree of LayoutNode sections ("b" elements) and keyed
 * items ("c" elements), then layoutChildren splits this panel's bounds down the tree. Fixed
 * children take their size directly and the others take percentages of what remains, and the
 * direction of the split alternates at each level. Leaf keys are matched to child controllers
 * through findChildByKey, and those controllers receive the computed rectangles. The remaining
 * methods size the panel itself from its container, padding and border in hide and applyLayout,
 * and handle info window relations and panel cache bookkeeping.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.InfoWindowNode;
import app.core.NodeProperties;
import app.core.ReportNode;
import app.core.TitledNode;
import app.data.StyleUtils;
import app.logging.AppLog;
import app.routing.BorderDrawable;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.PanelViewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SectionLayoutController extends BaseViewerController {
    /**
     * Gates selectInParent: nothing is removed from the parent layout unless this is true.
     */
    boolean boundsLocked = false;

    /** Page object that contains this view. */
    TitledNode pageModel;

    /** Position index of page in document. */
    private int pageIndex;

    /** Layout XML already parsed? */
    boolean xmlParsed = false;

    /** Root layout. */
    LayoutNode rootLayout;

    /**
     * Taken from the activity's document orientation in the constructor and again after each
     * runAfterLayout.
     */
    private NodeProperties.PageOrientation layoutInfo;

    /** One section of a page layout. */
    public class LayoutNode {
        /** Does the section have fixed width or height? */
        public boolean fixed;
        /** Width or height, depending on orientation; default is zero. */
        public float size;
        /** Horizontal or vertical? True means horizontal. */
        public boolean horizontal;
        /** Child nodes. May be null. */
        public ArrayList<LayoutNode> children;
        /** Item key (null for parent nodes). */
        public String key;

        /**
         * A fixed node's size is a length used directly; any other node's size is a percentage of
         * the space left after its fixed siblings. Child nodes get 1 when the "l" attribute is
         * absent.
         */
        public LayoutNode() {
            fixed = false;
            size = 0;
        }
    }

    SectionLayoutController(Commander commander, ReportNode node) {
        super(commander, node);
        // The node's style is cast to TitledNode; it supplies the layout XML read through
        // getModelKey.
        pageModel = (TitledNode) node.getStyle();
        if (commander != null && commander.getActivity() != null) {
            setLayoutInfo(commander.getActivity().getDocumentOrientation());
        }
    }

    @Override
    public float getDefaultElevation() {
        return 0;
    }

    /**
     * Parse the layout xml stored in this page's style.
     */
    private void parseLayoutXml(String xml) {
        // With no XML, rootLayout stays null and layoutChildren returns at once, so no child
        // bounds are set.
        if (xml == null) {
            return;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            int event = parser.getEventType();
            // Root orientation starts true and becomes false for d="h". Example: a root with d="h"
            // gets horizontal false, so layoutChildren divides its width and places children left
            // to right.
            boolean horizontal = true;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (elementName.equals("b")) {
                        String direction = parser.getAttributeValue(null, "d");
                        if (direction != null && direction.equals("h")) {
                            horizontal = false;
                        }
                        // Moving past the start tag makes the recursive call begin at the first
                        // content event, and that event's depth becomes the level the call
                        // compares against.
                        parser.next();
                        rootLayout = new LayoutNode();
                        rootLayout.horizontal = horizontal;
                        parseLayoutChildren(parser, rootLayout, parser.getDepth(), horizontal);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only logged; rootLayout keeps whatever part of the tree was built,
            // or stays null.
            AppLog.ignore(e);
        } catch (IOException e) {
            AppLog.ignore(e);
        }
    }

    /** Sum the sizes of all child fixed-size nodes. */
    private float sumFixedSizes(ArrayList<LayoutNode> children) {
        // Null children sum to zero; only fixed nodes count, because percentage nodes share
        // whatever this sum leaves.
        float sum = 0;
        for (int i = 0; children != null && i < children.size(); ++i) {
            LayoutNode node = children.get(i);
            if (node.fixed) {
                sum += node.size;
            }
        }
        return sum;
    }

    /** Parse a node's relative size attribute. */
    private float parseSizeAttribute(XmlPullParser parser) {
        // A missing parser or attribute leaves the size at 1.
        float size = 1;
        if (parser != null) {
            String value = parser.getAttributeValue(null, "l");
            if (value != null) {
                size = Float.parseFloat(value);
            }
        }
        return size;
    }

    /** Parse a node's [fixed] attribute. */
    private boolean parseFixedAttribute(XmlPullParser parser) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // makes the node non-fixed.
        boolean result = false;
        if (parser != null) {
            String value = parser.getAttributeValue(null, "f");
            if (value != null) {
                result = Boolean.parseBoolean(value);
            }
        }
        return result;
    }

    /**
     * Parse one layout node. This is slightly tricky because the resulting tree is actually turned
     * 90 degrees from the xml. That is, the node sections generated here progress vertically and
     * the children of these sections progress horizontally.
     */
    private void parseLayoutChildren(XmlPullParser parser, LayoutNode parent, int level,
                                     boolean horizontal) throws XmlPullParserException, IOException {
        if (parser == null || parent == null) {
            return;
        }
        int event = parser.getEventType();
        // subLevel rises on each "c" start and falls on every end tag; the loop ends at a "b" end
        // tag once subLevel is back at or below level. Trace for <b><c/><c/></b>: each c goes to
        // level+1 and back to level, then the closing b drops it to level-1 and breaks.
        int subLevel = level;
        ArrayList<LayoutNode> children = new ArrayList<LayoutNode>();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                if (elementName.equals("b")) {
                    // represents another parent
                    LayoutNode child = new LayoutNode();
                    // Each nested section flips orientation relative to its parent, so splits
                    // alternate between height and width.
                    child.horizontal = !horizontal;
                    child.size = parseSizeAttribute(parser);
                    child.fixed = parseFixedAttribute(parser);
                    children.add(child);
                    parser.next();
                    // The recursive call consumes the child's content up to and including its
                    // closing "b", so this loop resumes after it.
                    parseLayoutChildren(parser, child, parser.getDepth(), child.horizontal);
                } else if (elementName.equals("c")) {
                    // represents an item node
                    ++subLevel;
                    // Item nodes get no orientation or children, which makes them leaves for
                    // layoutChildren.
                    LayoutNode child = new LayoutNode();
                    child.size = parseSizeAttribute(parser);
                    child.key = parser.getAttributeValue(null, "k");
                    child.fixed = parseFixedAttribute(parser);
                    children.add(child);
                }
            } else if (event == XmlPullParser.END_TAG) {
                --subLevel;
                if (subLevel <= level) {
                    String elementName = parser.getName();
                    if (elementName.equals("b")) {
                        break;
                    }
                }
            }
            event = parser.next();
        }
        // Assigned even when empty; layoutChildren treats an empty list as a leaf.
        parent.children = children;
    }

    /** Recursive worker to layout all children of a section. */
    private void layoutChildren(LayoutNode section, RectF rect) {
        if (section == null || rect == null) {
            return;
        }
        ArrayList<LayoutNode> children = section.children;
        // A horizontal section stacks children top to bottom and splits the height; otherwise it
        // places them left to right and splits the width. Fixed sizes are reserved first, and the
        // remainder, clamped at zero, is shared by percentage. Example: height 500 with children
        // fixed 100, 50 and 50 leaves 400, giving heights 100, 200 and 200 at tops 0, 100 and 300.
        float totalWidth = rect.width();
        float totalHeight = rect.height();
        float accumulateSize = 0;
        if (section.horizontal) {
            // we reserve the fixed sections explicitly (before allocated)
            totalHeight = Math.max(0, rect.height() - sumFixedSizes(children));
        } else {
            totalWidth = Math.max(0, rect.width() - sumFixedSizes(children));
        }

        for (int i = 0; children != null && i < children.size(); ++i) {
            LayoutNode child = children.get(i);
            float size;
            RectF newBounds;
            if (section.horizontal) {
                if (child.fixed) {
                    // A fixed child is cut to the length left in the full rectangle after the
                    // children already placed.
                    size = Math.min(child.size, rect.height() - accumulateSize);
                } else {
                    size = totalHeight * child.size / 100;
                }
                newBounds = new RectF(rect.left, rect.top + accumulateSize, rect.right,
                        rect.top + accumulateSize + size);
            } else {
                if (child.fixed) {
                    size = Math.min(child.size, rect.width() - accumulateSize);
                } else {
                    size = totalWidth * child.size / 100;
                }
                newBounds = new RectF(rect.left + accumulateSize, rect.top,
                        rect.left + accumulateSize + size, rect.bottom);
            }
            accumulateSize += size;
            ArrayList<LayoutNode> next = child.children;
            // A leaf looks up its controller by key; with a null key or no match, that rectangle
            // goes unused.
            if (next == null || next.size() <= 0) {
                ViewController viewer = findChildByKey(child.key);
                if (viewer != null) {
                    // A SectionPageController holds several items, so it gets the rectangle per
                    // item key instead of as its own content bounds.
                    if (viewer instanceof SectionPageController) {
                        ((SectionPageController) viewer).setItemBounds(child.key, newBounds);
                    } else {
                        viewer.setContentBounds(newBounds);
                    }
                    // The viewer's bounds use the same rectangle with its top moved down by the
                    // viewer's getZoomRatio value.
                    viewer.setBoundsFrom(new RectF(newBounds.left,
                            newBounds.top + viewer.getZoomRatio(), newBounds.right,
                            newBounds.bottom));
                }
            } else {
                // Child sections are laid out inside the rectangle just computed for them.
                layoutChildren(child, newBounds);
            }
        }
    }

    @Override
    public void runAfterLayout(Runnable task, boolean sync) {
        // The superclass always gets sync false; when sync is true the task is also run here,
        // after layoutInfo is refreshed from the activity.
        super.runAfterLayout(task, false);

        // set PageOrientation of document according to the new layout
        if (getCommander() != null && getCommander().getActivity() != null) {
            NodeProperties.PageOrientation layoutInfo = getCommander().getActivity()
                    .getDocumentOrientation();
            setLayoutInfo(layoutInfo);
        }

        if (sync && task != null) {
            task.run();
        }
    }

    /**
     * Removes this item from the revealed selection unless the parent info window refers to it.
     */
    public void selectInParent() {
        // Each missing link returns early, in this order: locked bounds, state, root controller,
        // active layout, then this element.
        if (!isBoundsLocked()) {
            return;
        }
        DocumentLayoutController layout = getState();
        if (layout == null) {
            return;
        }
        CachedPanelController parent;
        if (layout.getRootController() == null) {
            parent = null;
        } else {
            parent = layout.getRootController().getActiveLayout();
        }
        if (parent == null) {
            return;
        }
        ReportNode myModel = getElement();
        if (myModel == null) {
            return;
        }
        String myKey = myModel.getKey();
        ReportNode parentModel = myModel.getParent();
        // Removal happens only under an info window parent whose text differs from this key;
        // TextUtils.equals treats two nulls as equal, so a null text with a null key keeps the
        // item.
        if (parentModel != null && parentModel instanceof InfoWindowNode) {
            String infoWindowText = ((InfoWindowNode) parentModel).getInfoText();
            if (!TextUtils.equals(infoWindowText, myKey)) {
                parent.removeChild(myKey, myModel.getIndex(), true, false);
            }
        }
    }

    /**
     * Given itemKey, see if it is a child of this parent.
     *
     * @param itemKey Identifying key to match.
     * @return ViewController if found; null otherwise.
     */
    public ViewController findChildByKey(String itemKey) {
        if (itemKey == null) {
            return null;
        }
        List<ViewController> controllers = getAllChildren();
        // The first match in getAllChildren order wins; page controllers match by any item they
        // hold, and other controllers by their element's key.
        for (int i = 0; controllers != null && i < controllers.size(); ++i) {
            ViewController child = controllers.get(i);
            if (child instanceof SectionPageController) {
                if (((SectionPageController) child).findItemByKey(itemKey) != null) {
                    return child;
                }
            } else {
                ReportNode childModel = child.getElement();
                String key = childModel.getKey();
                if (key != null && key.equals(itemKey)) {
                    return child;
                }
            }
        }
        return null;
    }

    public NodeProperties.PageOrientation getLayoutInfo() {
        return layoutInfo;
    }

    public void setLayoutInfo(NodeProperties.PageOrientation layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    public RectF computeContentBounds() {
        // Measured from the origin: the result reaches the largest right and bottom edges among
        // children and ignores children with null bounds. With no children it is an empty rect at
        // 0,0.
        float totalWidth = 0;
        float totalHeight = 0;
        for (ViewController child : getAllChildren()) {
            RectF childBounds = child.getBounds();
            if (childBounds != null) {
                totalWidth = Math.max(totalWidth, childBounds.right);
                totalHeight = Math.max(totalHeight, childBounds.bottom);
            }
        }
        return new RectF(0, 0, totalWidth, totalHeight);
    }

    /**
     * Return InfoWindowViewer controller of this page, if any.
     */
    public InfoWindowViewerController getInfoWindowController() {
        PanelStackViewerController parent = getDocumentController();
        // The info window is looked up in the layout state only for an embedded stack; the stack
        // is dereferenced directly here.
        if (parent.isEmbedded()) {
            DocumentLayoutController container = parent.getState();
            if (container != null) {
                return container.findInfoWindowFor(parent);
            }
        }
        return null;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getModelKey() {
        // Returns the page's layout XML, which refreshLayout passes to parseLayoutXml; the result
        // is null without a page model.
        TitledNode model = getPageModel();
        return model != null ? model.getLayoutXml() : null;
    }

    public RectF computePadding() {
        RectF padding = new RectF();

        // Zero on every side without panel padding. Otherwise each side is the style padding plus
        // the matching border width, divided by the scale ratio and converted to dp. Example:
        // LeftPadding 8 with border width 2 and scale ratio 2 gives 5 px before conversion.
        if (!getDocumentController().hasPanelPadding()) {
            padding.left = 0;
            padding.right = 0;
            padding.top = 0;
            padding.bottom = 0;
        } else {
            // get the grandparent for its padding.
            PanelStackViewerController docVC = getDocumentController();
            DocumentViewerActivity activity = getCommander().getActivity();

            Drawable border = StyleUtils.create3DBorderDrawable(docVC.getCurrentPanel().getStyle().getElementParent(), activity);

            // Only a BorderDrawable contributes border widths; any other drawable adds zero.
            BorderDrawable additionalBorder = (border instanceof BorderDrawable ? (BorderDrawable) border : null);

            ElementInfo docView = docVC.getCurrentPanel().getStyle().getElementParent();

            float left = StyleUtils.getDimensionProperty(activity, docView, "LeftPadding")
                    + (additionalBorder != null ? additionalBorder.getLeftWidth() : 0);
            float right = StyleUtils.getDimensionProperty(activity, docView, "RightPadding")
                    + (additionalBorder != null ? additionalBorder.getRightWidth() : 0);
            float top = StyleUtils.getDimensionProperty(activity, docView, "TopPadding")
                    + (additionalBorder != null ? additionalBorder.getTopWidth() : 0);
            float bottom = StyleUtils.getDimensionProperty(activity, docView, "BottomPadding")
                    + (additionalBorder != null ? additionalBorder.getBottomWidth() : 0);

            left /= getScaleRatio();
            right /= getScaleRatio();
            top /= getScaleRatio();
            bottom /= getScaleRatio();

            left = StyleUtils.pxToDp(left, activity);
            right = StyleUtils.pxToDp(right, activity);
            top = StyleUtils.pxToDp(top, activity);
            bottom = StyleUtils.pxToDp(bottom, activity);

            padding.left = left;
            padding.right = right;
            padding.top = top;
            padding.bottom = bottom;
        }
        return padding;
    }

    public TitledNode getPageModel() {
        return pageModel;
    }

    /** 10-bit usage history kept for the panel cache, newest use in bit 0. */
    private int usageBits = 0;

    /** Set while the panel sits in the panel cache. */
    private boolean inViewHierarchy = false;

    public int getUsageBits() {
        return usageBits;
    }

    public void setUsageBits(int usageBits) {
        this.usageBits = usageBits;
    }

    public void setInViewHierarchy(boolean inViewHierarchy) {
        this.inViewHierarchy = inViewHierarchy;
    }

    public int indexInSiblings() {
        // Returns -1 when this element is not among the current panel's children; matching uses
        // equals and stops at the first hit.
        int result = -1;
        PanelStackViewerController doc = getDocumentController();
        List<ReportNode> sibs = doc.getCurrentPanel().getChildren();
        ReportNode me = getElement();
        for (int i = 0; i < sibs.size(); ++i) {
            if (sibs.get(i).equals(me)) {
                result = i;
                break;
            }
        }
        return result;
    }

    public PanelStackViewerController getDocumentController() {
        // Null when the parent group is not a PanelStackViewerController.
        GroupController vc = getParentGroup();
        if (vc instanceof PanelStackViewerController) {
            return (PanelStackViewerController) vc;
        } else {
            return null;
        }
    }

    public boolean isBoundsLocked() {
        return boundsLocked;
    }

    public void setBoundsLocked(boolean boundsLocked) {
        this.boundsLocked = boundsLocked;
    }

    // A panel is embedded when its panel stack is.
    public boolean isEmbedded() {
        PanelStackViewerController stack = getDocumentController();
        return stack != null && stack.isEmbedded();
    }

    public boolean isParentExpanded() {
        ReportNode node = getElement();
        ReportNode parent = node.getParent();
        return isEmbedded()
                && parent != null && parent instanceof InfoWindowNode
                && ((InfoWindowNode) parent).isOpen();
    }

    public void refreshLayout() {
        // The flag is set even when the XML is null or fails to parse, so parsing happens once and
        // later calls reuse rootLayout as it is.
        if (!xmlParsed) {
            parseLayoutXml(getModelKey());
            xmlParsed = true;
        }
        RectF bounds = getBounds();
        if (bounds == null) {
            return;
        }
        // Children are laid out in this panel's own coordinates: the same size as its bounds, with
        // the origin at zero.
        RectF space = new RectF(0, 0, bounds.width(), bounds.height());
        layoutChildren(rootLayout, space);
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParamsFor(Highlightable widget) {
        // Inside an expanded info window, the params come from the child's raw frame scaled to
        // pixels and rounded; the result is null when the child or its raw frame is missing.
        if (isParentExpanded()) {
            ViewController controller = findChildByView(widget);
            RectF rawPixelFrame = null;
            if (controller != null && controller.getRawFrame() != null) {
                rawPixelFrame = new RectF(controller.getRawFrame());
            }
            RelativeLayout.LayoutParams layout = null;
            if (controller != null && rawPixelFrame != null) {
                RectF rect = StyleUtils.toScaledPxRect(rawPixelFrame, controller);
                layout = new RelativeLayout.LayoutParams(Math.round(rect.width()),
                        Math.round(rect.height()));
                layout.leftMargin = Math.round(rect.left);
                layout.topMargin = Math.round(rect.top);
            }
            return layout;
        } else {
            return super.createLayoutParamsFor(widget);
        }
    }

    public void redrawSelf() {
        invalidate();
    }

    @Override
    public void pause() {
        // A new PanelViewer replaces the view on each call and is registered as a highlight with
        // the widget. It gets padding from the page's parent element style and border, and then
        // elevation is updated.
        DocumentViewerActivity activity = getCommander().getActivity();

        PanelViewer newPanelView = new PanelViewer(getCommander().getActivity(), this);
        setView(newPanelView);
        getWidget().addHighlight(newPanelView);

        Drawable border = StyleUtils.create3DBorderDrawable(getPageModel().getElementParent(), activity);
        StyleUtils.applyPadding(activity, newPanelView, getPageModel().getElementParent(), border);
        updateElevation();
    }

    @Override
    public void applyLayout() {
        InfoWindowViewerController infoWindow = getInfoWindowController();
        // With a visible info window, the frame is this panel's size moved to the origin and grown
        // to at least the container's margins minus padding, and then children are laid out again.
        // Example: a 400x300 container with padding 10 on each side gives 380x280, so bounds of
        // 200x500 become 380x500.
        if (infoWindow != null && infoWindow.isInfoWindowVisible()) {
            BaseElement controller = getDocumentController();
            RectF containerFrame = new RectF(controller.getMargins());
            RectF size = new RectF(getBounds());
            size.offsetTo(0, 0);
            RectF padding = computePadding();
            float usableWidth = containerFrame.width() - padding.left - padding.right;
            float usableHeight = containerFrame.height() - padding.top - padding.bottom;
            // grow at least to the usable size of the container
            if (size.width() < usableWidth) {
                size.right = usableWidth;
            }

            if (size.height() < usableHeight) {
                size.bottom = usableHeight;
            }
            setFrame(size);
            refreshLayout();
        } else {
            super.applyLayout();
        }

        // Runs in both branches, so the panel stack relays its view after every layout.
        getDocumentController().relayoutPanelView();
    }

    @Override
    public void hide() {
        // An embedded panel takes the viewport rect in dp as its bounds and lays out children
        // again only if the bounds changed and the parent info window is open. With no prior
        // bounds, the comparison is against an empty rect.
        if (isEmbedded()) {
            RectF oldBounds = new RectF();
            if (getBounds() != null) {
                oldBounds = new RectF(getBounds());
            }
            if (getState() != null) {
                RectF viewportRect = getState().getViewportRect();
                viewportRect = StyleUtils.toDpRect(viewportRect);
                setBoundsFrom(viewportRect);
            }
            boolean changed = !oldBounds.equals(getBounds());
            if (isParentExpanded() && changed) {
                refreshLayout();
            }
        } else {
            RectF input = getLayoutRect();
            float hh = input.height();
            float ww = input.width();
            RectF padding = computePadding();
            float left = padding.left;
            float right = padding.right;
            float top = padding.top;
            float bottom = padding.bottom;

            // Otherwise the usable size is the layout rect minus padding. Example: 320x480 with
            // padding 8 on each side gives 304x464.
            float newWidth = ww - left - right;
            float newHeight = hh - top - bottom;

            // we need to measure and compute the real size.
            if (getDocumentController().needsContentMeasure()) {
                // When the stack needs content measuring, the size grows to fit the children:
                // content of 400x200 against 304x464 usable gives 400x464.
                RectF textBoundCache = computeContentBounds();
                newWidth = Math.max(newWidth, textBoundCache.width());
                newHeight = Math.max(newHeight, textBoundCache.height());
            }

            // The right and bottom edges are the left and top edges offset by the width and
            // height.
            setBoundsFrom(new RectF(input.left, input.top, input.left + newWidth,
                    input.top + newHeight));
        }
    }
}
