/*
 * Fetches data labels for a tapped point on a graph from the server, turns the JSON reply into
 * label settings, and shows them as tooltip views on a shared overlay laid out around their anchor
 * points. A tap goes through requestLabels, whose callback stores the reply in jsonData, parses it
 * into labelInfos with parseData, then rebuilds labelEntries with buildLabels. saveLabels sends
 * the identity of the current labels and rebuilds from its reply the same way, and hideLabels
 * detaches the overlay. A build needs the overlay from ensureOverlay before any label view is
 * added; layoutEntries then puts each label to the left or right of its anchor, spreads each side
 * vertically and nudges labels sideways away from other anchors. viewerBounds, ensureOverlay,
 * toViewerCoords and hideLabels pick the same container: an info window controller's content view
 * if one exists, otherwise the root viewer scroll view.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.TitledElement;
import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.view.GraphJsonReader;
import com.ralrerix.android.ui.view.GraphSettings;
import com.ralrerix.android.ui.view.GraphTooltip;
import com.ralrerix.android.ui.view.GraphTooltipViewer;
import com.ralrerix.android.ui.view.LabelEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the label state for one graph viewer; the enabled and showing flags and the overlay
 * persist across rebuilds, while labelEntries is cleared and refilled on each build.
 */
@SuppressLint("NewApi")
public class LabelController
{
    /**
     * Source of the graph view, document context and animator; host and reportModel are read from
     * it once in the constructor.
     */
    protected GraphViewerController viewer;
    protected Commander host;
    protected ReportNode reportModel;

    /**
     * Views built from labelInfos by buildLabels, one per shown label; on a screen that is not
     * large it holds at most one.
     */
    private ArrayList<LabelEntry> labelEntries;
    /**
     * Label settings from the latest parsed reply; null until the first successful parse, and left
     * as it was when a reply's header fails to parse.
     */
    private ArrayList<GraphSettings> labelInfos;

    /**
     * Cleared when a tap request goes out and set again once a response arrives, so a second
     * tap while one is pending is dropped. A thrown request leaves it false.
     */
    private boolean enabled = true;
    /**
     * Set by buildLabels once labels are built and cleared by hideLabels; read through isShowing.
     */
    private boolean showing = false;
    /**
     * Raw text of the most recent server reply, written by the callbacks through setJsonData
     * before parseData reads it.
     */
    private String jsonData;

    /**
     * Container for all label views; created lazily by ensureOverlay and set back to null by
     * hideLabels, so the next build attaches a fresh one.
     */
    private GraphTooltip overlay;

    /**
     * Pairs a float sort value with an index into labelEntries. The value holds the anchor's x in
     * the first sort of layoutEntries and the anchor's y in the left and right lists, where getX
     * therefore returns a y.
     */
    public class LabelSortKey
    {
        private float x;
        private int index;

        LabelSortKey(float x, int index)
        {
            this.x = x;
            this.index = index;
        }

        static int getIndex(LabelSortKey key)
        {
            return key.index;
        }

        static float getX(LabelSortKey key)
        {
            return key.x;
        }
    }

    /**
     * Caches the commander and the model from the viewer; no overlay exists until the first build.
     */
    public LabelController(GraphViewerController viewer)
    {
        this.viewer = viewer;
        host = viewer.getHost().getCommander();
        reportModel = viewer.getModel();
        overlay = null;
    }

    /**
     * Returns a rect at origin 0,0 sized to the container that hosts the overlay, used as the area
     * labels must fit into; the size is read on each call, so it follows the container's current
     * size.
     */
    private Rect viewerBounds()
    {
        Rect bounds;

        bounds = (getViewer().getDocumentContext().findInfoWindowController() != null)
            ? new Rect(0, 0, getViewer().getDocumentContext().findInfoWindowController().getContentView().getWidth(),
                getViewer().getDocumentContext().findInfoWindowController().getContentView().getHeight())
            : new Rect(0, 0, getViewer().getHost().getCommander().getRootController().getViewerScrollView().getWidth(),
                getViewer().getHost().getCommander().getRootController().getViewerScrollView().getHeight());

        return bounds;
    }

