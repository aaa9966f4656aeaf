package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * View displays a simple animation of three frames dissolving into each other,
 * with a centered label below.
 *
 */
public class DPCProcessingView extends View {
	
	// View stuff
	private String label;
	private Rect labelBounds;
	private int frameOffset;
	private int spacing;
	
	// Drawing and animation
	private Paint framePaint, textPaint;
	/**
	 * One bitmap holds several frames; onDraw draws the whole bitmap at a shifted x.
	 */
	private Bitmap frames;
	
	// Animation state
	private int currentFrame;
	private int phase;
	
	// Handler runner
	private Handler handler;
	private Runnable animationTask;
	private boolean animating;

	public DPCProcessingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setup the view
		initialize();
	}

	/**
	 * Initializes the view with default parameters
	 */
	private void initialize() {
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// Load the bitmap frames
		frames = BitmapFactory.decodeResource(getResources(), R.drawable.PROCESSING_FRAMES);
		
		// Create the paints
		framePaint = new Paint();
		
		textPaint = new Paint();
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
		
		// Load the label text and measure
		label = getResources().getString(R.string.PROCESSING_LABEL);
		labelBounds = new Rect();
		textPaint.getTextBounds(label, 0, label.length(), labelBounds);
		
		// Internal calculations
		spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		// This value only applies until the first measure, which replaces frameOffset with a
		// centring offset.
		frameOffset = frames.getWidth() + spacing;
		
		// Create the animation task
		handler = new Handler();
		animationTask = new Runnable() {
			
			/* (non-Javadoc)
			 * Call for frame change
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				
				// 6 phases per frame for the dissolve effect
				phase = ++phase % 6;
				
				// Next frame if phase returns to begininng   
				if (phase == 0) {
					// Three frames are cycled.
					currentFrame = ++currentFrame % 3;
				}
				
				// Redraw, set next call, using approx 166 millis per phase
				invalidate();
				// Six phases of 166 ms make each frame change take about one second.
				handler.postDelayed(this, 166);
			}
		};	
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw the current frame dissolving it out per the phase. See initialize
		// for phase details. 
			final int frameAlphaStepRequirement = 42;
		// 6 x 42 = 252, just under the 255 maximum; the two alphas always add up to 252.
		framePaint.setAlpha((6-phase) * frameAlphaStepRequirement);
		canvas.drawBitmap(frames, currentFrame * frameOffset, 0, framePaint);
		
		// Draw the next frame for this step dissolving it in per the phase. Use
		// next frame modulo 3 frames, because this keeps it cycling indefinitely 
		framePaint.setAlpha(phase * frameAlphaStepRequirement);
		// The next frame fades in as the current one fades out.
		canvas.drawBitmap(frames, ((currentFrame + 1) % 3) * frameOffset, 0, framePaint);
		
		// Center the text label
		canvas.drawText(label, (getWidth() - labelBounds.width()) / 2, frames.getHeight() + labelBounds.height() + 5, textPaint);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The width covers the frame strip plus its offsets, or the label plus 10 px, whichever is
		// wider.
		int width = Math.max(frames.getWidth() + frameOffset * 2, labelBounds.width() + 10);
		int height = frames.getHeight() + labelBounds.height() + 15;
		
		setMeasuredDimension(width, height);
		
		// Update the frame offset to center the frame in the view
		frameOffset = (width - frames.getWidth()) / 2;
	}
	
	@Override
	public void setVisibility(int visibility) {
		int oldVisibility = getVisibility();
		super.setVisibility(visibility);
		
		// Setting the same visibility again does not restart the animation.
		if (oldVisibility == visibility) {
			return;
		}
		
		handler.removeCallbacks(animationTask);
		animating = false;
		
		if (visibility == VISIBLE) {
			animating = true;
			// Becoming visible always restarts from the first frame and phase; the task is not
			// posted until visibility changes, so a view that starts visible does not animate.
			phase = currentFrame = 0;
			handler.postDelayed(animationTask, 166);
			invalidate();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (animating) {
			handler.removeCallbacks(animationTask);
			handler.postDelayed(animationTask, 166);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(animationTask);
		super.onDetachedFromWindow();
	}
}
