/*
 * Renders one grid cell as an Android ViewGroup and routes its taps, edits and data-change
 * submissions through the cell's GridController. The view is bound to an ElementCell, the
 * measurer, which supplies the bounds, padding, margins, text layout, loaded image and CellData
 * element. The constructor and updateMeasurer both rebuild the background drawable, the rotation
 * and the child views (input control, html view, check box, highlight marker, press overlay,
 * indicator) from that state. onMeasure sizes the cell to the measurer's bounds and its children
 * to the padded inner rect, and onLayout places each kind of child. onDraw paints the border
 * drawable and then either the text layout with its outline label and sort glyph, or the bitmap or
 * its placeholder. Taps reach a GestureDetector built on attach, and edits come back through the
 * InputHost callbacks setRawValue and setValue, the latter queuing a DataChangeTransactionAction
 * on the Commander.
 */
package app.grid;

import app.data.StyleUtils;

import app.report.ReportLink;

import app.config2.Project;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.view.PlaceholderBitmap;
import com.ralrerix.android.ui.view.transaction.CheckItemView;
import com.ralrerix.android.ui.view.transaction.CircleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import app.auth.ReportFragment;

import app.core.ReportDocument;

import app.editor.BaseInputControl;
import app.editor.InputFieldDelegate;
import app.editor.InputHost;
import app.editor.InputUtils;

import app.fields.FieldDefinition;
import app.fields.MultiLineDefinition;

import app.data.TypefaceCache;

import app.html.CacheCleaner;
import app.html.HtmlContainer;
import app.html.HtmlView;

import app.logging.AppLog;

import app.report.XtabVisualization;

import com.ralrerix.android.R;

import app.routing.BorderDrawable;
import app.routing.DeviceUtils;

import app.task2.DataChangeTransactionAction;

/**
 * This class is a {@code View} representation of a cell.
 *
 * It is initialized with an {@link ElementCell} that holds the measured
 * state of the cell.
 *
 * Any child {@code View} (e.g. an input control) is laid out inside this
 * cell using the cell's padding and margins.
 */
public class GridCellView extends ViewGroup implements InputHost, HtmlContainer
{
    // flags for the outline label
    private static final int OUTLINE_WHITE_COLOR = 0x01;
    /**
     * getOutlineCode ORs these two bits into a code from 0 to 3, which indexes the four labels
     * getSortLayout builds in the order default, white, mode, mode-white.
     */
    private static final int OUTLINE_MODE        = 0x02;

    // a list of drawable objects to render the outline labels
    private static final ArrayList<Layout> layoutCache = new ArrayList<Layout>();