    private void clearEntries()
    {
        if (labelEntries == null)
            labelEntries = new ArrayList<>();
        else
            labelEntries.clear();
    }

    /**
     * Builds one label view on the overlay, sized to fit the text split into lines, and sets its
     * anchor, color and selected flag from the arguments.
     */
    private GraphTooltipViewer createLabelView(GraphSettings info, boolean differentColor)
    {
        String labelText = info.label;
        ArrayList<String> lines = new ArrayList<>();
        int i, width, height, maxWidth = 0, maxHeight = 0;
        int labelCount;
        // Example of the split below: "ab<br/>cd" has length 9, so pos starts at 8; the marker is
        // found at 2, "cd" is added and pos becomes 1; no marker is found before that, so "ab" is
        // added after the loop, giving lines ["cd","ab"].
        int pos = labelText.length() - 1;
        int chars = 0;

        // split the text at "<br/>" markers, last line first
        while (true)
        {

            if ((chars = labelText.lastIndexOf("<br/>", pos)) == -1)
                break;

            lines.add(labelText.substring(chars + "<br/>".length(), pos + 1));
            pos = chars - 1;
        }

        // Text before the first marker, or the whole text when there is none; for empty text pos
        // is -1, no line is added and labelCount is 0.
        if (pos >= 0)
            lines.add(labelText.substring(0, pos + 1));

        labelCount = lines.size();

        // This first pass only measures each line unconstrained to find the widest and tallest
        // line; its TextViews are not added anywhere.
        for (i = 0; i < labelCount; i++)
        {
            TextView text;

            text = new TextView(getHost().getActivity());

            char[] charLine = lines.get(i).toCharArray();
            text.setText(charLine, 0, lines.get(i).length());
            // Same size as the lines drawn below, so the measured sizes match the text placed in
            // the label.
            text.setTextSize(12);
            text.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            text.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int textWidth = text.getMeasuredWidth();
            int textHeight = text.getMeasuredHeight();

            maxWidth = Math.max(maxWidth, textWidth);
            maxHeight = Math.max(maxHeight, textHeight);
        }

        // Example: lines measuring 80x16 and 60x16 give width 80+25=105 (130 when differentColor
        // is set) and height 16*2+20=52.
        width = maxWidth + 25 + (differentColor ? 25 : 0);
        height = maxHeight * labelCount + 20;

        GraphTooltipViewer label = new GraphTooltipViewer(getHost().getActivity());
        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = info.x;
        // Puts the label's bottom edge 6 px above the anchor: with info.y 200 and height 52 the
        // top margin is 142.
        params.topMargin = info.y - 6 - height;
        // Needs overlay to exist already, so ensureOverlay must run before any label view is
        // created.
        overlay.addView(label, params);
        label.setBackgroundColor(0xFFFFFFFF);
        label.highlighted = true;

        label.color = info.color;
        label.selected = differentColor;
        // The graph point the label belongs to; layoutEntries sorts and splits labels by it.
        label.anchor = new PointF(info.x, info.y);
        label.bounds = new RectF(1, 1, width, height);

        // add the TextViews herfe
        for(i = labelCount-1; i >= 0; --i)
        {
            TextView text;

            text = new TextView(getHost().getActivity());

            char[] charLine = lines.get(i).toCharArray();
            text.setText(charLine, 0, lines.get(i).length());
            text.setTextSize(12);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(0xFFFFFFFF);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = 10;
            // lines holds the text last line first, so i = labelCount-1 is the first line and
            // lands at top 10, each following line one maxHeight lower.
            textParams.topMargin = (labelCount-1 - i)*maxHeight + 10;
            label.addView(text,textParams);
        }

        return label;
    }

