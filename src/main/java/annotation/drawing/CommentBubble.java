package annotation.drawing;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrerix.android.ui.annotation.CommentView;

/**
 * Wrapper class for CommentView (a Speech bubble).
 */
public class CommentBubble extends AnnotationElement implements View.OnLayoutChangeListener {
    /**
     * Owner of the comment, used to remove it.
     */
    private AnnotationFragment host;

    /**
     * Element that encloses the edit text.
     */
    private ScrollView scrollView;

    /**
     * Text field for a comment
     */
    private EditText editText;

    /**
     * Indicates that the speech bubble is in 'edit mode', which allows for text editing.
     */
    private boolean isEditing = true;

    /**
     * Saved text in the edit text view.
     */
    private Editable savedText;

    /**
     * Layer of ink annotations drawn inside the bubble; hit tests check it before the bubble
     * itself.
     */
    private InkLayer controls;

    /**
     * Layout rectangle of the scroll view, replaced on every layout change; null until the first
     * layout pass, so drawing or hit testing before that fails.
     */
    private RectF bounds;

    /**
     * Point the speech bubble is pointing at.
     */
    private ElementMoveTool anchor;

    /**
     * Rounded rectangle plus optional pointer, rebuilt by updateOutline whenever bounds or the
     * anchor change.
     */
    private Path outline;

    /**
     * Detect tap actions on the text field.
     */
    private boolean tapCandidate;

    /**
     * Time of the last touch down, used to detect a short tap that wakes up the keyboard.
     */
    private long lastTouchTime;

    /**
     * Minimum movement in pixels before a drag moves the bubble, so small finger jitter is
     * ignored.
     */
    private int touchSlop;

    /**
     * Builds and positions the view first, then the anchor at the touched point; updateOutline
     * needs both, and it is first called from onLayoutChange.
     */
    public CommentBubble(AnnotationFragment host, ViewGroup parent, PointF startPoint) {
        super(parent);
        this.host = host;

        setupView(parent, startPoint);
        anchor = new ElementMoveTool(startPoint, this);

        // Sets the minimum distance interpreted as a dragging motion
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Hides the soft keyboard tied to the edit text's window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Paints the shadow and bubble in one LayerDrawable pass, with the shadow first so it sits
     * underneath.
     */
    private void drawBubble(Canvas canvas) {
        // Fill color 'gradient'
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(
                new LinearGradient(
                        bounds.left, bounds.top, bounds.left, bounds.bottom,
                        Color.parseColor("#fff799"), Color.parseColor("#fcf060"),
                        Shader.TileMode.CLAMP
                ));

        // Outline color.
        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(resources.getColor(R.color.bubbleOutline));

        // Draws the outline
        RectF outlineBounds = getOutlineBounds();
        // The shape is sized to the outline bounds so the path keeps its own coordinates, with no
        // scaling.
        Shape bubbleShape = new PathShape(outline, (int)outlineBounds.width(), (int)outlineBounds.height());

        ShapeDrawable outlineDrawable = new ShapeDrawable(bubbleShape);
        outlineDrawable.setBounds(
                0, 0, (int) outlineBounds.width(), (int) outlineBounds.height()
        );
        // The outline stroke is drawn straight away; the paint is then swapped to the fill so the
        // layer pass below paints the filled body.
        outlineDrawable.getPaint().set(outlinePaint);
        outlineDrawable.draw(canvas);
        outlineDrawable.getPaint().set(fillPaint);

        // An offset copy of the shape is drawn as a shadow.
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(resources.getColor(R.color.bubbleShadow));

        int offset = resources.getDimensionPixelSize(R.dimen.bubbleShadowOffset);

        Drawable shadow = new ShapeDrawable(bubbleShape);
        // The shadow is the same shape shifted right and down by the offset, so it shows on those
        // two sides.
        shadow.setBounds(offset,offset, offset + (int)outlineBounds.width(), offset + (int)outlineBounds.height());
        ((ShapeDrawable)shadow).getPaint().set(shadowPaint);

        // An alpha of 240 out of 255 keeps both layers slightly see-through.
        outlineDrawable.setAlpha(240);
        shadow.setAlpha(240);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { shadow, outlineDrawable });
        layerDrawable.draw(canvas);
    }

