/*
 * Lets the user drag out a rectangle, circle or freehand region over a map, then keeps its screen
 * bounds, touch points and a small thumbnail. onTouchEvent drives each single-finger gesture:
 * ACTION_DOWN fixes the anchor and allocates a view-sized bitmap, ACTION_MOVE tracks the finger or
 * extends the freeform Path, and ACTION_UP records bounds and builds minBitmap. draw() paints the
 * live shape only during a gesture and labels extents in miles through the map Projection.
 * setCanvasSize and setProjection must precede the first touch, and colorIndex feeds the paints
 * chosen at each touch-down.
 */
package app.heatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import com.google.android.gms.maps.Projection;
import com.ralrerix.android.R;

public class RegionDrawView extends SurfaceView {
    /**
     * Thumbnail of the last finished region. ACTION_UP nulls it first, so it stays null for tools
     * that build none and for freeform shapes with no area.
     */
    private Bitmap minBitmap;
    /**
     * Side length in pixels of every thumbnail.
     */
    private final int
            iconSize = 32;
    /**
     * anchorX/anchorY hold the touch-down point for the whole gesture, currentX/currentY the
     * latest finger position, and startX/startY the previous freeform sample; all six are reset to
     * -1 after ACTION_UP.
     */
    private float
            anchorX,
            anchorY,
            startX,
            startY,
            currentX,
            currentY,
            spanX,
            spanY,
            radius = 0;
    /**
     * Targets the full-size bitmap during a gesture, and is retargeted to minBitmap when a
     * rectangle or circle thumbnail is built.
     */
    private Canvas bitmapCanvas;
    /**
     * View-sized scratch bitmap, allocated at each touch-down and recycled at the end of
     * ACTION_UP; freeform thumbnails are cropped from it.
     */
    private Bitmap bitmap;
    /**
     * fillPaint and outlinePaint draw the live shape, strokePaint and borderPaint the thumbnail,
     * and labelPaint the distance text and circle radius line.
     */
    private Paint
            fillPaint = new Paint(),
            strokePaint = new Paint(),
            outlinePaint = new Paint(),
            borderPaint = new Paint(),
            labelPaint = new Paint();
    /**
     * Indexed by the same colorIndex as strokeColors, whose wrapping uses only fillColors.length,
     * so strokeColors needs at least as many entries.
     */
    private int[] fillColors;
    private int[] strokeColors;
    private Path path = new Path();
    private RectF boundingRect = new RectF();
    /**
     * Set only around the invalidate() call in ACTION_UP; draw() copies bounds into boundingRect
     * only while it is true.
     */
    private boolean collectBounds = false;
    /**
     * For rectangle and circle this holds exactly two points, the anchor and the release point;
     * freeform adds every move sample between them.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    private int strokeWidth = 5;
    /**
     * Dirty rectangle for partial freeform redraws.
     */
    private final RectF selectionRect = new RectF();
    /**
     * -1 means no colour chosen yet; getRegionColorIndex turns it into 0 on first read.
     */
    private int colorIndex = -1;
    private RegionTool selector = RegionTool.values()[0];
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private double
            milesX = 0,
            milesY = 0;
    /**
     * Map position of the touch-down point, the origin of every distance label.
     */
    private LatLng anchorLatLng;
    /**
     * Converts screen pixels to LatLng; ACTION_DOWN uses it for any drawing tool, so it must be
     * set before the first touch.
     */
    private Projection projection;