    /**
     * Builds the view for one parsed setting and records it with its anchor position;
     * differentColor is false here, so no extra width is added.
     */
    private void addLabelEntry(GraphSettings info)
    {
        LabelEntry entry = new LabelEntry();

        entry.position = new PointF(info.x, info.y);
        entry.tooltip = createLabelView(info, false);
        labelEntries.add(entry);
    }

    /**
     * Attaches a new overlay to the current container on first use; otherwise empties the existing
     * one so old label views do not stay next to new ones.
     */
    private void ensureOverlay()
    {
        if (overlay == null)
        {
            overlay = new GraphTooltip(getHost().getActivity(), viewer.getAnimator());
            overlay.setAlpha(0xff);

            if (getViewer().getDocumentContext().findInfoWindowController() != null)
                getViewer().getDocumentContext().findInfoWindowController().addTooltipView(overlay);
            else
            {
                getViewer().getHost().getCommander().getRootController().getViewerScrollView().addGraphTooltipViewer(overlay);
            }
        }
        else
        {
            overlay.removeAllViews();
            overlay.invalidate();
        }
    }

    /**
     * Adds a view for every parsed label on a large screen and only for the first one otherwise;
     * buildLabels has already returned when there is none.
     */
    private void addAllLabels()
    {
        int count;
        boolean isTablet;
        int i;

        count = labelInfos.size();
        isTablet = MstrApplication.getInstance().isLargeScreen();

        if (!isTablet)
            count = 1;

        for (i = 0; i < count; i++)
            addLabelEntry(labelInfos.get(i));
    }

    /**
     * Rebuild order: entries emptied, overlay ready, views created, then positions adjusted. An
     * empty labelInfos returns before any of that, leaving current views and showing unchanged.
     */
    private void buildLabels()
    {
        if (labelInfos.size() == 0)
            return;

        clearEntries();
        ensureOverlay();
        addAllLabels();
        layoutEntries();

        showing = true;
    }

