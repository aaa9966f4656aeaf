/*
 * Declares the contract shared by view controllers, extending Commander.CompletionListener with
 * methods for bounds and frames, layout, scale and zoom, visibility and focus, animation, parent
 * GroupController links and the view lifecycle. Nested types add a Completable task with a
 * Callback, a ControllerFilter predicate, and a visitor that applies itself to a controller at
 * fixed numeric levels.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import app.core.ReportNode;

import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;

import java.util.HashMap;
import java.util.List;

public interface ViewController extends Commander.CompletionListener {

    RectF getContentBounds();

    void setContentBounds(RectF rect);

    void release();

    Context getContext();

    void applyLayout();

    RectF getMargins();

    void prepareLayout();

    void invalidate();

    void restoreState(HashMap<String, Object> state);

    Commander getCommander();

    Highlightable getLayoutView();

    void pause();

    void setBoundsFrom(RectF rect);

    RectF getBounds();

    int getLevel();

    void hide();

    void setParentGroup(GroupController group);

    void setScale(float f);

    float getScaleRatio();

    void setListener(ViewerControllerType viewerControllerType);

    RectF getFrame();

    void setFrame(RectF rect);

    void refreshView();

    GroupController getParentGroup();

    void detach();

    boolean isAttached();

    boolean isVisibleOnScreen();

    void setVisible(boolean b);

    void onDestroy();

    boolean isChildOf(GroupController parent);

    HighlightContainer getWidget();

    View getContentView();

    void setFocusable(boolean focusable);

    boolean isTouchable();

    float getOpacity();

    boolean isReady();

    float getZoomRatio();

    void clearSelection();

    boolean isEnabled();

    void setAnimating(boolean b);

    boolean isAnimationRunning();

    boolean fitsIn(RectF rect);

    void runAfterLayout(Runnable postTask, boolean restoreTransform);

    void runAnimated(Runnable action, boolean isForward, boolean isReverseOrder, List<ViewController> prev);

    void resetState();

    void setBaseScale(float scale);

    AnimatorSet createTransitionAnimator(boolean isForward);

    AnimatorSet createAnimatorSet(float fromAlpha, float toAlpha, float fromZoom, float toZoom, float fromScale, float toScale);

    void setHidden(boolean b);

    ViewGroup.LayoutParams getLayoutParams();

    ReportNode getElement();

    int getIndex();

    List<String> getTags();

    void moveBy(float dx, float dy);

    DocumentLayoutController getState();

    boolean isCollapsed();

    float getBaseScale();

    boolean isDirty();

    boolean isHighlighted();

    boolean isInteractive();

    void createView();

    void attachView();

    boolean followsParentScale();

    float getZoomScale();

    void setZoomScale(float scale);

    float getDisplayScale();

    void setDisplayScale(float scale);

    void whenReady(Runnable runnable, boolean runNow);

    void resetLayout();

    void applyZOrder();

    void readapt();

    boolean isShown();

    boolean isInitiallyVisible();

    void show();

    boolean isLoaded();

    boolean isDeferred();

    int getLayoutHeight();

    int getTopMargin();

    RectF getRawFrame();

    /**
     * A unit of work that reports isDone, can be ended with finish, and takes a Callback. When the
     * callback fires is left to the implementing class.
     */
    public interface Completable {
        public boolean isDone();

        public void finish();

        public void setCallback(Callback callback);
    }

    interface Callback {
        void invoke();
    }

    /**
     * A single-method test on a controller, so it can be supplied as a lambda.
     */
    interface ControllerFilter {
        public boolean matches(ViewController viewController);
    }

    /**
     * Subclasses implement only applyAt, while this class fixes which levels are visited and in
     * what order.
     */
    public static abstract class BaseControllerVisitor implements ControllerVisitor {

        @Override
        public void applyAll(ViewController controller) {
            // The basic pass runs before the extended one, so applyAt sees 0, 2, 4, 6 and then
            // 100, five calls for one controller.
            applyBasic(controller);
            applyExtended(controller);
        }

        @Override
        public void applyBasic(ViewController controller) {
            // Only the even levels 0, 2 and 4, in ascending order.
            applyAt(0, controller);
            applyAt(2, controller);
            applyAt(4, controller);
        }

        @Override
        public void applyExtended(ViewController controller) {
            // Levels 6 and 100 can also be applied alone, without the basic pass.
            applyAt(6, controller);
            applyAt(100, controller);
        }
    }

    /**
     * Splits a visit into a basic pass and an extended pass over numbered levels, with applyAt as
     * the hook for each level.
     */
    interface ControllerVisitor {
        void applyAll(ViewController controller);

        void applyBasic(ViewController controller);

        void applyExtended(ViewController controller);

        /**
         * Receives one level at a time, and BaseControllerVisitor passes the level before the
         * controller.
         */
        void applyAt(int level, ViewController controller);
    }

}
