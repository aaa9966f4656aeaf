/*
 * Hosts a graph drawn by a GraphViewerController and turns touches into selection and long-press
 * actions. A GestureDetector sees every event first. On down, its listener stops any animation,
 * records the point and schedules a one-second long-press runnable, and a confirmed single tap
 * selects at the point. onTouchEvent can fire the long press early from a move after more than a
 * second, and it cancels the runnable on up or cancel. onDraw shows status messages or renders the
 * controller's state with an eased progress value. It keeps invalidating until the animation
 * completes, then notifies the host and any pending callback.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GraphViewerContainer extends RelativeLayout implements
        HitBoundable {
	
    private class GraphGestureListener extends GestureDetector.SimpleOnGestureListener {
        /*
         * Reference to the owning container.
         */
        private GraphViewerContainer owner;
        
        public GraphGestureListener(GraphViewerContainer container){
            owner = container;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // This timestamp is what ACTION_MOVE measures the press length against.
            touchDownTime = System.currentTimeMillis();
            longPressPending = true;

            owner.resetView();

            owner.touchPoint.x = event.getX();
            owner.touchPoint.y = event.getY();

            // The runnable is removed on up, on cancel, or when a move fires the long press first,
            // so each press fires it at most once.
            owner.handler.postDelayed(owner.longPressRunnable,1000L);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            owner.getGraphViewerController().clearPending();
            float x = event.getX();
            float y = event.getY();
            owner.selectPoint(x,y);
            return true;
        }
    }
    
    /**
     * Grey text at size 15 is centred horizontally on the controller's bounds; since the y
     * argument is the baseline, the text sits just above the vertical centre.
     */
    private void drawMessage(Canvas canvas, String text) {
		Paint paint = new Paint();
		paint.setARGB(255, 128, 128, 128);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(15);

		RectF bounds = graphViewerController.getBounds();
		canvas.drawText(text,bounds.centerX(),bounds.centerY(),paint);
    }
    
    private void initState(){
    	    // initialize running states.
    	    animationRunning = false;
    	    // The animation lasts 1000 ms, and onDraw divides the elapsed milliseconds by this
    	    // value to get raw progress.
    	    animationDuration = 1000.0;
    	    elapsedTime = 0;
    	    animationEnabled = false;
    	    animationStarted = false;
    	    
    	    attached = true;

            gestureDetector = new GestureDetector(new GraphGestureListener(this));
            setLongClickable(true);
            resetTouchState();
    }
    
    /**
     * Keeping longPressPending false is what stops a move with no preceding down, where
     * touchDownTime is 0 and the duration is huge, from firing a long press.
     */
    private void resetTouchState() {
        touchDuration = 0;
        touchDownTime = 0;
        longPressPending = false;
    }
    
    /*
	 * Reset the graph viewer to its original state. This function is mainly called whenever the user
	 * taps the viewer.
	 */
	public void resetView() {
        getGraphViewerController().stopAnimation();
	}

	/*
	 * Select a part in the graph, the point x and y are in the global canvas coordinates.
	 */
	public void selectPoint(float x, float y) {
	    // The coordinates are truncated to int before they reach the controller.
	    getGraphViewerController().selectAtPoint((int)x,(int)y, true); // select and refresh the viewer.
	}

	/*
	 * Animate to the marker specified by x and y.
	 */
	public void onLongPressAt(float x, float y) {
	    getGraphViewerController().animateTo((int)x, (int)y);
	}

    //--------------------------------------------------------------------------------
    // Class Members
    //--------------------------------------------------------------------------------
    public PointF touchPoint = new PointF();

    /**
     * The controller is replaceable through setGraphViewerController, and every method reads it at
     * call time.
     */
    protected GraphViewerController graphViewerController;

    /**
     * All times are milliseconds from System.currentTimeMillis held as doubles.
     */
    private double touchDuration;
    private double touchDownTime;
    private boolean longPressPending;
    private boolean attached;

    private boolean animationEnabled;
    private boolean animationStarted;
    private boolean animationRunning;
    private double animationDuration;
    private double elapsedTime;
    private double animationStartTime;

    private GestureDetector gestureDetector;
    /**
     * The Handler binds to the Looper of the thread that builds the view, so the long-press
     * runnable runs on that thread.
     */
    public final Handler handler = new Handler();
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The pending flag is cleared first, so a later move past one second cannot fire a
            // second long press.
            longPressPending = false;
            onLongPressAt(touchPoint.x, touchPoint.y);
        }
    };

    //--------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------
    public GraphViewerContainer(Context context, GraphViewerController controller) {
        super(context);
        
    	graphViewerController = controller;

    	// Allow views to be re-drawn always
    	setWillNotDraw(false);
    	
        setContentDescription("GraphViewer");

    	initState();
    }

    /**
     * @return the graphViewerController
     */
    public GraphViewerController getGraphViewerController() {
        return graphViewerController;
    }
    
    public boolean isAttached() {
    	return attached;
    }

    /* (non-Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// The attached flag mirrors window attachment and is exposed through isAttached.
    	attached = true;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	attached = false;
    }
    
	@Override
	protected void onDraw(Canvas canvas){
		if(graphViewerController.isDrawEnabled()) {
			return;
		}

		// With no render state or an unparsed graph, a ready viewer is treated as a parse failure
		// and auto render is switched off; otherwise it is still loading. Either way elapsedTime
		// and animationRunning reset, while animationStarted is kept, so a requested start still
		// happens after a later parse.
		if (graphViewerController.getRenderState() == null
		        || !graphViewerController.isParsed()) {
		    if (graphViewerController.isViewerReady()) {
		        if (graphViewerController.isAutoRender()) {
		            graphViewerController.setAutoRender(false);
		        }
		        drawMessage(canvas, "Parser The Graph JSON Failed!");
		    } else {
	            drawMessage(canvas, "Loading Graph Data ... ");
		    }
            elapsedTime = 0;
            animationRunning = false;
		} else {
			// The labelled block lets the message case break out and skip progress and rendering.
			drawing: {
	            if(graphViewerController.isAutoRender()) {
	                graphViewerController.setAutoRender(false);
	            }

	            if(graphViewerController.getRenderState().message != null) {                
	                drawMessage(canvas, graphViewerController.getRenderState().message);

					// The host is refreshed only when its page view has a listener, and the
					// callback is cleared after use so that the next draw does not apply it again.
					if(getGraphViewerController().getHost().getPageView().getListener() != null) {
						getGraphViewerController().refreshHost();
					}

					if(getGraphViewerController().getCallback() != null) {
	                    getGraphViewerController().getCallback().applyExtended(getGraphViewerController().getDocumentContext());
	                    getGraphViewerController().clearCallback();
					}

	                break drawing;
	            }

	            // Progress stays -1 when animation is off or the viewer is not ready, and that is
	            // the value passed to setProgress.
	            double progress = -1;

	            // Calculate the animation progress.
	            if (animationEnabled && graphViewerController.isViewerReady()) {
	                // The first frame after a start stamps the start time and reuses the current
	                // elapsedTime, which is 0 after a reset; each later frame measures from that
	                // stamp.
	                if (!animationRunning && animationStarted) {
	                    // If the animation starts for the first time, start the animation now.
						animationStartTime = System.currentTimeMillis();
						animationRunning = true;
	                } else {
	                    // If the animation is running, get the elapsed time.
						elapsedTime = System.currentTimeMillis() - animationStartTime;
	                }

	                // Calculate the progress of the animation.
					progress = elapsedTime
							/ (animationDuration);
					if (progress>1) {
						progress = 1;
					}
					// This is a cubic Bezier ease, 3·0.1·t(1−t)² + 3·0.9·t²(1−t) + t³. Raw 0.25 at
					// 250 ms gives about 0.184, raw 0.5 gives exactly 0.5, and raw 1 gives 1, so
					// motion is slow at both ends.
					double revProg = 1 - progress;
					progress = 0.3 * progress * revProg * revProg
							+ revProg * 2.7 * progress * progress
							+ progress * progress * progress;
					// Any out-of-range value is forced to 1, which takes the completion branch.
					if (progress > 1 || progress < 0) { // just in case
						progress = 1;
					}

	                if (progress != 1) {
	                    // Each frame requests the next one until eased progress reaches exactly 1.
	                    invalidate(); // if not completed, keep triggering invalidate()
	                } else {
	                    // The animation is completed.
	                    // Reset the ending conditions, so the animation will not trigger again.
	                	elapsedTime = 0;
                        animationRunning = false;
                        animationStarted = false;
                        
						// On completion the host refresh and callback follow the same rules as in
						// the message case, after the animation flags have been reset.
						if (getGraphViewerController().getHost().getPageView().getListener() != null) {
							getGraphViewerController().refreshHost();
						}

                        if (getGraphViewerController().getCallback() != null) {
                            getGraphViewerController().getCallback().applyExtended(getGraphViewerController().getDocumentContext());
                            getGraphViewerController().clearCallback();
                        }
	                }
	            }
	            // Progress is set before draw so the render state uses this frame's value.
	            graphViewerController.getRenderState().setProgress(progress);
	            
	            // render
				if (!graphViewerController.getRenderState().draw(canvas) &&
						graphViewerController.isViewerReady()) {
					if (graphViewerController.isClosed()) {
						drawMessage(canvas, "Loading Graph Data ... ");
					} else {
						drawMessage(canvas, "Animation not started!");
					}
				}
			}
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The boundary flag is set false for every event and turned true only by a move that does
        // not fire the long press.
        HitBoundUtils.setTouchInterceptBoundary(this, false);

        // The detector runs before the switch, so onDown has already reset timing and rescheduled
        // the runnable when ACTION_DOWN reaches it.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                touchDuration = System.currentTimeMillis() - touchDownTime;

                 // If the finger is still down past 1000 ms, the scheduled runnable is cancelled
                 // and the long press fires at the current move position rather than the down
                 // point; for example, a move at 1200 ms fires at that move's x and y.
                 if(longPressPending &&
                         (touchDuration > 1000.0)) {

                    handler.removeCallbacks(longPressRunnable);
                    longPressPending = false;
                    onLongPressAt(event.getX(), event.getY());
                 } else {
                    HitBoundUtils.setTouchInterceptBoundary(this, true);
                 }

                 break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling clears timing and removes the runnable, so a short press
                // never triggers a long press.
                resetTouchState();

                handler.removeCallbacks(longPressRunnable);

                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
            default:
                break;
        }

        // Returning true for every action keeps the whole gesture coming to this view.
        return true;
    }

	public void setGraphAnimationEnable(boolean enable) {
		// Set whether the animation is enabled and mark it to start on the next draw.
		animationEnabled = enable;
		// The start mark is set even when enable is false, but onDraw acts on it only while
		// animationEnabled is true.
		animationStarted = true;
	}

	/**
	 * @param gvController the graphViewerController to set
	 */
	public void setGraphViewerController(GraphViewerController gvController) {
	    // Swapping the controller does not invalidate the view; the new one is used from the next
	    // draw or touch.
	    graphViewerController = gvController;
	}
	
    /**
     * The requested hit-bound type is ignored.
     */
    @Override
    public void setHitBoundType(int type) {
    }

    // The graph does not scroll, so it never reaches a scroll boundary.
    @Override
    public boolean hasHitBound() {
        return false;
    }

}
