/*
 * An ImageView that, when drawOverlay is set, draws a shared placeholder bitmap inset from its
 * top-left corner over the image. It measures to the controller's scaled size whenever the layout
 * params already equal that size, and otherwise measures as a plain ImageView.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.ui.controller.ImageController;

public class SizedImageView extends ImageView implements Highlightable {
    public ImageController controller;

    public boolean drawOverlay = false;
    /**
     * Read once from a dimension resource and used as both the x and y offset of the overlay
     * bitmap.
     */
    private float overlayInset;

    public SizedImageView(Context context) {
        super(context);

        Resources res = context.getResources();
        this.overlayInset = res.getDimension(R.dimen.overlayInset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.drawOverlay) {
            Bitmap bitmap = PlaceholderBitmap.getPlaceholder();
            canvas.drawBitmap(bitmap, this.overlayInset, this.overlayInset, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // The measure specs are bypassed only when both layout dimensions exactly equal the
        // controller's scaled values.
        if (this.controller != null
                && (lp.width == this.controller.getScaledX() && lp.height == this.controller.getScaledY())) {
            this.setMeasuredDimension(this.controller.getScaledX(), this.controller.getScaledY());
        }
        else {
            // Without a controller, or with different params, normal ImageView measurement
            // applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void clearHighlight() {
        // no highlight state to clear
    }
}
