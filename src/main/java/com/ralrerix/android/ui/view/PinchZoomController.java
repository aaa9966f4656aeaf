/*
 * Drives pinch-to-zoom and double-tap zoom for the root document view held by a
 * RootViewerContainer. Touch events reach the gesture detector and the scale detector through
 * onInterceptTouchEvent and onTouchEvent. During a pinch, the layout view is only scaled and
 * translated visually. When the pinch ends, a screenshot is captured and laid over the container.
 * Once it is attached, the real zoom is applied and the layout refreshed underneath it, then it
 * fades out and is removed, which hides the interaction overlay again. The field pinchScale
 * carries the zoom factor from the pinch listener to that final step.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.BaseElement;
import app.core.NodeProperties;
import toast.ToastMaker;

public class PinchZoomController
{
    private RootViewerContainer viewerContainer;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Created lazily on the first over-limit pinch and reused after that; it is cancelled rather
     * than rebuilt.
     */
    private ToastMaker zoomToast;
    /**
     * Replaced by each successful snapshot request. It stays non-null after removal, so the fade
     * listener can reset its alpha.
     */
    private ImageView snapshotView;
    /**
     * Inflated once and re-added to the container for each pinch; it is removed again when the
     * pinch ends.
     */
    private LinearLayout zoomLabel;
    /**
     * Zoom factor relative to the layout's zoom at pinch start. It is reset to 1.0 when a pinch
     * begins and again after the snapshot swap.
     */
    private float pinchScale = 1.0f;
    private PinchScaleListener scaleListener;
    private DoubleTapListener doubleTapListener;

    public PinchZoomController(RootViewerContainer pContainer)
    {
        super();
        viewerContainer = pContainer;
        // The detectors are created only if zoom is enabled and a container is given at
        // construction time. If not, onTouchEvent later returns false even if zoom becomes
        // enabled.
        if (isZoomEnabled())
        {
            if (pContainer != null)
            {
                scaleListener = new PinchScaleListener();
                Context ctx = pContainer.getContext();
                scaleDetector = new ScaleGestureDetector(ctx, scaleListener);

                doubleTapListener = new DoubleTapListener();
                gestureDetector = new GestureDetector(ctx, doubleTapListener);
            }
        }
    }

    private DocumentLayoutController getRootViewerController()
    {
        return viewerContainer == null ? null : viewerContainer.getRootViewerController();
    }

    /**
     * Adapter that leaves only onAnimationEnd to implement.
     */
    public static abstract class AnimatorEndListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationStart(Animator animation) { }
    }

    /**
     * Computes the extra translation that keeps the scaled layout view filling the root scroll
     * view, with no gap at the left or top edge. Returns (0, 0) unless the layout view is a direct
     * child of the root scroll view.
     */
    private PointF computeTranslation(LayoutController layoutController, float scaleRatio)
    {
        PointF translation = new PointF(0, 0);

        View roleView = layoutController.getLayoutContainerViewer();
        View rootScrollView = viewerContainer.getRootScrollView();
        if (viewerContainer == null
                || roleView == null
                || roleView.getParent() != rootScrollView)
        {
            return translation;
        }

        Rect roleViewRect = new Rect();
        roleViewRect.top = roleView.getTop();
        roleViewRect.left = roleView.getLeft();
        roleViewRect.right = roleView.getRight();
        roleViewRect.bottom = roleView.getBottom();
        viewerContainer.offsetDescendantRectToMyCoords(roleView, roleViewRect);

        int rootTop = rootScrollView.getTop();
        int rootLeft = rootScrollView.getLeft();
        int rootRight = rootScrollView.getRight();
        int rootBottom = rootScrollView.getBottom();

        // The edges after scaling by scaleRatio around the pivot: left + (1 - s) * pivot, and left
        // + pivot + s * (width - pivot), both plus the current translation. Example: left 0, width
        // 1000, pivot 400, s 2 gives edges at -400 and 1600.
        float layoutLeftToRoot = (roleViewRect.left * 1.0f + (1 - scaleRatio) * roleView.getPivotX()) +
                roleView.getTranslationX();
        float layoutRightToRoot = (scaleRatio * (roleView.getWidth() - roleView.getPivotX()) +
                roleView.getPivotX() + roleViewRect.left) +
                roleView.getTranslationX();

        float layoutTopToRoot = (roleViewRect.top * 1.0f + (1 - scaleRatio) * roleView.getPivotY()) +
                roleView.getTranslationY();
        float layoutBottomToRoot = (scaleRatio * (roleView.getHeight() - roleView.getPivotY()) +
                roleView.getPivotY() + roleViewRect.top) +
                roleView.getTranslationY();

        // A gap at the left edge is closed by shifting left by the gap. Example: s 0.8 and pivot
        // 400 put the left edge at 80, so the shift is -80.
        if (layoutLeftToRoot > rootLeft)
        {
            translation.x = -(layoutLeftToRoot - rootLeft);
        }
        else if (layoutLeftToRoot < rootLeft && layoutRightToRoot < rootRight)
        {
            translation.x = Math.min(rootLeft - layoutLeftToRoot, rootRight - layoutRightToRoot);
        }

        // The vertical axis follows the same two rules as the horizontal one.
        if (layoutTopToRoot > rootTop)
        {
            translation.y = -(layoutTopToRoot - rootTop);
        }
        else if (layoutTopToRoot < rootTop && layoutBottomToRoot < rootBottom)
        {
            translation.y = Math.min(rootTop-layoutTopToRoot, rootBottom-layoutBottomToRoot);
        }

        return translation;
    }

    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Captured once per gesture in onScaleBegin, so the limits stay fixed while the fingers
         * move.
         */
        private float startScale, maxScale, minScale;
        @Override
        public boolean onScaleBegin(ScaleGestureDetector pDetector)
        {
            // Fallback used only when no root controller or layout view is found, in which case
            // the method returns false anyway.
            startScale = 2.0f;//default document scale
            maxScale = getMaxZoomScale();
            minScale = getMinZoomScale();
            // Each pinch starts from a factor of 1.0, because the previous pinch has already been
            // applied as a real zoom.
            pinchScale = 1.0f;

            DocumentLayoutController dvc = getRootViewerController();
            if (viewerContainer != null)
            {
                LayoutController lc = null;
                if (dvc != null)
                {
                    lc = dvc.getRootController();
                }

                View v = lc != null ? (LayoutContainerViewer) lc.getLayoutView() : null;

                if (v != null && lc != null)
                {
                    // The layout's fit scale, which onScale uses as the upper bound for the total
                    // zoom.
                    startScale = lc.computeScale();
                    float x = pDetector.getFocusX();
                    float y = pDetector.getFocusY();
                    Rect rootBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // convert coordinates in v to containerViewer, so we get the right screen focus point
                    viewerContainer.offsetDescendantRectToMyCoords(v, rootBounds);
                    // calculate the pivot of view based on screen coordinate and the bounds
                    v.setPivotX(x - rootBounds.left);
                    // Placing the pivot at the focus point keeps the content under the fingers
                    // steady while setScaleX and setScaleY are applied.
                    v.setPivotY(y - rootBounds.top);

                    Log.d("PinchZoom", "onScaleBegin, focusX: " + x
                            + ", focusY: " + y + ", rect: " + rootBounds.toShortString());
                    return true;
                }
            }
            // Returning false makes the ScaleGestureDetector ignore the rest of this gesture, so
            // onScale never runs without a layout view.
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector pDetector)
        {
            // accumulate the scale relative to 1.0f
            pinchScale *= pDetector.getScaleFactor();
            boolean exceedMaxSize = false;


            DocumentLayoutController dvc = getRootViewerController();
            LayoutController lc = null;
            if (dvc != null)
            {
                lc = dvc.getRootController();
            }
            View v = lc != null ? (LayoutContainerViewer) lc.getLayoutView() : null;
            // the current scale
            float currentScale = 1.0f;
            if (lc != null)
            {
                currentScale = lc.getZoomScale();
                // The cap keeps pinchScale * currentScale at or below startScale. Example: current
                // zoom 1.0 and fit 2.0 cap pinchScale at 2.0.
                float maxValueForScale = startScale / currentScale;
                // The over-limit toast is shown only when the fit scale is below the configured
                // maximum and the pinch pushed past the cap.
                if (startScale < maxScale && pinchScale > maxValueForScale)
                {
                    exceedMaxSize = true;
                }
                pinchScale = Math.min(pinchScale, maxValueForScale);

                // The floor keeps the total zoom at or above the minimum of 1.0. Example: current
                // zoom 1.5 and a pinch of 0.5 is clamped to 0.667, which gives a total of 1.0.
                float minZoomScale = minScale / currentScale;
                pinchScale = Math.max(pinchScale, minZoomScale);
            }
            // use the scale factor of the scale detector to set document scale directly
            if (v != null)
            {
                v.setScaleX(pinchScale);
                v.setScaleY(pinchScale);

                // document may not in correct position after zoom, make it in correct place
                PointF transXY = computeTranslation(lc, pinchScale);
                // The correction is added to the existing translation, so it builds up across
                // successive onScale calls within one gesture.
                v.setTranslationX(transXY.x + v.getTranslationX());
                v.setTranslationY(transXY.y + v.getTranslationY());

                Log.d("PinchZoom", "onScale, scaleFactor: " + pinchScale
                        + ", transX: " + v.getTranslationX() + ", transY: " + v.getTranslationY());
            }

            // show toast when the scale exceeds the maximum
            if (exceedMaxSize)
            {
                // The flag is set only when lc is non-null, which requires dvc to be non-null, so
                // dvc is never null here.
                displayZoomToast(dvc.getActivity());
            }
            else
            {
                dismissZoomToast();
            }

            // show zoom text
            showZoomLabel(pinchScale * currentScale);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector pDetector)
        {
            DocumentLayoutController dvc = getRootViewerController();
            RootViewerContainer.RootScrollView scrollView =
                    viewerContainer == null ? null : viewerContainer.getRootScrollView();
            LayoutController lc = dvc == null ? null : dvc.getRootController();
            // A snapshot swap happens only when the pinch changed the factor and both views exist;
            // otherwise just the label and toast are removed.
            if (scrollView != null && lc != null && pinchScale != 1.0f)
            {
                if (dvc.getActivity() != null)
                {
                    // block user interactions
                    Commander.setOverlayForDisableType((DocumentViewerActivity) dvc.getActivity(),
                            Commander.DisableType.EnumDisableTypeNone);
                    // The new zoom is applied later, in AttachStateListener, once the screenshot
                    // has been attached over the content.
                    requestSnapshot(pinchScale, pinchScale);
                }
            }

            // remove zoom text
            detachZoomLabel();

            // remove toast
            dismissZoomToast();
        }
    }

    /**
     * Double tap toggles between the layout's fit scale and the minimum zoom scale.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(final MotionEvent pEvent)
        {
            DocumentLayoutController dvc = getRootViewerController();
            RootViewerContainer.RootScrollView rootScrollView = null;
            LayoutController lc = null;

            if (dvc != null)
            {
                lc = dvc.getRootController();
            }

            if(viewerContainer != null)
            {
                rootScrollView = viewerContainer.getRootScrollView();
            }


            // Fallback only; if lc is null, the method returns false below.
            float documentFitScale = 2.0f;//default fit scale

            if (lc != null)
            {
                documentFitScale = lc.computeScale();
            }

            float targetScale = getMinZoomScale();

            if (dvc == null || rootScrollView == null || lc == null)
            {
                return false;
            }

            // the current scale
            float currentScale = lc.getZoomScale();
            // get the scale precent
            int currentScalePrecent = (int) (currentScale * 100);

            // The comparison uses whole percentages, so a value such as 1.999 counts as 199
            // against 200. Example: current zoom 1.0 and fit 2.0 give 100 < 200, so the target is
            // 2.0; at 2.0 or above, the target drops to 1.0.
            if(currentScalePrecent >= (int)(documentFitScale * 100))
            {
                targetScale = getMinZoomScale();
            }
            else
            {
                targetScale = documentFitScale;
            }

            final View view = lc.getLayoutContainerViewer();
            Rect rootBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            // convert coordinates in view to the viewer container, so we get the right screen focus point
            viewerContainer.offsetDescendantRectToMyCoords(view, rootBounds);

            // scroll so that the tapped point stays under the finger after zooming
            final float dstX = rootScrollView.getScrollX() + (pEvent.getX() - rootBounds.left) * ((100 * targetScale / currentScalePrecent) - 1.0f);
            // Scrolls by the tap's offset in the view times (target/current - 1). Example: a tap
            // 300 px from the left going from 1.0 to 2.0 scrolls by +300.
            final float dstY = rootScrollView.getScrollY() + (pEvent.getY() - rootBounds.top) * ((100 * targetScale / currentScalePrecent) - 1.0f);

            // The scroll ratio read before the zoom is passed to setScrollPosition, together with
            // the ratio read after the relayout.
            final float currentYRatio = lc.getScaleRatio();

            lc.setZoom(targetScale);
            dvc.setInteractive(false);
            dvc.refreshLayout();

            dvc.setScrollPosition(currentYRatio, lc.getScaleRatio());

            Log.d("PinchZoom", "RootViewerContainer onDoubleTapped");
            final RootViewerContainer.RootScrollView scrollTarget = rootScrollView;
            // Posted rather than run at once, so the scroll happens after the current event has
            // been handled and the refreshed layout has had a chance to apply.
            viewerContainer.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // scroll to the target position
                    scrollTarget.scrollTo((int) dstX, (int) dstY);
                }
            });
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e)
        {
            return false;
        }
    }

    /**
     * Attached only to a snapshot view, so the real zoom is applied underneath the screenshot, and
     * removing the snapshot ends the interaction overlay.
     */
    private class AttachStateListener implements View.OnAttachStateChangeListener
    {
        @Override
        public void onViewAttachedToWindow(final View pV)
        {
            DocumentLayoutController dvc = getRootViewerController();
            RootViewerContainer.RootScrollView rootScrollView =
                    viewerContainer == null ? null : viewerContainer.getRootScrollView();
            LayoutController lc = dvc == null ? null : dvc.getRootController();
            final View view = lc == null ? null : (LayoutContainerViewer) lc.getLayoutView();

            if (view != null && rootScrollView != null && dvc != null)
            {
                float transX = view.getTranslationX();
                float transY = view.getTranslationY();
                // Turns the visual scale about the pivot, plus the translation, into an equivalent
                // scroll offset. Example: pivot 400, pinchScale 1.5 and transX -50 add 200 + 50 =
                // 250 to scrollX.
                final int dstX = rootScrollView.getScrollX() +
                        (int) (view.getPivotX() * (pinchScale - 1) - transX);
                final int dstY = rootScrollView.getScrollY() +
                        (int) (view.getPivotY() * (pinchScale - 1) - transY);

                // The visual transform is cleared before setZoom, so that the refreshed layout is
                // not scaled twice.
                view.setScaleX(1);
                view.setScaleY(1);
                view.setTranslationX(0);
                view.setTranslationY(0);

                final float currentYRatio = lc.getScaleRatio();
                // This commits the pinch as a real zoom: the new zoom is the old zoom times the
                // factor.
                lc.setZoom(lc.getZoomScale() * pinchScale);
                dvc.setInteractive(false);
                dvc.refreshLayout();

                dvc.setScrollPosition(currentYRatio, lc.getScaleRatio());

                // fade out the snapshot in 250 ms and enable user interactions
                final RootViewerContainer.RootScrollView scrollTarget = rootScrollView;
                // The 200 ms delay lets the relayout settle under the snapshot before the scroll
                // and the 250 ms fade-out.
                viewerContainer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollTarget.scrollTo(dstX, dstY);

                        // Reset only after the scroll offsets have been computed from it above.
                        pinchScale = 1.0f;

                        // fade out snapshot
                        AnimatorSet fadeAnimatorSet = new AnimatorSet();
                        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(snapshotView, "alpha", 1, 0);
                        fadeAnimatorSet.setDuration(250);
                        fadeAnimatorSet.play(fadeAnimator);
                        fadeAnimatorSet.addListener(new AnimatorEndListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator pAnimator)
                            {
                                detachSnapshot();
                                // Runs after detachSnapshot, so the view's alpha is restored for
                                // any later reuse.
                                snapshotView.setAlpha(1);
                                Log.d("PinchZoom", "onScaleEnd, fade out animation end ");
                            }
                        });
                        fadeAnimatorSet.start();
                        Log.d("PinchZoom", "onScaleEnd, fade out animation start ");
                    }
                }, 200);
            }
        }

        @Override
        public void onViewDetachedFromWindow(final View pV)
        {
            DocumentLayoutController dvc = getRootViewerController();
            if (dvc != null && dvc.getActivity() != null)
            {
                // Fires when detachSnapshot removes the snapshot, which ends the overlay set up in
                // onScaleEnd.
                Commander.hideOverlay((DocumentViewerActivity) dvc.getActivity());
            }
        }
    }

    private void dismissZoomToast()
    {
        ToastMaker toast = zoomToast;
        if (toast != null)
        {
            toast.cancel();
        }
    }

    private void detachSnapshot()
    {
        if (snapshotView != null && snapshotView.getParent() != null)
        {
            ((ViewGroup) snapshotView.getParent()).removeView(snapshotView);
            // The bitmap is recycled once it is off screen, and the image is cleared so the view
            // no longer holds the recycled bitmap.
            BitmapDrawable drawable = (BitmapDrawable) snapshotView.getDrawable();
            if (drawable != null && drawable.getBitmap() != null)
            {
                drawable.getBitmap().recycle();
            }
            snapshotView.setImageBitmap(null);
        }
    }

    private void detachZoomLabel()
    {
        if (zoomLabel != null && zoomLabel.getParent() != null)
        {
            ((ViewGroup)zoomLabel.getParent()).removeView(zoomLabel);
        }
    }

    private void displayZoomToast(Context pContext)
    {
        if (zoomToast == null)
        {
            zoomToast = ToastMaker.makeText(pContext, R.string.max_zoom_reached,
                    Toast.LENGTH_SHORT);
        }
        zoomToast.show();
    }

    /**
     * Asks the activity for a screenshot. On success it adds the screenshot as a full-size child
     * of the container, which starts AttachStateListener. If no bitmap arrives, the overlay is
     * hidden at once, so the UI does not stay blocked.
     */
    private void requestSnapshot(final float ScaleY, float ScaleX)
    {
        if (viewerContainer != null)
        {
            final DocumentLayoutController dvc = getRootViewerController();
            if (dvc != null && dvc.getActivity() != null)
            {
                ((DocumentViewerActivity) dvc.getActivity()).captureScreenshot(new DocumentViewerActivity.BitmapCallback()
                {
                    @Override
                    public void onBitmapReady(Bitmap pBitmap)
                    {
                        if (pBitmap != null)
                        {
                            snapshotView = new ImageView(viewerContainer.getContext());
                            snapshotView.setImageBitmap(pBitmap);
                            snapshotView.addOnAttachStateChangeListener(new AttachStateListener());
                            viewerContainer.addView(snapshotView, ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                        }
                        else
                        { // if snapshot is failed, remove overlay
                            Commander.hideOverlay((DocumentViewerActivity) dvc.getActivity());
                        }
                    }
                }, ScaleY, ScaleX);
            }
        }
    }

    // print zoom label
    private void showZoomLabel(float pScale)
    {
        BaseElement vnc = getRootViewerController();
        FragmentActivity act = vnc == null ? null : vnc.getActivity();

        if (viewerContainer != null && act != null)
        {
            if (zoomLabel == null)
            {
                zoomLabel = (LinearLayout) act.getLayoutInflater().
                        inflate(R.layout.zoom_label, null);
            }
            // The percentage is rounded to the nearest integer. Values of 99 and 201 are snapped
            // to 100 and 200 so that the label reads a round value near those steps.
            int scale = (int)(pScale * 100 + 0.5);
            // Correct rounding errors
            if (scale == 99)
            {
                scale = 100;
            }
            else if (scale == 201)
            {
                scale = 200;
            }

            TextView zoomPercentText = null;
            if(zoomLabel != null)
            {
                zoomPercentText = (TextView)zoomLabel.findViewById(R.id.zoom_percent_text);
            }

            if(zoomPercentText != null)
            {
                zoomPercentText.setText(String.format(act.getString(R.string.zoom_percent_format), String.valueOf(scale) + "%"));
            }

            // It is added only if not already attached, since showZoomLabel runs on every onScale
            // event during a pinch.
            if (zoomLabel != null && zoomLabel.getParent() == null)
            {
                viewerContainer.addView(zoomLabel,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * @return max scale allowed for pinch zoom.
     */
    public static float getMaxZoomScale()
    {
        // The maximum comes from a string resource. Values below 1.0, or a missing application
        // context, fall back to 2.0.
        MstrApplication app = MstrApplication.getInstance();
        Context context = app == null ? null : app.getAppContext();

        if (context != null)
        {
            String maxZoomSizeStr = context.getString(R.string.max_zoom_scale);
            float scale = Float.parseFloat(maxZoomSizeStr);
            return scale < 1.0f ? 2.0f : scale;
        }

        return 2.0f;
    }

    public static float getMinZoomScale()
    {
        return 1.0f;
    }

    /**
     * Requires a root controller and a document model; when either is missing, zoom is treated as
     * disabled.
     */
    public boolean isZoomEnabled()
    {
        DocumentLayoutController dvc = getRootViewerController();

        if (dvc != null)
        {
            NodeProperties document = dvc.getDocumentModel();
            if (document != null)
            {
                return document.isPinchZoomEnabled();
            }
        }
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
        int numTouchPoint = event.getPointerCount();

        Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent begin, pointer count: "
                         + numTouchPoint + ", action: " + actionCode);

        if (isZoomEnabled())
        {
            // intercept multi-touch events for pinch zoom
            if (event.getPointerCount() > 1)
            {
                Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, pointer count: "
                    + numTouchPoint + ", action: " + actionCode + ", return true");
                return true;
            }
            if (gestureDetector != null)
            {
                // Single-pointer events are only watched for a double tap, and they are claimed
                // only when the detector consumes them.
                result = gestureDetector.onTouchEvent(event);
            }
            Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, "
                    + "test double tap pointer count: " + numTouchPoint + ", action: "
                    + actionCode + ", return " + result);
        }

        return result;
    }

    public boolean onTouchEvent(MotionEvent event)
    {

        if (isZoomEnabled() && scaleDetector != null)
        {
            if (gestureDetector != null)
            {
                // Double tap takes priority. The scale detector sees the event only when the
                // gesture detector did not consume it.
                boolean consume = gestureDetector.onTouchEvent(event);
                if (!consume)
                {
                    consume = scaleDetector.onTouchEvent(event);
                }

                int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
                Log.d("ZoomTouch", "PinchZoomFactor onTouchEvent,  action: " +
                        actionCode + ", return true");
                return consume;
            }
        }

        return false;
    }
}
