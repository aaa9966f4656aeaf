/*
 * Numeric keypad laid out as a table. The constructor fixes the order of the button ids, and once
 * inflation finishes every button shares one click handler. That handler appends digits, clears or
 * trims the display, or calls the registered callback on done. The callback is optional and is
 * read only at click time.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;


public class KeypadView extends TableLayout {
	public interface Callback {
		void onDone();
	}
	
	private TextView display;
	private Callback callback;
	/**
	 * Shared by all instances and rebuilt by each constructor. Indexes 0 to 9 must hold the digit
	 * buttons, because the click handler turns an index into the digit it appends.
	 */
	private static int[] buttonIds;
	
	public KeypadView(Context context, AttributeSet attr) {
		super(context, attr);
		// digit buttons 0-9 first, then clear, backspace and done
		buttonIds = new int[] {
			R.id.keypadDigit0,
			R.id.keypadDigit1,
			R.id.keypadDigit2,
			R.id.keypadDigit3,
			R.id.keypadDigit4,
			R.id.keypadDigit5,
			R.id.keypadDigit6,
			R.id.keypadDigit7,
			R.id.keypadDigit8,
			R.id.keypadDigit9,
			R.id.keypadClear,
			R.id.keypadBackspace,
			R.id.keypadDone
		};
	}
	
	public void clear() {
		display.setText("");
	}
	
	public String getText() {
		return display.getText().toString();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		display = (TextView) findViewById(R.id.keypadDisplay);
		View.OnClickListener clicker = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.keypadClear) {
					display.setText("");
				} else if (id == R.id.keypadBackspace) {
					String text = display.getText().toString();
					// Backspace on an empty display does nothing.
					if (text.length() > 0) {
						display.setText(text.substring(0, text.length() - 1));
					}
				} else if (id == R.id.keypadDone) {
					if (callback != null) {
						callback.onDone();
					}
				} else {
					// Only the first ten ids are digits, so the matching index is the digit
					// itself; e.g. the button at index 7 appends "7".
					for (int i = 0; i < 10; i++) {
						if (buttonIds[i] == id) {
							display.append(String.valueOf(i));
						}
					}
				}
			}
		};
		for (int i = 0; i < buttonIds.length; i++) {
			Button button = (Button) findViewById(buttonIds[i]);
			button.setOnClickListener(clicker);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
