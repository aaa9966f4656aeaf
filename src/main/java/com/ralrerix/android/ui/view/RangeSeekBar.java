/*
 * Draws and drives a slider whose one or two thumbs pick a sub-range of a numeric interval. An
 * optional center handle drags both thumbs together. Positions are kept as normalized doubles in
 * [0,1], and the setters clamp them; normalizedToPixel and pixelToNormalized map them to and from
 * view coordinates along the axis chosen by orientation, and normalizedToValue turns them back
 * into the caller's Number type through NumericType. onTouchEvent picks a thumb on press, moves it
 * as the pointer moves and reports each change to the listener, while onDraw repaints the track,
 * highlight and thumbs from the same state. setRangeValues must run before any value is read or
 * set as T, and init, called by all three constructors, loads the bitmaps that measuring and
 * drawing depend on.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.math.BigDecimal;

@SuppressWarnings("unused")
public class RangeSeekBar<T extends Number> extends ImageView {

    /**
     * Static, so every instance shares these two track colors; each init call rewrites them from
     * the same color resources.
     */
    private static int backgroundColorStart;
    private static int backgroundColorEnd;

    /**
     * Color of the highlighted part of the track when the track is not segmented.
     */
    public int selectedRangeColor;
    /**
     * The three segment colors are used only when segmentedTrack is true; init sets them to 0 and
     * leaves them for the caller to fill in.
     */
    public int leftSegmentColor;
    public int midSegmentColor;
    public int rightSegmentColor;
    public boolean segmentedTrack;

    /**
     * Kept so onDraw and hasRoomForCenterHandler can read dimension resources while drawing.
     */
    Context context;

    String currentValue;

    String minLabel, maxLabel;

    String selectorTag;

    /**
     * When true the slider runs along the x axis and uses the view width; when false it runs along
     * y and uses the height.
     */
    boolean orientation;
    boolean ready;

    private NumericType numericType;

    private int qualifyType;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap thumbNormal;
    private Bitmap thumbPressed;
    private Bitmap centerImage;
    private Bitmap centerImageAlt;
    /**
     * The half sizes below are cached by init from the bitmaps and used both for drawing offsets
     * and for touch hit boxes.
     */
    private float thumbWidth;
    private float halfThumbWidth;
    private float halfThumbHeight;
    private float halfPressedThumbWidth;
    private float halfPressedThumbHeight;
    private float centerImageWidth;
    private float halfCenterImageWidth;
    private float centerImageHeight;
    private float halfCenterImageHeight;
    private float trackHeight;
    /**
     * Blank margin at each end of the track, equal to the larger half thumb width, so a thumb at 0
     * or 1 is drawn fully inside the view.
     */
    private float edgePadding;

    /**
     * The caller's bounds, kept as given; rangeMin and rangeMax below hold the same bounds as
     * doubles for arithmetic.
     */
    private T absoluteMinValue, absoluteMaxValue;

    private final int maxSteps = 200;

    /**
     * Defaults of 0 and 1 make normalized and absolute values equal until setRangeValues replaces
     * them.
     */
    private double rangeMin = 0;
    private double rangeMax = 1;

    /**
     * Setters keep 0 <= normalizedMinValue <= normalizedMaxValue <= 1, and every drawing and
     * hit-test position is derived from these two fields.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    /**
     * Snapshot taken at the start and end of each gesture; hasSelectionChanged compares the
     * current values against it.
     */
    private double lastNormalizedMinValue = 0d;
    private double lastNormalizedMaxValue = 1d;

    /**
     * Midpoint of the selection, recomputed by updateNormalizedCenter whenever either bound
     * changes.
     */
    private double normalizedCenterImageValue = 0.5;

    // Touch detection
    private ThumbType pressedThumb = null;
    /**
     * Thumb held in the last gesture on a two-thumb slider; used to decide which thumb to take
     * when both hit boxes contain the touch.
     */
    private ThumbType previousPressedThumb = null;
    private boolean isDragging;
    /**
     * Despite the name, this holds the y coordinate when orientation is false.
     */
    private float downTouchX;
    private int activePointerId = 255;
    private float activePointerX;

    // Listener
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * When true, the track is painted with the highlight even at full range, and thumbs are drawn
     * without dimming; onDraw resets it after one frame.
     */
    private boolean notifyWhileDragging = true;
    private boolean dismissPopUpWindowFlag = false;
    private boolean include = true;
    private boolean allFlag = false;

    /**
     * A callback listener can be specified using
     * {@link RangeSeekBar#setOnRangeSeekBarChangeListener}
     *
     * @param <T> the Number type that will be used to represent the selected minimum and maximum values
     */
    public interface OnRangeSeekBarChangeListener<T> {

        /**
         * Notification that the minimum and maximum values have been changed.
         *
         * @param seekBar  the RangeSeekBar for which the values have been changed
         * @param minValue the new minimum value
         * @param maxValue the new maximum value
         * @param thumbID  the index of the moved thumb: 0 center handler, 1 minimum thumb, 2 maximum thumb, -1 none
         * @param userAdjusted true when the gesture has finished (released or cancelled), false while it is still in progress
         */
        void onValuesChanged(RangeSeekBar<?> seekBar, T minValue, T maxValue, int thumbID, boolean userAdjusted);
    }

    /**
     * Maps an absolute value linearly into [0,1] without clamping; with bounds 10 and 50, the
     * value 20 gives (20 - 10) / 40 = 0.25. A zero-width range returns 0 instead of dividing by
     * zero.
     */
    private double normalizeValue(T itemValue) {
        double normalValue = 0d;
        if (0d != rangeMax - rangeMin) { normalValue = (itemValue.doubleValue() - rangeMin) / (rangeMax - rangeMin); }
        return normalValue;
    }

    /**
     * True only when both bounds sit exactly at the ends, which is what the dimmed and
     * no-highlight drawing branches test.
     */
    public boolean isFullRange() {
        return normalizedMinValue == 0 && normalizedMaxValue == 1;
    }

    public float getHalfThumbHeight() {
        return halfThumbHeight;
    }

    public float getHalfThumbWidth() {
        return halfThumbWidth;
    }
    public float getHalfCenterImageWidth() {
        return halfCenterImageWidth;
    }

    public double getLastNormalizedMaxValue() {
        return lastNormalizedMaxValue;
    }

    public double getLastNormalizedMinValue() {
        return lastNormalizedMinValue;
    }


    /**
     * Width of the larger thumb bitmap plus both margins; with thumbs 40 and 48 px wide,
     * edgePadding is 24 and the result is 48 + 48 = 96.
     */
    public float getMinRequiredWidth() {
        int minimalWidthInPixels = thumbNormal.getWidth();
        if (thumbPressed.getWidth() > minimalWidthInPixels) {
            minimalWidthInPixels = thumbPressed.getWidth();
        }
        float minimumRequiredWidth = (float) (minimalWidthInPixels + (2 * edgePadding));
        return minimumRequiredWidth;
    }

    /**
     * Inverse of pixelToNormalized: with a 300 px axis and edgePadding 20, 0.5 maps to 20 + 0.5 *
     * 260 = 150.
     */
    public float normalizedToPixel(double normalizedValue) {
        double pixelValue;

        if (orientation == true) {
            pixelValue = edgePadding + (normalizedValue * (getWidth() - (2 * edgePadding)));
        }
        else {
            pixelValue = edgePadding + (normalizedValue * (getHeight() - (2 * edgePadding)));
        }

        return (float) pixelValue;
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalizedValue) {
        double v = rangeMin + normalizedValue * (rangeMax - rangeMin);
        return (T) numericType.toNumber(v);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);

        if(!segmentedTrack) {
            // The unsegmented track is split lengthwise into two halves, each trackHalfHeight
            // tall, painted in the start and end colors.
            RectF rect[] = new RectF[2];
            int bitmapHeight;
            int bitmapWidth;

            // bitmapHeight is the extent across the slider axis and bitmapWidth the extent along
            // it, so the track is centered across the axis.
            if (orientation == true) {
                bitmapHeight = getHeight();
                bitmapWidth = getWidth();
            }
            else {
                bitmapHeight = getWidth();
                bitmapWidth = getHeight();
            }

            // draw seek bar background line
            rect[0] = new RectF(
                    edgePadding,
                    0.5f * (bitmapHeight - trackHeight),
                    bitmapWidth - edgePadding,
                    0.5f * (bitmapHeight - trackHeight) + context.getResources().getDimension(R.dimen.trackHalfHeight));

            rect[1] = new RectF(
                    edgePadding,
                    0.5f * (bitmapHeight - trackHeight) + context.getResources().getDimension(R.dimen.trackHalfHeight),
                    bitmapWidth - edgePadding,
                    0.5f * (bitmapHeight - trackHeight) + trackHeight);

            paint.setColor(backgroundColorStart);
            // Alpha 77 out of 255 draws the background at roughly 30% opacity; it is set after
            // setColor because setColor replaces the alpha.
            paint.setAlpha(77);
            canvas.drawRect(rect[0], paint);

            paint.setColor(backgroundColorEnd);
            paint.setAlpha(77);
            canvas.drawRect(rect[1], paint);

            // The highlight is skipped at full range unless allFlag asks for it, and a
            // single-thumb slider never gets one.
            if (twoThumbs && (!isFullRange() ||(isFullRange() && allFlag))) {
                // draw seek bar active range line
                for (int i = 0; i < 2; i++) {
                    // reset clears the alpha of 77 left by the background passes, so the highlight
                    // is drawn opaque in both halves.
                    paint.reset();
                    paint.setColor(selectedRangeColor);
                    if (include) {
                        // Inclusive mode paints from the min thumb to the max thumb in both track
                        // halves.
                        rect[i].left = normalizedToPixel(normalizedMinValue);
                        rect[i].right = normalizedToPixel(normalizedMaxValue);
                        canvas.drawRect(rect[i], paint);
                    } else {// exclude: highlight outside the selection
                        // Exclusive mode paints two pieces, from the track start to the min thumb
                        // and from the max thumb to the track end, leaving the selection
                        // unpainted.
                        rect[i].left = normalizedToPixel(0);
                        rect[i].right = normalizedToPixel(normalizedMinValue);
                        canvas.drawRect(rect[i], paint);
                        rect[i].left = normalizedToPixel(normalizedMaxValue);
                        rect[i].right = normalizedToPixel(1);
                        canvas.drawRect(rect[i], paint);
                    }
                }
            }
        } else {
            // Segmented mode paints three touching pieces in a single band of trackHeight: start
            // to min thumb, min to max thumb, and max thumb to end.
            RectF leftRect = new RectF(edgePadding, 0.5f * (getHeight() - trackHeight), normalizedToPixel(normalizedMinValue), 0.5f * (getHeight() + trackHeight));
            paint.setColor(leftSegmentColor);
            canvas.drawRect(leftRect, paint);

            RectF midRect = new RectF(edgePadding, 0.5f * (getHeight() - trackHeight), getWidth() - edgePadding, 0.5f * (getHeight() + trackHeight));
            midRect.left =  normalizedToPixel(normalizedMinValue);
            midRect.right = normalizedToPixel(normalizedMaxValue);
            paint.setColor(midSegmentColor);
            canvas.drawRect(midRect, paint);

            RectF rightRect = new RectF( normalizedToPixel(normalizedMaxValue),0.5f * (getHeight() - trackHeight), getWidth() - edgePadding,0.5f * (getHeight() + trackHeight));
            paint.setColor(rightSegmentColor);
            canvas.drawRect(rightRect, paint);
        }
        // draw minimum thumb
        drawThumb(normalizedToPixel(normalizedMinValue), ThumbType.MIN_THUMB.equals(pressedThumb), canvas);

        // draw center image
        if(hasRoomForCenterHandler()) {
            // The center image is placed at the midpoint of the selection and drawn only when
            // hasRoomForCenterHandler finds enough gap.
            drawCenterImage(normalizedToPixel(normalizedCenterImageValue), canvas);
        }

        // draw maximum thumb
        if(twoThumbs) {
            drawThumb(normalizedToPixel(normalizedMaxValue), ThumbType.MAX_THUMB.equals(pressedThumb), canvas);
        }
        // Clearing the flag here makes a setAllFlag(true) call apply to one frame only.
        allFlag = false;
    }

    /**
     * Measures the gap between the inner edges of the two thumbs; with thumbs at 100 and 200 px
     * and halfThumbWidth 20, the gap is 180 - 120 = 60 px, which must exceed the
     * centerHandlerMinGap dimension.
     */
    private boolean hasRoomForCenterHandler()
    {
        boolean hasRoom = false;
        if(!twoThumbs) {
            hasRoom = false;
        } else {
            float normalizedMinValuePixel = normalizedToPixel(normalizedMinValue) + halfThumbWidth;
            float normalizedMaxValuePixel = normalizedToPixel(normalizedMaxValue) - halfThumbWidth;
            float diffInPx = normalizedMaxValuePixel - normalizedMinValuePixel;
            if(diffInPx > context.getResources().getDimension(R.dimen.centerHandlerMinGap)) {
                hasRoom = true;
            }
        }
        return hasRoom;
    }

    /**
     * Draws the center bitmap centered on screenCoord along the axis and centered across it.
     */
    private void drawCenterImage(final float screenCoord, final Canvas canvas) {
        int bitmapHeight;

        if (orientation == true) {
            bitmapHeight = getHeight();
        }
        else {
            bitmapHeight = getWidth();
        }
        // At full range without allFlag, the image is drawn through a paint with alpha 77, so it
        // appears faded.
        if(isFullRange() && !allFlag){
            paint.reset();
            paint.setColor(backgroundColorEnd);
            paint.setAlpha(77);
            canvas.drawBitmap(centerImage, screenCoord - (this.centerImageWidth * 0.5f), (0.5f * bitmapHeight) - (this.centerImageHeight * 0.5f), paint);
        } else {
            canvas.drawBitmap(centerImage, screenCoord - (this.centerImageWidth * 0.5f), (0.5f * bitmapHeight) - (this.centerImageHeight * 0.5f), null);
        }
    }

    /**
     * screenCoord is the thumb center along the axis; the pressed bitmap is offset by its own half
     * width, so both bitmaps share that center.
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        int bitmapHeight;

        if (orientation == true) {
            bitmapHeight = getHeight();
        }
        else {
            bitmapHeight = getWidth();
        }

        float toDraw = pressed ? halfPressedThumbWidth : halfThumbWidth;

        // Thumbs are drawn faded at full range on a two-thumb slider, or on a single-thumb slider
        // marked unset.
        if((twoThumbs && isFullRange() && !allFlag) ||(!twoThumbs && singleSelectorUnset)) {
            paint.reset();
            paint.setColor(backgroundColorEnd);
            paint.setAlpha(77);
            canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - toDraw, (0.5f * bitmapHeight) - toDraw, paint);
            // The unset flag is cleared by the first faded draw, so later frames draw the single
            // thumb normally until setSingelSelectorUnset sets it again.
            if(singleSelectorUnset) singleSelectorUnset = false;
        } else {
            canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - toDraw, (0.5f * bitmapHeight) - toDraw, null);
        }
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchEvent The touch event as {@link MotionEvent}
     * @return The pressed thumb or null if none has been touched
     */
    private ThumbType determinePressedThumb(MotionEvent touchEvent) {
        // Priority when several hit boxes match: both thumbs, then min, then max, and the center
        // handle only when neither thumb is hit.
        ThumbType thumbType = null;

        boolean minThumbPressed = isMinThumbTouched(touchEvent);
        boolean maxThumbPressed = isMaxThumbTouched(touchEvent);
        boolean centerThumbPressed = isCenterHandlerTouched(touchEvent);

        if (minThumbPressed && maxThumbPressed) {
            // When the hit boxes overlap, the thumb held last time wins; without one, the side of
            // the view's midpoint decides.
            if (previousPressedThumb != null){
                thumbType = previousPressedThumb;
            } else {
                int currentValue = 0;

                if(orientation) {
                    currentValue = (int) touchEvent.getX();
                }
                else {
                    currentValue = (int) touchEvent.getY();
                }

                if (orientation == true) {
                    // A touch past the middle of the view selects MIN_THUMB and one at or before
                    // it selects MAX_THUMB; on a 400 px wide view, x = 250 gives 0.625 and picks
                    // the min thumb.
                    if ((1.0 * currentValue / getWidth()) > 0.5) {
                        thumbType = ThumbType.MIN_THUMB;
                    } else {
                        thumbType = ThumbType.MAX_THUMB;
                    }
                }
                else {
                    if ((1.0 * currentValue / getHeight()) > 0.5) {
                        thumbType = ThumbType.MIN_THUMB;
                    } else {
                        thumbType = ThumbType.MAX_THUMB;
                    }
                }
            }
        } else if (minThumbPressed) {
            thumbType = ThumbType.MIN_THUMB;
        } else if (maxThumbPressed) {
            thumbType = ThumbType.MAX_THUMB;
        } else if (centerThumbPressed) {
            thumbType = ThumbType.CENTER_HANDLER;
        }

        return thumbType;
    }

    private boolean isMinThumbTouched(MotionEvent touchEvent) {
        return isThumbTouched(touchEvent, ThumbType.MIN_THUMB);
    }

    /**
     * True only for the exact tag string, which switches hasSelectionChanged to its qualify-mode
     * rules.
     */
    private boolean isMetricSliderSelector() {
        if( (selectorTag != null) && (selectorTag.equals("MetricSliderSelector")) ) {
            return true;
        }
        return false;
    }

    /**
     * A single-thumb slider has only the min thumb, so the max thumb and the center handle are
     * never hit.
     */
    private boolean isMaxThumbTouched(MotionEvent touchEvent) {
        return twoThumbs && isThumbTouched(touchEvent, ThumbType.MAX_THUMB);
    }

    private boolean isCenterHandlerTouched(MotionEvent touchEvent) {
        return twoThumbs && hasRoomForCenterHandler() && isThumbTouched(touchEvent, ThumbType.CENTER_HANDLER);
    }

    /**
     * Decides if the touch point needs to be interpreted as "within" the given thumb.
     *
     * @param touchEvent The touch event
     * @param whichThumb The thumb to test against
     * @return true if the touch point is in the thumb area, false otherwise.
     */
    private boolean isThumbTouched(MotionEvent touchEvent, ThumbType whichThumb) {
        // xOrYIsTouched ends up as the thumb's x center and screenCoordinateOfThumbY as its y
        // center, whichever axis the slider uses.
        int screenCoordinateOfThumbY = 0;
        int xOrYIsTouched = 0;
        boolean whichThumbToTouch = false;
        int touchX = (int)touchEvent.getX();
        int touchY = (int)touchEvent.getY();

        // Convert normalized value into screen space along the slider axis.
        switch (whichThumb) {
            case CENTER_HANDLER:
                if (orientation == true) {
                    xOrYIsTouched = (int) normalizedToPixel(normalizedCenterImageValue);
                }
                else {
                    screenCoordinateOfThumbY = (int) normalizedToPixel(normalizedCenterImageValue);
                }
                break;
            case MIN_THUMB:
                if (orientation == true) {
                    xOrYIsTouched = (int) normalizedToPixel(normalizedMinValue);
                }
                else {
                    screenCoordinateOfThumbY = (int) normalizedToPixel(normalizedMinValue);
                }
                // whichThumbToTouch is true for the two thumbs and false for the center handle,
                // which selects the hit-box size in isPointInThumbArea.
                whichThumbToTouch = true;
                break;
            case MAX_THUMB:
                if (orientation == true) {
                    xOrYIsTouched = (int) normalizedToPixel(normalizedMaxValue);
                }
                else {
                    screenCoordinateOfThumbY = (int) normalizedToPixel(normalizedMaxValue);
                }
                whichThumbToTouch = true;
                break;
        }

        // the thumb is centered across the slider axis
        if (orientation == true) {
            // Across the axis every thumb is centered in the view, so only the along-axis
            // coordinate comes from the normalized value.
            screenCoordinateOfThumbY = (int) (0.5f * getHeight());
        }
        else {
            xOrYIsTouched = (int) (0.5f * getWidth());
        }

        return isPointInThumbArea(touchX, touchY, xOrYIsTouched, screenCoordinateOfThumbY, whichThumbToTouch);
    }

    /**
     * Tests the touch against a box of half sizes lX by lY around the thumb center, with inclusive
     * edges.
     */
    private boolean isPointInThumbArea(int x, int y, int screenCoordinateOfThumbX, int screenCoordinateOfThumbY, boolean whichThumb)
    {
        int lX;
        int lY;

        if (orientation == true) {
            if(!whichThumb) {
                // center handler: square area of its larger half size
                lX = Math.max((int)halfCenterImageHeight, (int)(halfCenterImageWidth));
                lY = Math.max((int)halfCenterImageHeight, (int)(halfCenterImageWidth));
            }
            else {
                lX = (int)(halfThumbWidth);
                lY = (int)(halfThumbHeight);
            }
        }
        else {
            if(!whichThumb) {
                // center handler: square area of its larger half size
                lX = Math.max((int)halfCenterImageHeight, (int)(halfCenterImageWidth));
                lY = Math.max((int)halfCenterImageHeight, (int)(halfCenterImageWidth));
            }
            else {
                // In vertical mode the thumb's half width spans y, so the half sizes are swapped
                // relative to the horizontal case.
                lX = (int)(halfThumbHeight);
                lY = (int)(halfThumbWidth);
            }
        }

        return  x >= screenCoordinateOfThumbX - lX && x <= screenCoordinateOfThumbX + lX && y >= screenCoordinateOfThumbY - lY && y <= screenCoordinateOfThumbY + lY;
    }

    /**
     * call when drag start
     */
    void beginDrag() {
        isDragging = true;
    }

    /**
     * call when drag end
     */
    void endDrag() {
        isDragging = false;
    }

    /**
     * @return True if the thumbs have passed each other either by being dragged or programmatically.
     */
    boolean thumbsOverlap() {
        if(twoThumbs) {
            return Math.abs(normalizedMaxValue - normalizedMinValue) < 0.000001 ||
                    normalizedMaxValue <= normalizedMinValue;
        } else {
            return false;
        }
    }
    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                setPressed(true);
                // The snapshot is taken before any movement, so hasSelectionChanged measures the
                // change made by this gesture.
                lastNormalizedMaxValue = normalizedMaxValue;
                lastNormalizedMinValue = normalizedMinValue;
                if (orientation == true) {
                    downTouchX = event.getX();
                }
                else {
                    downTouchX = event.getY();
                }
                // Which thumb is held stays fixed until ACTION_UP, ACTION_CANCEL or cancelDrag
                // clears pressedThumb.
                pressedThumb = determinePressedThumb(event);

                // Only handle thumb presses.
                if (pressedThumb != null) {
                    beginDrag();
                    // The pressed thumb jumps straight to the finger, and the listener hears about
                    // it with userAdjusted false.
                    moveSelectedThumb(event);
                    disallowParentIntercept();
                    notifyRangeChanged(getPressedThumbIndex(), false);
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The newest pointer becomes the active one, but downTouchX is read from the
                // event's first pointer.
                pointerIndex = event.getPointerCount() - 1;
                if (orientation == true) {
                    downTouchX = event.getX();
                }
                else {
                    downTouchX = event.getY();
                }
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();

                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    // The center handle always follows the pointer, and moveSelectedThumb refuses
                    // to push the range past either end.
                    if (pressedThumb.equals(ThumbType.CENTER_HANDLER)) {
                        moveSelectedThumb(event);
                        disallowParentIntercept();
                        notifyRangeChanged(getPressedThumbIndex(), false);
                    } else {
                        double currentTouchX = 0;
                        if (orientation == true) {
                            currentTouchX = event.getX();
                        }
                        else {
                            currentTouchX = event.getY();
                        }
                        // True when the coordinate has increased since the press, e.g. down at 100
                        // and now at 130 gives -30 < 0.
                        boolean isMovingLeft = downTouchX - currentTouchX < 0;

                        boolean isFromCenterHandler = false;
                        if (twoThumbs) {
                            thumbsOverlapped = thumbsOverlap();
                            // Overlapping thumbs may still move, except when the thumb held last
                            // was MIN_THUMB and the coordinate increased, or it was MAX_THUMB and
                            // the coordinate did not increase.
                            isFromCenterHandler = previousPressedThumb != null
                                    && !(previousPressedThumb.equals(ThumbType.MIN_THUMB) && isMovingLeft)
                                    && !(previousPressedThumb.equals(ThumbType.MAX_THUMB) && !isMovingLeft);
                        }
                        // thumbsOverlapped is refreshed only on two-thumb sliders, so a
                        // single-thumb slider uses its default of false and always moves.
                        if (!thumbsOverlapped || thumbsOverlapped && isFromCenterHandler) {
                            moveSelectedThumb(event);
                            disallowParentIntercept();
                            notifyRangeChanged(getPressedThumbIndex(), false);
                        }
                    }

                }

                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    // On release the thumb is placed at the lift point, and the listener gets a
                    // final call with userAdjusted true.
                    moveSelectedThumb(event);
                    endDrag();
                    notifyRangeChanged(getPressedThumbIndex(), true);
                } else {
                    int touchX;
                    boolean shouldNotify = true;
                    int thumbID;

                    if(orientation) {
                        touchX = (int) event.getX();
                    }
                    else {
                        touchX = (int) event.getY();
                    }

                    // A tap that hit no thumb moves a thumb to the tapped spot, depending on which
                    // region of the track was tapped.
                    int region = getTouchRegion(touchX);

                    switch (region) {
                        // With two thumbs, region 1 falls through to region 2, and a tap between
                        // the thumbs changes nothing and does not notify.
                        case 1:
                            if (!twoThumbs) {
                                setNormalizedMinValue(pixelToNormalized(touchX));
                                thumbID = 1;
                                break;
                            }
                        case 2:
                            if (!twoThumbs) {
                                setNormalizedMinValue(pixelToNormalized(touchX));
                                thumbID = 1;
                                break;
                            }
                            thumbID = -1;
                            shouldNotify = false;
                            break;
                        // A tap past the max thumb moves the max thumb there on a two-thumb
                        // slider; a single-thumb slider moves its only thumb wherever the track is
                        // tapped.
                        case 3:
                            if (!twoThumbs) {
                                setNormalizedMinValue(pixelToNormalized(touchX));
                                thumbID = 1;
                            } else {
                                setNormalizedMaxValue(pixelToNormalized(touchX));
                                thumbID = 2;
                            }
                            break;
                        // A tap before the min thumb moves the min thumb to it, on both slider
                        // kinds.
                        case 0:
                            setNormalizedMinValue(pixelToNormalized(touchX));
                            thumbID = 1;
                            break;
                        // Region 4 lies beyond the view's far edge, so nothing moves.
                        default:
                            thumbID = -1;
                            shouldNotify = false;
                            break;
                    }

                    if(shouldNotify) {
                        notifyRangeChanged(thumbID, true);
                    }
                }

                setPressed(false);
                // Refreshing the snapshot after the release means the next gesture's change is
                // measured from here.
                lastNormalizedMaxValue = normalizedMaxValue;
                lastNormalizedMinValue = normalizedMinValue;

                if(twoThumbs) {
                    // Remembered only on two-thumb sliders, where it settles overlap in
                    // determinePressedThumb and in ACTION_MOVE.
                    previousPressedThumb = pressedThumb;
                }

                pressedThumb = null;

                break;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    moveSelectedThumb(event);
                    endDrag();
                    setPressed(false);
                }
                // The flag is true only during this listener call, so a listener can tell a cancel
                // apart from a release through getDismissPopUpWindowFlag.
                dismissPopUpWindowFlag = true;
                notifyRangeChanged(getPressedThumbIndex(), true);
                dismissPopUpWindowFlag = false;
                lastNormalizedMaxValue = normalizedMaxValue;
                lastNormalizedMinValue = normalizedMinValue;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                updateActivePointer(event);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Keeps the parent from intercepting the ongoing touch gesture.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Decides whether the selection moved far enough since the last snapshot to count, using
     * rounding rules that depend on the tag and value type.
     */
    public boolean hasSelectionChanged() {
        // Converts normalized deltas to absolute units; with bounds 10 and 50, width is 40.
        double width = rangeMax - rangeMin;
        boolean hasValueChanged = false;

        if (isMetricSliderSelector()) {
            // On the tagged selector, entering or leaving full range, or the max leaving or
            // reaching 0, or the min leaving or reaching 1, always counts as a change.
            if ((lastNormalizedMinValue == 0.0 && lastNormalizedMaxValue == 1.0 && !(normalizedMinValue == 0.0 && normalizedMaxValue == 1.0)) ||
                    (!(lastNormalizedMinValue == 0.0 && lastNormalizedMaxValue == 1.0) && normalizedMinValue == 0.0 && normalizedMaxValue == 1.0) ||
                    (lastNormalizedMaxValue == 0.0 && normalizedMaxValue != 0.0) || (lastNormalizedMinValue == 1.0 && normalizedMinValue != 1.0)
                    || (lastNormalizedMaxValue != 0.0 && normalizedMaxValue == 0.0) || (lastNormalizedMinValue != 1.0 && normalizedMinValue == 1.0)) {
                hasValueChanged = true;
            }
            else { // Consider Continuous.
                switch (qualifyMode) {
                    case 1: {//Value
                        // Value mode compares hundredths of a unit; with width 40, a move from
                        // 0.25 to 0.26 gives 1000 versus 1040, so it counts.
                        hasValueChanged = (Math.abs((long) (normalizedMinValue * width * 100) - (long) (lastNormalizedMinValue * width * 100)) >= 1)
                                | (Math.abs((long) (normalizedMaxValue * width * 100) - (long) (lastNormalizedMaxValue * width * 100)) >= 1);

                    }
                    break;
                    case 2: {//Rank
                        // Rank mode uses one more step than the width; with bounds 1 and 10, width
                        // becomes 10, and ranks are compared as the int part of n * 10.
                        width = width + 1;
                        hasValueChanged = (Math.abs((int) (normalizedMinValue * width) - (int) (lastNormalizedMinValue * width)) >= 1)
                                | (Math.abs((int) (normalizedMaxValue * width) - (int) (lastNormalizedMaxValue * width)) >= 1);

                    }
                    break;
                    case 3: {//Percentile
                        hasValueChanged = (Math.abs((long) (normalizedMinValue * width * 100) - (long) (lastNormalizedMinValue * width * 100)) >= 1)
                                | (Math.abs((long) (normalizedMaxValue * width * 100) - (long) (lastNormalizedMaxValue * width * 100)) >= 1);
                    }
                    break;
                }
            }
        } else {
            // Whole-number types compare truncated absolute offsets; with width 40, min moving
            // from 0.25 to 0.26 gives 10 versus 10 (from 10.4), so no change. BYTE and BIG_DECIMAL
            // match no case and always report false.
            switch (numericType) {
                case LONG:
                case INTEGER:
                case SHORT:
                    hasValueChanged = (Math.abs((long) (normalizedMinValue * width) - (long) (lastNormalizedMinValue * width)) >= 1)
                            | (Math.abs((long) (normalizedMaxValue * width) - (long) (lastNormalizedMaxValue * width)) >= 1);
                    break;
                case FLOAT:
                case DOUBLE:
                    // Floating types compare at two decimals: 0.25 to 0.26 over width 40 gives
                    // 1000 versus 1040, a change.
                    hasValueChanged = (Math.abs((int) (normalizedMinValue * width * 100) - (int) (lastNormalizedMinValue * width * 100)) >= 1)//Considering two Decimal values
                            | (Math.abs((int) (normalizedMaxValue * width * 100) - (int) (lastNormalizedMaxValue * width * 100)) >= 1);//Considering two Decimal values
                    break;
            }
        }
        return hasValueChanged;
    }
    /**
     * Ensures correct size of the widget.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        int desiredWidth = (int) getMinRequiredWidth();
        int width = desiredWidth;
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            width = Math.max(desiredWidth, View.MeasureSpec.getSize(widthMeasureSpec));
        }

        int minHeight = Math.max(thumbNormal.getHeight(), thumbPressed.getHeight());
        int height = minHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcel) {
        // Casts to Bundle, so it expects the state saved by onSaveInstanceState below, with keys
        // "SUPER", "MIN" and "MAX".
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
        // The center is not saved, so it is rebuilt from the restored bounds.
        updateNormalizedCenter();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the normalized bounds are saved; the absolute range and numeric type must be set
        // again by the owner.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    /**
     * Fixes the bounds and the numeric type used by every later T conversion; the type comes from
     * minValue alone, and an unsupported Number class throws IllegalArgumentException.
     */
    public void setRangeValues(T minValue, T maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        this.rangeMin = minValue.doubleValue();
        this.rangeMax = maxValue.doubleValue();
        this.numericType = NumericType.fromNumber(minValue);
    }

    /**
     * A degenerate range pins the min thumb to 0; otherwise the value is normalized and then
     * clamped by setNormalizedMinValue, so values outside the range land on an end.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue ==absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (rangeMax - rangeMin)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalizeValue(value));
        }
    }

    public void setSelectorTag(String tag) {
        selectorTag = tag;
    }

    public void setSelectedMaxValue(T value) {

        // in case absoluteMinValue ==absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (rangeMax - rangeMin)) {
            // In a degenerate range the max thumb goes to 1, so the two thumbs sit at opposite
            // ends.
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalizeValue(value));
        }
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }


    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Sends the current bounds already converted to T; thumbID follows the listener's contract,
     * with 0 for the center, 1 for min, 2 for max and -1 for none.
     */
    public void notifyRangeChanged(final int thumbID, final boolean userAdjusted ){
        if (listener != null) {
            listener.onValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(),thumbID, userAdjusted);
        }
    }

    /**
     * Loads the colors, bitmaps and dimensions used for drawing.
     */
    private void init(Context context){

        this.context = context;

        minLabel = "";
        maxLabel = "";

        segmentedTrack = false;
        // Colors and bitmaps are loaded once per instance here; the static background colors are
        // overwritten by every instance's init.
        selectedRangeColor = context.getResources().getColor(R.color.selectedRange);
        backgroundColorStart = context.getResources().getColor(R.color.backgroundStart);
        backgroundColorEnd = context.getResources().getColor(R.color.backgroundEnd);
        leftSegmentColor = 0;
        midSegmentColor = 0;
        rightSegmentColor = 0;

        this.thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.thumbNormal);
        this.thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.thumbPressed);
        this.centerImage = BitmapFactory.decodeResource(getResources(), R.drawable.centerImage);
        this.centerImageAlt = BitmapFactory.decodeResource(getResources(), R.drawable.centerImageAlt);

        this.thumbWidth = thumbNormal.getWidth();
        centerImageAlt.getWidth();
        centerImageAlt.getHeight();

        this.halfThumbWidth = 0.5f * thumbWidth;
        this.halfThumbHeight = 0.5f * (float) thumbNormal.getHeight();
        this.halfPressedThumbWidth = 0.5f * (float) thumbPressed.getWidth();
        this.halfPressedThumbHeight = 0.5f * (float) thumbPressed.getHeight();
        this.centerImageWidth = (float) centerImage.getWidth();
        this.halfCenterImageWidth = 0.5f * centerImageWidth;
        this.centerImageHeight = (float) centerImage.getHeight();
        this.halfCenterImageHeight = 0.5f * centerImageHeight;
        // The track is twice the half-height dimension, matching the two halves onDraw paints.
        this.trackHeight = context.getResources().getDimension(R.dimen.trackHalfHeight) * 2.0f;

        ready = false;

        // Using the larger half width keeps both the normal and the pressed thumb inside the view
        // at either end.
        edgePadding =(float) Math.max(halfPressedThumbWidth, halfThumbWidth);
    }

    /**
     * On a single-thumb slider the min bound is the thumb's position.
     */
    public double getProgressForSingleThumbSlider() {
        return normalizedMinValue;
    }

    /**
     * Maps the held thumb to the listener's thumbID codes, returning -1 when none is held.
     */
    private int getPressedThumbIndex() {
        int pressedThumbIndex = -1;
        if (ThumbType.MIN_THUMB.equals(pressedThumb)) {
            pressedThumbIndex = 1;
        }
        else if(ThumbType.MAX_THUMB.equals(pressedThumb)) {
            pressedThumbIndex = 2;
        }
        else if(ThumbType.CENTER_HANDLER.equals(pressedThumb)) {
            pressedThumbIndex = 0;
        }

        return pressedThumbIndex;
    }

    /**
     * Removes the end margins and scales to [0,1]; with a 300 px axis and edgePadding 20,
     * coordinate 150 gives 130 / 260 = 0.5, and coordinates in the margins clamp to 0 or 1.
     */
    private double pixelToNormalized(float coord) {
        double pixelValueNormalized = 0d;

        double sizeOfSeekBar = 0.0;
        if (orientation == true) {
            sizeOfSeekBar = getWidth();
        }
        else {
            sizeOfSeekBar = getHeight();
        }

        // Before layout, or when the view is no wider than its margins, the divisor would be zero
        // or negative, so every coordinate maps to 0.
        if (sizeOfSeekBar <= 2 * edgePadding) {
            return 0.0;
        }

        pixelValueNormalized = (coord - edgePadding) / (sizeOfSeekBar - (2.0f * edgePadding));
        pixelValueNormalized = Math.max(0.0, pixelValueNormalized);
        pixelValueNormalized = Math.min(1.0, pixelValueNormalized);
        return pixelValueNormalized;
    }

    private boolean isNormalizedMinAtStart() {
        return this.normalizedMinValue == 0;
    }

    private boolean isNormalizedMaxAtEnd() {
        return this.normalizedMaxValue == 1;
    }

    /**
     * Moves the held thumb to the pointer; for the center handle it shifts both bounds by the
     * distance from the current center to the pointer.
     */
    private final void moveSelectedThumb(MotionEvent event) {
        float sX;
        if (orientation == true) {
            sX = event.getX();
        }
        else {
            sX = event.getY();
        }

        float offsetToThumb;
        if (ThumbType.CENTER_HANDLER.equals(pressedThumb)) {
            offsetToThumb = (float) (pixelToNormalized(sX) - normalizedCenterImageValue);
            // move both thumbs unless the range already touches the edge in the drag direction
            if (!((isNormalizedMinAtStart() && offsetToThumb < 0) ||
                    (isNormalizedMaxAtEnd() && offsetToThumb > 0))) {
                offsetToThumb = (float) (pixelToNormalized(sX) - normalizedCenterImageValue);
                // The min is set first and is clamped by the old max; with min 0.2, max 0.4 and
                // offset 0.3, the min stops at 0.4 and the max becomes 0.7.
                setNormalizedMinValue(normalizedMinValue + offsetToThumb);
                setNormalizedMaxValue(normalizedMaxValue + offsetToThumb);
            }
        } else if (ThumbType.MIN_THUMB.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(sX));
        } else if (ThumbType.MAX_THUMB.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(sX));
        }
    }

    public double getNormalizedCenterImageValue() {
        return normalizedCenterImageValue;
    }

    public double getNormalizedMaxValue() {
        return normalizedMaxValue;
    }

    public double getNormalizedMinValue() {
        return normalizedMinValue;
    }

    /**
     * With min 0.2 and max 0.6, the center is 0.2 + 0.4 * 0.5 = 0.4.
     */
    private void updateNormalizedCenter() {
        double normalizedDiff = (normalizedMaxValue - normalizedMinValue);
        normalizedCenterImageValue = normalizedMinValue + (normalizedDiff * 0.5);
    }

    /***
     * To display labels depending on the QualifyOnTpye it can either be value, percentile
     * or rank
     */
    private void updateLabels(){
        final int rangeOffset = 1;
        switch(qualifyMode) {
            case 1: //value
                // Value labels are the bounds with the fraction dropped, so 10.7 shows as "10".
                minLabel = ((int) rangeMin) + "";
                maxLabel = ((int) rangeMax) + "";
                break;

            case 2://rank
                // Rank labels run from 1 to rangeMax shown as a double, such as "50.0".
                minLabel = rangeOffset + "";
                maxLabel = (rangeMax) + "";
                break;

            case 3://percentile
                minLabel = "0%";
                maxLabel = "100%";
                break;

        }
    }

    /**
     * To set the type of checks the slider needs to perform on the end points,
     * can be based on Value, rank or Percentile.
     * @param qualifyMode 1.Value 2.Rank 3.Percentile
     */
    public void setQualifyOnValueOrRankOrPercent(int qualifyMode){
        // qualifyMode drives both the labels and the rank and percentile rules in
        // hasSelectionChanged.
        this.qualifyMode = qualifyMode;
        updateLabels();
        invalidate();
    }

    /***
     * Stores the qualification type of the selector.
     */
    public void setQualifyTpye(int qualifyType){
        this.qualifyType = qualifyType;
    }

    public void setSingelSelectorUnset(boolean singleSelectorUnset){
        // Makes the next frame draw the single thumb faded; drawThumb clears the flag afterwards.
        this.singleSelectorUnset = singleSelectorUnset;
        invalidate();
    }

    public void setIsTwoThumbSlider(boolean isTwoThumbs){
        // Changing the thumb count does not redraw; hit tests, drawing and tap handling read it on
        // their next use.
        this.twoThumbs = isTwoThumbs;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public boolean getDismissPopUpWindowFlag() {
        return dismissPopUpWindowFlag;
    }

    public void setDismissPopUpWindow(boolean dismiss) {
        dismissPopUpWindowFlag = dismiss;
    }

    /**
     * Sets the listener to be notified upon thumb value changes.
     *
     * @param listener The listener to notify about thumb value changes.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private final void updateActivePointer(MotionEvent event) {
        // Pulls the index of the pointer that went up from the action bits.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (event.getPointerId(pointerIndex) == activePointerId) {
            // the active pointer went up, switch to another one
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerX 	= event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * Sets the normalized minimum value. Normalized values are restricted from 0 to 1, independend of the
     * underlying user value.
     * The value is also kept from exceeding the normalized maximum value.
     * @param value normalized minimum value as double between 0 and 1.
     */
    public void setNormalizedMinValue(double value) {

        // Capped by the current max first, then clamped to [0,1]; with max 0.6, a value of 0.8
        // becomes 0.6 and -0.1 becomes 0.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));

        updateNormalizedCenter();

        invalidate();
    }

    /**
     * Sets the normalized maximum value. Normalized values are restricted from 0 to 1, independend of the
     * underlying user value.
     * The value is also kept from falling below the normalized minimum value.
     * @param value normalized maximum value as double between 0 and 1.
     */
    public void setNormalizedMaxValue(double value) {

        // Raised to the current min first, then clamped to [0,1]; with min 0.3, a value of 0.1
        // becomes 0.3 and 1.5 becomes 1.
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));

        updateNormalizedCenter();

        invalidate();
    }


    /**
     * Sets whether the selected range (inclusive) or the area outside it (exclusive) is highlighted.
     * @param flag true for inclusive, false for exclusive
     */
    public void setInclude(boolean flag){
        // invalidate only schedules a redraw, so the flag stored after it is already in place when
        // onDraw runs.
        if (this.include != flag) {
            invalidate();
        }
        this.include = flag;
    }

    /**
     * @return true if the selected range itself is highlighted.
     */
    public boolean isInclude(){
        return this.include;
    }

    /**
     * To set an alternate coloring of the slider
     * */
    public void setAllFlag(boolean allFlag){
        this.allFlag = allFlag;
        invalidate();
    }

    public float gethalfCenterImageHeight() {
        return halfCenterImageHeight;
    }

    public void setOrientation(boolean orien) {
        // Does not redraw or re-measure; later drawing and touch handling use the new axis.
        this.orientation = orien;
    }

    public void cancelDrag() {
        // Does nothing unless a thumb is held.
        if (getPressedThumbIndex() == -1) {
            return;
        }

        // Ends the gesture the same way ACTION_UP does, but without moving the thumb or notifying
        // the listener.
        endDrag();
        setPressed(false);

        lastNormalizedMaxValue = normalizedMaxValue;
        lastNormalizedMinValue = normalizedMinValue;
        if (twoThumbs) {
            previousPressedThumb = pressedThumb;
        }

        pressedThumb = null;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag){
        this.notifyWhileDragging = flag;
    }

    public enum ThumbType {
        MIN_THUMB,
        MAX_THUMB,
        CENTER_HANDLER
    }

    @SuppressLint("UseValueOf")
    private enum NumericType {

        LONG,
        DOUBLE,
        INTEGER,
        FLOAT,
        SHORT,
        BYTE,
        BIG_DECIMAL;

        /**
         * Checked in a fixed order against the seven boxed types; any other Number class, such as
         * an atomic or BigInteger, throws.
         */
        public static <E extends Number> NumericType fromNumber(E value) throws IllegalArgumentException {

            if (value instanceof Long) return LONG;

            if (value instanceof Double) return DOUBLE;

            if (value instanceof Integer) return INTEGER;

            if (value instanceof Float) return FLOAT;

            if (value instanceof Short) return SHORT;

            if (value instanceof Byte) return BYTE;

            if (value instanceof BigDecimal) return BIG_DECIMAL;

            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        public Number toNumber(double value) {

            // Whole-number types truncate toward zero, so 20.9 becomes 20 as an Integer, and
            // values outside a type's range wrap as Java narrowing casts do.
            switch (this) {
                case LONG:
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }

            // Every constant has a case above, so this is reached only if a constant is added
            // without one; the compiler also requires a statement after the switch.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Sorts a tap coordinate into regions: 0 at or before the min thumb, 1 or 2 in the first or
     * second half between the thumbs, 3 after the max thumb up to the view edge, and 4 beyond it.
     */
    private int getTouchRegion(float touchCoord) {
        if (orientation == true) {
            float segmentMin = getMinProgress();
            float segmentMax = getMaxProgress();
            float diffLeft = touchCoord - segmentMin;
            float diffRight = touchCoord - segmentMax;

            if (diffLeft < 0.00001f) {
                return 0;
            }

            if (diffLeft > 0.00001f && diffRight < 0.00001f) {
                // With thumbs at 100 and 200 px, a tap at 140 gives 40 - 50 < 0, so region 1,
                // while 160 gives 60 - 50 = 10, so region 2.
                return (diffLeft - (segmentMax - segmentMin) * 0.5f < 0.00001f) ? 1 : 2;
            }

            if ((touchCoord - getWidth()) < 0.00001f) {
                return 3;
            }

            return 4;
        }
        else {
            float segmentMin = getMinProgress();
            float segmentMax = getMaxProgress();
            float diffLeft = touchCoord - segmentMin;
            float diffRight = touchCoord - segmentMax;

            if (diffLeft < 0.00001f) {
                return 0;
            }

            if (diffLeft > 0.00001f && diffRight < 0.00001f) {
                return (diffLeft - (segmentMax - segmentMin) * 0.5f < 0.00001f) ? 1 : 2;
            }

            if ((touchCoord - getHeight()) < 0.00001f) {
                return 3;
            }

            return 4;
        }
    }

    private float getMinProgress() {
        return (float) normalizedToPixel(normalizedMinValue);
    }

    private float getMaxProgress() {
        return (float) normalizedToPixel(normalizedMaxValue);
    }

    public RangeSeekBar(Context context) {
        super(context);
        // init runs before anything else so the bitmaps exist before the first measure or draw.
        this.init(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(context);
        this.init(context);
        // Same as the context-only constructor, plus bounds and numeric type, so values can be set
        // and read as T at once.
        this.setRangeValues(absoluteMinValue, absoluteMaxValue);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Cached from the last two-thumb ACTION_MOVE so the overlap test in that handler reads a fresh
     * value.
     */
    private boolean thumbsOverlapped = false;
    /**
     * Defaults to a two-thumb slider in value qualify mode.
     */
    private boolean twoThumbs = true;
    private boolean singleSelectorUnset = false;
    private int qualifyMode = 1;
}
