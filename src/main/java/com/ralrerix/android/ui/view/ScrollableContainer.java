/*
 * A vertical LinearLayout holding an optional header and one visualization child, placed either
 * directly or inside a BaseContainer scroll wrapper depending on needScroll. addVizChild creates
 * the wrapper lazily. setNeedScroll moves the remembered vizChild into or out of the wrapper when
 * the setting changes. Layout params for the child come from the controller.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.controller.ViewController;

public class ScrollableContainer extends LinearLayout implements HighlightContainer,
		BaseContainer.ScrollListener {
	
    private BaseContainer scrollView;
    private View vizChild;
    private ViewController controller;
    /**
     * True by default, so the first addVizChild call creates the wrapper.
     */
    private boolean needScroll = true;
    
    
	public ScrollableContainer(final Context context, ViewController controller) {
		this(context, null, controller);
	}
    
    private void initVertical(){
        setOrientation(VERTICAL);
    }
	
	public ScrollableContainer(final Context context, final AttributeSet attrs, ViewController controller){
		super(context,attrs,0);
		this.controller = controller;
        initVertical();
	}
	
	/**
	 * Inserted at index 0 so the header stays above the child or wrapper whatever the order of
	 * calls; a null header is ignored.
	 */
	public void addHeaderView(TitleBarViewer v, int titleheight) {
		if(v != null) {
			this.addView(v,0,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,titleheight));
		}
	}

    /**
     * Builds the wrapper at most once, with scroll bars off and fillViewport set so a short child
     * stretches to the wrapper's height. The child goes into the wrapper while it is attached
     * here, and directly into this layout otherwise. Only the last child added is remembered as
     * vizChild.
     */
    public void addVizChild(View scrollChild, ViewGroup.LayoutParams params) {
        if (scrollView == null && needScroll) {
            scrollView = new BaseContainer(this.getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setOnScrollListener(this);
            addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            scrollView.setFillViewport(true);
        }

        if (hasScrollWrapper()) {
            if(params == null) {
                scrollView.addView(scrollChild);
            }
            else {
                scrollView.addView(scrollChild, params);
            }
        }
        else if(params == null) {
            addView(scrollChild);
        }
        else {
            addView(scrollChild,params);
        }

        vizChild = scrollChild;
    }

    @Override
    public void addHighlight(Highlightable highlight) {
        final ViewGroup.LayoutParams params = controller.getLayoutParams();

		this.addVizChild((View) highlight, params);
    }
	
	@Override
	public void enableScrollBars(BaseContainer v) {
		v.setHorizontalScrollBarEnabled(true);
		v.setVerticalScrollBarEnabled(true);
	}
	
	/**
	 * True only while the wrapper exists and is still a direct child of this layout.
	 */
	public boolean hasScrollWrapper() {
		return scrollView != null && scrollView.getParent() == this;
	}
	
	@Override
	public void onScroll(BaseContainer v) {
		
	}
    
    public View getVizChild(){
        return vizChild;
    }
	
	@Override
	public void clearHighlight() {
		
	}

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;

        // Emptying the wrapper detaches vizChild before the wrapper is removed. needScroll is
        // already false, so the following addVizChild call adds the child directly without making
        // a new wrapper.
        if (!needScroll) {
            /*reset parents & remove the scrollview.*/
            if (scrollView != null && scrollView.getParent() == this) {
                scrollView.removeAllViews();
                this.removeView(scrollView);
                scrollView = null;

                if (vizChild != null) {
                    this.addVizChild(vizChild, controller.getLayoutParams());
                }
            }
        }

        // A new wrapper is built only when none is attached; vizChild is taken out of this layout
        // and placed in the wrapper with the controller's params.
        if (needScroll) {
            if (scrollView == null || scrollView.getParent() == null) {
                scrollView = new BaseContainer(this.getContext());
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setOnScrollListener(this);
                addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                scrollView.setFillViewport(true);

                // This here is for when we have already added the view, now we just need to create and add the scroll wrapper and add the actual view that has already been created
                if (vizChild != null) {
                    if (vizChild.getParent() == this) {
                        this.removeView(vizChild);
                    }

                    ViewGroup.LayoutParams params = controller.getLayoutParams();

                    if(params == null) {
                        scrollView.addView((View) vizChild);
                    } else {
                        scrollView.addView((View) vizChild, params);
                    }
                }
            }
        }
    }
}
