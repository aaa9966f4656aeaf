/*
 * Records touch strokes as paths, plus a dot where each stroke begins, and draws them with an
 * optional baseline and pen icon. The touch listener appends to the shared paths and points lists;
 * onDraw and getSignatureBitmap both render them through drawPaths, and clear empties both. Export
 * crops to the strokes' bounds with a 6-pixel slack, pads the crop on white to a 2.33:1
 * width-to-height ratio, then scales it down so neither side exceeds 800 pixels.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A view on which a signature is drawn by touch.
 * 
 */
public class SignatureView extends View {

    /**
     * One path per touch-down, and one start point per touch-down; both lists are read in
     * insertion order when drawing.
     */
    private List<Path> paths = new ArrayList<Path>();
    private List<PointF> points = new LinkedList<PointF>();

    /**
     * The stroke that move events extend; it is replaced on every touch-down.
     */
    private Path currentPath;
    private Paint pathPaint;
    private Paint dotPaint;

    private Paint guideLinePaint;
    private boolean guideLineVisible;
    private Drawable penDrawable;
    /**
     * Icon side length in pixels, set as a side effect of getPenDrawable.
     */
    private int penSize;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    /**
     * Pads the bitmap to a 2.33:1 ratio instead of stretching it, and recycles the input, so
     * callers must use only the returned bitmap. Example: 200x100 has ratio 2, which is below
     * 2.33, so width becomes 233 and the image is drawn at x=16.5; 500x100 has ratio 5, so height
     * becomes 214 and the image is drawn at about y=57.
     */
    private Bitmap fitToAspectRatio(Bitmap bitmap) {
        float originalWidth = bitmap.getWidth();
        float orthogonalSize = bitmap.getHeight();

        final float fitRatio = 2.33f;

        boolean isLandscape = (originalWidth / orthogonalSize) < fitRatio;

        float newOrthogonalSize = isLandscape ? fitRatio * orthogonalSize :
            originalWidth / fitRatio;

        Bitmap newBitmap = Bitmap.createBitmap((int) (isLandscape ? newOrthogonalSize : originalWidth), 
                (int) (isLandscape ? orthogonalSize : newOrthogonalSize), 
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        // Fills white so the padding and any transparent crop pixels end up white.
        canvas.drawColor(Color.WHITE);

        if (isLandscape) {
            canvas.drawBitmap(bitmap, (newOrthogonalSize - originalWidth) / 2f, 0, null);
        } else {
            canvas.drawBitmap(bitmap, 0, (newOrthogonalSize - orthogonalSize) / 2f, null);
        }

        bitmap.recycle();
        return newBitmap;
    }


    private Paint getDotPaint() {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
        }
        return dotPaint;
    }

    private Paint getGuideLinePaint() {
        if (guideLinePaint == null) {
            guideLinePaint = new Paint();
            guideLinePaint.setColor(getContext().getResources().getColor(R.color.guideLineColor));
            guideLinePaint.setStyle(Paint.Style.STROKE);
            guideLinePaint.setStrokeWidth(1);
        }
        return guideLinePaint;
    }


    private Paint getPathPaint() {
        if (pathPaint == null) {
            pathPaint = new Paint();
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeWidth(6);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            // A corner radius of 100 smooths the joints between the straight segments that move
            // events add.
            pathPaint.setPathEffect(new CornerPathEffect(100));
            pathPaint.setAntiAlias(true);
        }
        return pathPaint;
    }

    private Drawable getPenDrawable() {
        // A fresh drawable from the constant state, mutated, so the color filter does not change
        // other users of the same resource.
        Drawable vectorDrawable = getContext().getResources().getDrawable(R.drawable.penIcon).getConstantState().newDrawable();
        vectorDrawable.mutate();
        penSize = getContext().getResources().getDimensionPixelOffset(R.dimen.penIconSize);
        vectorDrawable.setBounds(new Rect(0, 0, penSize, penSize));
        vectorDrawable.setColorFilter(getContext().getResources().getColor(R.color.guideLineColor), PorterDuff.Mode.SRC_ATOP);

        return vectorDrawable;
    }
    