    /**
     * Places the built labels: sorts them by anchor x, assigns each to the left or right side of
     * its anchor, stacks each side vertically, redistributes overlapping gaps with spreadOffsets,
     * hides labels that no longer fit in height, and shifts labels sideways off other anchors.
     * Does nothing when there are no entries.
     */
    private void layoutEntries()
    {
        int labelCount;
        int i;
        short delta;
        int totalPlan;
        Rect bounds;

        labelCount = labelEntries.size();

        if (labelCount == 0)
            return;

        // sort all labels in the collection by x-position
        List<LabelSortKey> keys = new ArrayList<>();

        for (i = 0; i < labelCount; i++)
        {
            GraphTooltipViewer label;

            label = labelEntries.get(i).tooltip;

            if (label instanceof GraphTooltipViewer)
                keys.add(new LabelSortKey(((GraphTooltipViewer)label).anchor.x, i));
        }

        // Orders entry indices by anchor x, so the first half of the next loop holds the leftmost
        // anchors.
        Collections.sort(keys, new Comparator<LabelSortKey>() {
            @Override
            public int compare(LabelSortKey lhs, LabelSortKey rhs) {
                if (LabelSortKey.getX(lhs) > LabelSortKey.getX(rhs))
                    return 1;
                else if (LabelSortKey.getX(lhs) < LabelSortKey.getX(rhs))
                    return -1;
                return 0;
            }
        });

        // divide the collection in two lists
        List<LabelSortKey> left = new ArrayList<>();
        List<LabelSortKey> right = new ArrayList<>();

        bounds = viewerBounds();

        // labels marked as dragging are placed on the left of their anchor, the others on the right

        for (i = 0; i < labelCount; i++)
        {
            GraphTooltipViewer label;
            PointF anchor;
            RelativeLayout.LayoutParams params;
            Rect frame;

            label = labelEntries.get(LabelSortKey.getIndex(keys.get(i))).tooltip;
            anchor = label.anchor;

            params = (RelativeLayout.LayoutParams) label.getLayoutParams();

            // Frame in the graph view's coordinates, converted in place to the container's by
            // toViewerCoords.
            frame = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
            frame = toViewerCoords(frame);

            // The leftmost labelCount/2 labels go left only if a frame there would start past x 0,
            // e.g. left 150, width 105: 150-105-6=39 > 0. The rest go left only if placing them
            // right would cross the viewer's width. With 3 labels only the first counts as
            // leftmost.
            if (i < labelCount / 2)
            {
                if (frame.left - frame.width() - 6 > 0)
                    label.dragging = true;
            }
            else if (frame.left + frame.width() + 6 > bounds.width())
                label.dragging = true;

            // The new keys carry anchor.y, so the two sorts below order each side from top to
            // bottom.
            if (label.dragging)
                left.add(new LabelSortKey(anchor.y, LabelSortKey.getIndex(keys.get(i))));
            else
                right.add(new LabelSortKey(anchor.y, LabelSortKey.getIndex(keys.get(i))));
        }

        // sort the labels colors by increasing y-position
        Collections.sort(left, new Comparator<LabelSortKey>() {
            @Override
            public int compare(LabelSortKey lhs, LabelSortKey rhs) {
                if (LabelSortKey.getX(lhs) > LabelSortKey.getX(rhs))
                    return 1;
                else if (LabelSortKey.getX(lhs) < LabelSortKey.getX(rhs))
                    return -1;

                return 0;
            }
        });
        Collections.sort(right, new Comparator<LabelSortKey>() {
            @Override
            public int compare(LabelSortKey lhs, LabelSortKey rhs) {
                if (LabelSortKey.getX(lhs) > LabelSortKey.getX(rhs))
                    return 1;
                else if (LabelSortKey.getX(lhs) < LabelSortKey.getX(rhs))
                    return -1;
                return 0;
            }
        });

        // left adjustment - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        ArrayList<Integer> availSpaces = new ArrayList<>();
        // availSpaces collects, for each visible label, the gap from the previous label's bottom
        // (or 0) to its top, plus a last entry for the space below, so it ends with one more entry
        // than there are visible labels.
        int lastY = 0;

        // attempt to do basic adjustment placing each label in a distinct region or row
        int totalHeight = 0;

        for (i = 0; i < left.size(); ++i)
        {
            View label;
            RelativeLayout.LayoutParams params;
            Rect frame;

            label = labelEntries.get(LabelSortKey.getIndex(left.get(i))).tooltip;

            params = (RelativeLayout.LayoutParams) label.getLayoutParams();
            // Candidate frame to the left of the anchor, ending 6 px before it.
            frame = new Rect(params.leftMargin - params.width - 6, params.topMargin, params.leftMargin - 6, params.topMargin + params.height);
            frame = toViewerCoords(frame);

            // Each label after the first moves down by its own height, not by the sum of the
            // earlier heights.
            if (i > 0)
            {
                int height = frame.height();

                frame.top += height;
                frame.bottom += height;
            }

            // The converted frame replaces the layout params, so the label's position and size now
            // come from the container's coordinates.
            params.leftMargin = frame.left;
            params.topMargin = frame.top;
            params.width = frame.width();
            params.height = frame.height();

            label.setLayoutParams(params);

            totalHeight += frame.height();

            // totalHeight only grows, so once a label is hidden every later one is too; the
            // visible labels are therefore the first entries of left, which the pairing of
            // left.get(i) with availSpaces below depends on.
            if (totalHeight > bounds.height())
                label.setVisibility(View.INVISIBLE);
            else
            {
                // Example: tops 40 and 70 with height 50 give gaps 40 and 70-90=-20; with viewer
                // height 400 the line after the loop adds 400-120=280, giving [40,-20,280].
                availSpaces.add(frame.top - lastY);
                lastY = frame.top + frame.height();
            }
        }

        availSpaces.add(bounds.height() - lastY);

        // Unchanged copy so each gap's change can be measured once spreading is done.
        ArrayList<Integer> plannedSpaces = new ArrayList<>(availSpaces);

        // A single label only needs a negative gap cleared, which moves its top down to 0.
        if (left.size() == 1)
        {
            if (availSpaces.get(0) < 0)
                availSpaces.set(0, 0);
        }
        else if(left.size() > 1)
            availSpaces = spreadOffsets(availSpaces);

        // Number of visible labels on this side.
        totalPlan = availSpaces.size() - 1;

        // Changing one gap shifts every label below it, so delta accumulates the changes:
        // spreading [40,-20,280] to [30,0,270] moves the first label up 10 and the second, by
        // -10+20, down 10.
        for (i = 0, delta = 0; i < totalPlan; i++)
        {
            delta += availSpaces.get(i) - plannedSpaces.get(i);

            if (delta != 0)
            {
                View label;
                RelativeLayout.LayoutParams params;

                label = labelEntries.get(LabelSortKey.getIndex(left.get(i))).tooltip;
                params = (RelativeLayout.LayoutParams) label.getLayoutParams();
                params.topMargin += delta;
                label.setLayoutParams(params);
            }
        }

        // finally attempt to "contain" labels within the bounds of the viewer and
        // adjust the label position to no overlap each other
        for (i = 0; i < totalPlan; i++)
        {
            GraphTooltipViewer label;
            PointF anchor;
            RelativeLayout.LayoutParams params;
            Rect frame2;
            int j;
            short offset;

            label = labelEntries.get(LabelSortKey.getIndex(left.get(i))).tooltip;
            anchor = label.anchor;
            params = (RelativeLayout.LayoutParams) label.getLayoutParams();
            frame2 = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);

            // Among the other anchors on this side whose 12x12 box overlaps this label's frame,
            // keeps the largest amount by which this anchor lies to their right; frame1 is made
            // fresh each time because intersect overwrites it.
            for (j = 0, offset = 0; j < left.size(); j++)
            {
                if (i == j)
                    continue;

                GraphTooltipViewer label2;
                PointF anchor2;
                Rect frame1;
                int offset2;

                label2 = labelEntries.get(LabelSortKey.getIndex(left.get(j))).tooltip;
                anchor2 = label2.anchor;
                frame1 = new Rect((int)anchor2.x, (int)anchor2.y, (int)anchor2.x + 12, (int)anchor2.y + 12);

                if (frame1.intersect(frame2))
                {
                    offset2 = (int)(anchor.x - anchor2.x);

                    if (offset < offset2)
                        offset = (short) offset2;
                }
            }

            // Example: anchor.x 300 overlapping an anchor at 260 moves the label 40 px further
            // left, and its left edge is then held at 0.
            if (offset > 0)
                params.leftMargin -= offset;
            if (params.leftMargin < 0)
                params.leftMargin = 0;

            label.setLayoutParams(params);
        }

