/*
 * Draws a circle drawable with an optional number badge. The view is measured one radius wider
 * than the drawable's intrinsic width, and the drawable fills the left part. When the view is
 * activated, a filled circle centred on the drawable's right edge shows the number in white.
 * setActiviteFlag and setNumber store state and invalidate, and onDraw repaints from that state.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

public class CircleNumberView extends ImageView {

    /**
     * Created on the first badge draw and reset before each use, so settings from the circle never
     * carry over to the text.
     */
    Paint paint;
    Context context;

    Drawable normalDrawable;
    Drawable activeDrawable;

    int radius;
    boolean activated;
    String number = "";

    int inactiveColor;
	int activeColor;

    public CircleNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    /**
     * Does nothing unless activated. The circle is centred at (intrinsic width, radius): with
     * radius 10 and a 40px drawable it spans x 30 to 50 and y 0 to 20, and its right half falls in
     * the extra width added by onMeasure.
     */
    private void drawNumber(Canvas canvas){
    	if(!activated){
    		return;
    	}
    	
    	if (paint==null) {
            paint = new Paint();
        }else {
            paint.reset();
        }
        
    	paint.setStyle(Paint.Style.FILL);
    	paint.setAntiAlias(true);
    	
    	int color = activeColor;
    	
        paint.setColor(color);

        float x = normalDrawable.getIntrinsicWidth();
        float y = radius;
        canvas.drawCircle(x,y,radius,paint);
        
        paint.reset();
        
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
     // adjust text size to fit circle
        fitTextSize(paint, radius, number);

     // measure the text with a TextView of the same text size
        TextView textView = new TextView(context);
        textView.setText(number);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
        int measureSpecforWidth = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int measureSpecforheight = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        textView.measure(measureSpecforWidth, measureSpecforheight);
        int textWidthSpec = textView.getMeasuredWidth();
        int textHeightSpec = textView.getMeasuredHeight();
        Rect bounds = new Rect();
        paint.getTextBounds(number, 0, number.length(), bounds);
        int measureWidth = bounds.width();
        int measureHeight = bounds.height();
        // Horizontal centring uses the width measured by the TextView, while the baseline sits
        // half the glyph height below the circle's centre, which puts the middle of the glyphs
        // near the centre.
        canvas.drawText(number, (normalDrawable.getIntrinsicWidth() )
                - textWidthSpec / 2, radius + measureHeight / 2,
                paint);

    }
    
    private void initResources(Context context){
    	inactiveColor = 0xFFBDBDBD;
    	activeColor = 0xFF2BACFE;
    	this.context = context;

        // The radius dimension is truncated to whole pixels and used both for the badge and for
        // the extra measured width.
        radius = (int) context.getResources().getDimension(R.dimen.circleNumberRadius);
        normalDrawable = getResources().getDrawable(R.drawable.circleNormal);
        activeDrawable = getResources().getDrawable(R.drawable.circleActive);
    }

    /**
     * Measures the text at 48px and scales linearly so that its larger extent comes out at
     * maxRadius. With radius 20 and bounds of 24 by 34 at 48px, the size is min(960/24, 960/34),
     * about 28.2px, which makes the glyphs about 20px tall.
     */
    private void fitTextSize(Paint paint,float maxRadius,String text){
    	
    	// start from a 48px text size
    	float textSize = 48;
    	paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        textSize = 48*maxRadius;
        float newTextSize = Math.min(textSize/bounds.width(), textSize/bounds.height());
        paint.setTextSize(newTextSize);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The width leaves out the radius added in onMeasure, so the drawable keeps its intrinsic
        // width and the badge has room on the right.
        int dx=getWidth()-radius;
        int dy=getHeight();

        Drawable drawable = activated ? activeDrawable: normalDrawable;
        drawable.setBounds(0, 0,dx,dy);
        drawable.draw(canvas);

        // The badge is drawn before super.onDraw, so any image set on the ImageView is painted
        // over it.
        drawNumber(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size the superclass measured and ignores the parent's specs; the size
        // always comes from the drawable's intrinsic size plus one radius of width.
        setMeasuredDimension(normalDrawable.getIntrinsicWidth() + radius,normalDrawable.getIntrinsicHeight());
    }

    public void setActiviteFlag(boolean flag){
        this.activated = flag;
        invalidate();
    }

    public void setNumber(String number){
        this.number = number;
        invalidate();
    }

}
