/*
 * The ink layer is created with this view in the only constructor, which takes layout attributes.
 * Every draw paints the image first and then the layer, so annotations appear on top of it.
 * Clearing and the annotation check are passed straight to the layer.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import annotation.drawing.InkLayer;

/**
 * ImageView that draws its annotation drawing groups over the image.
 */
public class DocumentImageView extends ImageView {

    /** Reference to the drawing helper. */
    private InkLayer drawingGroupHelper;

    @Override
    public void onDraw(Canvas clipSurface) {
        // Drawing the image first keeps the ink strokes above it.
        super.onDraw(clipSurface);

        drawingGroupHelper.drawAll(clipSurface);
    }

    public void resetDrawing() {
        drawingGroupHelper.clear();
    }

    public boolean hasDrawingGroups() {
        return drawingGroupHelper.hasAnnotations();
    }

    public DocumentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        drawingGroupHelper = new InkLayer(this);
    }

    public InkLayer getDrawingGroupHelper() {
        return drawingGroupHelper;
    }
}