    private void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            // -1 marks no tracked pointer; inactivePointerId keeps that value, and
            // hasActivePointer compares against it.
            private int activePointerId = -1;
            private int inactivePointerId = -1;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A disabled view still consumes the event but records nothing.
                if (!SignatureView.this.isEnabled()) {
                    return true;
                }
                // Coordinates are those of pointer index 0, whichever pointer moved.
                final float x = event.getX();
                final float y = event.getY();
                final int action = event.getAction();
                final int actionCode = action & MotionEvent.ACTION_MASK;
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN: {
                        activePointerId = event.getPointerId(0);
                        points.add(new PointF(x, y));
                        //start new signature line
                        currentPath = new Path();
                        paths.add(currentPath);
                        currentPath.moveTo(x, y);

                        // A size of one means this is the first stroke since creation or since
                        // clear.
                        if (paths.size() == 1) {
                            onSignatureStarted();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (hasActivePointer()) {
                            currentPath.lineTo(x, y);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        // The pointer index is unpacked from the action bits; lifting the tracked
                        // pointer stops the current path from growing, while other pointers are
                        // ignored.
                        final int pointerPosition = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int currentPointerId = event.getPointerId(pointerPosition);
                        if (currentPointerId == activePointerId) {
                            activePointerId = inactivePointerId;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        activePointerId = inactivePointerId;
                        break;
                    }
                }
                // Every handled event schedules a redraw and returns true, so later events of the
                // gesture keep arriving.
                postInvalidate();
                return true;
            }

            private boolean hasActivePointer() {
                return activePointerId != inactivePointerId;
            }

        });

    }

    // No listener is notified when the first stroke begins.
    private void onSignatureStarted() {
    }

    /**
     * The baseline sits at 75% of the height, and the icon's bottom-right corner touches the right
     * edge on it. Example: height 400 and penSize 48 put the line at y=300 and the icon origin at
     * (width-48, 252).
     */
    private void drawGuideAndPen(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        float bottomGuideY = (float) height * 0.75f;
        float penOffset = bottomGuideY;

        canvas.drawLine(0f, bottomGuideY, width, bottomGuideY, getGuideLinePaint());

        // getPenDrawable must run before the translate because it sets penSize.
        if (penDrawable == null) {
            penDrawable = getPenDrawable();
        }

        // save and restore keep the translation from affecting anything drawn later on this
        // canvas.
        canvas.save();
        canvas.translate(width - penSize, penOffset - penSize);
        penDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns false when nothing has been recorded, which getSignatureBitmap treats as no
     * signature.
     */
    private boolean drawPaths(Canvas canvas) {

        if (points.isEmpty() && paths.isEmpty()) {
            return false;
        }

        for (PointF point : points) {
            canvas.drawCircle(point.x, point.y, 3, getDotPaint());
        }

        for (Path path : paths) {
            canvas.drawPath(path, getPathPaint());
        }
        return true;
    }

    /**
     * Clears the signature
     */
    public void clear() {
        paths.clear();
        points.clear();
        postInvalidate();
        // The redraw shows the now empty view.
        requestLayout();
    }


    /**
     * Returns null when nothing has been drawn, otherwise a new bitmap no larger than 800 pixels
     * on either side.
     */
    public Bitmap getSignatureBitmap() {
        Bitmap whiteBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        if (drawPaths(new Canvas(whiteBgBitmap))) {
            RectF boundingBox = new RectF();
            boolean firstPath = true;
            // The box is the union of every path's corners; start dots lie on path starts, and the
            // 6-pixel slack covers them and the stroke half-width.
            for (Path path : paths) {
                RectF pathBounds = new RectF();
                path.computeBounds(pathBounds, true);
                if (firstPath) {
                    boundingBox.set(pathBounds);
                    firstPath = false;
                } else {
                    boundingBox.union(pathBounds.left, pathBounds.top);
                    boundingBox.union(pathBounds.right, pathBounds.bottom);
                }
            }
            // add a small slack
            int cropLeft = Math.max((int) boundingBox.left - 6, 0);
            // Example: a box at (50,40) sized 300x80 in a 400x200 view gives a crop at (44,34) of
            // 312x92; the min keeps the crop inside the source bitmap.
            int cropTop = Math.max((int) boundingBox.top - 6, 0);
            int cropWidth = Math.min((int) boundingBox.width() + 12, getWidth() - cropLeft);
            int cropHeight = Math.min((int) boundingBox.height() + 12, getHeight() - cropTop);
            Bitmap rawCrop = Bitmap.createBitmap(whiteBgBitmap, cropLeft, cropTop, cropWidth, cropHeight); //crop to size
            whiteBgBitmap.recycle();
            rawCrop = fitToAspectRatio(rawCrop);
            int bitmapWidth = rawCrop.getWidth();
            int bitmapHeight = rawCrop.getHeight();

            // Example: a 1200x515 result gives a factor of 1.5 and is scaled to 800x343; at 1 or
            // less the bitmap is returned as it is.
            float scaleFactor = Math.max(bitmapWidth / 800f, bitmapHeight / 800f);

            if (scaleFactor > 1f) { //scaling if need to
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawCrop, (int) (bitmapWidth / scaleFactor), (int) (bitmapHeight / scaleFactor), true);
                rawCrop.recycle();
                return scaledBitmap;
            } else {
                return rawCrop;
            }
        }
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPaths(canvas);
        // The guide and pen are drawn over the strokes and only when enabled.
        if (guideLineVisible) drawGuideAndPen(canvas);
    }

    // The listener is not kept.
    public void setOnSignatureChangedListener(SignatureChangedListener signatureChangedListener) {
    }

    public void setShowGuideLine(boolean showGuideLine) {
        // Takes effect on the next draw; no invalidate is requested here.
        this.guideLineVisible = showGuideLine;
    }

    public interface SignatureChangedListener {
    }
}