    public RegionDrawView(Context context)
    {
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        setBackgroundColor(Color.TRANSPARENT);
        setTag("Region Canvas");

        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);

        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeWidth(2.5f);
        borderPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(25.0f);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        fillColors = getResources().getIntArray(R.array.fillColors);
        strokeColors = getResources().getIntArray(R.array.strokeColors);
        // Blank thumbnail so getMinBitmap returns a bitmap before any gesture finishes.
        minBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

    }

    /**
     * Grows selectionRect to include a point, moving at most one edge per axis. Example: left 10,
     * right 50; x 5 sets left to 5, x 60 sets right to 60, x 30 changes nothing.
     */
    private void expandBounds(float minX, float minY)
    {
        if (minX < selectionRect.left)
            selectionRect.left = minX;
        else if (minX > selectionRect.right)
            selectionRect.right = minX;
        if (minY < selectionRect.top)
            selectionRect.top = minY;
        else if (minY > selectionRect.bottom)
            selectionRect.bottom = minY;
    }

    /**
     * True from touch-down to touch-up; while false draw() paints nothing and MOVE and UP events
     * are ignored.
     */
    private boolean drawing = false;
    /**
     * Returns before setting drawing when the canvas size is unknown, so the rest of that gesture
     * is ignored. Paint colours are taken once here, so palette changes mid-gesture apply only to
     * the next shape.
     */
    private void startDrawing(MotionEvent event)
    {
        if (this.canvasWidth == 0 || this.canvasHeight == 0){
            return;
        }
        startX = event.getX();
        startY = event.getY();
        anchorX = startX;
        anchorY = startY;
        currentX = anchorX;
        currentY = startY;

        fillPaint.setColor(getRegionFillColor());
        strokePaint.setColor(getRegionStrokeColor());
        outlinePaint.setColor(getRegionStrokeColor());
        borderPaint.setColor(getRegionStrokeColor());


        points.clear();
        bitmap = null;
        // Sized from setCanvasSize rather than from the view; the previous gesture's bitmap was
        // recycled in ACTION_UP.
        bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        drawing = true;
    }
    /**
     * Normalises so left <= right and top <= bottom. Example: start (100,40), current (60,90)
     * gives left 60, right 100, top 40, bottom 90.
     */
    private void updateSelectionRect(float currentX, float currentY)
    {
        selectionRect.left = Math.min(startX, currentX);
        selectionRect.right = Math.max(startX, currentX);
        selectionRect.top = Math.min(startY, currentY);
        selectionRect.bottom = Math.max(startY, currentY);
    }

    /**
     * Wraps to 0 past the last colour. With 4 colours: 3 becomes 4, then 0; an unset -1 becomes 0.
     */
    public void nextRegionColor()
    {
        int length = fillColors.length;
        colorIndex++;

        if (colorIndex == length){
            colorIndex = 0;
        }
    }
    /**
     * Decrements, wrapping only below -1, to length - 2. With 4 colours: 0 becomes -1, which reads
     * as 0, and -1 becomes -2, then 2.
     */
    public void previousRegionColor()
    {
        int length = fillColors.length;
        colorIndex--;
        if (colorIndex < -1){
            colorIndex = length - 2;
        }
    }

    /**
     * Normalised rectangle corners, written by draw() and ACTION_UP; ACTION_UP reads them for the
     * thumbnail's aspect ratio.
     */
    float minX;
    float maxX;
    float minY;
    float maxY;
    @Override
    public void draw(Canvas canvas)
    {

        if (!drawing) {
            return;
        }
        switch (selector) {
            case RECTANGLE:
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Normalised regardless of drag direction. Example: anchor (200,300), current
                // (120,350) gives minX 120, maxX 200, minY 300, maxY 350.
                minY = currentY > anchorY ? anchorY : currentY;
                minX = currentX > anchorX ? anchorX : currentX;
                maxX = currentX > anchorX ? currentX : anchorX;
                maxY = currentY > anchorY ? currentY : anchorY;
                canvas.drawRect(minX, minY, maxX, maxY, fillPaint);
                canvas.drawRect(minX, minY, maxX, maxY, outlinePaint);

                if(true) {
                    // Width is measured along the anchor's row, from anchor to (currentX,
                    // anchorY); height along its column, to (anchorX, currentY).
                    Point p = new Point((int)currentX, (int)anchorY);
                    LatLng target = projection.fromScreenLocation(p);
                    milesX = GeoUtils.distanceMiles(anchorLatLng, target);
                    p.x = (int)anchorX;
                    p.y = (int)currentY;
                    target = projection.fromScreenLocation(p);
                    milesY = GeoUtils.distanceMiles(anchorLatLng, target);

                    canvas.drawText(String.format("%.3f", milesX) + " Miles", (minX + maxX) / 2, anchorY - 10, labelPaint);
                    canvas.drawText(" " + String.format("%.3f", milesY) + " Miles", anchorX, (minY + maxY) / 2, labelPaint);
                }
                if(collectBounds) {
                    boundingRect = new RectF(minX, minY, maxX, maxY);
                }
                break;
            case CIRCLE:
                spanX = Math.abs(currentX - anchorX);
                spanY = Math.abs(currentY - anchorY);
                // The larger axis offset becomes the radius. Example: anchor (100,100), finger
                // (130,160) gives spans 30 and 60, radius 60.
                radius = (spanX > spanY) ? spanX : spanY;
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(anchorX, anchorY, radius, fillPaint);
                // Drawn strokeWidth pixels wider so the outline sits outside the fill.
                canvas.drawCircle(anchorX, anchorY, radius + strokeWidth, outlinePaint);
                if(true){
                    // Radius distance is measured horizontally from the anchor to the circle's
                    // edge on the same row.
                    Point p = new Point((int)(anchorX + radius), (int)anchorY);
                    LatLng target = projection.fromScreenLocation(p);
                    milesX = GeoUtils.distanceMiles(anchorLatLng, target);
                    canvas.drawLine(anchorX, anchorY, anchorX + radius, anchorY, labelPaint);
                    canvas.drawText(" " + String.format("%.3f", milesX) + " Miles", anchorX, anchorY - 10, labelPaint);
                }
                if(collectBounds) {
                    boundingRect = new RectF(anchorX - radius, anchorY - radius, anchorX + radius, anchorY + radius);
                }
                break;
            case FREEFORM:
                // Only the outline is shown live; the filled path is painted into the scratch
                // bitmap at ACTION_UP.
                if(path != null) {
                    canvas.drawPath(path, outlinePaint);
                    if(collectBounds) {
                        path.computeBounds(boundingRect, true);
                    }
                }
                break;
            default:
                // Clear the whole canvas for tools that draw nothing
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                break;
        }
    }
    /**
     * Back to unset, so the next colour read yields index 0.
     */
    public void resetRegionColor(){
        this.colorIndex = -1;
    }
    public void setCanvasSize(int width, int height){
        canvasWidth = width;
        canvasHeight = height;
    }
    /**
     * Returns the live object; a freeform ACTION_UP writes into this same instance, while
     * rectangle and circle replace it.
     */
    public RectF getBoundingRect(){
        return boundingRect;
    }
    public Bitmap getMinBitmap(){

        return minBitmap;
    }
    /**
     * Returns the live list, cleared at the next touch-down.
     */
    public ArrayList<Point> getPoints(){
        return points;
    }
    /**
     * Side effect: an unset -1 is bumped to 0 and stored.
     */
    public int getRegionColorIndex()
    {
        if(colorIndex < 0){
            colorIndex++;
        }
        return colorIndex;
    }

    public int getRegionFillColor() {

        int index = getRegionColorIndex();
        return fillColors[index];
    }
    public int[] getRegionFillColors(){
        return fillColors;
    }
    public RegionTool getRegionSelector(){
        return selector;
    }
    public int getRegionStrokeColor(){

        int index = getRegionColorIndex();
        return strokeColors[index];
    }

    public int[] getRegionStrokeColors(){
        return strokeColors;
    }

    public int getStrokeWidth(){
        return strokeWidth;
    }
    /**
     * Handles one gesture at a time; bringToFront keeps the view above the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Multi-finger events are consumed without starting or changing a shape.
        if (event.getPointerCount() > 1) {
            return true;
        }
        bringToFront();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Stops the parent intercepting the drag; released at the end of ACTION_UP.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                startDrawing(event);
                switch (selector) {
                    case RECTANGLE:

                        break;
                    case CIRCLE:
                        radius = 0;
                        break;
                    case FREEFORM:
                        path.moveTo(anchorX, anchorY);
                        break;
                    // SELECT, INDIVIDUAL and DELETE return false before any point is recorded, so
                    // this view gets no further events of that gesture.
                    default:
                        return false;
                }
                Point p = new Point((int)anchorX, (int)anchorY);
                points.add(p);
                anchorLatLng = projection.fromScreenLocation(p);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(!drawing){
                    return true;
                }
                currentX = event.getX();
                currentY = event.getY();
                switch (selector) {
                    case INDIVIDUAL:

                        break;
                    case RECTANGLE:
                    case CIRCLE:

                        // drawDraw() later overwrites milesX with its own axis-aligned measurement
                        // for the label.
                        Point p = new Point((int)currentX, (int)currentY);
                        LatLng target = projection.fromScreenLocation(p);
                        // kilometres to miles
                        milesX = GeoUtils.distanceKm(anchorLatLng, target) * 0.621371;
                        break;
                    case FREEFORM:
                        // Batched historical samples are added in order before the current one, so
                        // fast strokes are followed rather than cut across.
                        int n = event.getHistorySize();
                        for (int i = 0; i < n; i++)
                        {
                            float xh = event.getHistoricalX(i);
                            float yh = event.getHistoricalY(i);
                            expandBounds(xh, yh);
                            Point point = new Point((int)xh, (int)yh);
                            points.add(point);
                            path.lineTo(xh, yh);
                        }
                        path.lineTo(currentX, currentY);
                        points.add(new Point((int) currentX, (int) currentY));
                        // The current point becomes the previous one for the next dirty rectangle.
                        startX = currentX;
                        startY = currentY;
                        updateSelectionRect(currentX, currentY);
                        // Padded by strokeWidth so the stroke's outer edge is repainted.
                        invalidate((int) (selectionRect.left - strokeWidth), (int) (selectionRect.top - strokeWidth), (int) (selectionRect.right + strokeWidth), (int) (selectionRect.bottom + strokeWidth));
                        break;
                    case DELETE:

                        break;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
                if(!drawing){
                    return true;
                }
                // Cleared first, so any further MOVE or UP before the next DOWN returns early.
                drawing = false;
                switch (selector) {
                    case INDIVIDUAL:
                        break;
                    case RECTANGLE:
                        break;
                    case CIRCLE:
                        break;
                    case FREEFORM:
                        // Joins the end of the stroke back to the moveTo point.
                        path.close();
                        break;
                }
                currentX = event.getX();
                currentY = event.getY();
                points.add(new Point((int)currentX, (int)currentY));
                // Record the bounding rectangle here, as draw() skips once drawing is false
                switch (selector) {
                    case RECTANGLE:
                        minX = Math.min(anchorX, currentX);
                        minY = Math.min(anchorY, currentY);
                        maxX = Math.max(anchorX, currentX);
                        maxY = Math.max(anchorY, currentY);
                        boundingRect = new RectF(minX, minY, maxX, maxY);
                        break;
                    case CIRCLE:
                        // Same rule as draw(): anchor (100,100), release (130,160) gives radius 60
                        // and bounds 40 to 160 on both axes.
                        radius = Math.max(Math.abs(currentX - anchorX), Math.abs(currentY - anchorY));
                        boundingRect = new RectF(anchorX - radius, anchorY - radius, anchorX + radius, anchorY + radius);
                        break;
                }
                collectBounds = true;
                invalidate();
                collectBounds = false;
                minBitmap = null;
                switch (selector) {
                    case INDIVIDUAL:

                        break;
                    case RECTANGLE:
                        // Width over height fits the longer side to 26 pixels, offset 3 from the
                        // corner. Example: a 200×100 region gives aspect 2, so the rectangle spans
                        // (3,3) to (26,13).
                        float aspectRatio = (maxX - minX) / (maxY - minY);
                        int imageSize = iconSize - 6;
                        minBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                        bitmapCanvas = new Canvas(minBitmap);
                        float maxCX = (int)(aspectRatio > 1 ? iconSize - 6 : imageSize * aspectRatio);
                        float maxCY = (int)(aspectRatio > 1 ? imageSize / aspectRatio : iconSize - 6);
                        bitmapCanvas.drawRect(3, 3, maxCX, maxCY, strokePaint);
                        bitmapCanvas.drawRect(3, 3, maxCX, maxCY, borderPaint);
                        break;
                    case CIRCLE:
                        minBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

                        bitmapCanvas = new Canvas(minBitmap);
                        // Circle thumbnails have a fixed size: centre 16, radius 10, whatever the
                        // drawn radius.
                        bitmapCanvas.drawCircle(iconSize/2, iconSize/2, iconSize/2 - 6, strokePaint);
                        bitmapCanvas.drawCircle(iconSize/2, iconSize/2, iconSize/2 - 6, borderPaint);
                        break;
                    case FREEFORM:
                        if(path != null) {
                            // bitmapCanvas still targets the view-sized bitmap here, so the path
                            // lands at screen coordinates before cropping.
                            bitmapCanvas.drawPath(path, strokePaint);
                            path.setFillType(Path.FillType.WINDING);

                            // Clamped with getWidth()/getHeight(); the crop stays inside the
                            // scratch bitmap only while setCanvasSize matched the view size.
                            path.computeBounds(boundingRect, true);
                            // Clamp the bounds to the view
                            if(boundingRect.left < 0){
                                boundingRect.left = 0;
                            }
                            if(boundingRect.top < 0){
                                boundingRect.top = 0;
                            }
                            if(boundingRect.right > getWidth()){
                                boundingRect.right = getWidth();
                            }
                            if(boundingRect.bottom > getHeight()){
                                boundingRect.bottom = getHeight();
                            }
                            // Truncated to whole pixels. Example: left 10.7, right 50.2 gives w
                            // 39.
                            int w = (int) (boundingRect.right - boundingRect.left);
                            int h = (int) (boundingRect.bottom - boundingRect.top);

                            // A shape with no width or height gets no thumbnail, leaving minBitmap
                            // null.
                            if(w > 0 && h > 0) {
                                if (boundingRect.left + w > getWidth()) {
                                    w = (int) (getWidth() - boundingRect.left);
                                }
                                if (boundingRect.top + h > getHeight()) {
                                    h = (int) (getHeight() - boundingRect.top);
                                }
                                minBitmap = Bitmap.createBitmap(bitmap, (int) boundingRect.left, (int) boundingRect.top, Math.abs(w), Math.abs(h));
                                // Scaled to a 32×32 square without keeping the crop's aspect
                                // ratio.
                                minBitmap = Bitmap.createScaledBitmap(minBitmap, iconSize, iconSize, true);
                            }
                            path.reset();
                            // A fresh path, because ACTION_DOWN only calls moveTo on whatever path
                            // exists.
                            path = new Path();
                        }
                        break;
                    case DELETE:

                        break;
                }
                currentY = startY = currentX = startX = anchorY = anchorX = -1;
                bitmap.recycle();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
    public void setProjection(Projection projection)
    {
        this.projection = projection;
    }

    /**
     * Negative indices are ignored; others wrap. Example: with 4 colours, 9 becomes 1.
     */
    public void setRegionColorIndex(int index)
    {
        if (index < 0){
            return;
        }
        colorIndex = index % fillColors.length;
    }

    /**
     * Picks by declaration position in RegionTool, so 2 selects RECTANGLE; an index outside the
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public void setRegionSelector(int resId){
        selector = RegionTool.values()[resId];
    }
    public void setRegionSelector(RegionTool tool){

        selector = tool;
    }

}
