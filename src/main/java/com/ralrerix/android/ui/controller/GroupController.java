/*
 * Declares a view controller that also manages child controllers. It extends ViewController with
 * methods to add, remove, clear and list children, to build its HighlightContainer view, and to
 * make layout parameters for Highlightable views. Other methods set scrolling, zoom, scale,
 * bounds, visibility, selection, lock and interaction state. Animated transitions and rendering
 * report through DocumentViewerController.RenderPhaseListener. The methods ending in All, such as
 * translateAll and releaseAll, form a bulk set, and postLayout and whenAllReady take Runnable
 * tasks.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;

import java.util.List;

public interface GroupController extends ViewController {

    ViewGroup.LayoutParams createLayoutParamsFor(Highlightable view);

    void postLayout(Runnable task);

    HighlightContainer createView(ViewController prev);

    void setVisibleFlag(boolean visible);

    void addChild(ViewController child);

    void setLocked(boolean locked);

    void removeChild(ViewController child);

    void clearChildren();

    void invalidateLayout();

    List<ViewController> getChildren();

    List<ViewController> getAllChildren();

    void animateScale(float f, boolean animated);

    void setScrollPosition(float x, float y);

    void reset();

    void transition(boolean isForward, boolean reverseOrder, DocumentViewerController.RenderPhaseListener listener);

    void refresh();

    void setZoom(float f);

    void renderAnimated(boolean fadeIn, DocumentViewerController.RenderPhaseListener listener);

    void setSelectedFlag(boolean flag);

    void setBounds(RectF rect);

    ViewGroup.LayoutParams createLayoutParams(Highlightable view);

    void setInteractive(boolean b);

    void translateAll(float dx, float dy);

    void ensureViews();

    void setZoomScaleAll(float scale, boolean flag);

    void setAnimatingAll(boolean flag);

    void applyZOrderAll();

    void resetLayoutAll();

    void hideAll();

    void releaseAll();

    void readaptAll();

    void setDisplayScaleAll(float factor);

    void setFocusableAll(boolean flag);

    void updateVisibleRect(RectF rect);

    void whenAllReady(Runnable runnable);

}
