/*
 * Displays one image element whose model value names the image. applyLayout first looks the image
 * up through FileUtils and otherwise asks ContentCache once, with this controller as the listener.
 * A bitmap reaches the view through showBitmap, which posts to the UI thread, or it is held until
 * createView builds the SizedImageView. onSuccess decodes the bytes to the scaled size, and
 * onFailed turns on the view's overlay. createView can wrap the image in a CornerShapeLayout for a
 * drop shadow and in an element view, and when the element has a link it tints the image on press
 * and reports taps through handleTouch.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.FileUtils;
import app.data.StyleUtils;
import app.routing.BorderDrawable;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.CornerShapeLayout;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.SizedImageView;

public class ImageController extends ElementController implements CachedResourceLoader.ResourceListener {
    /**
     * Holds a bitmap only when it arrives before imageView exists, so createView can show it
     * later. recycleBitmap acts on this field alone.
     */
    private Bitmap bitmap;
    private SizedImageView imageView;
    private CornerShapeLayout containerView;
    /**
     * True when the bitmap came from FileUtils.loadDrawable rather than from a ContentCache
     * download, and recycleBitmap then leaves it alone.
     */
    private boolean cached = false;
    /**
     * Set once a ContentCache load has been issued, so later layouts do not issue another.
     * loadProperties clears it when the key changes.
     */
    private boolean loadRequested = false;
    /**
     * Taken from the model's hasFormat; when set, the lookup key gets a GUID prefix.
     */
    private boolean useGuid = false;
    /**
     * The request in flight. It is null again after onSuccess or onFailed runs, or after
     * detachIfPending hands it off.
     */
    private ImageResource pendingRequest = null;
    /**
     * True once a bitmap has been shown or loading has failed. While it is false and the element
     * is not hidden, applyLayout keeps trying to obtain the image.
     */
    private boolean hasBitmap = false;
    private String imageKey;
    
    /**
     * The model must be a ValueNode, because the cast throws ClassCastException otherwise. Its
     * value becomes the image key.
     */
    ImageController(Commander commander, ReportNode model,
                    ViewController parent) {
        super(commander, model, parent);
        ValueNode valueModel = (ValueNode) model;
        imageKey = valueModel.getValue();
        useGuid = valueModel.hasFormat();
    }

    @Override
    public void onShow() {
    }

    @Override
    void onHide() {
    }

    /**
     * Ends a confirmed tap: it removes the press tint and reports the touch with true, while a
     * long press reports false.
     */
    private void onPressEnded(MotionEvent event) {
        imageView.clearColorFilter();
        handleTouch(event, true);
    }

    /**
     * Multiplies the image by a fixed colour to mark the press. Every other press handler clears
     * this filter.
     */
    private void onPressStarted(MotionEvent event) {
    	imageView.setColorFilter(Color.rgb(0x6a, 0xaa, 0xea), PorterDuff.Mode.MULTIPLY);
    }

    private void onPressCancelled(MotionEvent event) {
    	imageView.clearColorFilter();
    }

    private void onPressReleased(MotionEvent event) {
        imageView.clearColorFilter();
        handleTouch(event, false);
    }

    /**
     * hasBitmap is set first, so applyLayout does not start another load. With no view yet, the
     * bitmap is only stored for createView. Otherwise the view is updated on the UI thread,
     * stretched with FIT_XY, and its failure overlay is turned off.
     */
    public void showBitmap(final Bitmap image, boolean cached) {
        hasBitmap = true;
        this.cached = cached;

        if (imageView != null) {
            viewer.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(image);

                    imageView.drawOverlay = false;
                }
            });
        } else {
            this.bitmap = image;
        }
    }

    @Override
    public Highlightable getDisplayView() {
        // Returns the outermost wrapper present: the element view when the container is ready,
        // else the drop-shadow layout, else the bare image.
        if (isContainerReady()) {
            return elementView;
        } else if (hasDropShadow()) {
            return containerView;
        } else {
            return imageView;
        }
    }

    @Override
    public void onSuccess(ResourceInfo resource, byte[] content) {
        pendingRequest = null;

        // Decoding to getScaledX by getScaledY keeps the bitmap at the displayed size. Undecodable
        // bytes yield null and go down the failure path.
        Bitmap bitmap = ScaledBitmapCache.decodeToSize(content, getScaledX(), getScaledY());

        if (bitmap == null) {
            onFailed(resource, null);
        } else {
            showBitmap(bitmap, false);
        }
    }

    @Override
    public void onFailed(ResourceInfo param, String cause) {
        pendingRequest = null;

        // hasBitmap is set even on failure, so applyLayout stops retrying until loadProperties
        // sees a new key. imageView is used directly here, so createView must have run first.
        hasBitmap = true;
        imageView.drawOverlay = true;

        viewer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.invalidate();
                imageView.setImageDrawable(null);
            }
        });
    }

    @Override
    public void refreshLayout() {
        // Runs applyLayout again after the parent refresh, so a changed key or size is loaded and
        // laid out.
        super.refreshLayout();

        applyLayout();
    }

    @Override
    public Highlightable createView() {
        DocumentViewerActivity activity = viewer.getActivity();

        imageView = new SizedImageView(activity);
        imageView.controller = this;

        // Shows any bitmap that showBitmap stored before this view existed.
        if (hasBitmap) {
            imageView.setImageBitmap(bitmap);
        }

        Highlightable view = imageView;

        // With a drop shadow, the image is nested in a CornerShapeLayout, and that layout rather
        // than the image is the view wrapped or returned below.
        if (hasDropShadow()) {
            containerView = new CornerShapeLayout(activity);
            view = containerView;

            containerView.addView(imageView);
        }

        if (isContainerReady()) {
            elementView = createElementView();
            elementView.setNeedScroll(false);
            elementView.addHighlight(view);
        }

        // applyLayout runs only after the views exist, because it returns early while imageView is
        // null.
        applyLayout();
        createPopupMenu();

        // Only linked images react to touch. The listener returns true, so the image consumes
        // every event, and ACTION_CANCEL clears the tint because none of the gesture callbacks
        // below handles a cancel.
        if (hasLink()) {
        	gestureDetector = new GestureDetector(activity, new ImageGestureListener());
        	imageView.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				gestureDetector.onTouchEvent(event);
    				
    				int action = event.getAction();
    				if (action == MotionEvent.ACTION_CANCEL) {
    					imageView.clearColorFilter();
    				}
    				
    				return true;	// we're handing any touch event
    			}
    		});
        }
        return elementView != null ? elementView : view;
    }

    @Override
    public void loadProperties() {
        super.loadProperties();

        String key = ((ValueNode) model).getValue();
        // A null-aware change check: both null counts as unchanged, while one null or unequal
        // strings counts as changed. For example, an old key "a" and a new null reset both flags,
        // so the next applyLayout fetches again.
        if (!(key == null && imageKey == null)) {
            if (key == null || imageKey == null || !key.equals(imageKey)) {
                imageKey = key;

                hasBitmap = false;
                loadRequested = false;
            }
        }
    }

    @Override
    public void detachIfPending() {
        super.detachIfPending();

        // Passes a pending request and this controller to ContentCache.attachListener, then
        // forgets the request here.
        if (pendingRequest != null) {
            ContentCache.getInstance().attachListener(pendingRequest, ImageController.this);
        }
        pendingRequest = null;
    }

    @Override
    public void applyLayout() {
        if (imageView == null) {
            return;
        }

        // Hidden images are not fetched. For example, key k with useGuid set is looked up as
        // GUIDk, first through FileUtils and only then through ContentCache.
        if (!hasBitmap && !hidden) {
            String key = useGuid ? "GUID" + imageKey : imageKey;
            Drawable d = FileUtils.loadDrawable(key);
            if (d != null) {
                // Expects FileUtils to return a BitmapDrawable. The bitmap is marked cached, so
                // recycleBitmap will not free it.
                showBitmap(((BitmapDrawable) d).getBitmap(), true);
                hasBitmap = true;

            } else if (!loadRequested) {

                // The request carries the session's project id and is stored so that
                // detachIfPending can hand it off.
                pendingRequest = new ImageResource(key, viewer.getDataService().getSession().getProjectId());
                ContentCache.getInstance().load(pendingRequest, ImageController.this);

                // Later layouts then wait for onSuccess or onFailed instead of loading again.
                loadRequested = true;
            }
        }

        boolean containerReady = hasElementView();
        DocumentViewerActivity activity = viewer.getActivity();
        ElementInfo properties = this.getProperties();
        // Only a BorderDrawable is installed, with its inner drawable cleared, as the background
        // of the element view when present and of the image otherwise. Padding goes to the same
        // view.
        Drawable bd = StyleUtils.create3DBorderDrawable(properties, activity);
        if (bd instanceof BorderDrawable) {
            ((BorderDrawable) bd).setInnerDrawable(null);
            if (containerReady) {
                elementView.setBackgroundDrawable(bd);
            } else {
                imageView.setBackgroundDrawable(bd);
            }
        }
        StyleUtils.applyPadding(activity, containerReady ? elementView : imageView, properties, bd);

        // Inside a ready container the image fills its parent with no margins. Otherwise, for
        // example, a scaled size of 200 by 100 with getScaledHeight 30 and getScaledWidth 10 gives
        // width 200, height 100, top margin 30 and left margin 10. With a drop shadow the image
        // sits in the CornerShapeLayout and gets RelativeLayout params instead of
        // createLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (hasDropShadow() ?
                new RelativeLayout.LayoutParams(0, 0) : createLayoutParams());
        lp.width = containerReady ? ViewGroup.LayoutParams.MATCH_PARENT : getScaledX();
        lp.height = containerReady ? ViewGroup.LayoutParams.MATCH_PARENT : getScaledY();

        lp.topMargin = containerReady ? 0 : getScaledHeight();
        lp.leftMargin = containerReady ? 0 : getScaledWidth();

        if (this.hasDropShadow()) {
            // Right and bottom padding leave room for the shadow: its depth times the scale
            // ratio, rounded. For example, 4 × 1.5 gives 6 pixels.
            this.containerView.setPadding(0, 0, Math.round(this.dropShadowDepth * this.container.getScaleRatio()),
                    Math.round(this.dropShadowDepth * this.container.getScaleRatio()));

            // The shadow layout takes over the position: it wraps its content and receives the
            // margins, and the image's own margins are zeroed so the offset is not applied twice.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.createLayoutParams();
            params.width = containerReady ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = containerReady ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

            params.topMargin = containerReady ? 0 : getScaledHeight();
            params.leftMargin = containerReady ? 0 : getScaledWidth();
            this.containerView.setLayoutParams(params);
            // offset uses the same rounded shadow depth as the padding above.
            this.containerView.offset = Math.round(this.dropShadowDepth * this.container.getScaleRatio());
            lp.topMargin = 0;
            lp.leftMargin = 0;
        }

        imageView.setLayoutParams(lp);

        // The parent's layout step runs last, after the image's params are set.
        super.applyLayout();
    }

    @Override
    public Highlightable getControlView() {
        return imageView;
    }

    /**
     * Frees only a stored bitmap that is not cached. Bitmaps that showBitmap passes straight to an
     * existing view are never held in the field.
     */
    public void recycleBitmap() {
        if (bitmap != null && !cached) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    
    /**
     * Maps gestures to the press handlers. onDown and onShowPress tint the image,
     * onSingleTapConfirmed and onLongPress report the touch, and double taps, scrolls, flings and
     * onSingleTapUp clear the tint. The touch listener ignores the return values.
     */
    class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    	
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onDoubleTap------" + actionName(e.getAction()));
    		onPressCancelled(e);
    		return false;
    	}

    	@Override
    	public boolean onDoubleTapEvent(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onDoubleTapEvent------" + actionName(e.getAction()));
    		onPressCancelled(e);
    		return false;
    	}
    	
    	@Override
    	public boolean onDown(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onDown------" + actionName(e.getAction()));
    		onPressStarted(e);
    		return false;
    	}
    	
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    			float velocityY) {
    		String className = getClass().getName();
    		Log.d(className, "onFling------" + actionName(e2.getAction()));
    		onPressCancelled(e2);
    		return false;
    	}
    	
    	@Override
    	public void onLongPress(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onLongPress------" + actionName(e.getAction()));
    		onPressReleased(e);
    	}
    	
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2,
    			float distanceX, float distanceY) {
    		String className = getClass().getName();
    		Log.d(className, "onScroll------" + actionName(e2.getAction()));
			onPressCancelled(e2);
    		return false;
    	}
    	
    	@Override
    	public void onShowPress(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onShowPress------" + actionName(e.getAction()));
    		onPressStarted(e);
    	}
    	
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onSingleTapConfirmed------" + actionName(e.getAction()));
    		onPressEnded(e);
    		return false;
    	}
    	
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		String className = getClass().getName();
    		Log.d(className, "onSingleTapUP------" + actionName(e.getAction()));
    		onPressCancelled(e);
    		return false;
    	}
    	
    }    	
}
