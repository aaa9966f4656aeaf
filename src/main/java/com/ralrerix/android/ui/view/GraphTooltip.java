/*
 * Draws the connector overlay for chart tooltip labels held by a LabelController and hides those
 * labels when a press lands outside the graph. On each draw pass it reads the label entries from
 * the controller and handles each visible label. It converts the label's anchor into viewer
 * coordinates, draws a highlight marker if the label is highlighted, and, when more than one label
 * exists, draws an elbow line from the label to its anchor. Only after all of this does it let the
 * child label views draw on top.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.LabelController;

import java.util.ArrayList;

public class GraphTooltip extends RelativeLayout implements HighlightContainer {

    // The related controller. 
    private LabelController controller;

    /**
     * Constructs a tooltip view with a controller.
     * 
     * @param context  Context.
     * @param controller  Label controller.
     */
    public GraphTooltip(Context context, LabelController controller) {
        // Clears the ViewGroup default that would skip this view's own drawing, since the overlay
        // is painted by this container itself.
        super(context);
        this.controller = controller;
        setWillNotDraw(false);
        setContentDescription("GraphTooltipViewerContainer");
    }
    
	/**
	 * Both highlight callbacks do nothing; highlight state is read from each label's own
	 * highlighted flag during drawing instead.
	 */
	@Override
	public void addHighlight(Highlightable highlight) {	
		
	}

    
	@Override
	protected void dispatchDraw(Canvas canvas) {

		// Both lists are fetched fresh on every pass. A null or empty list returns before
		// super.dispatchDraw, so in that case the child label views are not drawn either.
		ArrayList<GraphSettings> infoList = controller.getLabelInfos();
        ArrayList<LabelEntry> entryList = controller.getLabelEntries();
        
        if (entryList == null ||infoList == null) {
        	return;
        }

        int size = entryList.size();
        if (size == 0) {
        	return;
        }
       
        // Iterates all labels and draw.
        for (int i=0; i<size; i++) {

            LabelEntry entry = entryList.get(i);
            GraphTooltipViewer label = entry.tooltip;

            // Doesn't draw if the label view is invisible.
            if (!label.isShown()) {
                continue;
            }

            // Converts the anchor from the absolute coords to the relative coords.
            PointF anchor = new PointF(label.anchor.x, label.anchor.y);
            // The anchor is packed as the bottom-right corner of a rect at the origin so that
            // toViewerCoords can shift it, and the converted point is read back from right and
            // bottom; for example, anchor (120, 80) becomes Rect(0, 0, 120, 80).
            Rect anchorRect = new Rect(0, 0, (int) anchor.x, (int) anchor.y);
            controller.toViewerCoords(anchorRect);
            anchor.x = anchorRect.right;
            anchor.y = anchorRect.bottom;
            int color = label.color;

            // Draw the circle if the label is highlighted.
            if(label.highlighted){
            	// The highlight is three layers at the same centre: a white fill of radius 5 at
            	// alpha 204, an opaque ring in the label colour, then a filled dot of radius 2 in
            	// that colour.
            	Path circlePath = new Path();
            	Paint circlePaint = new Paint();
            	circlePath.addCircle(anchor.x, anchor.y, TooltipConstants.TOOLTIP_VIEWER_CIRCLE_RADIUS, Path.Direction.CCW);
            	circlePaint.setARGB(TooltipConstants.TOOLTIP_VIEWER_HIGHLIGHT_ALPHA, 255, 255, 255);
            	circlePaint.setStyle(Paint.Style.FILL);
            	
            	
            	canvas.drawPath(circlePath, circlePaint);
            	circlePath = new Path();
            	circlePath.addCircle(anchor.x,anchor.y, TooltipConstants.TOOLTIP_VIEWER_CIRCLE_RADIUS, Path.Direction.CCW);
            	// The channels are split out so the label colour is redrawn at full alpha whatever
            	// its own alpha is.
            	int red = Color.red(color);
            	int blue = Color.blue(color);
            	int green = Color.green(color);
            	circlePaint.setARGB(255,red, green, blue);
            	circlePaint.setStyle(Paint.Style.STROKE);
            	canvas.drawPath(circlePath, circlePaint);
            	
            	circlePath = new Path();
            	circlePath.addCircle(anchor.x,anchor.y, TooltipConstants.TOOLTIP_VIEWER_CIRCLE_CENTER_RADIUS, Path.Direction.CCW);
            	circlePaint.setARGB(255,red, green, blue);
            	circlePaint.setStyle(Paint.Style.FILL);
            	canvas.drawPath(circlePath, circlePaint);
            }

            // With a single label the highlight is still drawn, but no connector line is drawn.
            if (size <= 1) {
                continue;
            }

            // Draws lines between the label and the anchor.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) label.getLayoutParams();
            // The line starts at the label's left edge at its vertical middle; for example,
            // topMargin 40 and height 30 give y = 55.
            PointF point = new PointF(params.leftMargin, params.topMargin);
            point.y += params.height / 2;

            // While the label is being dragged, the line starts from its right edge instead.
            if (label.dragging) {
                point.x += params.width;
            }

            // The anchor end is pulled 5 px toward the label's side, so the line stops short of
            // the marker centre; for example, anchor y 80 with label y 55 gives 75.
            if (anchor.y < point.y) {
                anchor.y += TooltipConstants.TOOLTIP_VIEWER_MOVING_VERTICAL_OFFSET;
            } else {
                anchor.y -= TooltipConstants.TOOLTIP_VIEWER_MOVING_VERTICAL_OFFSET;
            }

            // The elbow shares the anchor's x and the label's y, so the path runs horizontally
            // first and then vertically.
            PointF elbow = new PointF(anchor.x, point.y);

            Path path = new Path();
            Paint paint = new Paint();
            path.moveTo(point.x, point.y);
            path.lineTo(elbow.x, elbow.y);
            path.lineTo(anchor.x, anchor.y);
            paint.setARGB(TooltipConstants.TOOLTIP_VIEWER_LINE_ALPHA,
                    Color.red(color), Color.green(color), Color.blue(color));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(TooltipConstants.TOOLTIP_VIEWER_LINE_WIDTH);
            canvas.drawPath(path, paint);
        }
        
        // Children are drawn last so the label views sit above the lines and circles.
        super.dispatchDraw(canvas);
	}

	@Override
	public void clearHighlight() {
	}
	
	/**
     * Gets the graph tooltip viewer controller.
     * 
     * @return LabelController The graph tooltip viewer controller.
     */
    public LabelController getGraphTooltipViewerController() {
    	return controller;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The result is never set to true, so this view does not claim the gesture and receives no
    	// further events of it after the down.
    	boolean result = false;
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		float x = event.getX();
    		float y = event.getY();
    		// The graph view's laid-out width and height form a rect at the origin, which is
    		// converted into this view's coordinates for the hit test.
    		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)
    				controller.getViewer().getGraphView().getLayoutParams();
    		Rect rect = new Rect(0, 0, layout.width, layout.height);
    		controller.toViewerCoords(rect);
    		
    		// The comparisons are strict, so a press exactly on an edge counts as outside and
    		// hides the labels.
    		if (!(x > rect.left && x < rect.right && y > rect.top && y < rect.bottom)) {
    			controller.hideLabels();
    		}
    	}
    	return result;
    }
}
