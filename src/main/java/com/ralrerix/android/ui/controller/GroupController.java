package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;

import java.util.List;

/**
 * A view controller that owns child controllers and lays them out inside one highlight container
 * view.
 */
public interface GroupController extends ViewController {

    ViewGroup.LayoutParams createLayoutParamsFor(Highlightable view);

    void resetLayout();

    void postLayout(Runnable task);

    /**
     * Builds the container view, given the controller whose view comes before it.
     */
    HighlightContainer createView(ViewController prev);

    void setVisibleFlag(boolean visible);

    void setEnabledFlag(boolean enabled);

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

    void transition(boolean isForward, boolean reverseOrder, RenderCoordinator.RenderPhaseListener listener);

    void refresh();

    void setZoom(float f);

    void fadeTo(boolean fadeIn, RenderCoordinator.RenderPhaseListener listener);

    void setSelectedFlag(boolean flag);

    void showControls();

    public void hideControls();

    void setBounds(RectF rect);

    ViewGroup.LayoutParams createLayoutParams(Highlightable view);

    void setInteractive(boolean b);

}
