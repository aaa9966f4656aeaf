/*
 * Wraps another `Drawable` and forwards drawing, sizing, state, tint and bounds to it. The wrapper
 * registers itself as the child's callback, so the child's invalidation and scheduling requests
 * are re-issued as the wrapper's own. `DrawableCompat` is used for tint, hotspot, mirroring and
 * state jumps that older platform levels handle differently.
 */
package ui.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
     private Drawable drawable;

    public DrawableWrapper(Drawable drawable) {
        this.setDrawable(drawable);
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    /**
     * Detaches the previous child's callback first, so it no longer invalidates this wrapper. Null
     * is accepted here, but most forwarding methods dereference the child unchecked and need a
     * non-null drawable.
     */
    public void setDrawable(Drawable drawable) {
        if(this.drawable != null) {
            this.drawable.setCallback(null);
        }

        this.drawable = drawable;
        if(drawable != null) {
            drawable.setCallback(this);
        }

    }

    /**
     * No transformation is applied; the child draws within the bounds pushed to it by
     * `onBoundsChange`.
     */
    public void draw(Canvas canvas) {
        this.drawable.draw(canvas);
    }

    public int getChangingConfigurations() {
        return this.drawable.getChangingConfigurations();
    }

    public Drawable getCurrent() {
        return this.drawable.getCurrent();
    }

    public int getIntrinsicHeight() {
        return this.drawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.drawable.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.drawable.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.drawable.getMinimumWidth();
    }

    public int getOpacity() {
        return this.drawable.getOpacity();
    }

    public boolean getPadding(Rect padding) {
        return this.drawable.getPadding(padding);
    }

    public int[] getState() {
        return this.drawable.getState();
    }

    public Region getTransparentRegion() {
        return this.drawable.getTransparentRegion();
    }

    /**
     * Fires because `setDrawable` registered this wrapper as the child's callback. Any child
     * redraw request becomes a redraw of the wrapper, whatever `who` is.
     */
    public void invalidateDrawable(Drawable who) {
        this.invalidateSelf();
    }

    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(this.drawable);
    }

    public boolean isStateful() {
        return this.drawable.isStateful();
    }

    public void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(this.drawable);
    }

    /**
     * Every `setBounds` on the wrapper gives the child the same rectangle, keeping their areas
     * identical.
     */
    protected void onBoundsChange(Rect bounds) {
        this.drawable.setBounds(bounds);
    }

    /**
     * Returns the child's answer, so a level change counts only if the child reacts to it.
     */
    protected boolean onLevelChange(int level) {
        return this.drawable.setLevel(level);
    }

    /**
     * Forwards the child's animation frames through the wrapper's own callback, ignoring `who`.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        this.scheduleSelf(what, when);
    }

    public void setAlpha(int alpha) {
        this.drawable.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.drawable, mirrored);
    }

    public void setChangingConfigurations(int configs) {
        this.drawable.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter filter) {
        this.drawable.setColorFilter(filter);
    }

    public void setDither(boolean dither) {
        this.drawable.setDither(dither);
    }

    public void setFilterBitmap(boolean filter) {
        this.drawable.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.drawable, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.drawable, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet) {
        return this.drawable.setState(stateSet);
    }

    public void setTint(int tintColor) {
        DrawableCompat.setTint(this.drawable, tintColor);
    }

    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(this.drawable, tint);
    }

    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(this.drawable, tintMode);
    }

    /**
     * Returns true if either visibility changed. Because `||` short-circuits, the child's
     * `setVisible` runs only when `super` reports no change.
     */
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || this.drawable.setVisible(visible, restart);
    }

    /**
     * Mirrors `scheduleDrawable`, cancelling `what` through the wrapper's own callback.
     */
    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }
}
