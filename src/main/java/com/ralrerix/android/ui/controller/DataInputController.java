/*
 * Controls one data-input element in a report view. The constructor reads the descriptor and picks
 * an optional delegate, a text box or button controller. createView wraps the delegate's view in a
 * TransactionLayout, and applyLayout measures the model's text to size that layout and the stored
 * bounds. setRawValue only updates the display and the dirty flag. setValue caches a pending value
 * and queues a data-change transaction on the commander. refresh clears the pending value and
 * reloads the display from the model. applyLayout does nothing until createView has built the
 * layout.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.LayerAwareTextView;
import com.ralrerix.android.ui.view.transaction.TransactionLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ReportFragment;
import app.core.ElementInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.StyleUtils;
import app.editor.BaseInputControl;
import app.editor.InputControlHelper;
import app.editor.InputHost;
import app.editor.InputUtils;
import app.editor.Visitor;
import app.fields.FieldDefinition;
import app.fields.MultiLineDefinition;
import app.fields.NumberDefinition;
import app.logging.AppLog;
import app.report.ReportElement;
import com.ralrerix.android.R;
import app.task2.DataChangeTransactionAction;
import app.task2.Manipulation;
import app.task2.SubmitTransactionAction;
import validation.TextDescriptor;

/**
 * Host for an input control and a visitor that receives its helper. The wrapped view, the cached
 * values and the bounds are kept on this instance and shared by the methods below.
 */
public class DataInputController extends ElementController implements InputHost, Visitor {

    /**
     * Inner class rather than static so that toJson can reach the outer controller's data input
     * and fetchList.
     */
    public class FieldValueRequest {

        protected int widgetId;
        protected int dataType;
        protected String fieldKey;
        protected String newValue;

        public FieldValueRequest(String fieldKey, int widgetId, int type, String newValue) {
            this.fieldKey = fieldKey;
            this.widgetId = widgetId;
            this.dataType = type;
            this.newValue = newValue;
        }

