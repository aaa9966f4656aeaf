/*
 * Stand-in for the RadialPickerLayout of the mirko.android.datetimepicker time picker (not served
 * on Maven Central). It keeps the picked hour, minute and AM/PM, and draws a plain clock face: a
 * disc with a hand pointing at the value being picked. Touching the face picks the value under
 * the finger and reports it to the listener.
 */
package mirko.android.datetimepicker.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RadialPickerLayout extends View {

    public interface OnValueSelectedListener {
        void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance);
    }

    public static final int HOUR_INDEX = 0;
    public static final int MINUTE_INDEX = 1;
    public static final int AMPM_INDEX = 2;
    public static final int AM = 0;
    public static final int PM = 1;

    private OnValueSelectedListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;
    private int currentItem = HOUR_INDEX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    public void initialize(Context context, int initialHourOfDay, int initialMinute, boolean is24HourMode) {
        this.is24HourMode = is24HourMode;
        setTime(initialHourOfDay, initialMinute);
    }

    public void setTime(int hours, int minutes) {
        this.hourOfDay = ((hours % 24) + 24) % 24;
        this.minute = ((minutes % 60) + 60) % 60;
        invalidate();
    }

    public void setAmOrPm(int amOrPm) {
        int hour12 = hourOfDay % 12;
        hourOfDay = amOrPm == PM ? hour12 + 12 : hour12;
        invalidate();
    }

    public int getIsCurrentlyAmOrPm() {
        return hourOfDay < 12 ? AM : PM;
    }

    public int getHours() {
        return hourOfDay;
    }

    public int getMinutes() {
        return minute;
    }

    /**
     * animateCircle is ignored and the switch is immediate, where the library fades between the
     * hour and minute faces.
     */
    public void setCurrentItemShowing(int index, boolean animateCircle) {
        if (index == HOUR_INDEX || index == MINUTE_INDEX) {
            currentItem = index;
            invalidate();
        }
    }

    public int getCurrentItemShowing() {
        return currentItem;
    }

    /**
     * Only the disc and the hand are drawn, with no numbers, where the library shows the hours or
     * minutes around the face.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        canvas.drawCircle(cx, cy, radius, paint);
        double fraction = currentItem == HOUR_INDEX ? (hourOfDay % 12) / 12.0 : minute / 60.0;
        double angle = fraction * 2 * Math.PI;
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        paint.setStrokeWidth(radius * 0.04f);
        canvas.drawLine(cx, cy, (float) (cx + Math.sin(angle) * radius * 0.8),
                (float) (cy - Math.cos(angle) * radius * 0.8), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Hours come from one ring of twelve that keeps the current half of the day, so 24-hour
        // mode cannot reach the other half by touch, where the library's 24-hour face has an inner
        // ring for those hours.
        double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        double fraction = angle / (2 * Math.PI);
        int value;
        if (currentItem == HOUR_INDEX) {
            int hour12 = (int) Math.round(fraction * 12) % 12;
            value = getIsCurrentlyAmOrPm() == PM ? hour12 + 12 : hour12;
            hourOfDay = value;
            if (!is24HourMode && value % 12 == 0) {
                value = getIsCurrentlyAmOrPm() == PM ? 12 : 0;
            }
        } else {
            value = (int) Math.round(fraction * 60) % 60;
            minute = value;
        }
        invalidate();
        if (listener != null) {
            listener.onValueSelected(currentItem, value, action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}