        // right adjustment - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        availSpaces.clear();
        // The right side repeats the same steps; only the frame offset and the direction of the
        // sideways shift differ.
        lastY = 0;

        // attempt to do basic adjustment placing each label in a distinct region or row
        totalHeight = 0;

        for (i = 0; i < right.size(); ++i)
        {
            GraphTooltipViewer label;
            RelativeLayout.LayoutParams params;
            Rect frame;

            label = labelEntries.get(LabelSortKey.getIndex(right.get(i))).tooltip;

            params = (RelativeLayout.LayoutParams) label.getLayoutParams();
            // Candidate frame 6 px to the right of the label's current position.
            frame = new Rect(params.leftMargin + 6, params.topMargin, (params.leftMargin + params.width) + 6, params.topMargin + params.height);
            frame = toViewerCoords(frame);

            if (i > 0)
            {
                int height = frame.height();

                frame.top += height;
                frame.bottom += height;
            }

            params.leftMargin = frame.left;
            params.topMargin = frame.top;
            params.width = frame.width();
            params.height = frame.height();

            label.setLayoutParams(params);

            totalHeight += frame.height();

            if (totalHeight > bounds.height())
                label.setVisibility(View.INVISIBLE);
            else
            {
                availSpaces.add(frame.top - lastY);
                lastY = frame.top + frame.height();
            }
        }

