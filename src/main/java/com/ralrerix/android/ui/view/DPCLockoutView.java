package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * View will display the remaining time contributing to a password lockout.
 * Displaying the time in seconds.
 *
 */
public class DPCLockoutView extends View {
	
	private long endTime;
	/**
	 * The non-zero default keeps the progress division in onDraw defined before startCountdown is
	 * called.
	 */
	private long totalMillis = 100000;
	private long remainingMillis;
	
	// Constant view measurements
	private int width, height;
	
	// Paint objects
	private Paint ringPaint, progressPaint;
	private Paint valuePaint, unitPaint, captionPaint;
	
	// Text data
	private String valueText = "4.2";
	private String unitText = "secs";
	private String captionText = "remain before re-entering password";
	
	// Cached text bounds
	private Rect valueBounds, unitBounds, captionBounds;
	
	// Cached ring bounds
	private RectF outerRect, innerRect;
	
	private Handler handler;
	private Runnable countdownTask;
	
	/**
	 * This is called when the countdown has completed
	 */
	public interface LockoutCompletionListener {
		public void onLockoutFinished();	
	}
	
	// Completion listener for when the countdown is completed
	private LockoutCompletionListener completionListener;

	/**
	 * Create the view with default parameters
	 * @param context the view context
	 * @param attrs the view attributes
	 */
	public DPCLockoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Prepare the view
		initialize();
	}
	
	/**
	 * Initializes the view with default parameters
	 */
	private void initialize() {
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// Calculate the ring stroke, scale to pixels
		int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		
		// Create the ring and progress paint
		ringPaint =  new Paint();
		ringPaint.setColor(0xFF157EFB);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		
		progressPaint = new Paint(ringPaint);
		progressPaint.setStrokeWidth(strokeWidth * 2);
		
		// Create the special text paint objects
		valuePaint = new Paint();
		valuePaint.setColor(0xFF000000);
		valuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics));
		
		unitPaint = new Paint(valuePaint);
		unitPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics));

		captionPaint = new Paint(valuePaint);
		captionPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics));
		
		// Cache text widths
		valueBounds = new Rect();
		// Bounds are measured once, so text that is later wider than the sample is not re-centred.
		valuePaint.getTextBounds(valueText, 0, valueText.length(), valueBounds);
		
		unitBounds  = new Rect();
		unitPaint.getTextBounds(unitText, 0, unitText.length(), unitBounds);
		
		captionBounds = new Rect();
		captionPaint.getTextBounds(captionText, 0, captionText.length(), captionBounds);

		// Calculate the measurements for the ring
		int size = 40 * strokeWidth;
		int offset = strokeWidth + size;
		// The outer ring holds the inner ring plus one stroke of margin; with a 2 px stroke, size
		// is 80, offset 82 and the rect spans 2..86.
		outerRect = new RectF(strokeWidth, strokeWidth, offset + strokeWidth * 2, offset + strokeWidth * 2);
		innerRect = new RectF(strokeWidth * 2f, strokeWidth * 2f, size + strokeWidth * 2f, size + strokeWidth * 2f);
		
		// Generate default width and height values.
		height = offset + (int) Math.floor(strokeWidth * 2f * 1.5f);
		width = height + captionBounds.width() + 5;
		
		// Generate the update task
		handler = new Handler();
		countdownTask = new Runnable(){

			public void run() {
				// Calculate the remaining milliseconds
				remainingMillis  = endTime - System.currentTimeMillis();
				
				// Check for completion
				if (remainingMillis <= 0) {
					// The final tick sets the text to zero and does not post again, so the
					// listener fires only once per countdown.
					valueText = "0.0";
					remainingMillis = 0;
					if (completionListener != null) {
						completionListener.onLockoutFinished();
					}
				} else {
					// Fund the remaining times, convert ms to seconds display a resolution of 1/10
					valueText = String.format("%.1f", remainingMillis / (float) 1000);
					// The 100 ms interval matches the 0.1 second resolution of the text.
					handler.postDelayed(countdownTask, 100);
				}
				
				// Redraw
				invalidate();
			}
			
		};
	}
	
	/**
	 * Sets the time range of the view and scheduled an update task to 
	 * update the view by recalculating the time.
	 * 
	 * @param end the end time in milliseconds 
	 * @param totalMillis the total time in milliseconds between now and end
	 */
	public void startCountdown(long end, long totalMillis) {
		this.endTime = end;
		this.totalMillis = totalMillis;
		
		// A countdown already running is dropped, so restarting never leaves two ticking tasks.
		handler.removeCallbacks(countdownTask);
		
		// Make sure the end time is later than now and total time > 0
		if (System.currentTimeMillis() < end && totalMillis > 0) {
			// If the end time has passed or the total is not positive, nothing is posted;
			// remainingMillis and the text stay as they were and the listener is not called.
			handler.post(countdownTask);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw the progress and ring circles
		canvas.drawArc(innerRect, -90, 360f * ((totalMillis - remainingMillis) / (float) totalMillis), false, progressPaint);
		canvas.drawArc(outerRect, -90, 360f, false, ringPaint);
		
		// Calculate the text centers and positions
		float x  = .5f * height - .5f * (valueBounds.width() + unitBounds.width()); 
		float y  = .5f * height + .25f * valueBounds.height();
		float uX = x + valueBounds.width() + 5;
		// The caption starts 5 px right of the ring square, matching the extra 5 px added to
		// width.
		int cX = height + 5;
		
		// Draw the value, units, and caption
		canvas.drawText(valueText, x, y, valuePaint);
		canvas.drawText(unitText, uX, y, unitPaint);
		canvas.drawText(captionText, cX, y, captionPaint);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is fixed and the parent's measure specs are ignored.
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Sets the completion listener to get a notify when the lockout is finished 
	 * @param listener
	 */
	public void setDPCLockoutCompletionListener(LockoutCompletionListener listener) { 
			completionListener = listener;
	}
}
