/*
 * A minus/value/plus stepper. setup binds the child views, stores the range, step and value, and
 * registers this object as click and touch listener on both buttons. A short tap steps once in
 * onClick and reports the new value to CellDelegate as a string. Holding a button starts a
 * PressRepeater on UiExecutor that steps every 200 ms until release or a limit; cancelPress then
 * reports the final value, and suppressClick swallows the click that follows the release. The
 * value is shown with as many decimals as the step and shortened with "..." to fit maxTextWidth.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import com.ralrerix.android.R;
import executor.UiExecutor;

public class StepperViewBar extends LinearLayout implements
	View.OnClickListener, View.OnTouchListener {

	////////////////////////////////////////////////////////////////////////////
	// Constant
	private static final long DELAY_TIME = 200;
	
	////////////////////////////////////////////////////////////////////////////
	// Attributes	
	private ImageButton decreaseButton;
	private ImageButton increaseButton;
	private TextView    valueText;
		
	public CellDelegate listener;
	
	public double minValue;
	public double maxValue;
	public double stepSize;
	public double currentValue;
	
	/**
	 * Non-null only while a button is held; at most one repeater exists at a time.
	 */
	private PressRepeater pendingTask;
	/**
	 * Set once the repeater has stepped, so the click delivered on release does not step again.
	 */
	private boolean suppressClick = false;
	/**
	 * Width limit for the value text, read from a dimension and grown by each scale call.
	 */
	private int maxTextWidth;
	/**
	 * Intrinsic size of the decrease drawable, used for both buttons when they have no laid-out
	 * size yet.
	 */
	private int buttonWidth;
	private int buttonHeight;
	
	public StepperViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextWidth = context.getResources().getDimensionPixelOffset(R.dimen.stepperTextMaxWidth);
	}

	public static StepperViewBar createBar(Context context) {
		LayoutInflater lui = LayoutInflater.from(context);
		return (StepperViewBar) lui.inflate(R.layout.stepperViewBar, null);
	}
	
	/**
	 * For a step of 0.25 the text "0.25" gives 2; for 1.0 the text "1.0" gives 1.
	 */
	private int countDecimals(String value) {
		String[] arr = value.split("\\.");
		
		if (arr.length <= 1) {
			return 0;
		}
		
		return arr[1].length();
	}
	
	/**
	 * With step 0.5, a value of 2.0 shows as "2" and 2.5 as "2.5". The default DecimalFormat
	 * follows the device locale, including digit grouping.
	 */
	private String getStringText() {		
		int fractionDigits = countDecimals(String.valueOf(stepSize));
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(fractionDigits);
		df.setMinimumFractionDigits(0);
		return df.format(currentValue);
	}

	/**
	 * Set the size of a button image
	 * @param button scale object 
	 * @param multiplier multiplier size factor
	 */
	private void scaleButton(ImageButton button, float multiplier){
		
		// A laid-out 48x48 button with multiplier 1.5 becomes 72x72; otherwise the stored base
		// size is scaled.
		ViewGroup.LayoutParams params = button.getLayoutParams();
		int width = button.getWidth();
		int height = button.getHeight();
		if (width > 0 && height > 0) {
			params.width = Math.round(width * multiplier);
			params.height = Math.round(height * multiplier);
		} else {
			params.width = Math.round(buttonWidth * multiplier);
			params.height = Math.round(buttonHeight * multiplier);
		}
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		updateViewLayout(button, params);
	}
	
	/**
	 * Set scale of the text
	 * @param multiplier multiplier factor
	 */
	private void scaleText(float multiplier, float scaledTextSize){
		ViewGroup.LayoutParams params = valueText.getLayoutParams();		
		if (valueText.getWidth() > 0 && valueText.getHeight() > 0) {
			params.width = Math.round(valueText.getWidth() * multiplier);
			params.height = Math.round(valueText.getHeight() * multiplier);
		} else {
			params.width = Math.round(maxTextWidth * multiplier);
			params.height = LayoutParams.WRAP_CONTENT;
		}
		updateViewLayout(valueText, params);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
		// For example, 100 with multiplier 1.5 becomes 151.
		maxTextWidth = (int)(maxTextWidth * multiplier + 1); 
	}	
	
	/**
	 * Posts itself again while pendingTask is set. When a limit is reached, increment or decrement
	 * calls cancelPress, which clears pendingTask and ends the chain.
	 */
	private class PressRepeater implements Runnable {
		private boolean increase;
		
		public PressRepeater(boolean increase) {
			this.increase = increase;
		}
		
		@Override
		public void run() {
			
			suppressClick = true;
			
			if (increase) {
				increment();
			} else {
				decrement();
			}
			
			if (pendingTask != null) {
				UiExecutor.postDelayed(this, DELAY_TIME);
			}
		}
	}
	
	/**
	 * 76 out of 255 dims a button to about 30% opacity while it is disabled.
	 */
	private void updateButtons() {
		if (currentValue >= maxValue) {
	    	increaseButton.setEnabled(false);
	    	increaseButton.setAlpha(76);
	    } else {
	    	increaseButton.setEnabled(true);
	    	increaseButton.setAlpha(255);
	    }
	    
	    if (currentValue <= minValue) {
	    	decreaseButton.setEnabled(false);
	    	decreaseButton.setAlpha(76);
	    } else {
	    	decreaseButton.setEnabled(true);
	    	decreaseButton.setAlpha(255);
	    }
	}
	
	/**
	 * The first repeat comes 200 ms after the press, so a short tap is released first and is
	 * handled only by onClick.
	 */
	private void schedulePress(boolean increase) {
		
		if (pendingTask != null) {
			Log.e(getClass().getSimpleName(), "Another update task is still active");
			return;
		}
		
		pendingTask = new PressRepeater(increase);
		UiExecutor.postDelayed(pendingTask, DELAY_TIME);
	}
	
	/**
	 * Reports the value only if the repeater stepped at least once; listener must be non-null.
	 */
	private void cancelPress() {
		
		if (pendingTask != null) {
			UiExecutor.remove(pendingTask);
			pendingTask = null;
			
			if (suppressClick) {
				String newVal = String.valueOf(currentValue);				
				listener.setSelectedValue(newVal, newVal);
			}
		}
	}
	
	/**
	 * Binary search for the longest prefix that fits, keeping the invariant that len_min
	 * characters fit and len_max do not. With a limit of 100 and an ellipsis 12 wide, the prefix
	 * must be narrower than 88.
	 */
	private String ellipsize(Paint paint) {
		
	    CharSequence source = getStringText();
		
		// Short-circuit if content is already short enough
		int width = (int) paint.measureText(source.toString());
		int ellipsisWidth = (int) paint.measureText("...");
		
		if (width <= maxTextWidth)
			return source.toString();
		
		width = maxTextWidth - ellipsisWidth;
		
		int len_min = -1;
		int len_max = source.length(); 
		
		while (len_min+1 != len_max) {
			
			int len = ((len_max - len_min)/2) + len_min;
			
			CharSequence tmp = source.subSequence(0, len);
			
			int curWidth = (int) paint.measureText(tmp.toString());
			
			if (curWidth < width) {
				len_min = len;
			} else if (curWidth > width) {
				len_max = len; 
			} else {
				return tmp.toString() + "...";
			}
		}
		
		CharSequence tmp = source.subSequence(0, len_min);
		
		return tmp.toString() + "...";
	}
	
	/**
	 * Steps only above the minimum, then clamps. With min 0, step 0.3 and value 0.2, the result is
	 * -0.1, which is clamped to 0. Reaching the minimum disables the button and stops any held
	 * repeat.
	 */
	protected void decrement() {
		if (currentValue > minValue) {
			currentValue -= stepSize;
			
			if (this.currentValue < minValue) {
				currentValue = minValue;
			} else if (this.currentValue > maxValue) {
				currentValue = maxValue;
			}
			
			if (currentValue == minValue) {
		    	decreaseButton.setEnabled(false);
		    	decreaseButton.setAlpha(76);
		    	cancelPress();
		    }
		    
		    if (currentValue < maxValue) {
		    	increaseButton.setEnabled(true);
		    	increaseButton.setAlpha(255);
		    }
		    
		    valueText.setText(ellipsize(valueText.getPaint()));
		}
	}
	
	/**
	 * Mirrors decrement: it clamps to the range, and reaching the maximum disables the button and
	 * stops the repeat.
	 */
	protected void increment() {
		currentValue += stepSize;
		
	    if (this.currentValue > maxValue) {
	    	currentValue = maxValue;
	    } else if (this.currentValue < minValue) {
	    	currentValue = minValue;
	    }
	    
	    if (currentValue == maxValue) {
	    	increaseButton.setEnabled(false);
	    	increaseButton.setAlpha(76);
	    	cancelPress();
	    }
	    
	    if (currentValue > minValue) {
	    	decreaseButton.setEnabled(true);
	    	decreaseButton.setAlpha(255);
	    }
	    
	    valueText.setText(ellipsize(valueText.getPaint()));
	}
		
	/**
	 * Call after changing the public range or value fields, so the button states match.
	 */
	public void refresh() {
		updateButtons();
		invalidate();
	}
	
	/**
	 * !(multiplier > 0) also rejects NaN; a multiplier of 1 would change nothing.
	 */
	public void scale(float multiplier, float scaledTextSize) {
		
		if (!(multiplier > 0) || multiplier == 1)
			return;

		scaleButton(decreaseButton, multiplier);			
		scaleButton(increaseButton, multiplier);			
		scaleText(multiplier, scaledTextSize);		
		buttonWidth = (int)(buttonWidth * multiplier + 1);
		buttonHeight = (int)(buttonHeight * multiplier + 1);
	}

	/**
	 * Must run before anything else, because it binds the views that every other method uses.
	 */
	public void setup(double min, double max, double stepSize, double value, float textSize, CellDelegate listener){
		decreaseButton = (ImageButton) this.findViewById(R.id.stepperDecreaseButton);
		increaseButton = (ImageButton) this.findViewById(R.id.stepperIncreaseButton);
		valueText = (TextView) this.findViewById(R.id.stepperValueText);
		
		Drawable decButtonDrawable = decreaseButton.getDrawable();
		buttonWidth = decButtonDrawable.getIntrinsicWidth();
		buttonHeight = decButtonDrawable.getIntrinsicHeight();
		
		minValue = min;
		maxValue = max;
		this.stepSize = stepSize;
		currentValue = value;
		
		this.listener = listener;
		
		// setup the layouts and text
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    valueText.setText(ellipsize(valueText.getPaint()));
	    
	    // Update the buttons
	    updateButtons();
	    
	    // set the listeners for the buttons
	    decreaseButton.setOnClickListener(this);
	    increaseButton.setOnClickListener(this);
		decreaseButton.setOnTouchListener(this);
		increaseButton.setOnTouchListener(this);
	}
	
	/**
	 * Because the touch listener runs before the button's own click handling, a quick tap has
	 * already cancelled its pending repeater when this runs.
	 */
	@Override
	public void onClick(View v) {
		
		if (pendingTask != null) {
			return;
		}
		
		if (suppressClick) {
			suppressClick = false;
			return;
		}
		
		if (v == decreaseButton) {
			decrement();
		} else if (v == increaseButton) {
			increment();
		}
		
		String newval = String.valueOf(currentValue);
		listener.setSelectedValue(newval, newval);
	}

	/**
	 * Returns false so the buttons still handle pressed state and clicks themselves.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		final boolean released =  event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL;
		final boolean pressed = !released && event.getAction() == MotionEvent.ACTION_DOWN;
		
		// A new gesture starts without a suppressed click left over from an earlier one.
		if (pressed) {
			suppressClick = false;
		}
		
		if (v == decreaseButton) {
			// Pressing at the limit cancels instead of starting a repeat.
			if (pressed && currentValue > minValue) {
				schedulePress(false);
			} else if (released || currentValue <= minValue) {
				cancelPress();
			}
		} else if (v == increaseButton) {
			if (pressed && currentValue < maxValue) {
				schedulePress(true);
			} else if (released || currentValue >= maxValue) {
				cancelPress();
			}
		}

		return false;
	}
}