        availSpaces.add(bounds.height() - lastY);

        plannedSpaces = new ArrayList<>(availSpaces);

        if (right.size() == 1)
        {
            if (availSpaces.get(0) < 0)
                availSpaces.set(0, 0);
        }
        else if(right.size() > 1)
            availSpaces = spreadOffsets(availSpaces);

        totalPlan = availSpaces.size() - 1;

        for (i = 0, delta = 0; i < totalPlan; i++)
        {
            delta += availSpaces.get(i) - plannedSpaces.get(i);

            if (delta != 0)
            {
                View label;
                RelativeLayout.LayoutParams params;

                label = labelEntries.get(LabelSortKey.getIndex(right.get(i))).tooltip;
                params = (RelativeLayout.LayoutParams) label.getLayoutParams();
                params.topMargin += delta;
                label.setLayoutParams(params);
            }
        }

        // finally attempt to "contain" labels within the bounds of the viewer and
        // adjust the label position to no overlap each other
        for (i = 0; i < totalPlan; i++)
        {
            GraphTooltipViewer label;
            PointF anchor;
            RelativeLayout.LayoutParams params;
            Rect frame2;
            int j;
            short offset;

            label = labelEntries.get(LabelSortKey.getIndex(right.get(i))).tooltip;
            anchor = label.anchor;
            params = (RelativeLayout.LayoutParams) (label.getLayoutParams());
            frame2 = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);

            for (j = 0, offset = 0; j < right.size(); j++)
            {
                if (i == j)
                    continue;

                GraphTooltipViewer label2;
                PointF anchor2;
                Rect frame1;
                int offset2;

                label2 = labelEntries.get(LabelSortKey.getIndex(right.get(j))).tooltip;
                anchor2 = label2.anchor;
                frame1 = new Rect((int)anchor2.x, (int) anchor2.y, (int) anchor2.x + 12, (int) anchor2.y + 12);

                if (frame1.intersect(frame2))
                {
                    offset2 = (int)(anchor.x - anchor2.x);

                    if (offset < offset2)
                        offset = (short) offset2;
                }
            }

            // Here the offset moves the label further right, and its right edge is then pulled
            // back inside the viewer width.
            if (offset > 0)
                params.leftMargin += offset;

            if (params.leftMargin + params.width > bounds.width())
                params.leftMargin = bounds.width() - params.width;

