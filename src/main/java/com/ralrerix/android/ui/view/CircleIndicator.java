/*
 * Draws a horizontal row of circles inside a horizontal scroller, with the selected index drawn
 * larger, and moves the selection one step per tap. The outer layout owns all state. The inner
 * IndicatorView reads the shared radii, spacing, style and selected index to measure and draw. The
 * IndicatorScroller reuses the same point math after layout to keep the selected circle in view.
 * Each setter that changes a value calls refresh, which invalidates and requests layout so size,
 * drawing and scroll position are recomputed together. Touches are intercepted here and turned
 * into setSelectedItemIndex calls, which notify the registered listener.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A simple circle indicator widget, used to show the
 * currently selected index in a paged layout.
 */

public class CircleIndicator extends LinearLayout{

	/**
	 * Inner item view is what drawn for individual Circle item 
	 */
	protected class IndicatorView extends View {

		/**
		 * initViews creates this view with zero padding, but the position and size math still adds
		 * padding, so padding set later shifts every circle.
		 */
		public IndicatorView(Context context) {
			super(context);

			//Draw in software so the paint's shadow layer is shown
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			setPadding(0,0,0,0);
		}

		/**
		 * Computes the centre of circle index in this view's coordinates. x is the left padding,
		 * plus a first-circle margin, plus index times the centre distance. The margin is the
		 * selected radius when item 0 is selected and the unselected radius otherwise, widened to
		 * shadowRadius in shadow style. With shadowRadius 15, selected radius 13, unselected
		 * radius 10, distance 20 and item 0 selected, index 2 gives x = 15 + 40 = 55.
		 */
		public Point pointAt(int index) {
			int x = getPaddingLeft(),y = getPaddingTop();
			//Special case for the first item being selected
			if(selectedIndex==0){
				x+=style == IndicatorStyle.EnumOutStandingWithShadow?
						Math.max(shadowRadius, selectedItemRadius)+itemCenterDistance * index
							:selectedItemRadius+itemCenterDistance * index;
			}
			else{
				x+=style == IndicatorStyle.EnumOutStandingWithShadow?
						Math.max(shadowRadius, unSelectedItemRadius)+itemCenterDistance * index
							:unSelectedItemRadius+itemCenterDistance * index;
			}
			// All circles share one centre line at the largest half-height; with the numbers
			// above, y = max(15, 13) = 15.
			y+=style == IndicatorStyle.EnumOutStandingWithShadow?
					Math.max(shadowRadius, Math.max(unSelectedItemRadius, selectedItemRadius))
						:Math.max(unSelectedItemRadius, selectedItemRadius);
			return new Point(x, y);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Circles are drawn in index order, each with a fresh paint, so the selected one
			// differs only by its radius and its paint.
			for(int i=0; i<numberOfItems;i++){
				Point point = pointAt(i);
				int itemRadius = selectedIndex==i?selectedItemRadius:unSelectedItemRadius;
                Paint paint = createPaint(i);
				canvas.drawCircle(point.x, point.y, itemRadius, paint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size set by the super call is replaced at the end by setMeasuredDimension.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width=0, height=0;
			//Special case for the first or last item being selected
			if(selectedIndex == 0||selectedIndex == numberOfItems-1){
				width = style == IndicatorStyle.EnumOutStandingWithShadow? 
						Math.max(shadowRadius, unSelectedItemRadius) + Math.max(shadowRadius, selectedItemRadius) + (numberOfItems-1) *itemCenterDistance + getPaddingLeft() 
							+ getPaddingRight() : 
								unSelectedItemRadius +  selectedItemRadius + (numberOfItems-1) *itemCenterDistance + getPaddingLeft() + getPaddingRight();
			}
			else{
				// Otherwise both ends reserve the unselected half-width. For 6 items, shadowRadius
				// 15, unselected radius 10, distance 20 and no padding, width = 15 * 2 + 5 * 20 =
				// 130.
				width = style == IndicatorStyle.EnumOutStandingWithShadow? 
						Math.max(shadowRadius, unSelectedItemRadius) * 2 + (numberOfItems-1) *itemCenterDistance + getPaddingLeft() 
							+ getPaddingRight() : 
								unSelectedItemRadius * 2 +  (numberOfItems-1) *itemCenterDistance +  getPaddingLeft() + getPaddingRight();
			}

			// Height is twice the largest half-height plus vertical padding, which is 30 with the
			// numbers above.
			height = style == IndicatorStyle.EnumOutStandingWithShadow?
					Math.max(shadowRadius, Math.max(selectedItemRadius, unSelectedItemRadius)) * 2 + getPaddingBottom() + getPaddingTop(): 
						Math.max(selectedItemRadius, unSelectedItemRadius) * 2 + getPaddingBottom() + getPaddingTop();
			setMeasuredDimension(width, height);

		}
	}

	/**
	 * Hosts the indicator view and, on each layout pass, scrolls so that the selected circle stays
	 * within the visible window.
	 */
	protected class IndicatorScroller extends HorizontalScrollView {

		public IndicatorScroller(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			//Keep current selected item view within the scrolling window
			Point point = getItemPoint(selectedIndex);
			// The selected circle's left and right edges come from the shared point math, using
			// the selected radius.
			int currentLeft = point.x-selectedItemRadius , currentRight= point.x+selectedItemRadius;
			// If the circle lies at the left and the scroll offset leaves it outside the window,
			// scroll so that its left edge starts the window.
			if(currentLeft<=getPaddingLeft() && (getScrollX()<currentLeft || getScrollX()> currentRight-getWidth())){
				smoothScrollTo(currentLeft, 0);
			}
			else if(currentRight>getWidth() && (getScrollX()> currentRight-getWidth() || getScrollX() < currentLeft)){
				smoothScrollTo(currentRight-getWidth(),0);
			}
		}		

	}
	/**
	 * Called only when the selected index actually changes, and it receives the new index.
	 */
	public static interface CircleItemSelectedListener {
		public void onCircleItemSelected(int selectedItemIndex);
	}

	/**
	 * These defaults apply only until the constructor replaces them. The constructor keeps the
	 * selected index at 3 unless that is past the last item, where it moves to the last item.
	 */
	protected int numberOfItems = 6;
	/**
	 * Horizontal distance in pixels between the centres of neighbouring circles.
	 */
	protected int itemCenterDistance  = 20;
	/**
	 * In shadow style, this is the minimum half-extent reserved around each circle. It is also the
	 * total from which each circle's radius is subtracted to get its shadow blur.
	 */
	protected int shadowRadius = 15;
	private int selectedIndex = 3;
	protected int unSelectedItemRadius = 10;
	protected int selectedItemRadius = 13;
	private int unSelectedItemColor = Color.WHITE;
	private int unSelectedShadowColor = Color.argb(255, 33 , 33, 33);
	private int selectedItemColor= Color.WHITE;
	private int selectedShadowColor = Color.argb(255, 0, 0, 0);

	/**
	 * Chooses between circles with shadows, which reserve shadowRadius of space, and plain circles
	 * sized by their radii alone.
	 */
	protected IndicatorStyle style = IndicatorStyle.EnumOutStandingWithShadow;
	private IndicatorScroller scroller; 
	private IndicatorView indicatorView;
	/**
	 * Null until a listener is registered; until then, selection changes happen without a
	 * callback.
	 */
	private CircleItemSelectedListener selectedListener;

	public int getItemCenterDistance() {
		return itemCenterDistance;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public int getSelectedItemColor() {
		return selectedItemColor;
	}

	public int getSelectedShadowColor() {
		// Outside shadow style, the shadow colours read as white.
		return style == IndicatorStyle.EnumOutStandingWithShadow?selectedShadowColor:Color.WHITE;
	}

	public int getSeletedItemRadius() {
		return selectedItemRadius;
	}

	public int getShadowRadius() {
		return style ==  IndicatorStyle.EnumOutStandingWithShadow?shadowRadius:Color.WHITE;
	}

	public int getUnSelectedItemColor() {
		return unSelectedItemColor;
	}

	public int getUnSelectedItemRadius() {
		return unSelectedItemRadius;
	}

	public int getUnSelectedShadowColor() {
		return style == IndicatorStyle.EnumOutStandingWithShadow?unSelectedShadowColor:Color.WHITE;
	}

	protected static enum IndicatorStyle{
		EnumOutStandingWithShadow,
		EnumOutStandingWithColor
	}

	/**
	 * initViews runs before the fields are set. This works because the inner views read these
	 * fields only when they are measured or drawn. The fill colours keep their white defaults;
	 * only the sizes and shadow colours come from the arguments.
	 */
	public CircleIndicator(Context context, int numberOfItems, int selectedItemRadius, int unselectedItemRadius, int itemCenterDistance,
			int shadowRadius, int selectedItemShadowColor, int unSelectedItemShadowColor) {
		super(context);
		initViews(context);
		this.numberOfItems = numberOfItems;
		// With the default selected index 3 and 2 items, the selection becomes 1. A count of 0
		// leaves the selection at 0.
		if(selectedIndex >= numberOfItems) selectedIndex = Math.max(0, numberOfItems-1);
		this.selectedItemRadius = selectedItemRadius;
		this.unSelectedItemRadius = unselectedItemRadius;
		this.itemCenterDistance = itemCenterDistance;
		this.selectedShadowColor = selectedItemShadowColor;
		this.unSelectedShadowColor= unSelectedItemShadowColor;
		this.shadowRadius = shadowRadius;
		style = IndicatorStyle.EnumOutStandingWithShadow;
	}

	/**
	 * Create a Paint objects to draw indicators.
	 * 
	 * @param index
	 *            the index determine which indicator should use highlight paint
     */
	private Paint createPaint(int index) {
        // The selected index gets the selected fill and every other index the unselected fill.
        int color = (index == selectedIndex) ? selectedItemColor : unSelectedItemColor;
        Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
        if (style == IndicatorStyle.EnumOutStandingWithShadow) {
            // The blur radius is shadowRadius minus the circle's radius, so every shadow reaches
            // the same outer extent: 15 - 13 = 2 for the selected circle and 15 - 10 = 5 for the
            // others.
            float shadowRadius = this.shadowRadius
					- ((index == selectedIndex) ? selectedItemRadius : unSelectedItemRadius);
            int shadowColor =
                    (index == this.selectedIndex) ? selectedShadowColor : unSelectedShadowColor;
            // Zero offsets spread the shadow evenly around the circle.
            paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        }
        return paint;
    }

	/**
	 * Get index item's point in this layout's coordinates, not within the indicator view itself.
	 * 
	 * @param index
	 *            the item index to be obtained
     */
	private Point getScreenPoint(int index) {
		// Adds the scroller's left edge and padding and subtracts its scroll offset. With item x
		// 55, scroller left 40, no padding and scrollX 10, the screen x is 85. This is the
		// coordinate space that onTouchEvent compares taps against.
		Point point = getItemPoint(index);
        int screenX = point.x + scroller.getPaddingLeft() + scroller.getLeft() -
                scroller.getScrollX();
        int screenY = point.y + scroller.getPaddingTop() + scroller.getTop() - scroller.getScrollY();
        return new Point(screenX, screenY);
    }

	/**
	 * Get index item's point within the view.
	 * 
	 * @param index
	 *            the item index to be obtained
     */
	private Point getItemPoint(int index) {
        return indicatorView.pointAt(index);
    }

    /**
     * Nests the views as this layout, then the scroller, then the indicator view. fillViewport
     * stretches the indicator to at least the scroller's width.
     */
    private void initViews(Context context) {
        indicatorView = new IndicatorView(context);
        indicatorView.setPadding(0, 0, 0, 0);
        scroller = new IndicatorScroller(context);
        scroller.addView(indicatorView);
        scroller.setFillViewport(true);
        scroller.setHorizontalScrollBarEnabled(false);
        setGravity(Gravity.CENTER);
        // Wrap-content lets the scroller take the indicator's size, while centre gravity places it
        // in the middle of this layout.
        addView(scroller, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Invalidation redraws the circles. The layout requests re-run onMeasure, because the width
     * depends on the selection, and the scroller's onLayout, which scrolls back to the selection.
     */
    private void refresh() {
		invalidateViews();
		indicatorView.requestLayout();
		scroller.requestLayout();
	}
	
	//Wrapper to view invalidation
	private void invalidateViews(){
		indicatorView.invalidate();
		scroller.invalidate();
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//We intercept all touches by ourselves to handle all the clicks
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		//Move the selection one step towards the side that was tapped
		int action = event.getAction();
		switch(action){
		// Claiming the down event makes the rest of the gesture, including the up event, come to
		// this view.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_CANCEL:
			break;
		// A tap moves the selection by one step. Inside the scroller's horizontal span, the tap is
		// compared with the selected circle's screen x; outside it, the side of the scroller
		// decides. With the selected circle at x 85, a tap at 60 inside the scroller selects the
		// previous index. A tap that would leave the range at either end keeps the current index,
		// and setting the same index changes nothing.
		case MotionEvent.ACTION_UP:
			final float evX = event.getX();
			final float evY = event.getY();
			final Point selectedScreenPoint = getScreenPoint(selectedIndex);
			int indexToSelect = selectedIndex;
			if( evX > scroller.getLeft() && evX < scroller.getRight()){
				if(evX < selectedScreenPoint.x && selectedIndex >0){
					indexToSelect = selectedIndex-1;
				}
				else if(evX > selectedScreenPoint.x && selectedIndex < numberOfItems-1){
					indexToSelect = selectedIndex+1;
				} 
			}
			else if(evX < scroller.getLeft() && selectedIndex>0){
				indexToSelect = selectedIndex-1;
			}
			else if(evX > scroller.getRight() && selectedIndex < numberOfItems-1){
				indexToSelect = selectedIndex+1;
			}
			setSelectedItemIndex(indexToSelect);
			break;
		}
		// After the selection logic, every event also reaches the base handler.
		return super.onTouchEvent(event);
	}
	
	public void setItemCenterDistance(int itemCenterDistance) {
		// An unchanged value skips the redraw and relayout.
		if(this.itemCenterDistance != itemCenterDistance){
			this.itemCenterDistance = itemCenterDistance;
			refresh();
		}
	}

	/**
	 * Shrinking below the selected index moves the selection to the new last item.
	 */
	public void setNumberOfItems(int numberOfItems) {
		if(this.numberOfItems != numberOfItems){
			this.numberOfItems = numberOfItems;
			// The clamp assigns the field directly, so the listener is not told of this change. A
			// count of 0 leaves index 0.
			if(selectedIndex >= numberOfItems) selectedIndex = Math.max(0, numberOfItems-1);
			refresh();
		}
	}

	/**
	 * Register selection listener to handle item selection event.
	 */
	public void setOnCircleItemSelectedListener(CircleItemSelectedListener listener) {
		this.selectedListener = listener;
	}
	public void setSelectedItemIndex(int selectedItemIndex) {
		// Any index outside 0 to count - 1 throws, so with zero items every call throws.
		if(selectedItemIndex < 0 || selectedItemIndex >= numberOfItems ) throw new IndexOutOfBoundsException("Illegal index: "+selectedItemIndex);
		if(selectedItemIndex!=selectedIndex){
			selectedIndex = selectedItemIndex;
			// The field is updated and the refresh is requested before the listener is called.
			refresh();
			if(this.selectedListener!=null){
				this.selectedListener.onCircleItemSelected(selectedIndex);
			}
		}
	}

}
