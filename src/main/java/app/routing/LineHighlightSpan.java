/*
 * Paints a filled rectangle behind each line of text the span covers, grown outward on each side
 * by its padding.
 */
package app.routing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;

public class LineHighlightSpan implements LineBackgroundSpan {
    private int backgroundColor;
	private int topPadding;
    private int bottomPadding;
    private int leftPadding;
    
    private int rightPadding;
    private Rect bounds;
    
    /**
     * The argument order is colour, then top, bottom, left and right padding.
     */
    public LineHighlightSpan(int bgc, int tp, int bp, int lp, int rp)
    {
    	backgroundColor = bgc;
        topPadding = tp;
        bottomPadding = bp;
        leftPadding = lp;
        rightPadding = rp;
        bounds = new Rect();
    }
    
	public int getBottomPadding() {
		return bottomPadding;
	}
		
	public int getLeftPadding() {
		return leftPadding;
	}
	
	public int getRightPadding() {
		return rightPadding;
	}

	public int getTopPadding() {
		return topPadding;
	}

	@Override
	public void drawBackground(Canvas c, Paint p, int left, int right,
			int top, int baseline, int bottom, CharSequence text, int start,
			int end, int lnum) {
		// The paint is shared with the text drawing, so its colour is saved and restored around
		// the fill; the bounds rect is reused for every line.
		int savedColor = p.getColor();
		bounds.set(left - leftPadding, top - topPadding, right + rightPadding, bottom + bottomPadding);
		p.setColor(backgroundColor);
		c.drawRect(bounds, p);
		p.setColor(savedColor);
	}

}