            label.setLayoutParams(params);
        }
    }

    /**
     * Replaces labelInfos with the areas read from jsonData; a false header result or an
     * IOException returns early and leaves labelInfos as it was. getBytes uses the platform
     * default charset.
     */
    private void parseData()
    {
        ByteArrayInputStream byteStream;
        GraphJsonReader reader;

        byteStream = new ByteArrayInputStream(jsonData.getBytes());
        reader = new GraphJsonReader(byteStream, viewer);

        try
        {
            if (!reader.parseHeader())
                return;
        } catch (IOException e)
        {
            AppLog.ignore(e);
            return;
        }

        labelInfos = reader.getAreas();
    }

    // moves the space of each group of negative offsets onto its positive neighbours
    private ArrayList<Integer> spreadOffsets(ArrayList<Integer> plannedOffsets)
    {
        // Each call clears one run of non-positive gaps containing a negative one, sums that run
        // and hands the sum to the positive gaps around it, then recurses until no negative gap is
        // left; the passed list is modified too.
        ArrayList<Integer> finalOffsets = new ArrayList<Integer>(plannedOffsets);

        short groupBegin = (short)-1;
        int deltaOffset;
        short i, j;
        int totalOffset;
        int sts;
        boolean zeroGroup;

        // Scans to the first negative run: groupBegin ends as the last positive gap before it (-1
        // if none) and j as the first positive gap after it, or the list size. zeroGroup stays
        // true only when no negative gap is found.
        for (i = 0, j = 0, zeroGroup = true; j < plannedOffsets.size();)
        {
            if (plannedOffsets.get(j) == 0)
            {
                j++;
                continue;
            }

            if (plannedOffsets.get(j) > 0)
            {
                if (zeroGroup)
                {
                    groupBegin = j++;
                    continue;
                }
            }
            else
            {
                zeroGroup = false;
                j++;
                continue;
            }

            break;
        }

        if (!zeroGroup)
        {
            deltaOffset = 0;

            for (i = (short) (groupBegin + 1); i < j; i++)
            {
                deltaOffset += plannedOffsets.get(i);
                finalOffsets.set(i, 0);
                plannedOffsets.set(i, 0);
            }

            // A run at the start gives its whole sum to the gap that follows it.
            if (groupBegin == -1)
            {
                finalOffsets.set(j, finalOffsets.get(j) + deltaOffset);
                plannedOffsets.set(j, plannedOffsets.get(j) + deltaOffset);
            }
            else if (j == plannedOffsets.size())
            {
                // A run at the end gives its whole sum to the gap before it.
                finalOffsets.set(groupBegin, finalOffsets.get(groupBegin) + deltaOffset);
                plannedOffsets.set(groupBegin, plannedOffsets.get(groupBegin) + deltaOffset);
            }
            else
            {
                // Between two positive gaps the sum is split: for -20 each neighbour gets -10.
                // Java's % keeps the sign, so a sum of -21 gives -1 below and both neighbours get
                // the truncated -10.
                totalOffset = deltaOffset / 2;

                if (deltaOffset % 2 == 1)
                {
                    sts = totalOffset - 1;

                    finalOffsets.set(groupBegin, finalOffsets.get(groupBegin) + sts);
                    finalOffsets.set(j, finalOffsets.get(j) + totalOffset);
                    plannedOffsets.set(groupBegin, plannedOffsets.get(groupBegin) + sts);
                    plannedOffsets.set(j, plannedOffsets.get(j) + totalOffset);
                }
                else
                {
                    finalOffsets.set(groupBegin, finalOffsets.get(groupBegin) + totalOffset);
                    finalOffsets.set(j, finalOffsets.get(j) + totalOffset);
                    plannedOffsets.set(groupBegin, plannedOffsets.get(groupBegin) + totalOffset);
                    plannedOffsets.set(j, plannedOffsets.get(j) + totalOffset);
                }
            }
        }

        // No negative gap was found, so the current result is final.
        if (zeroGroup)
            return finalOffsets;

        // Recurses on the updated list, whose values now match finalOffsets, to handle the next
        // negative run.
        return spreadOffsets(plannedOffsets);
    }

    // Public methods - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean isShowing()
    {
        return showing;
    }

    /**
     * Shifts rect from graphView's coordinates into those of the overlay's container, chosen as in
     * viewerBounds; the passed rect is changed in place and also returned.
     */
    public android.graphics.Rect toViewerCoords(android.graphics.Rect rect)
    {
        if (getViewer().getDocumentContext().findInfoWindowController() != null)
        {
            ((android.view.ViewGroup) getViewer().getDocumentContext().findInfoWindowController().getContentView())
                .offsetDescendantRectToMyCoords(getViewer().graphView, rect);
        }
        else
        {
            getViewer().getHost().getCommander().getRootController().getViewerScrollView()
                .offsetDescendantRectToMyCoords(getViewer().graphView, rect);
        }

        return rect;
    }

    /**
     * Sends a tap at graph point x,y with the report's style and page index, using -1 when the
     * definition covers all pages. Any exception, including a failed cast of reportModel, is
     * swallowed without logging.
     */
    public void requestLabels(int x, int y)
    {
        try
        {
            int pageIndex;

            if (!enabled)
                return;

            enabled = false;

            pageIndex = ((ReportDocument)reportModel).getIndex();

            if (reportModel.getDefinition().isAllPages())
                pageIndex = -1;

            ServerRequests.handleSingleTap((MstrApplication )getHost().getActivity().getApplication(),
                (TitledElement)reportModel.getStyle(), pageIndex, x, y, new ResponseCallback()
                {

                    @Override
                    public void onProgress(int status)
                    {
                    }

                    @Override
                    public void returnResponse(String response, boolean isSuccessful)
                    {
                        // A failed reply only re-enables taps; the labels already shown stay.
                        if (!isSuccessful)
                        {
                            setEnabled(LabelController.this, true);
                            return;
                        }

                        // Order matters: parseLabels reads the stored reply and refreshLabels
                        // reads the labelInfos it produced; taps are enabled again only after the
                        // rebuild.
                        setJsonData(LabelController.this, response);
                        parseLabels(LabelController.this);
                        refreshLabels(LabelController.this);
                        setEnabled(LabelController.this, true);
                    }
                });
        } catch (Exception e)
        {
        }
    }

    /**
     * Sends the selection, step and offset of every parsed label as JSON objects under the keys
     * below and rebuilds the labels from the reply. Does nothing when there are no parsed labels,
     * neither checks nor changes enabled, and swallows any exception, including the one a null
     * labelInfos raises before the first parse.
     */
    public void saveLabels()
    {
        try
        {
            int pageIndex;
            int labelCount;
            ArrayList<JSONObject> jsonObjects;
            int i;

            pageIndex = ((ReportDocument)reportModel).getIndex();

            if (reportModel.getDefinition().isAllPages())
                pageIndex = -1;

            labelCount = labelInfos.size();

            if (labelCount == 0)
                return;

            jsonObjects = new ArrayList<>();

            for (i = 0; i < labelCount; ++i)
            {
                Map<String, Object> map;

                map = new HashMap<>();
                map.put("mObjectId", labelInfos.get(i).selection);
                map.put("mSeriesId", labelInfos.get(i).step);
                map.put("mGroupId", labelInfos.get(i).offset);

                jsonObjects.add(new JSONObject(map));
            }

            ServerRequests.updateTooltipAfterRotation((MstrApplication )getHost().getActivity().getApplication(), (TitledElement)reportModel.getStyle(), pageIndex, jsonObjects, new ResponseCallback()
            {

                @Override
                public void onProgress(int status)
                {
                }

                @Override
                public void returnResponse(String response, boolean isSuccessful)
                {
                    // A failed reply leaves the current labels as they are.
                    if (!isSuccessful)
                        return;

                    setJsonData(LabelController.this, response);
                    parseLabels(LabelController.this);
                    refreshLabels(LabelController.this);
                }
            });
        } catch (Exception e)
        {
        }
    }

    /**
     * Clears showing even when no overlay exists, then detaches the overlay from its container and
     * drops it so the next build creates a new one; labelEntries and labelInfos are kept.
     */
    public void hideLabels()
    {
        showing = false;

        if (overlay == null)
            return;

        if (viewer.getDocumentContext().findInfoWindowController() != null)
            viewer.getDocumentContext().findInfoWindowController().removeTooltipView();
        else
            getViewer().getHost().getCommander().getRootController().getViewerScrollView().removeGraphTooltipViewer(overlay);

        overlay = null;
    }

    // Accessors - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public GraphViewerController getViewer(){ return viewer; }
    public Commander getHost() { return host; }
    /**
     * Returns the live list, which each build clears and refills.
     */
    public ArrayList<LabelEntry> getLabelEntries() { return labelEntries; }
    public ArrayList<GraphSettings> getLabelInfos() { return labelInfos; }

    // Accessors for hidden methods
    static void setJsonData(LabelController controller, String jsonData){ controller.jsonData = jsonData; }
    /**
     * These static helpers let the anonymous callbacks reach private state; refreshLabels runs
     * buildLabels and parseLabels runs parseData.
     */
    static void setEnabled(LabelController controller, boolean enable){ controller.enabled = enable; }
    static void refreshLabels(LabelController controller){ controller.buildLabels(); }
    static void parseLabels(LabelController controller){ controller.parseData(); }
}
