/*
 * Drives one report button. It builds an overlay view holding a title text and an image panel, and
 * lays them out in one of six arrangements chosen by the element's drill position. It fetches up
 * to two images, one from the name URL for the idle state and one from the hyperlink URL for the
 * pressed or selected state. Each image comes from a local drawable or arrives later through
 * ContentCache callbacks. Every image arrival, failure or layout pass rebuilds a StateListDrawable
 * on a background task and posts it to the UI thread. createView must run first, because it sets
 * the activity and overlay view that most other methods dereference.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.Highlightable;
import app.core.ElementInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.FileUtils;
import app.data.StyleUtils;
import app.logging.AppLog;
import app.report.ReportElement;
import app.routing.UrlHandler;
import executor.BackgroundExecutor;
import tasks.StateTask;

/**
 * Listens for image results from the resource loader and for clicks on the overlay view.
 */
public class ButtonWidgetController extends ElementController
    implements com.ralrerix.android.infrastructure.CachedResourceLoader.ResourceListener, View.OnClickListener { 
    /**
     * Set in createView and null before it; used for resources, UI-thread posting and the local
     * broadcast manager.
     */
    private Activity activity;
    /**
     * Created in createView; holds the title view and the image content panel that every layout
     * and image method touches.
     */
    private com.ralrerix.android.ui.view.ContentOverlayView overlayView;
    /**
     * Idle-state image, filled for URLs that getButtonState maps to 1 (the name URL).
     */
    private android.graphics.Bitmap yBitmap;
    /**
     * Pressed or selected image, filled for URLs that map to state 2 (the hyperlink URL).
     */
    private android.graphics.Bitmap zBitmap;
    
    /**
     * True when the bitmap came from FileUtils.loadDrawable; detachIfPending recycles only bitmaps
     * whose flag is false, meaning those decoded in onSuccess.
     */
    private boolean yBitmapCached = false;
    private boolean zBitmapCached = false;
    /**
     * True for drill position 6; makes the image use FIT_XY and take its target size from the
     * content panel's layout params.
     */
    private boolean fullSize = false;
    /**
     * Latest background job building the state drawable; each updateStateDrawable call cancels it
     * and replaces it.
     */
    private StateTask stateTask;
    
    /**
     * Registered on click when an info window is shown; it unregisters itself once the dismissal
     * broadcast arrives.
     */
    private DismissReceiver dismissReceiver;
    /**
     * Fade-in runnable last posted on the content panel, kept so a later idle image can remove it
     * before posting a new one.
     */
    private Runnable pendingAnimation;
   
    
    ButtonWidgetController(com.ralrerix.android.ui.controller.Commander commander, ReportNode node, ViewController parent) { 
        super(commander, node, parent); 
        dismissReceiver = new DismissReceiver();  
        
        // Computed here as well as in configureViews, because createView passes fullSize to
        // createButtonDrawable before configureViews runs.
        fullSize = ((ReportElement) model.getStyle()).getDrillPosition() == 6;
    } 
    
    /**
     * Returns a centered, scaled BitmapDrawable when a bitmap exists. With no bitmap and fill set
     * it returns a transparent ColorDrawable, so the state still has a drawable; otherwise it
     * returns null.
     */
    private Drawable createDrawable(android.graphics.Bitmap bmp, boolean fill) {
        android.graphics.drawable.Drawable d = null;
        if (bmp != null) {
            bmp = scaleBitmap(bmp);
            // scaleBitmap yields null when the target size is not positive, the bitmap is recycled
            // or scaling throws.
            if (bmp == null) {
                return null;
            }
            
            d = new android.graphics.drawable.BitmapDrawable(activity.getResources(), bmp);
            ((android.graphics.drawable.BitmapDrawable) d).setGravity(android.view.Gravity.CENTER);
        } else if (fill) {
            d = new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT);
        }
        return d;
    }
    
    /**
     * The hyperlink image is requested only when its URL differs from the name URL. When the two
     * match, getButtonState maps that URL to 1, so only yBitmap is ever filled.
     */
    private void loadImages() {
        ReportElement r = (ReportElement) model.getStyle();
        loadImage(r.getNameUrl());
        if (!r.getNameUrl().equals(r.getHyperlinkUrl())) {
            loadImage(r.getHyperlinkUrl());
        }
    }
    
    /**
     * Uses the locally available drawable for the url, otherwise requests the image asynchronously.
     */
    private void loadImage(final String url) {
        // A null or empty URL sends no request, so that state's bitmap stays null.
        if (TextUtils.isEmpty(url))
            return;

        // On a local hit the bitmap is applied with cached set to true; the cast expects a
        // BitmapDrawable.
        final Drawable d = FileUtils.loadDrawable(url);
        if (d != null) {
            applyImage(url, ((android.graphics.drawable.BitmapDrawable)d).getBitmap(), true);
        } else {
            // On a miss the cache loads the resource asynchronously and calls onSuccess or
            // onFailed, whose resource key is this URL.
            com.ralrerix.android.infrastructure.ImageResource r =
                    new com.ralrerix.android.infrastructure.ImageResource(url, null);
            com.ralrerix.android.infrastructure.ContentCache.getInstance().load(r, this);
        }
    }

    /**
     * Returns 1 for the name URL, 2 for the hyperlink URL and 0 for anything else. The name URL is
     * checked first, so a URL equal to both gives 1.
     */
    private int getButtonState(String url) {
        ReportElement r = (ReportElement)model.getStyle();
        int state = 0;
        if (url.equals(r.getNameUrl())) {
            state = 1;
        } else if (url.equals(r.getHyperlinkUrl())) {
            state = 2;
        }

        return state;
    }

    /**
     * All four values are unscaled units converted by toPixels; with a scale ratio of 2, x = 3
     * becomes a left margin of 6 px.
     */
    private android.widget.RelativeLayout.LayoutParams createChildLayoutParams(float x, float y, float w, float h) {
        android.widget.RelativeLayout.LayoutParams p
            = new android.widget.RelativeLayout.LayoutParams(toPixels(w), toPixels(h));
        p.topMargin = toPixels(y);
        p.leftMargin = toPixels(x);
        return p;
    }
    
    /**
     * Starts from the scaled element size. Only in fullSize mode, and only when the panel's layout
     * params have a positive width and height, does it switch to those params: 200x100 params give
     * (200, 100).
     */
    private android.graphics.Point getContentSize() {
        android.graphics.Point s = new android.graphics.Point(getScaledX(), getScaledY());

        ViewGroup.LayoutParams params = overlayView.contentPanel.getLayoutParams();
        if (params == null) {
            return s;
        }

        int w = params.width;
        int h = params.height;
        if (this.fullSize && (w <= 0 || h <= 0)) {
            return s;
        }
        
        if (fullSize) {
            s.set(w, h);
        }
        return s;
    }

    /**
     * Non-negative units are multiplied by the scale ratio and rounded, while negative values are
     * only rounded. With ratio 1.5, 10 gives 15 and -1 stays -1.
     */
    private int toPixels(float units) {
        int res = Math.round(units >= 0 ? units * container.getScaleRatio() : units);
        return res;
    }
    
    /**
     * Rounded getY() less the overlay's vertical padding; it can go negative, which the layout
     * code guards with clampPositive.
     */
    private int getAvailableHeight() {
        return Math.round(getY()) - overlayView.getPaddingTop() - overlayView.getPaddingBottom();
    }
    
    private int getAvailableWidth() {
        return Math.round(getX()) - overlayView.getPaddingLeft() - overlayView.getPaddingRight();
    }
    
    /**
     * Pressed and selected share the opaque highlight color, and all other states use the "color"
     * property or black. ColorStateList takes the first matching state set, so the empty set must
     * stay last as the fallback.
     */
    private android.content.res.ColorStateList createTextColors() {
        ReportElement e = (ReportElement) model.getStyle();
        int selected = StyleUtils.toOpaqueColor(e.getFrontHighlightCount());

        ElementInfo p = getProperties();
        int normal = p.isAttrSet("color")
            ? StyleUtils.getColorProperty(container.getContext(), p, "color") : android.graphics.Color.BLACK;
        
        android.content.res.ColorStateList csl = new android.content.res.ColorStateList(
            new int[][] {
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{}
            },
            new int[] { selected, selected, normal });
        
        return csl;
    }
    
    /**
     * Toggles the underline flag off only when it is set, so this never adds an underline.
     */
    private void clearUnderline() {
        TextView v = overlayView == null ? null : overlayView.titleView;
        if ((v != null) && (v.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0) {
            v.setPaintFlags(v.getPaintFlags() ^ android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }       
    }
    
    /**
     * Always false on non-large screens. With a link URL it checks that URL's type. Otherwise it
     * needs a source title, or a default link of info-window type while the selected index is 0.
     */
    private boolean shouldShowInfoWindow() {
        boolean showInfoWindow = MstrApplication.getInstance().isLargeScreen();
        if (showInfoWindow) {
            if (getLinkUrl() != null) {
                UrlHandler urlHandler = new UrlHandler(getLinkUrl());
                showInfoWindow = urlHandler.getType() == UrlHandler.UrlType.URLTypeInfoWindow;
            } else {
                showInfoWindow = (getSourceTitle() != null) || ((getDefaultLink() != null) && (getSelectedIndex() == 0) 
                    && new UrlHandler(getDefaultLink()).getType() == UrlHandler.UrlType.URLTypeInfoWindow);
            }
        }    
        return showInfoWindow;
    }
    
    @Override
    public Highlightable getDisplayView() {
        // When the container is ready, createView wraps the overlay in elementView, so elementView
        // is what gets displayed.
        return isContainerReady() ? elementView : overlayView;
    }

    /**
     * All work runs on the UI thread because cache callbacks may arrive elsewhere. State 1 also
     * hides the panel and restarts its fade-in, and state 0 discards the bitmap.
     */
    private void applyImage(final String url, final android.graphics.Bitmap bmp, final boolean cached) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getButtonState(url)) {
                    case 1: {
                        if (overlayView != null) {
                            // Clears the transparent-fill flag that onFailed may have set for the
                            // idle state.
                            overlayView.contentPanel.showWhenIdle = false;
                            overlayView.contentPanel.setVisibility(View.INVISIBLE);
                            overlayView.contentPanel.clearAnimation();
                            // Removes the previous fade runnable, so a second idle image does not
                            // queue a second fade.
                            overlayView.contentPanel.removeCallbacks(pendingAnimation);

                            if (fullSize) {
                                overlayView.contentPanel.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                overlayView.contentPanel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }

                            pendingAnimation = new Runnable() {
                                @Override
                                public void run() {
                                    // Fades alpha from 0 to 1 over 300 ms; visibility is set at
                                    // start because the panel was made INVISIBLE above.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(overlayView.contentPanel, "alpha", 0, 1);
                                    animator.setDuration(300);
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            overlayView.contentPanel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Ending and cancelling both restore full alpha and
                                            // visibility, so the panel is never left hidden or
                                            // translucent.
                                            overlayView.contentPanel.clearAnimation();
                                            overlayView.contentPanel.setAlpha(1);
                                            overlayView.contentPanel.setVisibility(View.VISIBLE);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            overlayView.contentPanel.clearAnimation();
                                            overlayView.contentPanel.setAlpha(1);
                                            overlayView.contentPanel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                    animator.start();
                                }
                            };

                            // Queues the fade through the panel's message queue instead of
                            // starting it inside this runnable.
                            overlayView.contentPanel.post(pendingAnimation);
                        }

                        // The bitmap is stored and the drawable rebuilt even when overlayView is
                        // null.
                        yBitmap = bmp;
                        yBitmapCached = cached;
                        updateStateDrawable();
                        break;
                    }
                    case 2: {
                        zBitmap = bmp;
                        zBitmapCached = cached;
                        updateStateDrawable();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns the input unchanged when it already matches the content size, or in fullSize mode
     * while layout params are unset. Otherwise fullSize targets the content size. Non-fullSize
     * converts the bitmap size with dpToPxScaledRounded and fits it inside the content when it
     * overflows. For content 100x50 and a 200x200 bitmap that overflows: sx 0.5, sy 0.25, ratio
     * 0.25, result 50x50.
     */
    private android.graphics.Bitmap scaleBitmap(android.graphics.Bitmap bitmap) {
        android.graphics.Point size = getContentSize();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        if (size.x == width && size.y == height) {
            return bitmap;
        }

        ViewGroup.LayoutParams params = overlayView.contentPanel.getLayoutParams();
        if (fullSize && params != null && (params.width <= 0 || params.height <= 0)) {
            return bitmap;
        }

        float scaleRatio = 1;
        int w = size.x;
        int h = size.y;
                
        if (!fullSize) {
            w = StyleUtils.dpToPxScaledRounded(width, getContainer());
            h = StyleUtils.dpToPxScaledRounded(height, getContainer());
            if (w > size.x || h > size.y) {
                // The fit ratio comes from the raw bitmap dimensions, not from the converted w and
                // h.
                float sxRatio = size.x / (float)width;
                float syRatio = size.y / (float)height;
                scaleRatio = Math.min(sxRatio, syRatio); 
                w = Math.round(scaleRatio * (float)width);
                h = Math.round(scaleRatio * (float)height);
            }
        }
        
        // Stays null when the target size is not positive, the bitmap is already recycled, or
        // createScaledBitmap throws (the exception is logged and dropped).
        android.graphics.Bitmap result = null;
        if (w > 0 && h > 0 && !bitmap.isRecycled()) {
            try {
                result = android.graphics.Bitmap.createScaledBitmap(bitmap, w, h, true);
            } catch (Exception e) {
                AppLog.ignore(e);
            }
        }

        return result;
    }
    
    /**
     * Synchronized because it is called from the UI thread (applyImage, applyLayout) and from
     * cache callbacks (onFailed). Cancelling the previous task lets only the newest one install
     * its drawable. Building happens off the UI thread because createDrawable scales bitmaps.
     */
    private synchronized void updateStateDrawable() {
        if (stateTask != null) {
            stateTask.cancel(); 
        }
        stateTask = new StateTask() {
            @Override
            public void run() {
                android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
                // The negated attributes make the idle entry match only when the view is neither
                // pressed nor selected.
                states.addState(
                    new int[] { 
                        -android.R.attr.state_pressed, 
                        -android.R.attr.state_selected 
                    },
                    createDrawable(yBitmap, overlayView.contentPanel.showWhenIdle));
                
                // One drawable z serves both the pressed and the selected entries.
                Drawable z = createDrawable(zBitmap, overlayView.contentPanel.showWhenActive);
                states.addState(new int[] { android.R.attr.state_pressed }, z);
                states.addState(new int[] { android.R.attr.state_selected }, z);
                
                // A task cancelled before this check skips posting its drawable to the UI thread.
                if (!isCancelled()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayView.contentPanel.setImageDrawable(states);
                        }
                    });
                }
            }
        };
        BackgroundExecutor.execute(stateTask);
    }

    /**
     * Adds children to the overlay according to drill position, with the title text taken from the
     * ValueNode value. Positions 3 to 5 differ here only in title gravity, and their placement
     * comes from applyLayout. Values outside 1 to 6 add no child.
     */
    private void configureViews() {
        ReportElement e = (ReportElement) model.getStyle();
        ValueNode v = (ValueNode) model;
        ElementInfo p = getProperties();

        switch (e.getDrillPosition())
        {
            case 1: // Text Only
                overlayView.titleView.setText(v.getValue());
                StyleUtils.applyFont(container, p, overlayView.titleView, 0);
                overlayView.titleView.setGravity(android.view.Gravity.CENTER);
                overlayView.addView(overlayView.titleView);
                break;

            case 2: // Image Only
                loadImages();
                overlayView.addView(overlayView.contentPanel);
                break;

            case 3: // Left Image, Right Text
                overlayView.titleView.setText(v.getValue());
                StyleUtils.applyFont(container, p, overlayView.titleView, 0);
                overlayView.titleView.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
                loadImages();
                overlayView.addView(overlayView.titleView);
                overlayView.addView(overlayView.contentPanel);
                break;

            case 4: // Left Text, Right Image
                overlayView.titleView.setText(v.getValue());
                StyleUtils.applyFont(container, p, overlayView.titleView, 0);
                overlayView.titleView.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
                loadImages();
                overlayView.addView(overlayView.titleView);
                overlayView.addView(overlayView.contentPanel);
                break;

            case 5: // Top Image, Bottom Text
                overlayView.titleView.setText(v.getValue());
                StyleUtils.applyFont(container, p, overlayView.titleView, 0);
                overlayView.titleView.setGravity(android.view.Gravity.CENTER);
                loadImages();
                overlayView.addView(overlayView.titleView);
                overlayView.addView(overlayView.contentPanel);
                break;

            case 6: // Image Only Fill Box
                loadImages();
                overlayView.addView(overlayView.contentPanel);
                // Re-affirms fullSize for position 6, matching what the constructor derived.
                fullSize = true;
                break;
        }
        
        clearUnderline();
    }
    
    /**
     * Maps zero, negatives and NaN to 0, since the comparison is false for NaN.
     */
    private float clampPositive(float f) {
        return f > 0 ? f : 0;
    }

    /**
     * Decodes at the current content size, and a failed decode is treated as a load failure. The
     * bitmap is applied with cached set to false, so detachIfPending will recycle it.
     */
    @Override
    public void onSuccess(
        com.ralrerix.android.infrastructure.ResourceInfo r,
        byte[] data) {

        android.graphics.Point size = getContentSize();
        android.graphics.Bitmap bmp;
       
        bmp = com.ralrerix.android.infrastructure.ScaledBitmapCache.decodeToSize(data, size.x, size.y);

        if (bmp == null) {
            onFailed(r, null);
            return;
        }
                
        applyImage(r.getKey(), bmp, false);
    }

    /**
     * Sets the transparent-fill flag for the failed state, so the StateListDrawable gets a
     * transparent drawable instead of null there. State 0 only triggers a rebuild.
     */
    @Override
    public void onFailed(com.ralrerix.android.infrastructure.ResourceInfo r, String msg) {
        switch (getButtonState(r.getKey())) {
            case 1: // yBitmap
                overlayView.contentPanel.showWhenIdle = true;
                break;
            case 2: // zBitmap
                overlayView.contentPanel.showWhenActive = true;
                break;
        }
        updateStateDrawable();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws the panel on the UI thread after the flag change.
                overlayView.contentPanel.invalidate();
            }
        });
    }

    @Override
    public void refreshLayout() {
        // Base layout runs first, then the button's own child layout.
        super.refreshLayout();
        applyLayout();
    }
    
    /**
     * Padding is applied before layout, because the available width and height subtract it.
     * applyLayout runs before configureViews, so each child already has layout params when added.
     * Text colors are set after the title is configured, and the popup menu is created last.
     */
    @Override
    public Highlightable createView() {
        activity = viewer.getActivity();
        ElementInfo p = getProperties();

        overlayView = new com.ralrerix.android.ui.view.ContentOverlayView(activity);
        android.graphics.drawable.Drawable d
            = StyleUtils.createButtonDrawable(p, activity, (ReportElement) model.getStyle(), fullSize);
        StyleUtils.applyPadding(activity, overlayView, p, d);
        overlayView.setBackground(d);
        overlayView.setOnClickListener(this);

        Highlightable result = overlayView;
        
        // When the container is ready, the overlay becomes a highlight of a new element view, and
        // that view is returned.
        if (isContainerReady()) {
            elementView = createElementView();
            elementView.addHighlight(overlayView);
            result = elementView;
        }
        applyLayout();
        configureViews();
        overlayView.titleView.setTextColor(createTextColors());
        createPopupMenu();
        
        return result;
    }
    
    /**
     * Recycles only bitmaps decoded here that are not yet recycled, and nulls both fields in every
     * case.
     */
    @Override
    public void detachIfPending() {
        if (yBitmap != null) {
            if (!yBitmap.isRecycled() && !yBitmapCached) {
                yBitmap.recycle();
            }
            yBitmap = null;
        }
        if (zBitmap!= null) {
            if (!zBitmap.isRecycled() && !zBitmapCached) {
                zBitmap.recycle();
            }
            zBitmap = null;
        }
    }

    @Override
    public void applyLayout() {
        // Does nothing until createView has built the overlay.
        if (overlayView == null) {
            return;
        }
        
        boolean hasElementView = isContainerReady() && elementView != null;
        
        android.widget.FrameLayout.MarginLayoutParams frameParams =
                (android.widget.FrameLayout.MarginLayoutParams) createLayoutParams();
        frameParams.width = getScaledX();
        frameParams.height = getScaledY();
        // Without an element view, the overlay is offset by the scaled height and width as
        // margins; inside an element view both margins are 0.
        frameParams.topMargin = hasElementView ? 0 : getScaledHeight();
        frameParams.leftMargin = !hasElementView ? getScaledWidth() : 0;
        overlayView.setLayoutParams(frameParams);

        android.widget.RelativeLayout.LayoutParams params;
        ReportElement e = (ReportElement) model.getStyle();
        
        switch (e.getDrillPosition()) {
            // Both single-child modes inset by 3 units per side: an available width of 100 gives a
            // width of 94 at x = 3.
            case 1: // Text Only
                params = createChildLayoutParams(3, 3,
                    clampPositive(getAvailableWidth() - 6),
                    clampPositive(getAvailableHeight() - 6));
                overlayView.titleView.setLayoutParams(params);
                break;
            case 2: // Image Only
                params = createChildLayoutParams(3, 3,
                    clampPositive(getAvailableWidth() - 6),
                    clampPositive(getAvailableHeight() - 6));
                overlayView.contentPanel.setLayoutParams(params);
                break;

            // Icon side is min(available height, width) - 6, and the text takes the width left
            // after 16 units of gaps. Width 200, height 50 gives icon 44, text width 140 and text
            // x 57, with the icon y at (50-44)/2 = 3.
            case 3: { // Left Image, Right Text
                // Image size
                float iconSize = clampPositive((getAvailableHeight() - 6 < getAvailableWidth() - 6 ? getAvailableHeight() : getAvailableWidth()) - 6);

                // Text size
                float textWidth = clampPositive(getAvailableWidth() - (2 + 7 + 7 + 0) - iconSize);
                float textHeight = clampPositive(getAvailableHeight() - 6);
                float textX = iconSize + 13;

                // On collapse, image will scale down to fit
                if (textWidth < 5) {
                    iconSize = clampPositive(getAvailableWidth() - 21);
                    textX = iconSize + 13;
                    textWidth = 5;
                }

                float scaledIconSize = iconSize;
                params = createChildLayoutParams(3, (getAvailableHeight() - scaledIconSize) / 2, scaledIconSize, scaledIconSize);
                overlayView.contentPanel.setLayoutParams(params);

                params = createChildLayoutParams(textX, 3, textWidth, textHeight);
                overlayView.titleView.setLayoutParams(params);
                break;
            }

            // Same sizing as case 3, but the icon sits at the right edge: width 200 and icon 44
            // put it at x 153.
            case 4: { // Left Text, Right Image
                // Image size
                float iconSize = clampPositive((getAvailableHeight() - 6 < getAvailableWidth() - 6 ? getAvailableHeight() : getAvailableWidth()) - 6);

                // Text size
                float textWidth = clampPositive(getAvailableWidth() - (2 + 7 + 7 + 0) - iconSize);
                float textHeight = clampPositive(getAvailableHeight() - 6);

                // On collapse, image will scale down to fit
                if (textWidth < 5) {
                    iconSize = clampPositive(getAvailableWidth() - 21);
                    textWidth = 5;
                }

                float scaledIconSize = iconSize;
                params = createChildLayoutParams(getAvailableWidth() - 3 - iconSize, (getAvailableHeight() - scaledIconSize) / 2, scaledIconSize, scaledIconSize);
                overlayView.contentPanel.setLayoutParams(params);

                params = createChildLayoutParams(3, 3, textWidth, textHeight);
                overlayView.titleView.setLayoutParams(params);
                break;
            }

            // Icon takes 60% of the height, and the text sits 4 units below it. Height 100 gives
            // icon 60, text height 30 and text y 67.
            case 5: { // Top Image, Bottom Text
                float iconSize = clampPositive(getAvailableWidth() - 6);
                float iconHeight = 0.6f * getAvailableHeight();

                float textWidth = clampPositive(getAvailableWidth() - 6);
                float textHeight = clampPositive(getAvailableHeight() - 6 - 4 - iconHeight);
                float textY = iconHeight + 4 + 3;

                // On collapse, the text keeps a minimal height and the image takes the rest
                if (textHeight < 5) {
                    iconHeight = clampPositive(getAvailableHeight() - 6 - 4 - 5);
                    textY = iconHeight + 4 + 3;
                    textHeight = 5;
                }

                float scaledIconHeight = iconHeight;
                params = createChildLayoutParams(3, 3, iconSize, scaledIconHeight);
                overlayView.contentPanel.setLayoutParams(params);

                params = createChildLayoutParams(3, textY, textWidth, textHeight);
                overlayView.titleView.setLayoutParams(params);
                break;
            }    

            // These params span the whole available area, and getContentSize reads them in
            // fullSize mode.
            case 6: // Fill box
                params = createChildLayoutParams(0, 0, getAvailableWidth(), getAvailableHeight());
                overlayView.contentPanel.setLayoutParams(params);
                break;
        }
        
        // Rebuilding after layout lets the images be rescaled to the new content size.
        if (overlayView.contentPanel != null && container.isEnabled()) {
            updateStateDrawable();
        }
        super.applyLayout();
    }
    
    /**
     * With more than one popup item, the overlay is selected and the menu shown, and
     * onPopupDismissed clears the selection. Otherwise the click is forwarded as a touch with a
     * null event. An info window also keeps the overlay selected until the dismissal broadcast
     * arrives, and each such click registers the receiver again.
     */
    @Override
    public void onClick(View view) {
        if (popupItems != null && popupItems.getItemCount() > 1) {
            overlayView.setSelected(true);
            popupMenu.show();
        } else {
            super.onTouch(overlayView, null);
            if (shouldShowInfoWindow()) {
                overlayView.setSelected(true);
                IntentFilter filter = new IntentFilter("com.android.ui.controller.button.infowindowDismisal");
                LocalBroadcastManager.getInstance(activity).registerReceiver(dismissReceiver, filter);
            }
        }
    }
    
    @Override
    protected void onPopupDismissed() {
        overlayView.setSelected(false);
    }
    
    @Override
    public Highlightable getControlView() {
        return overlayView;
    }

    /**
     * Clears the selection and unregisters itself, so each registration handles a single
     * dismissal.
     */
    public class DismissReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            overlayView.setSelected(false);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(dismissReceiver);
        }

    }
    
}
