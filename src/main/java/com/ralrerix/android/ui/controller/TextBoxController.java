/*
 * Controls one text box element of a document view. It builds a text view and wraps it in a
 * shadow-padded container when the element has a drop shadow. When the container is ready, an
 * element view wraps the result. applyLayout sets layout params, measures the text and writes the
 * measured size back into x and y in unscaled units. applyTextStyle then sets padding, gravity,
 * rotation, wrapping and the background. Linked text gets a press highlight and gestures that end
 * in handleTouch, an empty linked text is disabled and dimmed, and onHide measures the text with a
 * temporary view when no text view exists yet.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.StyleUtils;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.CornerShapeLayout;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.LayerAwareTextView;

import java.util.HashMap;

public class TextBoxController extends ElementController {
    /**
     * Created only in createView when the element has a drop shadow; it then holds textView as its
     * child and stays null otherwise.
     */
    private CornerShapeLayout containerView;
    private LayerAwareTextView textView;
    /**
     * Set by applyTextStyle from the TextWrap attribute; when false the text is forced to one line
     * unless the container is ready.
     */
    private boolean textWrap;
    /**
     * True when the model height y is 0 and HeightMode is 2, so applyLayout lets the height wrap
     * the content instead of using the scaled y.
     */
    private boolean zeroHeight;
    /**
     * True when HeightMode is 2, the width x is 0 and the text is rotated; applyLayout then lets
     * the width wrap the content.
     */
    private boolean rotatedZeroWidth;
    /**
     * Shared by every instance and used only by onHide for measuring; its margins are overwritten
     * on each call, so it keeps nothing for a particular element between calls.
     */
    static RelativeLayout.LayoutParams sharedLayoutParams;

    TextBoxController(Commander commander, ReportNode model, ViewController container) {
        super(commander, model, container);
    }

    /**
     * Only directions 90, 270 and -90 count as rotated; an unset attribute reads as -1, and
     * neither -1 nor 180 swaps the axes.
     */
    private boolean isTextRotated() {
        ElementInfo properties = getProperties();
        long textDirection = -1;
        if (properties.isAttrSet("TextDirection"))
            textDirection = properties.getLongAttr("TextDirection");

        return textDirection == 90 || textDirection == 270 || textDirection == -90;
    }

    /**
     * Called on a long press: clears the pressed highlight and reports the touch to handleTouch
     * with false, whereas handleTapUp passes true for a confirmed tap.
     */
    private void releaseTouch(MotionEvent event) {
        View widgetView = (View) this.getControlView();
        widgetView.setPressed(false);
        this.handleTouch(event, false);
    }

    /**
     * A drop shadow is the only condition that wraps the text view in containerView.
     */
    private boolean usesContainer() {
        return this.hasDropShadow();
    }

    /**
     * Both flags are reset and recomputed from the current x, y and HeightMode, so this must run
     * before applyLayout builds layout params; at most one can be true, with zeroHeight checked
     * first.
     */
    private void updateHeightMode() {
        zeroHeight = false;
        rotatedZeroWidth = false;

        ElementInfo properties = getProperties();
        long heightModeNum = properties.getLongAttr("HeightMode");
        int heightMode = (int) heightModeNum;
        if (this.y == 0 && heightMode == 2)
            zeroHeight = true;
        else if (this.x == 0 && heightMode == 2 && this.isTextRotated())
            rotatedZeroWidth = true;
    }

    /**
     * Stores a size in model units; callers divide pixel measurements by the container scale ratio
     * first, e.g. 300 px at ratio 1.5 stores 200.
     */
    private void setMeasuredSize(int width, int height) {
        this.x = width;
        this.y = height;
    }

    private void handleTapUp(MotionEvent event) {
        ((View) this.getControlView()).setPressed(false);
        handleTouch(event, true);
    }

    private void setPressedTrue(MotionEvent event) {
        this.textView.setPressed(true);
    }

    private void clearPressed(MotionEvent event) {
        ((View) this.getControlView()).setPressed(false);
    }

    private void applyHorizontalGravity(ElementInfo properties) {
        Long horizontal = properties.getLongAttr("Horizontal");
        
        // Horizontal values 1 and 2 select right and center; 0 and any other value fall back to
        // left.
        switch (horizontal.intValue()) {
        case 1:  // right
            this.textView.setGravity(Gravity.RIGHT);
            break;
        case 2:  // center
            // Rotated text skips the center setting, so the view keeps whatever gravity it already
            // had.
            if (!this.isTextRotated())
                this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
            break;
        case 0:  // left
        default:
            this.textView.setGravity(Gravity.LEFT);
            break;
        }
    }

    /**
     * Returns true only when the element has a link, a control view exists and the value text is
     * null or empty; the view is then disabled and faded to 30% alpha, and callers use the result
     * to skip the normal enabled-state update.
     */
    private boolean updateEmptyState() {
        if (this.hasLink() && this.getControlView() != null) {
            ValueNode valueNode = (ValueNode) model;
            String text = valueNode == null ? null : valueNode.getValue();
            if (text == null || text.length() == 0) {
                ((View) this.getControlView()).setEnabled(false);
                ((View) this.getControlView()).setAlpha(0.3f);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the raw TextDirection attribute, or -1 when it is not set.
     */
    public long getTextDirection() {
        ElementInfo properties = getProperties();
        long textDirection = -1;
        if (this.getProperties().isAttrSet("TextDirection"))
            textDirection = properties.getLongAttr("TextDirection");

        return textDirection;
    }

    public void applyBackground() {

        Drawable bg = StyleUtils.create3DBorderDrawable(getProperties(),
                this.viewer.getActivity());

        View widgetView = (View) this.getControlView();
        // Linked text becomes clickable and focusable and gets a state list, so presses show the
        // highlight colour instead of the 3D border.
        if (this.hasLink()) {
            widgetView.setClickable(true);
            widgetView.setFocusable(true);
            widgetView.setFocusableInTouchMode(true);

            int highlight = Color.rgb(106, 170, 234);
            Drawable focused = new ColorDrawable(highlight);
            StateListDrawable states = new StateListDrawable();
            
            // A StateListDrawable uses the first entry whose states match, so pressed is listed
            // first and wins over every later entry; selected without focus also highlights, and
            // the remaining focus and selection combinations show the border.
            states.addState(new int[]{ android.R.attr.state_pressed }, focused);
            states.addState(new int[]{ -android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed }, focused);
            states.addState(new int[]{ -android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, bg);
            states.addState(new int[]{ android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, bg);
            states.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed }, bg);

            // The background goes on the element view when the container is ready, and otherwise
            // on the text view itself, never on the shadow container.
            View target = (View) (this.isContainerReady() ? this.elementView : this.getControlView());
            target.setBackgroundDrawable(states);
        } else {
            View target = (View) (this.isContainerReady() ? this.elementView : this.getControlView());
            target.setBackgroundDrawable(bg);
        }
    }

    /**
     * Priority matches what createView returns: the element view first, then the shadow container,
     * then the bare text view.
     */
    @Override
    public Highlightable getDisplayView() {
        if (this.isContainerReady()) {
            return this.elementView;
        }
        if (usesContainer())
            return this.containerView;
        else
            return this.textView;
    }
    
    public void setText(String text) {
        this.textView.setText(text);
    }
    
    @Override
    public void refresh(HashMap<String, Object> indexMap) {
        // Does nothing until createView has made the text view; afterwards it reloads properties,
        // resets the text and reapplies the empty state before laying out again.
        if (this.textView != null) {
            this.loadProperties();

            ValueNode valueNode = (ValueNode) model;
            this.textView.setText(valueNode.getValue());
            this.updateEmptyState();
            this.applyLayout();
        }
    }

    @Override
    public void updateEnabledState(boolean controllerEnabled, boolean defaultEnabled) {
        // An empty linked text keeps its disabled, dimmed state; only otherwise does the base
        // class decide enablement.
        if (!updateEmptyState())
            super.updateEnabledState(controllerEnabled, defaultEnabled);
    }

    @Override
    public void onHide() {
        // With no text view the size is still needed, so a temporary text view with the same text
        // and font is measured the same way applyLayout measures the real one.
        if (this.textView == null) {
            DocumentViewerActivity activity = this.viewer.getActivity();
            ElementInfo properties = getProperties();
            ValueNode valueNode = (ValueNode) model;

            LayerAwareTextView stand_in = new LayerAwareTextView(activity);
            stand_in.setText(valueNode.getValue());
            StyleUtils.applyFont(this.container, properties, stand_in, 0);

            if (TextBoxController.sharedLayoutParams == null)
                TextBoxController.sharedLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextBoxController.sharedLayoutParams.leftMargin = this.getScaledWidth();
            TextBoxController.sharedLayoutParams.topMargin = this.getScaledHeight();
            stand_in.setLayoutParams(TextBoxController.sharedLayoutParams);
            // Rotated text is measured unrotated, so the scaled height serves as the text's width
            // and the scaled width as its height.
            int measureX = isTextRotated() ? this.getScaledY() : this.getScaledX();
            int measureY = isTextRotated() ? this.getScaledX() : this.getScaledY();
            // A dimension of 0 is measured UNSPECIFIED so the text takes its natural size; any
            // other value is forced EXACTLY.
            stand_in.measure(MeasureSpec.makeMeasureSpec(measureX, measureX == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(measureY, measureY == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));

            // Measured pixels are swapped back for rotated text and divided by the scale ratio,
            // e.g. a 40 px measured height at ratio 2 becomes x = 20.
            if (isTextRotated())
                this.setMeasuredSize(Math.round(stand_in.getMeasuredHeight() / container.getScaleRatio()),
                                     Math.round(stand_in.getMeasuredWidth() / container.getScaleRatio()));
            else
                this.setMeasuredSize(Math.round(stand_in.getMeasuredWidth() / container.getScaleRatio()),
                                     Math.round(stand_in.getMeasuredHeight() / container.getScaleRatio()));
        }
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        this.applyLayout();
    }
    
    @Override
    public Highlightable createView() {
        DocumentViewerActivity activity = this.viewer.getActivity();
        ElementInfo properties = getProperties();
        ValueNode valueNode = (ValueNode) model;

        this.textView = new LayerAwareTextView(activity);
        this.textView.controller = this;
        this.textView.setText(valueNode.getValue());
        this.textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.createPopupMenu();

        // Only linked text reacts to touch; the listener passes every event to the gesture
        // detector, whose callbacks drive the pressed state and taps.
        if (this.hasLink()) {
            this.gestureDetector = new GestureDetector(activity, new GestureHandler());
            this.textView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                   
                    TextBoxController.this.gestureDetector.onTouchEvent(event);
                    
                    int action = event.getAction();
                    
                    // A cancelled gesture clears the pressed highlight directly.
                    if ((action == MotionEvent.ACTION_CANCEL)) {
                        ((View) TextBoxController.this.getControlView()).setPressed(false);
                    }
                    // Every event is consumed here, whatever the gesture callbacks returned.
                    return true;
                }
            });

        }
        
        Highlightable view = this.textView;

        // With a drop shadow the text view becomes the container's child, and the container is
        // what gets highlighted and returned.
        if (usesContainer()) {
            this.containerView = new CornerShapeLayout(activity);
            this.containerView.addView(this.textView);
            view = this.containerView;
        }

        // When the container is ready, an element view wraps whichever view was built and becomes
        // the returned view.
        if (isContainerReady()) {
            this.elementView = this.createElementView();
            this.elementView.addHighlight(view);
        }

        this.applyLayout();
        return isContainerReady() ? this.elementView : view;
    }

    @Override
    public void applyLayout() {

        if (this.textView == null)
            return;

        boolean hasElementView = this.hasElementView();
        this.updateHeightMode();

        // Rotation and translation are cleared first so measurement starts from an unrotated text
        // view; applyTextStyle applies rotation again at the end.
        this.textView.setRotation(0);
        this.textView.setTranslationX(0);
        this.textView.setTranslationY(0);

        ElementInfo properties = getProperties();
        StyleUtils.applyFont(this.container, properties, this.textView, 0);
        
        // Inside the shadow container the text view gets plain RelativeLayout params with zero
        // margins; otherwise it gets the controller's own params and is positioned directly.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                (usesContainer() ? new RelativeLayout.LayoutParams(0, 0) : this.createLayoutParams());

        // With an element view the text fills the width and wraps the height; without one, a zero
        // width or zero height wraps the content and the other sizes use the scaled x and y.
        if (rotatedZeroWidth) {
            layoutParams.width = hasElementView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = hasElementView ? ViewGroup.LayoutParams.WRAP_CONTENT : this.getScaledY();
        } else {
            layoutParams.width = hasElementView ? ViewGroup.LayoutParams.MATCH_PARENT : this.getScaledX();
            layoutParams.height = (this.zeroHeight || hasElementView) ? ViewGroup.LayoutParams.WRAP_CONTENT : this.getScaledY();
        }
        // Position margins go only on the outermost view; inside an element view or shadow
        // container the text sits at 0,0.
        layoutParams.leftMargin = (hasElementView || this.usesContainer()) ? 0 : this.getScaledWidth();
        layoutParams.topMargin = (hasElementView || this.usesContainer()) ? 0 : this.getScaledHeight();
        
        this.textView.setLayoutParams(layoutParams);
        int measureX = isTextRotated() ? this.getScaledY() : this.getScaledX();
        int measureY = isTextRotated() ? this.getScaledX() : this.getScaledY();
        int widthSpec = MeasureSpec.makeMeasureSpec(measureX, measureX == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(measureY, measureY == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
        this.textView.measure(widthSpec, heightSpec);

        // Writing the measured size into x and y replaces a zero dimension with the content size,
        // so the next updateHeightMode sees a non-zero value.
        if (isTextRotated()) {
            this.setMeasuredSize(Math.round(this.textView.getMeasuredHeight() / container.getScaleRatio()),
                                 Math.round(this.textView.getMeasuredWidth() / container.getScaleRatio()));
        } else
            this.setMeasuredSize(Math.round(this.textView.getMeasuredWidth() / container.getScaleRatio()),
                                 Math.round(this.textView.getMeasuredHeight() / container.getScaleRatio()));

        // Right and bottom padding equal to the shadow depth in pixels leave room for the shadow,
        // e.g. depth 4 at ratio 1.5 gives 6 px; the container then carries the position margins
        // and wraps its content.
        if (usesContainer()) {
            this.containerView.setPadding(0, 0,
                    Math.round(this.dropShadowDepth * container.getScaleRatio()),
                    Math.round(this.dropShadowDepth * container.getScaleRatio()));
            
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) this.createLayoutParams();
            layoutParams2.width = hasElementView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams2.topMargin = hasElementView ? 0 : this.getScaledHeight();
            layoutParams2.leftMargin = hasElementView ? 0 : this.getScaledWidth();

            this.containerView.setLayoutParams(layoutParams2);
            this.containerView.offset = Math.round(this.dropShadowDepth * container.getScaleRatio());
        }
        
        // The base layout runs before applyTextStyle, so text styling and rotation come last.
        super.applyLayout();
        this.applyTextStyle();
    }

    @Override
    public void applyBoundsToView() {
        RectF bounds = getBounds();
        View view = this.getElementView();
        
        if (bounds != null && view != null) {
            RectF bounds2 = StyleUtils.toScaledPxRect(bounds, container);
            
            ViewGroup.MarginLayoutParams layoutParams;
            
            // the layout params type follows the container's widget
            if (container.getWidget() instanceof FrameLayout) {
                layoutParams = new FrameLayout.LayoutParams(0, 0);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(0, 0);
            }
            
            // Rotated text swaps the bounds' width and height because the view is laid out
            // unrotated and turned afterwards by applyTextStyle.
            layoutParams.width = Math.round(isTextRotated() ? bounds2.height() : bounds2.width());
            layoutParams.height = Math.round(isTextRotated() ? bounds2.width() : bounds2.height());
            layoutParams.leftMargin = Math.round(bounds2.left);
            layoutParams.topMargin = Math.round(bounds2.top);
            view.setLayoutParams(layoutParams);
        }        
    }
    
    @Override
    public Highlightable getControlView() {
        return this.textView;
    }

    public void applyTextStyle() {
        ElementInfo properties = getProperties();
        DocumentViewerActivity activity = this.viewer.getActivity();
        Drawable bg = StyleUtils.create3DBorderDrawable(properties, activity);

        StyleUtils.applyPadding(activity, this.textView, properties, bg);
        this.applyHorizontalGravity(properties);
        long textDirection = this.getTextDirection();

        // Direction 90 becomes a 270 degree rotation about the text's top-right corner, with the
        // view shifted left by the text width; textDirection then holds 270 and getTextDirection
        // still returns 90, so the next block does not run for it.
        if (textDirection == 90) {
            textDirection = properties.getLongAttr("TextDirection") * -1 + 360;
            View anchor = (View) this.getDisplayView();
            anchor.setTranslationX(this.textView.getActualWidth() * -1);
            anchor.setPivotX(this.textView.getActualWidth());
            anchor.setPivotY(0);
            anchor.setRotation(textDirection);
        }
        // Direction -90 becomes 450 degrees and 270 becomes 90 degrees, both about the bottom-left
        // corner; inside an element view the height comes from the bounds width, since the view is
        // not yet laid out at that size.
        if (textDirection == -90 || this.getTextDirection() == 270) {
            textDirection = textDirection * -1 + 360;
            int h = this.textView.getActualHeight();
            if (this.hasElementView() && this.bounds != null)
                h = StyleUtils.dpToPxScaledRounded(this.bounds.width(), container);
            View anchor = (View) this.getDisplayView();
            anchor.setTranslationY(h * -1);
            anchor.setPivotX(0);
            anchor.setPivotY(h);
            anchor.setRotation(textDirection);
        }

        // Overflowing text gets a very large line limit and a scrolling movement method, so it
        // scrolls inside the view instead of being cut to a few lines.
        if (properties.isAttrSet("TextOverflow") && properties.hasAttr("TextOverflow")) {
            this.textView.setMaxLines(150000);
            this.textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        this.textWrap = properties.hasAttr("TextWrap");
        // Without TextWrap the text is forced to one line, except inside a ready container, where
        // the line setting is left alone.
        if (!this.textWrap && !this.isContainerReady())
            this.textView.setSingleLine(true);

        // Hidden elements are GONE, so they take no layout space.
        if (this.hidden)
            this.textView.setVisibility(View.GONE);
        else
            this.textView.setVisibility(View.VISIBLE);

        // Runs on every style pass, so the link state list or plain border is rebuilt from the
        // current properties.
        this.applyBackground();
    }

    /**
     * Turns gestures on linked text into the pressed highlight and touch reports: down and
     * show-press set the press, while taps, scrolls, flings and double taps clear it. A confirmed
     * single tap or a long press goes on to handleTouch.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d(getClass().getName(), "onDoubleTap------" + actionName(event.getAction()));
            TextBoxController.this.clearPressed(event);
            return false;
            
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            Log.d(getClass().getName(), "onDoubleTapEvent------" + actionName(event.getAction()));
            TextBoxController.this.clearPressed(event);
            return false;
        }
        
        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(getClass().getName(), "onDown------" + actionName(event.getAction()));
            TextBoxController.this.setPressedTrue(event);
            return false;
        }
        
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d(getClass().getName(), "onFling------" + actionName(event2.getAction()));
            TextBoxController.this.clearPressed(event2);
           return false;
        }
        
        @Override
        public void onLongPress(MotionEvent event) {
            Log.d(getClass().getName(), "onLongPress------" + actionName(event.getAction()));
            TextBoxController.this.releaseTouch(event);
        }
        
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            Log.d(getClass().getName(), "onScroll------" + actionName(event2.getAction()));
            TextBoxController.this.clearPressed(event2);
          return false;
        }
        
        @Override
        public void onShowPress(MotionEvent event) {
            Log.d(getClass().getName(), "onShowPress------" + actionName(event.getAction()));
            TextBoxController.this.setPressedTrue(event);
            
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.d(getClass().getName(), "onSingleTapConfirmed------" + actionName(event.getAction()));
            TextBoxController.this.handleTapUp(event);
            return false;
        }
        
        /**
         * The tap itself is reported later by onSingleTapConfirmed, once no double tap follows;
         * here the press is only cleared.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(getClass().getName(), "onSingleTapUP------" + actionName(event.getAction()));
             TextBoxController.this.clearPressed(event);
           return false;
        }
    }
}