    /**
     * Turns gestures from the detector built in onAttachedToWindow into cell actions; onTouchEvent
     * feeds it every touch event the cell receives.
     */
    private class CellTapListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true claims the gesture at the down event; without that the detector would not
         * go on to report the later long press or single tap up.
         */
        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            // A long press shows the action popover through showActions; unlike handleClick, this
            // path does not check the enabled state or the italic flag.
            GridCellView.this.showActions();
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            // On plain-styled cells a tap within 22 dp of the left edge lands on the outline label
            // strip (the same 22 dp that getIndent reserves), so it toggles the outline instead of
            // running handleClick; every other tap goes to handleClick, and both cases consume the
            // event.
            if (measurer.element.isPlainStyled() &&
                    event.getX() < StyleUtils.dpToPixelsInt(getContext(), 22))
            {
                measurer.getController().toggleOutline(measurer.element);
                return true;
            }
            else
            {
                handleClick();
                return true;
            }
        }
    }

    /**
     * Describes one edited value for the data-change request, keyed either by attribute id, form
     * id and unit index (setValue uses this form when element.kind is 1) or by column ordinal;
     * both forms carry a row ordinal relative to the frozen rows, the editor data type and the new
     * value.
     */
    public class CellTransaction
    {
        /**
         * Only the column-ordinal constructor sets this to false; toJson picks its key set from
         * it.
         */
        protected boolean useAttributeKeys = true;

        protected String attributeId;

        protected String formId;

        protected int unitIndex;

        protected int colOrdinal;

        protected int rowOrdinal;

        protected int dataType;

        protected String newValue;

        /**
         * Attribute-keyed form; colOrdinal stays 0 and toJson does not write it.
         */
        public CellTransaction(String attributeId, String formId,
                int unitIndex, int rowOrdinal, int dataType, String newValue)
        {
            this.attributeId = attributeId;
            this.formId = formId;
            this.unitIndex = unitIndex;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        /**
         * Ordinal-keyed form; the attribute, form and unit fields stay unset and toJson does not
         * write them.
         */
        public CellTransaction(int colOrdinal, int rowOrdinal, int dataType,
                String newValue)
        {
            this.useAttributeKeys = false;
            this.colOrdinal = colOrdinal;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        /**
         * Builds the request from a HashMap, so key order is not fixed. Example: the ordinal form
         * with colOrdinal 2, rowOrdinal 5, dataType 1 and newValue "x" yields just those four
         * keys, plus controlKey, and elementId when found, if the editor has the input type flag.
         */
        public JSONObject toJson()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            if (useAttributeKeys)
            {
                map.put("attId", attributeId);
                map.put("formId", formId);
                map.put("unitIndex", unitIndex);
                map.put("rowOrdinal", rowOrdinal);
                map.put("dataType", dataType);
                map.put("newValue", newValue);
            }
            else
            {
                map.put("colOrdinal", colOrdinal);
                map.put("rowOrdinal", rowOrdinal);
                map.put("dataType", dataType);
                map.put("newValue", newValue);
            }
            // Reads the editor of the enclosing view's current measurer at the moment of
            // serialization, not the one present when the transaction was built; setValue calls
            // toJson right after construction, so the two match there.
            FieldDefinition format = measurer.getEditor();
            if (format != null && format.isInputTypeFlag()) {
            	map.put("controlKey", format.getKey());
            	// The list comes from the report node under the control key; a null list leaves
            	// elementId out of the request.
            	JSONArray dcvArray = fetchList(format.getKey());
            	if(dcvArray != null) {
            		for (int i = 0; i < dcvArray.length(); i++) {
            			try {
    						JSONObject obj = dcvArray.getJSONObject(i);
    						// The first entry whose k equals the new value supplies the element id
    						// and ends the search; an entry that cannot be read as an object is
    						// logged and skipped.
    						if(newValue.equals(obj.opt("k"))) {
    							map.put("elementId", obj.optString("eid"));
    							break;
    						}
    					} catch (JSONException ex) {
    						AppLog.ignore(ex);
    					}
            		}
            	}
            }
            return new JSONObject(map);
        }
    }

    /**
     * The measurer holds the state of the cell shown by this view.
     */
    public ElementCell measurer;

    /**
     * A drawable to use as a background of this cell.
     */
    private volatile BorderDrawable cellDrawable;

    /**
     * A stroke paint created for the image placeholder.
     */
    private Paint strokePaint;

    /**
     * Paint used to draw the sort direction icon.
     */
    private Paint sortIconPaint;

    /**
     * The layout of the outline label last drawn on this cell.
     */
    private Layout outlineLayout;

    /**
     * If set, indicates the content is in alternate state,
     * that is, highlighted.
     */
    private boolean selectionHighlight;
    /**
     * Set for about 100 ms by flashHighlight. isHighlighted ORs it with the selection and popover
     * flags, and while any of them is set, applyLayoutParams fills the cell with the controller's
     * highlight color.
     */
    private boolean tempHighlight;
    /**
     * Changed only from outside through setActionPopoverHighlight; like the other highlight
     * setters it does not invalidate, so the caller must trigger the redraw.
     */
    private boolean actionPopoverHighlight;
    
    /**
     * Circle indicator managed by onEditStart. It is added when the element is marked edited and
     * removed when it is not, but only while the controller enables transactions.
     */
    private View transactionView;
    
    /**
     * Row highlight marker created by updateHighlightView, kept for reuse while detached, and laid
     * out at the top-right inner corner in onLayout.
     */
    private View selectionView;

    /**
     * Used to detect the taps of this view.
     */
    private GestureDetector gestureDetector;

    /**
     * The view that represents the html view to render
     * content in this cell view.
     */
    private HtmlView htmlView;

    /**
     * The input control used to edit this cell in place.
     */
    private BaseInputControl editableController;
    /**
     * Check box that updateTransactionView adds for style type 4 cells whose kind is not 3;
     * clearTransactionView removes it and clears its delegate.
     */
    private CheckItemView transactionControl;
    /**
     * Full-cell overlay that exists only for plain-styled cells; onTouchEvent sets its pressed
     * state on down and clears it on up or cancel to give touch feedback.
     */
    private View pressView;
    /**
     * Present while the controller reports a dic field for the element. It is laid out at the
     * top-right inner corner and its width narrows the text area in getTextDrawPoint.
     */
    private ImageView indicatorView;

    /**
     * Bitmap origin reused across frames. updateDrawPoint rewrites it, and drawOutline reads it
     * for dirty plain-text cells.
     */
    private Point drawPoint;
    /**
     * Set by the last drawPlaceholder call so that getTextDrawPoint can subtract its intrinsic
     * width from the room available for text.
     */
    private Drawable placeholderDrawable;

	/**
	 * Binds the measurer in both directions (its callback points back to this view) and registers
	 * with the controller before any child is built, since every update method below reads state
	 * through measurer.getController().
	 */
	public GridCellView(Context context, ElementCell measurer)
	{
		super(context);

        // ViewGroup skips onDraw by default; clearing this flag lets the cell paint its border,
        // text and bitmap.
        setWillNotDraw(false);

        this.measurer = measurer;
        this.measurer.callback = this;

        this.measurer.getController().onCellAttached(this);

        this.htmlView = null;

        // With all five flags true, the layout params, drawable bounds, fill, border widths,
        // border colors and rotation are all set from scratch.
        applyRenderState(true, true, true, true, true);
        updateEditableView();
        updateHtmlView();
        updateTransactionView();
        updateHighlightView();
        updatePressView();

        this.measurer.loadImage();

        // cells carrying a data control mark the report content dirty
         if (isEditableCell() || isPromptCell())
         {
             // The commander and its data service may each be null; the report content is marked
             // dirty only when both exist.
             Commander commander = this.measurer.getController().getCommander();
             if (commander != null)
             {
                 ReportFragment reportFragment = commander.getDataService();
                 if (reportFragment != null)
                 {
                     reportFragment.setContentDirty(true);
                 }
             }
         }

        // In html mode the html view is created even when updateHtmlView skipped it because the
        // style type is not 2.
        if (this.measurer.isHtmlMode())
        {
            ensureHtmlView();
        }
	}
    /**
     * Widens the Rect returned by measurer.getBounds() so the html view plus padding and margins
     * fits on each axis the controller sizes automatically; it only grows that Rect, never shrinks
     * it. Returns true when an edge moved, which onMeasure uses to ask for a refresh. Example:
     * html width 120 with paddings 4 and 4 and margins 2 and 2 gives 132; with auto width and
     * bounds 100 wide, right becomes left + 132.
     */
    private boolean updateHtmlBounds()
    {
        if (htmlView == null)
        {
            return false;
        }
         // the inner wrappers should not take into account the outer padding
        Point htmlViewSize = htmlView.getSize();
        // Padding and margin indexes run left 0, top 1, right 2, bottom 3, as in getChildRect.
        // Both sides are added to the content size so it compares with the outer bounds.
        htmlViewSize.x += (measurer.getPadding(0) + measurer.getPadding(2)
                + measurer.scaledMargin(0) + measurer.scaledMargin(2));
        htmlViewSize.y += (measurer.getPadding(1) + measurer.getPadding(3)
                + measurer.scaledMargin(1) + measurer.scaledMargin(3));
        boolean updated = false;
        Rect bounds = measurer.getBounds();
        if (measurer.getController().isColumnWidthAuto())
        {
            // does the html size change the size of this measurer?
            if (htmlViewSize.x > bounds.width())
            {
                bounds.right = bounds.left + htmlViewSize.x;
                updated = true;
            }
        }
        if (measurer.getController().isRowHeightAuto())
        {
            if (htmlViewSize.y > bounds.height())
            {
                bounds.bottom = bounds.top + htmlViewSize.y;
                updated = true;
            }
        }
        return updated;
    }
    /**
     * Gives the top-left corner for a box of the given size placed against the right inner edge
     * and centered vertically. Example: bounds 200x40 with padding plus margin 5 on every side and
     * a 16x16 box give x = 5 + (200 - 10 - 16) = 179 and y = 5 + (40 - 10 - 16) / 2 = 12.
     */
    private Point getRightAlignedPoint(int wndWidth, int wndHeight)
    {
        Point drawPoint = new Point(
                measurer.getPadding(0) + measurer.scaledMargin(0),
                measurer.getPadding(1) + measurer.scaledMargin(1));
        // aligning the view width to the right side of the cell
        drawPoint.x += measurer.getBounds().width()
                - (measurer.getPadding(0) + measurer.scaledMargin(0)
                  + measurer.getPadding(2) + measurer.scaledMargin(2))
                - wndWidth;
        // aligning the view height to the center of the cell
        drawPoint.y += (measurer.getBounds().height()
                - (measurer.getPadding(1) + measurer.scaledMargin(1)
                  + measurer.getPadding(3) + measurer.scaledMargin(3))
                - wndHeight) / 2;
        return drawPoint;
    }
    
    /**
     * Outline labels, created once and indexed by outline code.
     */
    private static Layout getSortLayout(int type)
    {
        // Lazy build with a double check: the unlocked isEmpty test skips the lock once the list
        // is filled, and the second test inside the lock stops a racing thread from adding the
        // four labels twice. Labels are added in array order, so each index equals the outline
        // code that selects it.
        if (layoutCache.isEmpty())
        {
            synchronized (layoutCache)
            {
                if (layoutCache.isEmpty())
                {
                    int[] sortNameIds =
                    {
                            R.string.outline_default, R.string.outline_white,
                            R.string.outline_mode, R.string.outline_mode_white
                    };
                    TextPaint sortPaint = new TextPaint();
                    MstrApplication app = MstrApplication.getInstance();
                    Resources res = app.getResources();
                    // Text size and layout width are both 10 sp, so each label is laid out
                    // centered in a column 10 sp wide.
                    sortPaint.setTextSize(StyleUtils.spToPx(app, 10));
                    sortPaint.setTypeface(TypefaceCache.getCachedTypeface(app, res.getString(R.string.sort_icon_font)));
                    sortPaint.setColor(res.getColor(R.color.outline_text));
                    sortPaint.setAntiAlias(true);
                    // create a static layout for each label
                    for (int id : sortNameIds)
                    {
                        // One StaticLayout per label, shared by every cell. All four layouts are
                        // built on the same TextPaint, and drawOutline sets that paint's color
                        // before each draw, so the color in use is always the one set last.
                        Layout sortLayout = new StaticLayout(res.getString(id), sortPaint,
                                StyleUtils.spToPx(app, 10), Layout.Alignment.ALIGN_CENTER,
                                1f, 0f, true);
                        layoutCache.add(sortLayout);
                    }
                }
            }
        }
        // The index must be 0 to 3; getOutlineCode only produces values in that range.
        return layoutCache.get(type);
    }
    /**
     * Extra left offset that lets content clear the 22 dp outline label, minus the padding and
     * margin already in front of it, never below zero. Example: 22 dp is 44 px at a density of 2;
     * padding 6 and margin 4 leave 34, while padding 30 and margin 20 leave 0.
     */
    private int getIndent(ElementCell measurer)
    {
        int fixedIndent = StyleUtils.dpToPixelsInt(getContext(), 22);
        int dynamicIndent = measurer.getPadding(0) + measurer.scaledMargin(0);
        return Math.max(0, fixedIndent - dynamicIndent);
    }
    /**
     * Draws the measurer's text layout with its origin moved to drawPoint, then moves the canvas
     * back.
     */
    private void drawContent(Canvas canvas, Point drawPoint)
    {
        canvas.translate(drawPoint.x, drawPoint.y);
        // The paint's underline state is saved and restored around the draw, so the forced
        // underline lasts only for this call.
        boolean oldUnderline = measurer.element.paint.isUnderlineText();
        // Elements with flag bit 0 or links are drawn underlined.
        if ((measurer.element.flags & 1) != 0 ||
                measurer.element.hasBorderFor(false))
        {
            // underline linked cells
            measurer.element.paint.setUnderlineText(true);
        }
        measurer.layout.draw(canvas);
        measurer.element.paint.setUnderlineText(oldUnderline);
        // translate back to leave the canvas untainted
        canvas.translate(-drawPoint.x, -drawPoint.y);
    }

    /**
     * Temporarily flashes this cell for a short period
     * of time.
     */
    private void flashHighlight()
    {
        // While the flag is set, isHighlighted returns true and the next onDraw fills the cell
        // with the highlight color; the posted runnable clears the flag and redraws 100 ms later.
        setTempHighlight(true);
        invalidate();
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setTempHighlight(false);
                invalidate();
            }
        }, 100);
    }

    /**
     * Handles a single tap on this cell.
     */
    private void handleClick()
    {
    	// Taps on disabled views or italic elements do nothing. Prompt cells open their editor and
    	// stop before any other branch runs.
    	if(isEnabled() && !measurer.element.isItalic()) {
            // prompt cells open their editor first
            if (openPromptIfNeeded())
            {
                return;
            }
            // The branches are exclusive and checked in this order: actionable, plain-styled,
            // link, flag bit 0, then a closed popover followed by the action-cell check.
            if (isActionable())
            {
                measurer.getController().onSelectorClicked(this);
            }
            else if (measurer.element.isPlainStyled())
            {
                measurer.getController().toggleOutline(measurer.element);
            }
            else if (measurer.element.hasBorderFor(false))
            {
                flashHighlight();
                measurer.getController().openDefaultLink(measurer.element);
            }
            else if ((measurer.element.flags & 1) != 0)
            {
                // With flag bit 0 set, only elements whose kind is nonzero drill down, passing -1;
                // for kind 0 the tap does nothing, and the later branches are not tried either.
                if (measurer.element.kind != 0)
                {
                    measurer.getController().drillDown(measurer.element, -1);
                }
            }
            else if (!measurer.getController().closeInfoWindow())
            {
                // Reached only when closeInfoWindow returns false; when it returns true the tap
                // ends there. Otherwise a sortable element forwards a sort click with this view.
                GridController controller = measurer.getController();
                if(controller.isSortable(measurer.element)) {
                    controller.onSortClicked(this, measurer.element);
                }    
            }
    	}
    }

    /**
     * Indicates whether this cell uses a data control.
     *
     * @return {@code true} if this cell has a data control, {@code false} otherwise
     */
    private boolean hasDataControl()
    {
        // A cell has a data control only while the controller enables transactions and an editor
        // definition exists; isEditableCell and isPromptCell split this case by isEditorStyle.
        if (!measurer.getController().isTransactionEnabled())
        {
            return false;
        }
        return measurer.getEditor() != null;
    }
    /**
     * Indicates whether this cell defines a single link of event 2048001
     * whose target is not cached locally.
     *
     * @return {@code true} if this cell defines the aforementioned situation,
     * {@code false} otherwise
     */
    public static boolean isTransactionLink(CellData element)
    {
        // Parses rawText as HTML and handles only the case of exactly one anchor. Zero or several
        // anchors, an empty href, a parse failure or another event id all return false before any
        // cache lookup.
        boolean hasTransactionLink = false;
        boolean hasLocalContent = false;
        if (element != null && element.rawText != null)
        {
            Elements links = Jsoup.parse(element.rawText).body().getElementsByTag("a");
            if (links.size() == 1)
            {
                // Jsoup's Attributes.get returns an empty string for a missing attribute, so the
                // isEmpty check also covers an anchor with no href.
                String value = links.first().attributes().get("href");
                if (!value.isEmpty())
                {
                    ReportLink link = new ReportLink();
                    try
                    {
                        link.parseLink(value);
                    }
                    catch (Exception e)
                    {
                        AppLog.ignore(e);
                        return false;
                    }
                    if (!link.getEventId().equals("2048001"))
                    {
                        return false;
                    }
                    hasTransactionLink = true;
                    // The link's request parameters select the target project from the app
                    // configuration, and the current server state serves as fallback when no
                    // configured project matches.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    link.putRequestParams(params);
                    // find the target project
                    Project project = MstrApplication.getInstance().
                            getConfigObject().findItemByParams(params);
                    if (project == null)
                    {
                        // fall back to the current server state
                        project = MstrApplication.getInstance().getServerState();
                    }
                    if (project != null)
                    {
                        String projectID = project.getProjectId();
                        String objectID = link.getObjectId();
                        // The object type depends on isMobileView. Both the document cache and the
                        // subscription cache are checked; the non-short-circuit | calls both
                        // lookups even when the first already succeeds.
                        int objectType = link.isMobileView() ? 768 : 14081;
                        hasLocalContent = ServerRequests.isDocumentCached(projectID, objectID, objectType, true) |
                                ServerRequests.isSubscriptionCached(projectID, objectID, objectType, true);
                    }
                }
            }
        }
        // True only for a single link with that event id whose target is in neither cache; if no
        // project is found at all, the target counts as not cached.
        return hasTransactionLink && !hasLocalContent;
    }

    /**
     * Indicates whether this cell is editable or not.
     *
     * @return {@code true} if this cell can be edited, {@code false} otherwise
     */
    private boolean isEditableCell()
    {
        // isEditorStyle reads the editor without a null check, so it must run only after
        // hasDataControl has confirmed an editor exists; the && order provides that, as it does in
        // isPromptCell.
        return hasDataControl() && isEditorStyle();
    }
    /**
     * Indicates whether this cell is prompt or not.
     *
     * @return {@code true} if this cell can only prompted, {@code false} otherwise
     */
    private boolean isPromptCell()
    {
        return hasDataControl() && !isEditorStyle();
    }
    /**
     * Flag bit 1 makes a cell actionable unless its style type is 4, the style that
     * updateTransactionView gives a check box.
     */
    private boolean isActionable()
    {
        return (measurer.element.flags & 2) != 0 &&
                measurer.element.styleType != 4;
    }
    /**
     * Indicates whether this cell uses a data control of type "editor", or not.
     *
     * @return {@code true} if this cell has a data control of type editor,
     * {@code false} otherwise
     */
    private boolean isEditorStyle()
    {
        // Type 1 editors are never editor-style, so such cells open as prompts. For other types
        // InputUtils decides, and input type 1 makes the cell editable in place through
        // updateEditableView.
        int type = measurer.getEditor().getType();
        if (type == 1)
        {
            return false;
        }
        return (1 == InputUtils.getInputType(measurer.getEditor()));
    }
    /**
     * Indicates whether this link can be opened by the application:
     *
     * <ol>
     * <li>Transaction links are never enabled.</li>
     * <li>If this cell does not have a link, then return {@code true}.</li>
     * <li>Otherwise the link is enabled when this cell is actionable, has a
     * data control or the link can be opened locally.</li>
     * </ol>
     *
     * @return {@code true} if this link can be opened, {@code false} otherwise
     */
    private boolean canOpenLink(ReportLink link)
    {
        // prevent all link actions from cells defining transaction links
        if (isTransactionLink(measurer.element))
        {
            return false;
        }
        else if (link == null)
        {
            return true;
        }
        return isActionable() || hasDataControl() ||
                link.canOpenLocally(MstrApplication.getInstance());
    }
    /**
     * Selection flags are indexed by body row, so the frozen row count is subtracted from the
     * absolute row; for a frozen row this gives a negative index.
     */
    private boolean isRowSelected()
    {
        GridController controller = measurer.getController();
        int row = measurer.element.row - controller.getFrozenRowCount();
        return controller.getSelectionFlags().get(row);
    }
    /**
     * Pending row indices are body-relative as well, and a null list means no row is pending.
     */
    private boolean isInHighlightList()
    {
        // Checks if this row has been marked
        List<Integer> rows = measurer.getController().getPendingRowIndices();
        if (rows == null)
        {
            return false;
        }
        return rows.contains(measurer.element.row - measurer.getController().getFrozenRowCount());
    }
    /**
     * Editor type 8 marks an image cell; drawPlaceholder casts such an editor to
     * MultiLineDefinition.
     */
    private boolean isImageCell()
    {
        FieldDefinition format = measurer.getEditor();
        return format != null && format.getType() == 8;
    }
    /**
     * Only required fields not yet edited qualify for the row highlight marker. setRawValue sets
     * edited and then reruns updateHighlightView, so the marker is not added back after an edit.
     */
    private boolean isEnabledCell()
    {
        return measurer.getEditor() != null &&
                measurer.getEditor().isRequired() &&
                !measurer.element.edited;
    }

    /**
     * Falls back to the placeholder height while no image is loaded, the same fallback
     * updateDrawPoint uses, so drawOutline centers the label on whatever bitmap is drawn.
     */
    private int getBitmapHeight()
    {
        if (measurer.image == null)
        {
            return (int) PlaceholderBitmap.height;
        }
        return measurer.image.getHeight();
    }
    /**
     * Uses the same alignment math as getTextDrawPoint, applied to the html view's size and
     * without the outline indent. A horizontal or vertical value of 1 centers, 2 aligns right or
     * bottom, and any other value stays at the top-left inner corner.
     */
    private Point getHtmlDrawPoint()
    {
        if (htmlView == null)
        {
            return new Point(0, 0);
        }
        Point htmlViewSize = htmlView.getSize();
        Point drawPoint = new Point(
                measurer.getPadding(0) + measurer.scaledMargin(0),
                measurer.getPadding(1) + measurer.scaledMargin(1));
        // offset to the gravity of the text within the cell
        if (measurer.element.decoration.horizontalAlign == 1)
        {
            drawPoint.x += (measurer.getBounds().width()
                    - (measurer.getPadding(0) + measurer.scaledMargin(0) +
                      measurer.getPadding(2) + measurer.scaledMargin(2))
                    - htmlViewSize.x) / 2;
        }
        if (measurer.element.decoration.horizontalAlign == 2)
        {
            drawPoint.x += measurer.getBounds().width()
                    - (measurer.getPadding(0) + measurer.scaledMargin(0) +
                      measurer.getPadding(2) + measurer.scaledMargin(2))
                    - htmlViewSize.x;
        }
        if (measurer.element.decoration.verticalAlign == 1)
        {
            drawPoint.y += (measurer.getBounds().height()
                    - (measurer.getPadding(1) + measurer.scaledMargin(1) +
                      measurer.getPadding(3) + measurer.scaledMargin(3))
                    - htmlViewSize.y) / 2;
        }
        if (measurer.element.decoration.verticalAlign == 2)
        {
            drawPoint.y += measurer.getBounds().height() -
                    (measurer.getPadding(1) + measurer.scaledMargin(1) +
                    measurer.getPadding(3) + measurer.scaledMargin(3))
                    - htmlViewSize.y;
        }
        return drawPoint;
    }
    /**
     * Computes the baseline for the sort glyph. Top gravity puts it at the top inset minus the
     * ascent (ascent is negative) plus outlineCenter; bottom gravity mirrors that from the bottom
     * inset; otherwise the glyph is centered on the whole view height. Example: ascent -12,
     * descent 3, layout height 25 and top inset 4 give a gap of (25 - 15) / 2 = 5 and a baseline
     * of 4 + 12 + 5 = 21.
     */
    private int getSortIconDrawY()
    {
        int gravity = getGravity();

        float ratio = measurer.layout != null ? measurer.layout.getHeight() : 0;
        // outlineCenter is the gap that centers the glyph's height inside the text layout's
        // height, or 0 without a layout. It reads sortIconPaint, which drawSortIcon creates before
        // calling this method.
        float outlineCenter = ratio > 0 ? (ratio - (sortIconPaint.descent() - sortIconPaint.ascent())) / 2 : 0;

        float offset;
        // follow the gravity of the cell to determine which edge
        // the values for y should be anchored on
        if ((gravity & Gravity.TOP) == Gravity.TOP)
        {
            offset = measurer.getPadding(1) + measurer.scaledMargin(1) -
                    sortIconPaint.ascent() + outlineCenter;
        }
        else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
        {
            offset = getHeight() - (measurer.getPadding(3) + measurer.scaledMargin(3)) -
                    sortIconPaint.descent() - outlineCenter;
        }
        else
        {
            offset = getHeight() / 2 -
                    (sortIconPaint.ascent() + sortIconPaint.descent()) / 2;
        }
        return (int) offset;
    }
    /**
     * The room for text shrinks by the placeholder and indicator widths, and the sort glyph width
     * is reserved too, so centered or right-aligned text stays clear of them. Example: width 200,
     * insets 5 and 5, layout 100, glyph 10 and horizontal 1 give x = 5 + (200 - 10 - 100 - 10) / 2
     * = 45.
     */
    private Point getTextDrawPoint()
    {
        Point drawPoint = new Point(
                measurer.getPadding(0) + measurer.scaledMargin(0),
                measurer.getPadding(1) + measurer.scaledMargin(1));
       
        int width = measurer.getBounds().width();
        if (placeholderDrawable != null)
        {
            width -= placeholderDrawable.getIntrinsicWidth();
        }
        if (indicatorView != null)
        {
            // View.getWidth is 0 until the indicator has been laid out, so the first frame after
            // the indicator is added reserves no room for it.
            width -= indicatorView.getWidth();
        }
        // add a left indent for outlined cells
        if (measurer.element.isPlainStyled())
        {
            drawPoint.x += getIndent(measurer);
        }
        // offset to the gravity of the text within the cell
        if (measurer.element.decoration.horizontalAlign == 1)
        {
            drawPoint.x += (width
                    - (measurer.getPadding(0) + measurer.scaledMargin(0) +
                      measurer.getPadding(2) + measurer.scaledMargin(2))
                    - measurer.layout.getWidth()-measurer.iconWidth) / 2;
        }
        if (measurer.element.decoration.horizontalAlign == 2)
        {
            drawPoint.x += width
                    - (measurer.getPadding(0) + measurer.scaledMargin(0) +
                      measurer.getPadding(2) + measurer.scaledMargin(2))
                    - measurer.layout.getWidth()-measurer.iconWidth;
        }
        if (measurer.element.decoration.verticalAlign == 1)
        {
            drawPoint.y += (measurer.getBounds().height()
                    - (measurer.getPadding(1) + measurer.scaledMargin(1) +
                      measurer.getPadding(3) + measurer.scaledMargin(3))
                    - measurer.layout.getHeight()) / 2;
        }
        if (measurer.element.decoration.verticalAlign == 2)
        {
            drawPoint.y += measurer.getBounds().height() -
                    (measurer.getPadding(1) + measurer.scaledMargin(1) +
                    measurer.getPadding(3) + measurer.scaledMargin(3))
                    - measurer.layout.getHeight();
        }
        return drawPoint;
    }

    /**
     * Adds a cell check view onto this {@code GridCellView} for
     * transactional cells.
     */
    private void updateTransactionView()
    {
        // Frozen rows read the header flag at index -1, and body rows read their own body-relative
        // flag. The check box itself gets the absolute row and the controller.
        if (measurer.element.styleType == 4 &&
                measurer.element.kind != 3)
        {
            GridController task = measurer.getController();
            int row = measurer.element.row - task.getFrozenRowCount();
            int marked;
            if (measurer.element.row < task.getFrozenRowCount())
            {
               marked = task.getSelectionFlags().get(-1) ? 1 : 0;
            }
            else
            {
                marked = task.getSelectionFlags().get(row) ? 1 : 0;
            }

            transactionControl = new CheckItemView(getContext(),
                    marked, measurer.element.row, task);
            addView(transactionControl);
        }
    }
    /**
     * Prompt cells build a fresh input control hosted by this view and start editing through a
     * delegate instead of adding a child; the true return stops handleClick.
     */
    private boolean openPromptIfNeeded()
    {
        if (isPromptCell())
        {
            InputFieldDelegate editor = new InputFieldDelegate();
            editor.setView(BaseInputControl.create(measurer.getEditor(), this));
            editor.startEditing(true);
            return true;
        }
        return false;
    }
    /**
     * Adds the in-place input control as a child for editable cells. It then updates the
     * edited-state circle and the indicator for every cell, with or without an editor.
     */
    private void updateEditableView()
    {
        if (isEditableCell())
        {
            BaseInputControl inputControl = BaseInputControl.create(measurer.getEditor(), GridCellView.this);
            // setEditableController detaches the previous control's view before storing the new
            // one, which may be null if creation fails; hence the null check below.
            setEditableController(inputControl);
            if (getEditableController() != null)
            {
                addView(getEditableController().getView());
            }
        }
        onEditStart();
        updateIndicatorView();
    }
    /**
     * Keeps the press overlay in step with the plain-styled flag: it is removed when it no longer
     * applies and created once when it starts to apply.
     */
    private void updatePressView()
    {
        if (pressView != null && !measurer.element.isPlainStyled())
        {
            removeView(pressView);
            pressView = null;
        }
        else if (pressView == null && measurer.element.isPlainStyled())
        {
            pressView = new View(getContext());
            pressView.setBackground(getResources().getDrawable(
                    R.drawable.cell_press_background));
            addView(pressView);
        }
    }
    /**
     * Only style type 2 gets an html view here, and an existing one is kept as it is.
     */
    private void updateHtmlView()
    {
        if (measurer.element.styleType == 2 &&
                htmlView == null)
        {
            htmlView = HtmlView.create(getContext(), GridCellView.this);
            addView(htmlView.getView());
        }
    }
    /**
     * Removes the control's view, clears its host and drops it through
     * setEditableController(null); updateMeasurer calls this before switching to another cell.
     */
    private void clearEditableView()
    {
        // detach the old view, if needed
        if (editableController != null)
        {
            removeView(editableController.getView());
            editableController.setHost(null);
            setEditableController(null);
        }
    }
    /**
     * Each flag refreshes one part of the shared BorderDrawable: bounds, inner fill, border widths
     * and border colors. onDraw calls it with only the fill flag on every frame, so highlight
     * changes show on the next redraw.
     */
    private void applyLayoutParams(boolean resize, boolean fill, boolean color, boolean pad)
    {
        ensureDrawable();
        if (resize)
        {
            cellDrawable.setBounds(0, 0, measurer.getBounds().width(), measurer.getBounds().height());
        }
        CellDecoration decoration = measurer.element.decoration;
        if (fill)
        {
            // highlighted cells are filled with the controller's highlight color
            if (isHighlighted() && !measurer.element.isItalic())
            {
                cellDrawable.createInnerDrawable(0, measurer.getController().getHighlightColor(), 0, 0, 0, 0);
            }
            else
            {
                cellDrawable.createInnerDrawable(decoration.fillType, decoration.fillColor, decoration.gradientColor,
                        decoration.gradientAngle, decoration.gradientOffsetX, decoration.gradientOffsetY);
            }
        }
        if (pad)
        {
            // The decoration's four paddings are passed to the drawable as its border widths, in
            // left, top, right, bottom order.
            int[] insets = decoration.paddings;
            cellDrawable.setWidths(insets[0], insets[1], insets[2], insets[3]);
        }
        if (color)
        {
            int[] colors = decoration.borderColors;
            cellDrawable.setColors(colors[0], colors[1], colors[2], colors[3]);
        }
    }
    /**
     * Unlike removeHtmlView, this also clears the host and any cache the html view keeps before
     * dropping it.
     */
    private void clearHtmlView()
    {
        if (htmlView != null)
        {
            htmlView.setHost(null);
            removeView(htmlView.getView());
            if (htmlView instanceof CacheCleaner)
            {
                ((CacheCleaner) htmlView).clearCache();
            }
            htmlView = null;
        }
    }
    /**
     * A rotation of 1 turns the view -90 degrees and any other nonzero value +90. Style type 2
     * cells rotate only while the commander reports an overlay showing; otherwise, and for
     * rotation 0, the view is reset to 0 degrees.
     */
    private void applyRotation()
    {
        Commander commander = getCommander();
        boolean isOverlayShown = commander != null && Commander.isOverlayShowing(commander.getActivity());

        boolean allowRotate = measurer.element.styleType != 2 || isOverlayShown;

        int rotation = measurer.element.decoration.rotation;
        if (rotation != 0 && allowRotate)
        {
            setRotation(rotation == 1 ? -90 : 90);
        }
        else
        {
            setRotation(0.0f);
        }
    }
    /**
     * resize also resets the layout params and the layer type before the drawable bounds follow
     * them in applyLayoutParams.
     */
    private void applyRenderState(boolean resize, boolean fill, boolean color, boolean pad, boolean rotation)
    {
        if (resize)
        {
            updateLayoutParams();
        }
        applyLayoutParams(resize, fill, color, pad);
        if (rotation)
        {
            applyRotation();
        }
    }
    private void clearTransactionView()
    {
        // detach the old view, if needed
        if (transactionControl != null)
        {
            transactionControl.setDelegate(null);
            removeView(transactionControl);
            transactionControl = null;
        }
    }
    /**
     * An attached marker is removed and dropped, so updateHighlightView builds a new one; a marker
     * that was never attached is kept.
     */
    private void clearHighlightView()
    {
        if (selectionView != null && selectionView.getParent() != null)
        {
            removeView(selectionView);
            selectionView = null;
        }
    }
    /**
     * Double-checked creation of the volatile drawable, locking on this view.
     */
    private void ensureDrawable()
    {
        if (cellDrawable == null)
        {
            synchronized (this)
            {
                if (cellDrawable == null)
                {
                    cellDrawable = new BorderDrawable(getContext());
                }
            }
        }
    }
    /**
     * The glyph font comes from the assets, and the color and size from the cell decoration scaled
     * by the viewer; without a decoration the paint keeps its defaults. drawSortIcon caches the
     * result, so this runs at most once per view.
     */
    private Paint createSortPaint()
    {
        Paint cellOutlinePaint = new Paint();
        cellOutlinePaint.setTypeface(Typeface.createFromAsset(getContext().
                getAssets(), getContext().getString(R.string.sort_icon_font)));
        // use the regular text decoration
        CellDecoration decoration = getCellFormats();
        if (decoration != null)
        {
            cellOutlinePaint.setColor(decoration.fontColor);
            cellOutlinePaint.setTextSize(StyleUtils.ptToPxScaled(
                    decoration.fontSize, getViewerController()));
        }
        return cellOutlinePaint;
    }
    /**
     * Only image cells whose multi-line editor is stacked in a column get the icon; the empty
     * variant is used when the raw text is empty. The icon is scaled by the viewer ratio,
     * right-aligned and centered vertically through getRightAlignedPoint.
     */
    private void drawPlaceholder(Canvas canvas)
    {
        // draw the image placeholder on the right side of the cell
        if (isImageCell() && ((MultiLineDefinition)
                measurer.getEditor()).isStackedInColumn())
        {
            if (getValue().isEmpty())
            {
                placeholderDrawable = getContext().getResources().
                        getDrawable(R.drawable.image_placeholder_empty);
            }
            else
            {
                placeholderDrawable = getContext().getResources().
                        getDrawable(R.drawable.image_placeholder);
            }
            int wndWidth = Math.round(placeholderDrawable.getIntrinsicWidth() * getScaleRatio());
            int wndHeight = Math.round(placeholderDrawable.getIntrinsicHeight() * getScaleRatio());
            final Point drawPoint = getRightAlignedPoint(wndWidth, wndHeight);
            placeholderDrawable.setBounds(drawPoint.x, drawPoint.y,
            				drawPoint.x + wndWidth, drawPoint.y + wndHeight);

            placeholderDrawable.draw(canvas);
        }
    }
    /**
     * Picks the shared label for this cell's outline code and draws it tinted with the element's
     * text color. It centers vertically on the bitmap for dirty plain-text cells, reading
     * drawPoint, so updateDrawPoint must run first, and on the text layout for all other cells.
     */
    private void drawOutline(Canvas canvas)
    {
        if (measurer.element.isPlainStyled())
        {
            outlineLayout = getSortLayout(getOutlineCode());
            final Point drawPoint;
            if (measurer.element.dirty && measurer.element.isPlainText())
            {
                drawPoint = new Point(this.drawPoint.x, this.drawPoint.y);
                drawPoint.y += (getBitmapHeight() - outlineLayout.getHeight()) / 2;
            }
            else
            {
                drawPoint = getTextDrawPoint();
                drawPoint.y += (measurer.layout.getHeight() - outlineLayout.getHeight()) / 2;
            }
            // x is replaced outright: the label always sits 5 dp from the left edge, inside the
            // strip that onSingleTapUp treats as the outline toggle.
            drawPoint.x = StyleUtils.dpToPixelsInt(getContext(), 5);

            canvas.translate(drawPoint.x, drawPoint.y);
            outlineLayout.getPaint().setColor(measurer.element.paint.getColor());
            outlineLayout.draw(canvas);
            // translate back to leave the canvas untainted
            canvas.translate(-drawPoint.x, -drawPoint.y);
        }
        else
        {
            // Clearing the field records that no label was drawn in this frame.
            outlineLayout = null;
        }
    }
    /**
     * clipRight is the text's x origin, so the glyph lands just past the text layout plus the sort
     * margin. The controller popover's action type picks the glyph: 0 ascending, 1 descending, any
     * other value draws nothing.
     */
    private void drawSortIcon(Canvas canvas, int clipRight)
    {
        if (measurer.iconWidth > 0)
        {
            // paint the optional sort text
            int sortMargin = (int) getContext().getResources().getDimension(R.dimen.sort_icon_margin);
            int sortDrawX = clipRight + measurer.layout.getWidth() + sortMargin;
            if (sortIconPaint == null)
            {
                sortIconPaint = createSortPaint();
            }
            int sortDrawY = getSortIconDrawY();
            switch (measurer.getController().popoverState.actionType)
            {
                case 0:
                {
                    canvas.drawText(getContext().getString(R.string.sort_ascending_icon), sortDrawX, sortDrawY, sortIconPaint);
                    break;
                }
                case 1:
                {
                    canvas.drawText(getContext().getString(R.string.sort_descending_icon), sortDrawX, sortDrawY, sortIconPaint);
                    break;
                }
            }
        }
    }
    /**
     * Queries the controller for the link of this cell. If the enabled state
     * changes, this method alters the enabled state of this view, fades it
     * when disabled and redraws it.
     */
    public void updateEnabled(boolean preferPagedReports)
    {
    	// preferPagedReports forces the enabled state. Disabled cells are drawn at 30% alpha and,
    	// through onInterceptTouchEvent, keep touches from their children; the view is redrawn
    	// only when the state changes.
    	GridController controller = measurer.getController();
        ReportLink link = controller.getDrillObject(measurer.element,
                controller.getDefaultLinkIndex(measurer.element));
        boolean newState = preferPagedReports || canOpenLink(link);
        if (newState != isEnabled())
        {
            setEnabled(newState);
            setAlpha(newState ? 1 : 0.3f);
            invalidate();
        }
    }

    /**
     * A view whose measurer was not claimed in the current layout pass is free for reuse.
     */
    public boolean isRecycled()
    {
        return !measurer.isReady();
    }

    /**
     * Plain-styled cells carry the outline label.
     */
    public boolean hasOutline()
    {
        return measurer.element.isPlainStyled();
    }

    /**
     * Only prompt or actionable cells that are also plain-styled count as highlightable.
     */
    public boolean isHighlightable()
    {
        return (isPromptCell() || isActionable()) && measurer.element.isPlainStyled();
    }
    /**
     * Drops the html view without clearing its host or cache, unlike clearHtmlView.
     */
    public void removeHtmlView()
    {
        if (htmlView != null)
        {
            removeView(htmlView.getView());
            htmlView = null;
        }
    }
    public boolean isHighlighted()
    {
        return selectionHighlight || tempHighlight || actionPopoverHighlight;
    }
    public boolean isSelectionHighlighted()
    {
        return selectionHighlight;
    }
    /**
     * Places the view at the measurer's bounds in parent coordinates directly, without waiting for
     * a layout pass.
     */
    public void relayout()
    {
        layout(measurer.getBounds().left, measurer.getBounds().top,
                measurer.getBounds().right, measurer.getBounds().bottom);
    }
    public void setChecked(boolean mark)
    {
        if (transactionControl != null)
        {
            transactionControl.setMarked(mark);
        }
    }

    public int toPixelsFromPoints(int pt)
    {
        return StyleUtils.toPx(pt, measurer.getController().getViewer());
    }

    public void resetMeasurer()
    {
        this.measurer.recycle();
        clearHtmlView();
    }

    public int toPointsFromPixels(int px)
    {
        // inverse of toPixelsFromPoints: unscaled dp at 96 per inch back to points at 72
        return Math.round(StyleUtils.toUnscaledDp(px, measurer.getController().getViewer()) * 72 / 96);
    }

    /**
     * Rebinds this view to another cell. Children tied to the old cell are removed first, then the
     * old and new decorations are compared so applyRenderState redoes only the parts that changed;
     * the children are then rebuilt for the new element.
     */
    public void updateMeasurer(ElementCell other)
    {
        clearEditableView();
        clearTransactionView();
        clearHtmlView();

        // There is no need to adjust dimensions if they have not changed.
        boolean resize = !other.getBounds().equals(measurer.getBounds());
        boolean fill = measurer.element.decoration.fillType != other.element.decoration.fillType ||
                measurer.element.decoration.fillColor != other.element.decoration.fillColor ||
                measurer.element.decoration.gradientColor != other.element.decoration.gradientColor ||
                measurer.element.decoration.gradientAngle != other.element.decoration.gradientAngle ||
                measurer.element.decoration.gradientOffsetX != other.element.decoration.gradientOffsetX ||
                measurer.element.decoration.gradientOffsetY != other.element.decoration.gradientOffsetY;
        boolean color = measurer.element.decoration.borderColors[0] != other.element.decoration.borderColors[0] ||
                measurer.element.decoration.borderColors[1] != other.element.decoration.borderColors[1] ||
                measurer.element.decoration.borderColors[2] != other.element.decoration.borderColors[2] ||
                measurer.element.decoration.borderColors[3] != other.element.decoration.borderColors[3];
        boolean pad = measurer.element.decoration.paddings[0] != other.element.decoration.paddings[0] ||
                measurer.element.decoration.paddings[1] != other.element.decoration.paddings[1] ||
                measurer.element.decoration.paddings[2] != other.element.decoration.paddings[2] ||
                measurer.element.decoration.paddings[3] != other.element.decoration.paddings[3];
        // Rotation is also reapplied whenever the new rotation is nonzero, even if it equals the
        // old one, so the html overlay rule in applyRotation is checked again.
        boolean rotationChanged = measurer.element.decoration.rotation != other.element.decoration.rotation || other.element.decoration.rotation != 0;

        // The old measurer loses its callback and is recycled only if it holds an image; the new
        // measurer loads its image only if it has none yet.
        measurer.callback = null;
        if (measurer.image != null)
        {
            measurer.recycle();
        }
        measurer = other;
        if(measurer.image == null) {
            measurer.loadImage();
        }
        measurer.callback = this;

        applyRenderState(resize, fill, color, pad, rotationChanged);
        invalidate();
        
        updateEditableView();
        updateHtmlView();
        updateTransactionView();
        // The marker is cleared before updateHighlightView so that a row that has left the pending
        // list loses it.
        clearHighlightView();
        updateHighlightView();
        updatePressView();
    }

    public void onHtmlViewChanged(HtmlView view)
    {
    }

    /**
     * Returns only the inner size, at origin 0,0. Example: bounds 10,10 to 110,50 with margin 2
     * and padding 3 on every side give a 90 by 30 rect.
     */
    @Override
    public Rect getChildRect(BaseInputControl view)
    {
        // the rect for a child view should not take into account the outer padding
        Rect rect = measurer.getBounds();
        int left = rect.left + measurer.scaledMargin(0) + measurer.getPadding(0);
        int top = rect.top + measurer.scaledMargin(1) + measurer.getPadding(1);
        int right = rect.right - measurer.scaledMargin(2) - measurer.getPadding(2);
        int bottom = rect.bottom - measurer.scaledMargin(3) - measurer.getPadding(3);
        rect = new Rect(0, 0, right - left, bottom - top);
        return rect;
    }

    public void showActions()
    {
        measurer.getController().showActionPopover(this);
    }

    /**
     * Adds or removes the circle indicator to match the element's edited flag; nothing changes
     * while transactions are disabled.
     */
    @Override
    public void onEditStart()
    {
        if (!this.isEditable())
        {
            return;
        }

        boolean edited = this.showsIndicator();
        if (edited && this.transactionView == null)
        {
            // Creating the indicator needs the commander's activity and the viewer scale ratio.
            this.transactionView = new CircleIndicator(this.getCommander().getActivity(), getScaleRatio());
            this.addView(this.transactionView);
        }
        else if (!edited && this.transactionView != null)
        {
            this.removeView(this.transactionView);
            this.transactionView = null;
        }
    }

    /**
     * Creates the html view for any style type; when one already exists it only redraws the cell.
     */
    public void ensureHtmlView()
    {
        if (htmlView == null)
        {
            htmlView = HtmlView.create(getContext(), GridCellView.this);
            addView(htmlView.getView());
        }
        else
        {
            invalidate();
        }
    }

    @Override
    public boolean isEditable()
    {
        return measurer.getController().isTransactionEnabled();
    }

    @Override
    public boolean showsIndicator()
    {
        return measurer.element.edited;
    }

    @Override
    public CellDecoration getCellFormats()
    {
        return measurer.element.decoration;
    }

    @Override
    public Commander getCommander()
    {
        return measurer.getController().getCommander();
    }

    @Override
    public int getDataInputControlRenderStyle()
    {
    	return 0;
    }

    @Override
    public int getDataType()
    {
        return measurer.getEditor().getDataType();
    }

    public BaseInputControl getEditableController()
    {
        return editableController;
    }

    public Rect getEditingFrame()
    {
        return null;
    }

    public View getEditingView()
    {
        return null;
    }

    @Override
    public Bitmap getFailedImagePlaceHolder()
    {
        return measurer.getController().getRemoveIcon();
    }

    @Override
    public float getFontSize()
    {
        return StyleUtils.ptToPxScaled(measurer.element.decoration.fontSize, measurer.getController().getViewer());
    }

    @Override
    public String getFormatString()
    {
        // the host cell is never formatted
        return null;
    }

    /**
     * Maps the decoration alignments: horizontal 0 is LEFT, 2 is RIGHT and any other value
     * CENTER_HORIZONTAL; vertical 0 is TOP, 2 is BOTTOM and any other value CENTER_VERTICAL.
     * Example: horizontal 2 with vertical 1 gives RIGHT | CENTER_VERTICAL.
     */
    @Override
    public int getGravity()
    {
        int alignMask = Gravity.CENTER_HORIZONTAL;
        CellDecoration decoration = measurer.element.decoration;
        switch (decoration.horizontalAlign)
        {
            case 0:
            {
                alignMask = Gravity.LEFT;
                break;
            }
            case 2:
            {
                alignMask = Gravity.RIGHT;
                break;
            }
        }
        switch (decoration.verticalAlign)
        {
            case 0:
            {
                alignMask |= Gravity.TOP;
                break;
            }
            case 2:
            {
                alignMask |= Gravity.BOTTOM;
                break;
            }
            default:
            {
                alignMask |= Gravity.CENTER_VERTICAL;
                break;
            }
        }
        return alignMask;
    }

    @Override
    public int getHorizontalAlignment()
    {
        return measurer.element.decoration.horizontalAlign;
    }

    @Override
    public String getHtmlString()
    {
        return measurer.element.getHtml();
    }

    public ElementCell getMeasurer()
    {
        return measurer;
    }

    /**
     * A non-bold element sets bit 0 and kind 0 sets bit 1, so a non-bold element of kind 0 gets
     * code 3, the mode-white label.
     */
    public int getOutlineCode()
    {
        int code = 0;
        if (!measurer.element.isBold())
        {
            code |= OUTLINE_WHITE_COLOR;
        }
        if (measurer.element.kind == 0)
        {
            code |= OUTLINE_MODE;
        }
        return code;
    }

    @Override
    public int getParentHeight()
    {
        // return an invalid size to not enforce the parent size
        return measurer.getController().isRowHeightAuto() ? -1 : measurer.getBounds().height();
    }

    @Override
    public int getParentWidth()
    {
        // return an invalid size to not enforce the parent size
        return measurer.getController().isColumnWidthAuto() ? -1 : measurer.getBounds().width();
    }

    @Override
    public void onHtmlViewLayoutChanged(HtmlView view)
    {
        // the html content took a new size: measure and lay out the cell again
        requestLayout();
    }

    @Override
    public int dpToPixel(int valueInDp)
    {
        return StyleUtils.dpToPixelsInt(getContext(), valueInDp);
    }

    @Override
    public int pixelToDp(int pixelValue)
    {
        return Math.round(StyleUtils.pxToDp(pixelValue, getContext()));
    }

    @Override
    public String getPlaceholder()
    {
        // the host cell never needs a placeholder
        return null;
    }

    @Override
    public String getRawValue()
    {
        return measurer.element.label;
    }

    @Override
    public float getScaleRatio()
    {
        return measurer.getController().getViewer().getScaleRatio();
    }

    @Override
    public String getValue()
    {
        return measurer.element.rawText;
    }

    public int getVerticalAlignment()
    {
        return measurer.element.decoration.verticalAlign;
    }

    @Override
    public ViewController getViewerController()
    {
        final GridController gridController = measurer == null ? null : measurer.getController();
        return gridController != null ? gridController.getViewer() : null;
    }

    public ElementCell getmGridCellMeasurer()
    {
        return measurer;
    }

    /**
     * Stores the edited value without submitting it, lays the text out again and refreshes the
     * highlight marker, which goes away now that the element is edited. Does nothing when the
     * measurer has no controller.
     */
    @Override
    public void setRawValue(String value)
    {
        if (measurer.getController() != null)
        {
            CellData element = measurer.element;
            element.edited = true;
            element.setEditedValue(value);
            measurer.updateLayout();
            clearHighlightView();
            updateHighlightView();
            invalidate();
        }
    }

    @Override
    public void attachController(BaseInputControl view)
    {
    }

    /**
     * Sends the new value of this cell to the server as a data change transaction.
     */
    @Override
    public void setValue(String value)
    {
        // Builds one transaction, attribute-keyed when element.kind is 1 and ordinal-keyed
        // otherwise, with row and column made relative to the frozen rows and columns. Example:
        // row 7 with 2 frozen rows gives rowOrdinal 5.
        measurer.element.setSubmittedValue(value);
        CellData element = measurer.element;
        CellTransaction transaction = element.kind == 1
                ? new CellTransaction(element.attributeId, element.formId, element.unitIndex,
                        element.row - measurer.getController().getFrozenRowCount(),
                        measurer.getEditor().getDataType(), value)
                : new CellTransaction(element.column - measurer.getController().getFrozenColumnCount(),
                        measurer.element.row - measurer.getController().getFrozenRowCount(),
                        measurer.getEditor().getDataType(), value);
        ArrayList<JSONObject> transactions = new ArrayList<JSONObject>();
        transactions.add(transaction.toJson());
        if (measurer.getController().isTransactionSupported())
        {
            // The controller records the edit by absolute row and column key, and only when it
            // supports transactions.
            measurer.getController().markCellEdited(measurer.element.row, measurer.element.columnKey);
        }
        // After the change the report refreshes only when submit-on-change is on and the cell type
        // is none of 2, 7, 9, 10, 12 or 14.
        boolean refresh = !(!measurer.getController().isSubmitOnChange() || measurer.getCellType() == 2
                || measurer.getCellType() == 7 || measurer.getCellType() == 12 || measurer.getCellType() == 14
                || measurer.getCellType() == 10 || measurer.getCellType() == 9);
        // The request is queued on the commander with the report node's key and session id; the
        // cast requires the report node to be a ReportDocument.
        DataChangeTransactionAction action = new DataChangeTransactionAction(
                measurer.getController().getReportNode().getKey(), transactions, refresh, "",
                ((ReportDocument) measurer.getController().getReportNode()).getSid(), null,
                measurer.getController().getViewer(), null);
        getCommander().enqueueManipulation(action);
    }

    /**
     * The marker shows for required, unedited cells on pending rows, and with transaction support
     * the row must also be selected. An existing attached marker is brought to the front so it
     * stays above children added after it.
     */
    public void updateHighlightView()
    {
        if (isEnabledCell() && isInHighlightList())
        {
            if (measurer.getController().isTransactionSupported() && !isRowSelected())
            {
                return;
            }
            if (selectionView == null)
            {
                selectionView = new View(getContext());
                selectionView.setBackground(getResources().getDrawable(R.drawable.row_highlight_marker));
            }
            if (selectionView.getParent() == null)
            {
                addView(selectionView);
            }
            else
            {
                selectionView.bringToFront();
            }
        }
    }

    @Override
    public void detachController(BaseInputControl view)
    {
    }

    /**
     * Keeps the indicator image present exactly while the controller reports a dic field for the
     * element.
     */
    public void updateIndicatorView()
    {
        boolean hasMorePages = measurer.getController().hasDicField(measurer.element);
        if (!hasMorePages && indicatorView != null)
        {
            removeView(indicatorView);
            indicatorView = null;
        }
        if (hasMorePages && indicatorView == null)
        {
            indicatorView = new ImageView(getContext());
            indicatorView.setImageResource(R.drawable.dic_indicator);
            addView(indicatorView);
        }
    }
    /**
     * Moves the action popover onto this cell.
     */
    public void registerCell()
    {
        measurer.getController().moveActionPopover(this);
    }
    /**
     * Refreshes the html view of this cell, if any.
     */
    public void refreshHtmlView()
    {
        if (htmlView != null)
        {
            htmlView.refresh();
        }
    }
    /**
     * The cast requires the report node to be an XtabVisualization; the list is looked up by
     * control key.
     */
    @Override
    public JSONArray fetchList(String key) {
        return ((XtabVisualization) getMeasurer().getController().getReportNode()).getDcvArray(key);
    }
    /**
     * Resizes only the background drawable; the layout params and children are left as they are.
     */
    public void updateBounds()
    {
        ensureDrawable();
        cellDrawable.setBounds(0, 0, measurer.getBounds().width(),
                measurer.getBounds().height());
    }
    public void releaseEditable() {
        if (editableController != null)
        {
            editableController.detachView();
        }
    }
    /**
     * Loads the image of this cell or the html view, depending on its content.
     */
    public void refreshContent()
    {
        // Plain-text cells without an image start loading and return; otherwise style type 2 cells
        // get an html view if they lack one.
        if(this.measurer.element.isPlainText()) {
            if(measurer.image == null) {
               this.measurer.loadImage();
                return;
            }
        }
        if(this.measurer.element.styleType == 2) {
            updateHtmlView();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The detector is built with this view's handler, which exists only once the view is
        // attached; that is why onTouchEvent checks for a null detector.
        gestureDetector = new GestureDetector(getContext(), new CellTapListener(), getHandler());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Refills the drawable on every frame so highlight changes show; cellDrawable already
        // exists because the constructor's applyRenderState created it.
        applyLayoutParams(false, true, false, false);

    	cellDrawable.draw(canvas);

        // Html-backed cells that are not edited in place and not in html mode draw the
        // placeholder, the outline, the text and the sort glyph, in that order, each on top of the
        // last.
        if (measurer.element.isHtmlCell() && !isEditableCell() && !measurer.isHtmlMode())
        {
            drawPlaceholder(canvas);
            drawOutline(canvas);
            // paint the main text
            Point drawPoint = getTextDrawPoint();
            drawContent(canvas, drawPoint);
            // paint the optional sort text
            drawSortIcon(canvas, drawPoint.x);
        }
        else if (measurer.element.isPlainText())
        {
            // updateDrawPoint must run before drawOutline, which reads drawPoint for dirty
            // plain-text cells.
            updateDrawPoint();
            if (measurer.element.dirty)
            {
                drawOutline(canvas);
            }

            if (measurer.image != null)
            {
                // draw the main bitmap on screen
                canvas.drawBitmap(measurer.image, drawPoint.x, drawPoint.y, null);
            }
            // while the image is still loading, draw a placeholder bitmap
            else if (!TextUtils.isEmpty(measurer.element.getPlainText()) &&
                    measurer.loaded)
            {
                // The placeholder bitmap is drawn only when there is plain text, the measurer
                // reports loaded, and still no image exists.
                if (strokePaint == null)
                {
                    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    strokePaint.setStyle(Paint.Style.STROKE);
                }
                Bitmap placeholderBitmap = PlaceholderBitmap.
                        getPlaceholder();
                canvas.drawBitmap(placeholderBitmap, drawPoint.x, drawPoint.y, null);
            }
        }
    }
    /**
     * Disabled cells intercept all touch events, so their children
     * never receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return !isEnabled();
    }
    /**
     * Children are placed by identity: the html view at its aligned point with its own width and
     * the full cell height, the press view over the whole cell, the marker and the indicator at
     * the top-right inner corner, and every other child at the top-left inner corner with its
     * measured size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                if (htmlView != null && child.equals(htmlView.getView()))
                {
                    // the html view takes the full height of this cell
                    Point drawPoint = getHtmlDrawPoint();
                    int htmlWidth = htmlView.getSize().x;
                    int htmlHeight = measurer.getBounds().height();
                    int drawLeft = drawPoint.x;
                    int drawTop = drawPoint.y;
                    int drawRight = drawLeft + htmlWidth;
                    int drawBottom = drawTop + htmlHeight;
                    child.layout(drawLeft, drawTop, drawRight, drawBottom);
                }
                else if (pressView != null && child == pressView)
                {
                    // the press view takes the entire bounds of this cell
                    child.layout(0, 0, measurer.getBounds().width(),
                            measurer.getBounds().height());
                }
                else if (selectionView != null && child == selectionView)
                {
                    int drawRight = measurer.getBounds().width() -
                            (measurer.scaledMargin(2) + measurer.getPadding(2));
                    int drawTop = measurer.scaledMargin(1) + measurer.getPadding(1);
                    child.layout(drawRight - child.getMeasuredWidth(), drawTop,
                            drawRight, drawTop + child.getMeasuredHeight());
                }
                else if (indicatorView != null && child == indicatorView)
                {
                    int drawRight = measurer.getBounds().width() -
                            (measurer.scaledMargin(2) + measurer.getPadding(2));
                    int drawTop = measurer.scaledMargin(1) + measurer.getPadding(1);
                    child.layout(drawRight - child.getMeasuredWidth(), drawTop,
                            drawRight, drawTop + child.getMeasuredHeight());

                }
                else
                {
                    int drawLeft = measurer.scaledMargin(0) + measurer.getPadding(0);
                    int drawTop = measurer.scaledMargin(1) + measurer.getPadding(1);
                    int drawRight = drawLeft + child.getMeasuredWidth();
                    int drawBottom = drawTop + child.getMeasuredHeight();
                    child.layout(drawLeft, drawTop, drawRight, drawBottom);
                }
            }
        }
    }
    /**
     * Measures each child for its role: the html view gets the exact inner size on fixed axes and
     * UNSPECIFIED on auto-sized ones; the circle indicator and the check box exactly fill the
     * inner rect; the dic indicator gets a fixed square size from resources; all others get the
     * inner size as an UNSPECIFIED hint.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // a cell always takes up the entire given aspect ratio
        setMeasuredDimension(measurer.getBounds().width(), measurer.getBounds().height());

        // a child never takes up the entire bounds of this cell (padding)
        Rect bounds = getChildRect(null);
        int wrapWidth = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.UNSPECIFIED);
        int wrapHeight = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.UNSPECIFIED);
        int specWidth = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        int specHeight = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
        int htmlWidth = MeasureSpec.makeMeasureSpec(measurer.getController().isColumnWidthAuto() ?
                0 : measurer.getBounds().width() - (measurer.getPadding(0) + measurer.getPadding(2) +
                      measurer.scaledMargin(0) + measurer.scaledMargin(2)),
                measurer.getController().isColumnWidthAuto() ?
                MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
        int htmlHeight = MeasureSpec.makeMeasureSpec(measurer.getController().isRowHeightAuto() ?
                0 : measurer.getBounds().height() - (measurer.getPadding(1) + measurer.getPadding(3) +
                      measurer.scaledMargin(1) + measurer.scaledMargin(3)),
                measurer.getController().isRowHeightAuto() ?
                MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            View child = getChildAt(i);
            if (htmlView != null && child.equals(htmlView.getView()))
            {
                child.measure(htmlWidth, htmlHeight);
            }
            else if (child instanceof CircleIndicator || child instanceof CheckItemView)
            {
                child.measure(specWidth, specHeight);
            }
            else if (child == indicatorView)
            {
                int dimension = measurer.getController().getCommander().getActivity().getResources().getDimensionPixelSize(R.dimen.dic_indicator_size);
                child.measure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
                        			MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY));
            }
            else
            {
                child.measure(wrapWidth, wrapHeight);
            }
        }
        // updateHtmlBounds runs only for style type 2 cells, thanks to the && order; when it has
        // enlarged the bounds, the controller refreshes this cell.
        if (measurer.element.styleType == 2 && updateHtmlBounds())
    	{
        	// the html content grew this cell
    		measurer.getController().refreshCellView(this);
    	}
    }
    /**
     * Press feedback comes straight from the raw down, up and cancel events, so it shows before
     * the detector decides which gesture is under way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestureDetector may be null at start up
        if (gestureDetector == null)
        {
            return super.onTouchEvent(event);
        }
        if (pressView != null)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    pressView.setPressed(true);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    pressView.setPressed(false);
                    break;
                }
            }
        }
        // onDown returns true, so the detector reports the down as handled and the rest of the
        // gesture keeps coming to this view.
        boolean handled = gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }
    /**
     * When html tags are supported, the software layer is used if DeviceUtils says a layer fits
     * this size and no layer otherwise; setLayerType runs only when that choice changes, with the
     * element's paint.
     */
    public void updateLayoutParams()
    {
        Rect rect = measurer.getBounds();
        setLayoutParams(new ViewGroup.LayoutParams(rect.width(), rect.height()));
        if (measurer.getController().isHtmlTagSupported())
        {
            int layerType = DeviceUtils.supportsLayer(getContext(), rect.width(), rect.height()) ?
                    View.LAYER_TYPE_SOFTWARE :
                    View.LAYER_TYPE_NONE;

            if (layerType != getLayerType())
            {
                setLayerType(layerType, measurer.element.paint);
            }
        }
    }
    /**
     * Same alignment math as getTextDrawPoint, using the bitmap or placeholder size, but without
     * removing the placeholder, indicator or glyph widths. Example: bounds 100x40, insets of 4 all
     * round, a 32x32 placeholder, centered both ways: x = 4 + (100 - 8 - 32) / 2 = 34 and y = 4 +
     * (40 - 8 - 32) / 2 = 4.
     */
    private void updateDrawPoint()
    {
        // note this is the same as the getTextDrawPoint()
        // except that this renders the bitmap instead
        int bitmapWidth;
        int bitmapHeight;
        if (measurer.image != null)
        {
            bitmapWidth = measurer.image.getWidth();
            bitmapHeight = measurer.image.getHeight();
        }
        else
        {
            bitmapWidth = (int) PlaceholderBitmap.width;
            bitmapHeight = (int) PlaceholderBitmap.height;
        }
        int x = measurer.getPadding(0) + measurer.scaledMargin(0);
        int y = measurer.getPadding(1) + measurer.scaledMargin(1);
        // A single Point is created once and then reset in place on later frames.
        if (drawPoint == null)
        {
            drawPoint = new Point(x, y);
        }
        else
        {
            drawPoint.set(x, y);
        }
        // add a left indent for outlined cells
        if (measurer.element.isPlainStyled())
        {
            int indent = getIndent(measurer);
            drawPoint.x += indent;
        }
        // offset to the gravity of the bitmap within the cell
        if (measurer.element.decoration.horizontalAlign == 1)
        {
            drawPoint.x += (measurer.getBounds().width()
                    - (measurer.getPadding(0) + measurer.scaledMargin(0)
                      + measurer.getPadding(2) + measurer.scaledMargin(2))
                    - bitmapWidth) / 2;
        }
        if (measurer.element.decoration.horizontalAlign == 2)
        {
            drawPoint.x += measurer.getBounds().width()
                    - (measurer.getPadding(0) + measurer.scaledMargin(0)
                     + measurer.getPadding(2) + measurer.scaledMargin(2))
                    - bitmapWidth;
        }
        if (measurer.element.decoration.verticalAlign == 1)
        {
            drawPoint.y += (measurer.getBounds().height()
                    - (measurer.getPadding(1) + measurer.scaledMargin(1)
                      + measurer.getPadding(3) + measurer.scaledMargin(3))
                    - bitmapHeight) / 2;
        }
        if (measurer.element.decoration.verticalAlign == 2)
        {
            drawPoint.y += measurer.getBounds().height()
                    - (measurer.getPadding(1) + measurer.scaledMargin(1)
                      + measurer.getPadding(3) + measurer.scaledMargin(3))
                    - bitmapHeight;
        }
    }

    @Override
    public boolean hasIndicator()
    {
        return false;
    }

    @Override
    public boolean hasValue()
    {
        // a grid cell always holds its element's value, even when that value is empty
        return true;
    }

    /**
     * Only stores the flag; the fill changes on the next redraw, so the caller must invalidate, as
     * flashHighlight does for the temporary flag.
     */
    public void setActionPopoverHighlight(boolean actionPopoverHighlight)
    {
        this.actionPopoverHighlight = actionPopoverHighlight;
    }
    /**
     * Detaches the current control's view through releaseEditable before storing the replacement.
     */
    public void setEditableController(BaseInputControl editableController)
    {
        releaseEditable();
        this.editableController = editableController;
    }
    public void setSelectionHighlight(boolean selectionHighlight)
    {
        this.selectionHighlight = selectionHighlight;
    }
    public void setTempHighlight(boolean tempHighlight)
    {
        this.tempHighlight = tempHighlight;
    }

    /**
     * Computes the position of an image of the given size inside this cell,
     * following the cell's alignment.
     */
    @Override
    public Rect getCellRect(int imageWidth, int imageHeight)
    {
        // Positions an image inside the inner rect, in coordinates relative to its top-left
        // corner. Horizontal 1 centers and 2 right-aligns, vertical 1 centers and 2 bottom-aligns,
        // and other values stay at 0. Example: an inner rect of 90x30 and a 40x20 image, centered
        // and bottom-aligned, give left 25 and top 10.
        Rect myRect = getChildRect(null);
        int myWidth = myRect.width();
        int myHeight = myRect.height();
        int left = 0;
        int top = 0;

        switch (getHorizontalAlignment())
        {
            case 1:
                left = (myWidth - imageWidth) / 2;
                break;
            case 2:
                left = myWidth - imageWidth;
                break;
        }

        switch (getVerticalAlignment())
        {
            case 2:
                top = myHeight - imageHeight;
                break;
            case 1:
                top = (myHeight - imageHeight) / 2;
                break;
        }

        return new Rect(left, top, left + imageWidth, top + imageHeight);
    }
}