    /**
     * Tight bounds of the current outline, including the pointer.
     */
    private RectF getOutlineBounds(){
        RectF boundaries = new RectF();
        outline.computeBounds(boundaries, true);
        return boundaries;
    }

    /**
     *  Method enables a text field to wrap around as much as possible on its configured area.
     */
    private void fitTextToView(){
        if( isEditing ) return;
        // The full saved text goes back in first, so later truncation always starts from the
        // complete string.
        editText.setText(savedText);
        final ViewTreeObserver viewTreeObserver = editText.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override @SuppressWarnings("deprecation") // Temp disable warning for the deprecated method being used
            public void onGlobalLayout() {
                // One-shot listener: it is removed straight away so it runs only for the next
                // layout pass.
                viewTreeObserver.removeGlobalOnLayoutListener(this);
                Layout layout = editText.getLayout();
                if( layout != null ){
                    // Only text that runs past the visible scroll height is cut, ending on the
                    // last line that fully fits.
                    if( editText.getBottom() > scrollView.getHeight()){
                        int scrollBarV = scrollView.getHeight();
                        int padT = editText.getPaddingTop();
                        int padB = scrollView.getPaddingBottom();

                        int height = scrollBarV - padT - padB;
                        int line = layout.getLineForVertical(height);
                        // With line 0, line - 1 would be -1, so at least the first line is
                        // kept.
                        int lastVisible = layout.getLineEnd(Math.max(line - 1, 0));
                        editText.setText(savedText.subSequence(0, lastVisible));
                    }

                }
            }
        });
    }

    /**
     * Width and height are deltas added to the current size, and borderLeft and borderTop shift
     * the margins. A resize that would leave zero or negative size is ignored.
     */
    private void resize(int borderLeft, int borderTop, int width, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        int newWidth = params.width + width;
        int newHeight = params.height + height;

        if( newWidth > 0 && newHeight > 0 ){
            params.width = newWidth;
            params.height = newHeight;
            params.leftMargin += borderLeft;
            params.topMargin += borderTop;
            scrollView.setLayoutParams(params);
            fitTextToView();
        }
    }

    /**
     * Inflates the comment view to fill the parent, places the scroll view at the corrected
     * position, and opens the keyboard for typing.
     */
    private void setupView(ViewGroup parent, PointF startPoint) {
        Point defPoint = computeAnchorPosition(parent, startPoint);

        // Sets the current view
        CommentView commentView = (CommentView) View.inflate(context, R.layout.commentView, null);
        commentView.setWillNotDraw(false);
        parent.addView(commentView, parent.getWidth(), parent.getHeight());
        setView(commentView);

        // Positions the ScrollView
        scrollView = (ScrollView) commentView.findViewById(R.id.scrollView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // The margins are set before the first layout, so no setLayoutParams call is needed.
        layoutParams.setMargins(defPoint.x, defPoint.y, 0, 0);

        scrollView.addOnLayoutChangeListener(this);

        // Wake up the keyboard and request focus.
        editText = (EditText) commentView.findViewById(R.id.editText);
        editText.setSingleLine(false);
        editText.requestFocus();
        showKeyboard();

        // Preps the comment view
        controls = new InkLayer(commentView);
        commentView.setComment(this);
    }

    // Clears focus from edit text and makes it non editable
    public void endEdit(){
        // A non-editable input type, together with disabling and removing focus, stops the
        // keyboard from coming back.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setEnabled(false);
        editText.clearFocus();
        editText.setFocusable(false);
        editText.setSingleLine(false);
        isEditing = false;
        scrollView.scrollTo(0, 0);

        hideKeyboard();
        // An empty bubble deletes itself when editing ends, so blank comments never stay.
        if( isTextEmpty() ){ // Remove the comment if the bubble is empty.
            host.removeElement(this);
        }else{
            // The text is kept so beginEdit can restore it in full after fitTextToView shortens
            // the display.
            savedText = editText.getText();
            fitTextToView();
        }
    }

    public void beginEdit(){
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        isEditing = true;

        if( savedText != null )
            editText.setText(savedText);

        showKeyboard();
        ((Activity)view.getContext()).invalidateOptionsMenu(); // Calls for an updated menu.
    }

    public InkLayer getControls(){
        return controls;
    }

    @Override
    public ResizeHandles getDrawable() {
        return new ResizeHandles(this);
    }

    /**
     *
     * Corrects the view starting position (anchor point) to prevent from being rendered off-screen.
     * The size of the speech bubble is also taken into account.
     *
     * @param parent view the bubble is added to
     * @param point touched point
     * @return top left position of the bubble
     */
    public Point computeAnchorPosition(ViewGroup parent, PointF point) {
        // Obtain dimensions from our resources
        int anchorSize = resources.getDimensionPixelSize(R.dimen.bubbleEdgeMargin);
        int opAnchorSize = resources.getDimensionPixelSize(R.dimen.bubbleTopMargin);

        int bubbleWidth = resources.getDimensionPixelSize(R.dimen.bubbleWidth);
        int bubbleHeight = resources.getDimensionPixelSize(R.dimen.bubbleHeight);
        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        int x = (int) point.x;
        int y = (int) point.y;

        // Boundaries and their coordinates
        boolean fitInTheLeftSide  = new Rect(0, 0, anchorSize, parentHeight).contains(x, y);
        boolean fitInTheRightSide = new Rect(parentWidth - anchorSize, 0, parentWidth, parentHeight).contains(x, y);

        if( !fitInTheLeftSide && !fitInTheRightSide ){
            boolean fitInTheTopSide = new Rect(anchorSize, 0, parentWidth - anchorSize, opAnchorSize).contains(x, y);

            /*
                Centers the bubble horizontally on the point, kept inside the left and right edges of the parent.
             */
            int halfWidth = bubbleWidth / 2;
            int parLeft  = x - halfWidth;
            int parRight = x + halfWidth;
            // Example: width 200 and x 50 give a raw left of -50, clamped to 0. When the right
            // edge would overflow, the bubble is pinned to the parent's right edge instead, and
            // this check wins over the left one.
            int left = ( parLeft > 0 )? parLeft : 0;
            left = ( parRight >= parentWidth )? parentWidth - bubbleWidth : left;

            // Near the top the bubble goes below the point, otherwise above it.
            if( fitInTheTopSide ){
                return new Point(left, y + anchorSize);
            }
            return new Point(left, y - anchorSize - bubbleHeight);
        }

        /*
            Near a side edge: centers the bubble vertically on the point, kept below the toolbar and above the
            bottom edge of the parent.
         */
        int halfHeight = bubbleHeight / 2;
        int parTop = y - halfHeight;
        int parBottom = y + halfHeight;
        // The top is clamped below the toolbar, and overflow at the bottom pins the bubble to the
        // bottom edge, which takes priority.
        int top = ( parTop > toolbarHeight )? parTop : toolbarHeight;
        top = ( parBottom >= parentHeight )? parentHeight - bubbleHeight : top;

        // The bubble is placed beside the point, away from the edge.
        if( fitInTheLeftSide ){
            return new Point(x + anchorSize, top);
        }
        return new Point(x - anchorSize - bubbleWidth, top);
    }

    /**
     *
     * @param point point to test
     * @return {@code this} if the point hits the bubble, {@code null} otherwise
     */
    public CommentBubble hitComment(PointF point) {
        return hitsBubble(point)? this : null;
    }

    /**
     * Annotations inside the bubble win over the bubble itself.
     */
    public AnnotationElement hitTest(PointF point) {
        AnnotationElement child = controls.findAnnotationAt(point);
        return (child != null)?
                child : (hitsBubble(point)? this : null);
    }

    public boolean isTextEmpty(){
        return editText.getText().length() == 0;
    }

    public void resizeBottomLeft(float dx, float dy) {
        // Left-side handles move the left edge: the margin shifts by dx and the width changes by
        // -dx, so the right edge stays put.
        resize((int)dx, 0, (int) - dx, (int) dy);
    }

    public void resizeTopLeft(float dx, float dy) {
        resize((int)dx, (int)dy, (int) - dx, (int) - dy);
    }

    public void resizeBottomRight(float dx, float dy) {
        resize(0, 0, (int) dx, (int) dy);
    }

    public void resizeTopRight(float dx, float dy) {
        resize(0, (int) dy, (int) dx, (int) - dy);
    }

    public void showKeyboard(){
        editText.postDelayed(new Runnable(){
            public void run(){
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 0);
    }

    @Override
    public void moveBy(float x, float y) {
        // Any move cancels a pending tap, so dragging the bubble never starts editing.
        tapCandidate = false; // This single tweak makes it impossible to start typing
        resize((int) x, (int) y, 0, 0); // when the comment is moved by finger
    }

    @Override
    public void onDrag(PointF point) {
        float dx = point.x - lastPoint.x;
        float dy = point.y - lastPoint.y;

        // Moves under the touch slop are dropped; lastPoint is not updated, so small moves add up
        // until they pass it.
        if( Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop ){
            RectF boundaries = new RectF( getBounds() );
            boundaries.offset(dx, dy);

            Rect mask = new Rect();
            Point offset = new Point();
            // Gets the view's visible area in screen coordinates; false means none of it is
            // visible.
            boolean validBooleanForDepLayout = view.getGlobalVisibleRect(mask, offset);

            if( validBooleanForDepLayout ){
                // Converts the visible area to view coordinates so it can be compared with the
                // bubble bounds.
                mask.offset(-offset.x, -offset.y);
                boolean intersects = mask.intersect(
                        Math.round(boundaries.left), Math.round(boundaries.top),
                        Math.round(boundaries.right), Math.round(boundaries.bottom)
                );

                // The drag is refused if the bubble would end up fully outside the visible area.
                if( intersects ) {
                    super.onDrag(point);
                }
            }
        }
    }

    @Override
    public void onTouchUp(PointF point) {
        super.onTouchUp(point);
        // Only a tap on an already selected bubble, released within 180 ms, starts editing.
        if( tapCandidate && System.currentTimeMillis() - lastTouchTime <= 180)
            beginEdit();
    }

    @Override
    public void onTouchDown(PointF point) {
        super.onTouchDown(point);
        lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public boolean clearSelection() {
        boolean cleared = super.clearSelection();
        if( cleared && isEditing ){
            endEdit();
        }
        return cleared;
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawBubble(canvas);
        controls.drawAll(canvas);

        if( selected ){
            anchor.draw(canvas);
        }
    }

    @Override
    public DraggableTool findChild(PointF point) {
        DraggableTool draggable = null;
        if( anchor.isHit(point) ){
            draggable = anchor;
        }else if( getBounds().contains(point.x, point.y) ){
            // A tap only starts editing when the comment is already selected.
            tapCandidate = selected;
            draggable = this;
        }else{
            draggable = getDrawable().findHandle(point);
        }

        if (draggable != null)
            draggable.onTouchDown(point);

        return draggable;
    }

    @Override
    public int getKind() {
        return R.string.comment;
    }

    @Override
    public int getType() {
        // Zero means no menu.
        return (isEditing)? 0 : R.menu.comment; // No menu if edit mode is enabled
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        bounds = new RectF(left, top, right, bottom);
        updateOutline();
        view.invalidate();
    }

    @Override
    public boolean onMenuAction(DrawMode drawer, MenuItem item) {
        int id = item.getItemId();
        if( id == R.id.editComment ){
            beginEdit();
            return true;
        }else if( id == R.id.deleteComment ){
            host.removeElement(this);
            drawer.onConfirm();
            return true;
        }
        return false;
    }

    @Override
    public boolean containsPoint(PointF point) {
        // Note the inverted logic: true when not editing, or when the point falls outside the
        // bubble.
        return !isEditing || !hitsBubble(point);
    }

    /** Rebuilds the outline of the speech bubble. **/

    public void onResize(){
        updateOutline();
    }

    public void releaseController(){
        controls.clear();
    }

    /* Outline update methods / Speech bubble custom shape */

    public void updateOutline() {
        Path pointer = null;
        float anchorX = anchor.getX();
        float anchorY = anchor.getY();

        // Anchor outside the bubble: builds a pointer from the anchor to the nearest edge.
        if ( ! bounds.contains(anchorX, anchorY)) {
            pointer = new Path();
            pointer.moveTo(anchorX, anchorY);

            float localCX = bounds.centerX();
            float localCY = bounds.centerY();
            // Slope from the centre to the anchor, compared with the height/width ratio to pick
            // which edge the line crosses. Example: a 200x100 box gives a ratio of 0.5, so a slope
            // of 0.3 meets a side edge.
            float m = (anchorY - localCY ) / (anchorX - localCX);
            float b = bounds.height() / bounds.width();

            // A vertical line (same x as the centre) gives an infinite slope, and NaN would need
            // the anchor at the centre, which is inside the bounds.
            boolean endsInTheVerticalRange = ! Float.isNaN(m) && ! Float.isInfinite(m);
            int pSize = resources.getDimensionPixelSize(R.dimen.bubblePointerHalfWidth);

            if (endsInTheVerticalRange) {
                if ( Math.abs(m) < b ) {
                    // Anchors connecting to Left or Right Edges
                    float intersectionX = (anchorX > bounds.right)? bounds.right : bounds.left;
                    float intersectionY = localCY + (intersectionX - localCX) * m;
                    float ri1y = intersectionY - pSize;
                    float ri2y = intersectionY + pSize;

                    // Keeps the base of the pointer on the edge
                    if (ri1y < bounds.top) {
                        ri2y = bounds.top + pSize * 2;
                        ri1y = bounds.top;
                    } else if (ri2y > bounds.bottom) {
                        ri1y = bounds.bottom - pSize * 2;
                        ri2y = bounds.bottom;
                    }

                    pointer.lineTo(intersectionX, ri1y);
                    pointer.lineTo(intersectionX, ri2y);
                }else{
                    // Anchors connecting to Top or Bottom Edges
                    float intersectionY = (anchorY > bounds.bottom)? bounds.bottom : bounds.top;
                    float intersectionX = localCX + (intersectionY - localCY) / m;
                    float rix1 = intersectionX - pSize;
                    float rix2 = intersectionX + pSize;

                    // Keeps the base of the pointer on the edge
                    if (rix1 < bounds.left) {
                        rix2 = bounds.left + pSize * 2;
                        rix1 = bounds.left;
                    } else if (rix2 > bounds.right) {
                        rix1 = bounds.right - pSize * 2;
                        rix2 = bounds.right;
                    }

                    pointer.lineTo(rix1, intersectionY);
                    pointer.lineTo(rix2, intersectionY);
                }
            } else {
                // Anchors connecting to Top or Bottom Edges
                float intersectionY = (anchorY >= bounds.bottom)? bounds.bottom : bounds.top;
                float ri1x = localCX - pSize;
                float ri2x = localCX + pSize;

                pointer.lineTo(ri1x, intersectionY);
                pointer.lineTo(ri2x, intersectionY);
            }
        }

        outline = new Path();
        int radius = resources.getDimensionPixelSize(R.dimen.bubbleCornerRadius); // Speech bubble radius
        outline.addRoundRect(bounds, radius, radius, Path.Direction.CW);

        if ( pointer != null ) {
            // The pointer is added as a separate subpath joined to the rounded rectangle.
            outline.addPath(pointer);
        }

        outline.close();
    }

    /**
     * Hit test against the actual outline shape, plus the anchor, plus the selection handles when
     * selected.
     */
    public boolean hitsBubble(PointF testPoint) {
        RectF mBounds = getOutlineBounds();
        Region rect = new Region();
        // The clip region is the outline's bounding box, so the region covers the whole shape.
        rect.setPath(outline, new Region((int)mBounds.left, (int)mBounds.top, (int)mBounds.right, (int)mBounds.bottom));

        boolean containsAnswer = rect.contains((int)testPoint.x, (int)testPoint.y) || anchor.isHit(testPoint);
        if( !containsAnswer && selected ){
            return getDrawable().contains(testPoint);
        }else{
            return containsAnswer;
        }
    }
}