        /**
         * Builds the payload from the four fields. When the data input has its input-type flag
         * set, it also adds the control key. It then scans the list that fetchList returns for the
         * first entry whose "k" equals newValue and adds that entry's "eid" as elementId. For
         * example, newValue "B" against [{"k":"A","eid":"1"},{"k":"B","eid":"2"}] gives elementId
         * "2".
         */
        public JSONObject toJson() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("fieldKey", fieldKey);
            map.put("wid", widgetId);
            map.put("dataType", dataType);
            map.put("newValue", newValue);
            if (getDataInputOf(DataInputController.this) != null && getDataInputOf(DataInputController.this).isInputTypeFlag()) {
                map.put("controlKey", getDataInputOf(DataInputController.this).getKey());
                JSONArray jArray = fetchList(getDataInputOf(DataInputController.this).getKey());
                if (jArray != null) {
                    for (int i= 0; i < jArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jArray.getJSONObject(i);
                            // opt returns the stored object without converting it, so an entry
                            // matches only when its "k" is a String equal to newValue.
                            if (newValue.equals(jsonObject.opt("k"))) {
                                map.put("elementId", jsonObject.optString("eid"));
                                break;
                            }
                        } catch (JSONException e) {
                            // An entry that is not a JSON object is logged and skipped, and the
                            // scan goes on with the next index.
                            AppLog.ignore(e);
                        }
                    }
                }
            }
            return new JSONObject(map);
        }
    }

    // Widget that decorates the model
    private TransactionLayout transactionView;

    // Data input definition taken from the descriptor passed to the constructor
    private FieldDefinition dataInput;

    // Value cached from 'setValue' so we 'see' the result immediately
    private String pendingValue = null;

    /**
     * Written by setActive and read by isActive. setRawValue passes the current value back to
     * setActive only to rebuild the overlay.
     */
    private boolean active;

    /**
     * Stored by setOwner and handed back by getOwner.
     */
    private BaseInputControl owner;

    /**
     * Computed by updateBorderFlag at the start of createView.
     */
    private boolean hasBorder;

    // Controller whose view is wrapped by the transaction view, or null
    private ElementController inputDelegate = null;

    // Cached bounds of the measured content, scaled by the scale ratio
    private Rect scaledBounds;

    // Value last passed to the text box delegate
    private String cachedValue;

    /**
     * Text taken from the descriptor and passed as the first argument of every
     * DataChangeTransactionAction built in setValue.
     */
    private String reportId;

    // Helper received through visit
    private InputControlHelper listener;

    /**
     * Java runs field initializers after super(...) returns, so this reads the model's editability
     * at that point. setRawValue sets it to true, and refresh resets it from the model except for
     * action type 16. isFocusable and showsIndicator both return it.
     */
    private boolean dirty = ((ValueNode) model).isEditable();

    /**
     * The descriptor's isScientific flag, returned by both isEditable and hasIndicator.
     */
    private boolean required;

    /**
     * A delegate is created only when both InputUtils.getInputType and the definition's own type
     * differ from 1; otherwise inputDelegate stays null and the layout has no child view. When the
     * style's drill position is positive the delegate is a button controller, otherwise a text
     * box.
     */
    DataInputController(Commander c, ReportNode m, ViewController container, TextDescriptor scientific) {
        super(c, m, container);

        this.dataInput = scientific.getSingleEntry();
        this.required = scientific.isScientific();
        this.reportId = scientific.getText();

        if (InputUtils.getInputType(dataInput) != 1 && dataInput.getType() != 1) {
            if (!hasSubControls(m)) {
                inputDelegate = new TextBoxController(c, m, container);
            } else
                inputDelegate = new ButtonWidgetController(c, m, container);
        }

        // Must run after dataInput is assigned, because the label is chosen by switching on its
        // type.
        sendTransactionType();

        ReportFragment dataService = c.getDataService();
        if (dataService != null) {
            dataService.setContentDirty(true);
        }
    }

    /**
     * Requires transactionView to exist. Both callers, createView and refresh, call it only when
     * it does.
     */
    private void resetTransaction() {

        transactionView.refreshContent();
    }

    /**
     * Keeps the unscaled size in x and y and the scaled size in scaledBounds. For example, 200 by
     * 40 at ratio 1.5 gives Rect(0, 0, 300, 60).
     */
    private void updateBounds(int width, int height) {
        x = width;
        y = height;

        final float ratio = getScaleRatio();
        this.scaledBounds = new Rect(0, 0, (int) (x * ratio), (int) (y * ratio));
    }

    /**
     * True only when the style's drill position is greater than zero. The cast requires the
     * model's style to be a ReportElement.
     */
    private boolean hasSubControls(ReportNode m) {
        if (((ReportElement) m.getStyle()).getDrillPosition() > 0)
            return true;
        else
            return false;
    }

    /**
     * Static accessor used by FieldValueRequest.toJson to read the outer instance's definition.
     */
    static FieldDefinition getDataInputOf(DataInputController d) {
        return d.dataInput;
    }

    /**
     * Records the control's label once per model name and key: if tracking data for "Transaction"
     * and "DIC" already exists, it returns early. Type 11 and any unlisted type are recorded as
     * "none".
     */
    private void sendTransactionType() {

        if (getCommander() != null) {
            if (getCommander().containsTrackDataEntry(model.getName(), model.getKey(), "Transaction", null, "DIC")) {
                return;
            }

            String transactionType = null;
            switch (dataInput.getType()) {
                case 1 :
                    transactionType = "DIC-Text Field";
                    break;
                case 2:
                    transactionType = "DIC-Switch";
                    break;
                case 3:
                    // Status 0 maps to the pull-down label, and any other status to the
                    // radio-button label. The cast requires a type-3 definition to be a
                    // NumberDefinition.
                    transactionType = ((NumberDefinition) dataInput).getStatus() == 0 ? "DIC-Pull Down List" : "DIC-Radio Button List";
                    break;
                case 4:
                    transactionType = "DIC-Slider";
                    break;
                case 5:
                    transactionType = "DIC-Calendar";
                    break;
                case 6:
                    transactionType = "DIC-Time Picker";
                    break;
                case 7:
                    transactionType = "DIC-Toggle";
                    break;
                case 8:
                    transactionType = "DIC-Text Area";
                    break;
                case 9:
                    transactionType = "DIC-Signature Capture";
                    break;
                case 10:
                    transactionType = "DIC-Star Rating";
                    break;
                case 12:
                    transactionType = "DIC-Stepper";
                    break;
                case 13:
                    transactionType = "DIC-Barcoder";
                    break;
                case 14:
                    transactionType = "DIC-Likert Scale";
                    break;
                default:
                    transactionType = "none";
            }

            getCommander().addTrackData(model.getName(), model.getKey(), "Transaction", null, transactionType, 1, false);
        }
    }

    /**
     * The border flag is true when Border3DWeight is set or any of the left, top, right, bottom or
     * line styles is non-zero. It is false only when all five are zero and the weight is unset.
     */
    private void updateBorderFlag() {
        ElementInfo element = getProperties();

        int left = (int) element.getLongAttr("LeftStyle");
        int top = (int) element.getLongAttr("TopStyle");
        int right = (int) element.getLongAttr("RightStyle");
        int bottom = (int) element.getLongAttr("BottomStyle");
        int line = (int) element.getLongAttr("LineStyle");

        if (element.isAttrSet("Border3DWeight") || left != 0 || right != 0 || top != 0 || bottom != 0 || line != 0)
            hasBorder = true;
        else hasBorder = false;
    }

    /**
     * Acts only on a LayerAwareTextView of a type-8 definition whose area is stacked in a column.
     * It reads cachedValue, so callers set that field first.
     */
    private void decorateTextView(Highlightable highlight) {
        if (!(highlight instanceof LayerAwareTextView)) {
            return;
        }

        switch (dataInput.getType()) {
            case 8:
                TextView textView = (TextView) highlight;
                MultiLineDefinition area = (MultiLineDefinition) dataInput;

                if (area.isStackedInColumn()) {

                    Drawable drawable = null;
                    String value = cachedValue;

                    if (value.isEmpty()) {
                        // An empty value picks the empty icon, and any other value picks the
                        // filled one.
                        drawable = viewer.getActivity().getResources().getDrawable(R.drawable.text_area_empty);
                    } else {
                        drawable = viewer.getActivity().getResources().getDrawable(R.drawable.text_area_filled);
                    }

                    ViewController parent = getContainer();

                    // Padding and icon size follow the parent's scale ratio. For example, a
                    // 24-pixel icon at ratio 2 becomes 48 pixels.
                    textView.setCompoundDrawablePadding(Math.round(10 * parent.getScaleRatio()));

                    int width = Math.round(drawable.getIntrinsicWidth() * parent.getScaleRatio());
                    int height = Math.round(drawable.getIntrinsicHeight() * parent.getScaleRatio());

                    // The cast requires both icon resources to decode as BitmapDrawable.
                    Bitmap currentEdit = ((BitmapDrawable) drawable).getBitmap();
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            new BitmapDrawable(parent.getContext().getResources(),
                                    Bitmap.createScaledBitmap(currentEdit, width, height, true)
                            ), null
                    );

                    // A spaced area truncates the shown text to the page length. For example,
                    // length 5 turns "abcdefg" into "abcde"; shorter text is left as set.
                    if (area.isSpaced()) {

                        int length = area.getPageLength();
                        if (value.length() > length) {
                            value = value.substring(0, length);
                            textView.setText(value);
                        }
                    } else {
                        // A non-spaced stacked area shows an empty text, leaving the right-hand
                        // icon.
                        textView.setText("");
                    }
                }

                break;
        }
    }

    /**
     * Returns the threshold-aware properties from getProperties, not the raw style.
     */
    public ElementInfo getModel() {

        return getProperties();
    }

    // Content is always top aligned
    public int getVerticalAlignment() {

        return 0;
    }

    public boolean hasBorder() {

        return hasBorder;
    }

    public boolean isActive() {

        return active;
    }

    /**
     * Does nothing until visit has supplied a helper.
     */
    public void fireListenerReady() {

        if (listener != null) {
            listener.apply();
        }
    }

    public void setOwner(BaseInputControl owner) {

        this.owner = owner;
    }

    /**
     * Uses the 3D border drawable when one is built, else a transparent one. The cast requires the
     * control view to be an Android View.
     */
    public void updateBackground() {

        Drawable border = StyleUtils.create3DBorderDrawable(getProperties(), viewer.getActivity());

        if (border == null) {
            border = new ColorDrawable(Color.TRANSPARENT);
        }

        ((View) getControlView()).setBackgroundDrawable(border);
    }

    /**
     * Sets the active flag and refreshes the overlay of the transaction view.
     */
    public void setActive(boolean active) {

        // The overlay is removed and rebuilt so it reflects the new flag. Before createView, only
        // the flag changes.
        this.active = active;

        if (transactionView != null) {

            transactionView.removeOverlay();
            transactionView.updateOverlay();
        }
    }

    /**
     * Returns the transaction view that wraps the delegate's view.
     */
    @Override
    public Highlightable getDisplayView() {

        return transactionView;
    }

    @Override
    public void refresh(HashMap<String, Object> changes) {

        // The action type comes from ACTION_TYPE_KEY, and a SubmitTransactionAction in the changes
        // overrides it. With no changes it stays 0.
        super.refresh(changes);

        int type = 0;

        if (changes != null) {

            Object value = changes.get("ACTION_TYPE_KEY");
            if (value != null) {
                // The value stored under this key must be an Integer, or the cast throws.
                type = ((Integer) value).intValue();
            }

            SubmitTransactionAction transaction = Manipulation.fromOptions(changes, SubmitTransactionAction.class);
            if (transaction != null) {
                type = transaction.getTransactionType();
            }
        }

        // Only replace if the original has been 'wrapped'
        if (transactionView != null) {

            // Clearing the pending value makes getValue and getRawValue read the model again.
            pendingValue = null;

            // For action type 16 the dirty flag keeps its current value; for any other type it is
            // reset from the model.
            if (type != 16) {
                dirty = ((ValueNode) model).isEditable();
            }

            resetTransaction();
            applyLayout();

            ValueNode value = (ValueNode) model;
            if (inputDelegate instanceof TextBoxController) {
                // cachedValue is updated before decorateTextView, which reads it.
                cachedValue = value.getValue();
                ((TextBoxController) inputDelegate).setText(value.getValue());
                decorateTextView(inputDelegate.getDisplayView());
            }
        }
    }

    @Override
    void reload() {

        // Re-runs the layout after the superclass reload; applyLayout returns at once if no view
        // exists yet.
        super.reload();
        applyLayout();
    }

    @Override
    public void onHide() {
        // Runs only before createView, measuring the model's text with the element's font on a
        // throwaway view. A measure spec is exact when the scaled size is non-zero and unspecified
        // when it is zero. The result is divided by the container's ratio: 150 pixels at ratio 1.5
        // gives 100.
        if (transactionView == null) {
            DocumentViewerActivity activity = viewer.getActivity();
            ElementInfo props = getProperties();
            ValueNode node = (ValueNode) model;

            LayerAwareTextView view = new LayerAwareTextView(activity);
            view.setText(node.getValue());
            ViewController super_controller = container;
            StyleUtils.applyFont(super_controller, props, view, 0);

            // The params object is static and shared. It is created lazily and its margins are
            // overwritten on each call.
            if (TextBoxController.sharedLayoutParams == null) {
                TextBoxController.sharedLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            TextBoxController.sharedLayoutParams.leftMargin = getScaledWidth();
            TextBoxController.sharedLayoutParams.topMargin = getScaledHeight();

            view.setLayoutParams(TextBoxController.sharedLayoutParams);
            view.measure(View.MeasureSpec.makeMeasureSpec(getScaledX(), getScaledX() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getScaledY(), getScaledY() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));

            int scaledWidth = view.getMeasuredWidth();
            int scaledHeight = view.getMeasuredHeight();

            float super_ratio = super_controller.getScaleRatio();
            int width = Math.round((float) (scaledWidth) / super_ratio);
            int height = Math.round((float) (scaledHeight) / super_ratio);

            updateBounds(width, height);
        }
    }

    @Override
    public void visit(InputControlHelper control) {

        // Stores the helper that fireListenerReady later calls.
        listener = control;
    }

    @Override
    public Rect getChildRect(BaseInputControl child) {

        // Returns only the scaled size at origin zero. It requires scaledBounds, which is set by
        // onHide or applyLayout.
        return new Rect(0, 0, scaledBounds.width(), scaledBounds.height());
    }

    @Override
    public void onEditStart() {

        if (transactionView != null)
            transactionView.updateIndicator();
    }

    @Override
    public boolean isEditable() {

        // Returns the descriptor's flag, not the model's editability.
        return required;
    }

    @Override
    public boolean isFocusable() {

        // Returns the dirty flag, so focus follows the edit state.
        return dirty;
    }

    // The descriptor's flag (sci) says whether the field carries the edit indicator; it shows
    // once the value was edited.
    @Override
    public boolean hasIndicator() {

        return required;
    }

    @Override
    public boolean showsIndicator() {

        return dirty;
    }

    @Override
    public void refreshLayout() {

        // Order: the superclass layout, then this layout, then the icon decoration using the last
        // cached value, then the listener.
        super.refreshLayout();
        applyLayout();

        if (inputDelegate != null) {

            decorateTextView(inputDelegate.getDisplayView());
        }

        // Notify the listener that the layout was refreshed.
        fireListenerReady();
    }

    @Override
    public Commander getCommander() {

        // The commander is the viewer field.
        return viewer;
    }

    @Override
    public int getDataInputControlRenderStyle() {

        return 0;
    }

    @Override
    public int getDataType() {

        // Comes from the definition, not from the model.
        return dataInput.getDataType();
    }

    @Override
    public float getFontSize() {

        ElementInfo props = getProperties();

        // The default is 10 when Size is unset. Both paths go through ptToPxScaled with the
        // container.
        float value = 10.f;
        if (props.isAttrSet("Size")) {
            value = StyleUtils.getDimensionValue(
                    container.getContext(),
                    props,
                    "Size"
            );
        }

        return StyleUtils.ptToPxScaled(value, container);
    }

    @Override
    public String getFormatString() {

        ValueNode value = (ValueNode) model;
        return value.getFormatString();
    }

    @Override
    public int getHorizontalAlignment() {

        ElementInfo props = getProperties();
        // Swaps the codes: Horizontal 1 returns 2, 2 returns 1, and anything else returns 0.
        // getCellRect treats 1 as centred and 2 as end-aligned.
        int value = (int) props.getLongAttr("Horizontal");
        switch (value) {
            case 1:
                return 2;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public String getPlaceholder() {

        // The cast requires the model's style to be a ReportElement.
        return ((ReportElement) model.getStyle()).getTooltip();
    }

    @Override
    public String getRawValue() {

        // A value set through setValue wins until refresh clears it.
        if (pendingValue != null) {

            return pendingValue;
        }

        return ((ValueNode) model).getRawValue();
    }

    @Override
    public float getScaleRatio() {

        return getContainer().getScaleRatio();
    }

    @Override
    public String getValue() {

        // Same precedence as getRawValue: the pending value first, then the model's display value.
        if (pendingValue != null) {

            return pendingValue;
        }

        ValueNode value = (ValueNode) model;
        return value.getValue();
    }

    /**
     * Only updates the display and the dirty flag; nothing is sent until setValue is called.
     */
    @Override
    public void setRawValue(String value) {

        // Ignored before createView. Marks the field dirty, shows the text in a text-box delegate
        // and refreshes the overlay, but builds no transaction.
        if (transactionView != null) {
            dirty = true;

            if (inputDelegate instanceof TextBoxController) {
                cachedValue = value;
                ((TextBoxController) inputDelegate).setText(value);
                decorateTextView(inputDelegate.getDisplayView());
            }

            setActive(active);
        }
    }

    @Override
    public void onMove(float dx, float dy) {
        // Moves are forwarded only once the layout exists.
        if (transactionView != null) {
            transactionView.applyScale(dx, dy);
        }
    }

    @Override
    public void attachController(BaseInputControl controller) {
        // Do nothing.
    }

    @Override
    public void setValue(String value) {

        // Cached first so getValue shows the new value before the model refreshes.
        pendingValue = value;

        // Uses the model's key, the model's index as widget id, and the definition's data type.
        FieldValueRequest request = new FieldValueRequest(
                model.getKey(),
                model.getIndex(),
                dataInput.getDataType(),
                value
        );

        ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        jsonObjects.add(request.toJson());

        DataChangeTransactionAction transaction = new DataChangeTransactionAction(
                this.reportId,
                jsonObjects,
                false,
                "",
                -1,
                null,
                container,
                null
        );

        // The change is only queued. refresh later clears pendingValue once the model has been
        // updated.
        getCommander().enqueueManipulation(transaction);
    }

    @Override
    public void detachController(BaseInputControl controller) {
        // Do nothing.
    }

    @Override
    public Highlightable createView() {

        // The transaction layout is created after the bounds exist, and the delegate's view is
        // added inside it.
        updateBorderFlag();
        // The border flag is computed before the layout is created so the first layout pass can
        // use it, and the bounds are measured (onHide, while there is no transaction view yet):
        // an inline control reads them (getChildRect) as the layout creates it.
        onHide();
        transactionView = new TransactionLayout(viewer.getActivity(), this);

        if (inputDelegate != null) {

            // Set before the delegate view is decorated, since decorateTextView reads it.
            cachedValue = ((ValueNode) model).getValue();
            Highlightable delegateView = inputDelegate.createView();
            decorateTextView(delegateView);
            View view = (View) delegateView;
            // Touches on the delegate view go to the transaction layout, which acts as its touch
            // listener.
            view.setOnTouchListener(transactionView);
            transactionView.addView(view);
        }

        resetTransaction();
        applyLayout();

        return transactionView;
    }

    @Override
    public JSONArray fetchList(String key) {

        // Ignores the key and always returns the model's JSON.
        return ((ValueNode) model).toJson();
    }

    @Override
    public void applyLayout() {

        // Does nothing before createView.
        if (transactionView == null) {
            return;
        }

        float translationY = transactionView.getTranslationY();
        ElementInfo props = getProperties();
        // Width wraps its content while height is the scaled Y; the margins come from
        // getScaledWidth and getScaledHeight.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getScaledY());
        params.leftMargin = getScaledWidth();
        params.topMargin = getScaledHeight();
        transactionView.setLayoutParams(params);

        ValueNode node = (ValueNode) model;
        // Re-measures the same way as onHide, so the bounds follow the current value and font.
        LayerAwareTextView view = new LayerAwareTextView(viewer.getActivity());
        view.setText(node.getValue());
        StyleUtils.applyFont(container, props, view, 0);

        view.measure(View.MeasureSpec.makeMeasureSpec(getScaledX(), getScaledX() == 0 ? View.MeasureSpec.UNSPECIFIED
                : View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getScaledY(),
                getScaledY() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));

        int scaledWidth = view.getMeasuredWidth();
        int scaledHeight = view.getMeasuredHeight();

        ViewController super_controller = container;
        float super_ratio = super_controller.getScaleRatio();
        int width = Math.round((float) (scaledWidth) / super_ratio);
        int height = Math.round((float) (scaledHeight) / super_ratio);

        updateBounds(width, height);

        // The delegate is laid out before the superclass step and before the rect is passed to the
        // layout.
        if (inputDelegate != null) {
            inputDelegate.applyLayout();
        }

        super.applyLayout();

        // Keep the vertical translation the view had before the layout was reset.
        transactionView.setTranslationY(translationY);
        // Passes the bounds just computed by updateBounds together with the container's ratio.
        transactionView.onRectChanged(getScaledBounds(), getScaleRatio());
        updateBackground();
    }

    @Override
    public void setGridInfo(LayoutContainer container) {
        // Grid info also goes to the delegate so both share the same grid.
        super.setGridInfo(container);
        if (inputDelegate != null) {
            inputDelegate.setGridInfo(container);
        }
    }

    @Override
    public boolean hasValue() {

        // Always true for this controller.
        return true;
    }

    @Override
    public Highlightable getControlView() {

        return transactionView;
    }

    // Uses the threshold format of the current value when the style has thresholds.
    @Override
    protected ElementInfo getProperties() {

        // With thresholds, the format matching the model's display text is used; otherwise the
        // element's parent. A style that is not a ReportElement also uses its parent.
        if (model.getStyle() instanceof ReportElement) {
            ReportElement element = (ReportElement) model.getStyle();

            return element.hasThresholds() ? element.getFormatFor(((ValueNode) model).getDisplayText()) : element.getElementParent();
        } else {
            return this.model.getStyle().getElementParent();
        }
    }

    public FieldDefinition getDataInput() {
        return dataInput;
    }


    @Override
    public Rect getCellRect(int cell_width, int cell_height) {
        // For example, with bounds 100 by 50, a cell 40 by 20 and horizontal code 1, x is 30 and y
        // is 0, giving Rect(30, 0, 70, 20). Code 2 gives x 60. A cell wider than the bounds gives
        // a negative x.
        Rect bounds = getChildRect(null);

        int bounds_width = bounds.width();
        int bounds_height = bounds.height();

        int alignment_x = getHorizontalAlignment();
        int alignment_y = getVerticalAlignment();

        int x = 0;
        switch (alignment_x) {
            case 1:
                // Integer division truncates toward zero, so an odd difference of 61 gives 30.
                x = (bounds_width - cell_width) / 2;
                break;
            case 2:
                x = bounds_width - cell_width;
                break;
        }

        int y = 0;
        switch (alignment_y) {
            case 0:
                y = 0; // Draw the cell at the top of the box
                break;

            case 1:
                y = (bounds_height - cell_height) / 2;
                break;

            case 2:
                y = bounds_height - cell_height;
                break;
        }

        return new Rect(x, y, x + cell_width, y + cell_height);
    }

    public BaseInputControl getOwner() {
        return this.owner;
    }

    /**
     * Null until onHide or applyLayout has measured the content.
     */
    public Rect getScaledBounds() {
        return scaledBounds;
    }
}
