/*
 * Splits the child elements of a report section into pages of element controllers and places their
 * display views into a parent container. The constructor marks the section as a details section
 * when its grandparent node is a details section, builds the pages, and registers for network
 * changes; prepareLayout unregisters again. buildPages groups the children into pages of
 * columnCount items and picks a controller class per element index. resetState then inserts each
 * element's view, either into the highlight container for details sections or into the parent
 * group's layout view ordered by z-index. hide sizes the section from the first page's bounds, and
 * for details sections multiplies by the page count.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;
import app.core.ChartNode;
import app.core.NodeType;
import app.core.ReportNode;
import app.core.SectionType;
import app.data.LocationCallbacks;
import app.data.JsonUtils;
import app.data.StyleUtils;
import app.editor.InputUtils;
import executor.BackgroundExecutor;
import app.logging.AppLog;
import app.report.ReportElement;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import app.task2.SubmitTransactionAction;
import validation.TextDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionPageController extends BaseElement implements LocationCallbacks.LocationUpdateListener {
    private boolean isDetailsSection = false;
    /**
     * Children per page. In details mode it is the number of leading children that share the first
     * child's index; otherwise it is all children, giving a single page.
     */
    private int columnCount;
    /**
     * Initialized true and not reassigned here. It gates page work in the constructor, layout,
     * movement, restore and sizing.
     */
    private boolean enabled2 = true;
    private ArrayList<LayoutContainer> pages;
    /**
     * Data input controllers collected by buildPages; restoreState switches their active state.
     */
    private ArrayList<DataInputController> pageControls = new ArrayList<DataInputController>();
    public float contentWidth, contentHeight; // set only for details sections.
    public boolean isHorizontal = false;
    /**
     * Set to true by prepareLayout.
     */
    public boolean appeared = false;
    
    SectionPageController(Commander commander, ReportNode model) {
        super(commander, model);
        
        isDetailsSection = false;
        // A null grandparent leaves the section as non-details. Both the node type and the element
        // type must match.
        ReportNode part = model.getParent().getParent();
        if (part != null && part.getStyle().getNodeType() == NodeType.DssRWNodeSection &&
             part.getStyle().getElementType() == SectionType.DssRWSectionDetails) {
        	isDetailsSection = true;        	
        }
        
        if (enabled2) {
	        pages = new ArrayList<LayoutContainer>();
	        buildPages();
        }
        MstrApplication.getInstance().addNetworkListener(this);
    }
    
    private void buildPages(){
        // Views must leave the container before the list is cleared, because removeAllPageViews
        // walks the current pages.
        removeAllPageViews();
        pages.clear();

        ChartNode sectionModel = (ChartNode)model;
        Commander cmd = commander;

        if (isDetailsSectionMode()) {
            countColumns(model);
        } else {
            columnCount = sectionModel.getChildren().size();
        }

        LayoutContainer currentPage =  null;
        int columnIndex = 0;
        for (ReportNode dataModel : sectionModel.getChildren()) {
            // columnCount is at least 1 whenever this loop runs. Example: 6 children with
            // columnCount 3 start new pages at children 0 and 3. Each page index is the child's
            // index minus the first child's index, plus 1.
            if (columnIndex % columnCount == 0) { // new page
                int pageIndex = dataModel.getIndex() - sectionModel.getChildAt(0).getIndex() + 1;
                currentPage = new LayoutContainer(pageIndex);
                pages.add(currentPage);
            }

            ElementController controller = null;
            // Element indexes not listed leave controller null. That child is skipped but still
            // advances columnIndex.
            switch (dataModel.getStyle().getElementIndex()) {
                case 102: // Image
                    controller = new ImageController(cmd, dataModel, this);
                    break;
                case 107: // HTML Container
                    controller = new HtmlViewController(cmd, dataModel, this);
                    break;
                case 105:
                case 101:
                case 112: // Frame
                    controller = new FrameController(cmd, dataModel, this);
                    break;
                case 106: {
                    // A text element becomes a data input when an input choice matches it, a
                    // button when its drill position is above 0, and otherwise a plain text box.
                    TextDescriptor choice = InputUtils.findChoiceByKey(dataModel);
                    if (choice != null) {
                        DataInputController c = new DataInputController(cmd, dataModel, this, choice);
                        controller = c;
                        pageControls.add(c);
                    } else if (hasChildSections(dataModel)){
                        controller = new ButtonWidgetController(cmd, dataModel, this);
                    } else {
                        controller = new TextBoxController(cmd, dataModel, this);
                    }
                }
            }
            if (controller != null) {
                currentPage.addChild(controller);
            }

            columnIndex++;
        }

        for (LayoutContainer page : pages) {
            page.sortChildren();
        }
    }
    
    /**
     * Counts leading children whose index equals the first child's index and stops at the first
     * one that differs. Example: indexes 1,1,1,2,2,2 give 3. With no children the count stays 0.
     */
    private void countColumns(ReportNode dataModel) {
        ChartNode pageModel = (ChartNode) dataModel;
        columnCount = 0;
        int firstIndex = 1;
        if (pageModel.getChildren().size() > 0) {
        	firstIndex = pageModel.getChildren().get(0).getIndex();
        }
        for (ReportNode part : pageModel.getChildren()) {
        	if (part.getIndex() == firstIndex) {
        		columnCount++;
        	} else {
        		break;
        	}
        }
    }

    /**
     * Rebuilds the pages, then releases and re-runs resetState so the new views get inserted.
     */
    private void refreshPages() {
        buildPages();
        release();
        resetState();
    }

    private void updatePages(HashMap<String, Object> params) {
        for (LayoutContainer page : pages) {
            page.applyParams(params);
        }
    }

    private void detachFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * Clears each element's highlight and removes its view from this section's container; elements
     * without a display view are skipped.
     */
    private void removeAllPageViews() {
        HighlightContainer container = (HighlightContainer) getWidget();
        for (LayoutContainer page : pages) {
            for (ElementController ele : page.getChildren()) {
                Highlightable hl = ele.getDisplayView();
                if (hl != null) {
                    hl.clearHighlight();
                    ((ViewGroup) container).removeView((View)hl);
                }
            }
        }
    }

    private boolean hasChildSections(ReportNode dataModel) {
        ReportElement element = (ReportElement) dataModel.getStyle();
        return element.getDrillPosition() > 0;
    }
    
    /**
     * Passes false to super and runs the runnable itself only after every page has finished
     * layout, and only when runAfterRun is true.
     */
    @Override
    public void runAfterLayout(Runnable runnable, boolean runAfterRun) {
    	super.runAfterLayout(runnable, false);
        if (enabled2) {
	        for (LayoutContainer page : pages) {
	            page.finishLayout();
	        }
        }
        if (runnable != null && runAfterRun) {
			runnable.run();
        }
    }

    /**
     * Pairs a sibling view's position in the parent container with that sibling's z-index.
     */
    private class ViewOrder {
        public int viewIndex;
        public int order;

        ViewOrder (int index, int order) {
            viewIndex = index;
            this.order = order;
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void resetState() {
        View view;
        // Details sections add every display view to their own highlight container. Elevation is
        // set only where the device supports it.
        if (isDetailsSection) {
            HighlightContainer highlightContainer = getWidget();
            for (LayoutContainer page : pages) {
                for (ElementController widget : page.getChildren())
                {
                    Highlightable hl = widget.getDisplayView();
                    if (hl != null && DeviceUtils.supportsElevation()) {
                        ((View) hl).setElevation(getDefaultElevation());
                    }
                    highlightContainer.addHighlight(hl);
                }
            }
        } else {
            GroupController parentGroup = getParentGroup();
        	ViewGroup detailsContainer = (ViewGroup) parentGroup.getLayoutView();

            // add views in page order while keeping the panel stack order.
            List<ViewController> viewList = parentGroup.getAllChildren();
            ArrayList<ViewOrder> viewOrderList = new ArrayList<ViewOrder>();
            for (int ii = 0; ii < viewList.size(); ii ++) {
                ViewController control = viewList.get(ii);
                if (control.getLayoutView() == null) continue;
                viewOrderList.add(new ViewOrder(detailsContainer.indexOfChild((View) control.getLayoutView()), control.getElement().getStyle().getElementParent().getZIndex()));
            }
            int jj = 0;
            for (LayoutContainer page : pages) {
                // With no sibling views recorded, each page's views are appended in page order.
                if (viewOrderList.size() == 0) {
                    for (jj = 0; jj < page.getChildren().size(); jj ++) {
                        view = (View)page.getChild(jj).getDisplayView();
                        if (view != null && DeviceUtils.supportsElevation()) {
                            view.setElevation(getDefaultElevation());
                        }
                        detachFromParent(view);
                        detailsContainer.addView(view);
                    }
                } else {
	                int ii = 0;
	                for (ii = 0; ii < page.getChildren().size(); ii ++) {
	                	int mm;
	                	ElementController layoutElement = page.getChild(ii);
	                    // Scans the siblings from the end for one whose z-index is below the
	                    // element's z-order, then inserts just after it, offset by the element's
	                    // position in the page. Example: a sibling at index 4 and the element at
	                    // page position 2 give insert index 7.
	                    for (mm = viewOrderList.size() - 1; mm >= 0 ; mm --) {
	                        if (viewOrderList.get(mm).order < layoutElement.getZOrder()) {
	                            view = (View)layoutElement.getDisplayView();
	                            if (view != null && DeviceUtils.supportsElevation()) {
	                                view.setElevation(getDefaultElevation());
	                            }
	                            detachFromParent(view);
	                            detailsContainer.addView(view, viewOrderList.get(mm).viewIndex + ii + 1);
	                            break;
	                        }
	                    }
	                    // When no sibling is lower, the view is inserted at its page position,
	                    // counted from the start of the container.
	                    if (mm < 0) {
                            view = (View)layoutElement.getDisplayView();
                            if (view != null && DeviceUtils.supportsElevation()) {
                                view.setElevation(getDefaultElevation());
                            }
                            detachFromParent(view);
	                        detailsContainer.addView(view, ii); 
	                    }
	                }
                }
            }
        }
        // Re-applies the current connectivity so that freshly placed views get the matching
        // link-target caching.
        onNetworkConnectivityChanged(MstrApplication.getInstance().isOnlineAccessible());
    }

    @Override
    public void reattachView() {
        // While off screen this defers to super. On screen, it only reapplies each element's
        // bounds to its view.
        if (!isVisibleOnScreen()) {
            super.reattachView();
        } else {
            for (LayoutContainer page : pages) {
                for (int ii = 0; ii < page.getChildren().size(); ii++) {
                    ElementController contr = page.getChild(ii);
                    contr.applyBoundsToView();
                }
            }
        }
    }
    

    @Override
    public void prepareLayout() {
    	// Details sections end layout first. Image bitmaps are recycled and pending elements
    	// detached before super runs.
    	appeared = true;
        if (isDetailsSection) {
        	endLayout();
        }
        MstrApplication.getInstance().removeNetworkListener(this);
        for (LayoutContainer page : pages) {
            for (ElementController ele : page.getChildren()) {
                if (ele instanceof ImageController) {
                    ((ImageController)ele).recycleBitmap();
                }
                ele.detachIfPending();
            }
        }
        super.prepareLayout();
    }

    /**
     * Counts the child nodes of the model, not the pages that were built.
     */
    public int getPageCount() {
        return ((ChartNode)model).getChildren().size();
    }
    
    /**
     * Searches the pages in order and returns the first element whose key matches. Returns null
     * for a null key, no pages, or no match.
     */
    public ElementController findItemByKey(String key) {
        if (key == null) return null;
        if (pages != null && pages.size() > 0) {
            for (LayoutContainer page : pages) {
                for (ElementController ele : page.getChildren()){
                    if (key.equals( ele.getKey() ) ) {
                        return ele;
                    }
                }
            }
        }
        return null;
    }

            
    public ArrayList<DataInputController> getPageControls() {
        return pageControls;
    }
    
    public boolean isDetailsSectionMode() {
        return isDetailsSection;
    }
    
    @Override
    public void moveBy(float offsetX, float offsetY) {
        super.moveBy(offsetX, offsetY);
        if (enabled2) {
	        for (LayoutContainer page : pages) {
	            page.translateAll(offsetX, offsetY);
	        }
        }
    }

    public void setItemBounds(String key, RectF bounds) {
        ElementController widget = findItemByKey(key);
        if (widget != null) {
            widget.setBounds(bounds);
        }
    }
    
    @Override
    public void restoreState(HashMap<String, Object> params) {
    	// Only sections with data inputs react to a submit transaction. Types 8 and 4 deactivate
    	// the inputs, 16 leaves them alone, and any other type asks the server to validate.
    	if (!pageControls.isEmpty()) {
            SubmitTransactionAction submit = Manipulation.fromOptions(params, SubmitTransactionAction.class);
            if(submit != null) {
            	int transactionType = submit.getTransactionType();
            	if (transactionType == 8 || transactionType == 4) {
            		for (DataInputController input : pageControls) {
            			input.setActive(false);
            		}
            	} else if (transactionType != 16) {
            		try {
            			MstrApplication app = (MstrApplication)getCommander().getActivity().getApplication();
                    	// The response is parsed on a background executor. The inputs are
                    	// reactivated on the UI thread only when the response's code field equals
                    	// the expected value. Parse and request exceptions are ignored.
                    	ServerRequests.validateTransaction(app, getElement().getStyle().getElementText(), new ResponseCallback() {
                    		@Override public void onProgress(int percent) {}
                    		@Override
                                public void returnResponse(final String messageText, final boolean isError) {
                    			BackgroundExecutor.execute( new Runnable() {
                    				@Override
                    				public void run() {
                    					if (!isError) {
                    						try {
                    							JSONObject json = JsonUtils.parseJsonObject(messageText);
                    							if (json.optInt("code") == -2147212061) {
                    								getCommander().getActivity().runOnUiThread(new Runnable() {

                    									@Override
                    									public void run() {
                    										for (DataInputController input : getPageControls()) {
                        										input.setActive(true);
                        									} 
                    									}                       								
                    								});
                        						}
                    						} catch (JSONException e) {
                    							AppLog.ignore(e);
                    						}
                    					}
                    				}
                    			});
                    		}
                    	});
            		} catch (Exception e) {
            			AppLog.ignore(e);
            		}
            	}
            }
    	}
        // Details sections rebuild their pages before the params are applied; other sections only
        // apply the params to the existing pages.
        if (enabled2) {
	        if (!isDetailsSectionMode()) {
	            updatePages(params);
	        } else {         
	            refreshPages();
	            updatePages(params);
	        }
        }
        if (params != null) {
        	// The optional visitor stored under HANDLE_EVENT_CALLBACK is applied to this
        	// controller after the pages update.
        	ViewController.ControllerVisitor eventCallback = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");
        	if (eventCallback != null) {
        		eventCallback.applyAll(this);
        	}
        }
    }

    @Override
    public void onDestroy() {
        System.out.println("in onScreenRectDidChanged "+ getBounds());
        // Negative left and top values are clamped to 0 before logging. The bottom edge is
        // converted to pixels and divided by the scaled content height.
        RectF bounds = getBounds();
        if (bounds.left < 0) {
            bounds.left = 0;
        }
        if (bounds.top < 0) {
            bounds.top = 0;
        }
        System.out.println("in onScreenRectDidChanged "+ (int) (StyleUtils.dpToPx(bounds.bottom, commander.getActivity()) / ( contentHeight * getScaleRatio() ) ) );
    }
    
    @Override
    public void refreshView() {
        System.out.println("in onScreenRectDidEndChange "+ getBounds());
    }


	@Override
	public void onNetworkConnectivityChanged(boolean connected) {
		// Pages are null only when page work is disabled; otherwise each page caches link targets
		// for the new state.
		if (pages == null) {
			return;
		}
		for (LayoutContainer page : pages) {
			page.cacheLinkTargets(connected);
		}
	}
	
    @Override
    public void pause() {
        // Details sections begin layout before the views are created.
        if (isDetailsSection) {
            beginLayout();
        }
        // the elements' own views, which resetState places into the parent's view
        for (LayoutContainer page : pages) {
            for (ElementController element : page.getChildren()) {
                if (element.getDisplayView() == null) {
                    element.createView();
                }
            }
        }
    }

	@Override
	public void applyLayout() {
        // Pages update their children before super applies the layout.
        if (enabled2) {
	        for (LayoutContainer page : pages) {
	            page.updateChildren();
	        }
        }
		super.applyLayout();
	}

	@Override
	public void hide() {
        // Runs only off screen and with at least one page. The first page's computed content size
        // plus its minimum offset gives the page width and height.
        if (enabled2 && !isVisibleOnScreen()) {
            if (pages != null && pages.size() > 0) {
            	pages.get(0).computeBounds();
            	float pageWidth = pages.get(0).contentWidth + pages.get(0).minX;
            	float pageHeight = pages.get(0).contentHeight + pages.get(0).minY;
            	DocumentViewerActivity activity = commander.getActivity();
            	if (isDetailsSection) {
            		isHorizontal = FlexibleLayoutPage.isFlexibleMarked(getParentGroup().getParentGroup());
            		contentWidth = pageWidth;
            		float parentHeight = StyleUtils.dpToPx(((PanelController)getParentGroup()).computeHeight(), activity);
            		float parentWidth = StyleUtils.dpToPx(((PanelController)getParentGroup()).computeWidth(), activity);
            		// For a details section, the page height is capped at a nonzero parent height
            		// before contentHeight is stored.
            		if (parentHeight != 0 && pageHeight >= parentHeight) {
            			pageHeight = parentHeight;
            		}
            		if (parentWidth != 0 && pageHeight < parentWidth) {
            			pageHeight = parentWidth; 
            		}
            		contentHeight = pageHeight;

            		// Example: a page height of 200 px with 3 pages in vertical mode gives 600 px.
            		// Horizontal mode multiplies the width instead. The result is converted to dp
            		// for the bounds.
            		if (isHorizontal) {
            			pageWidth *= pages.size();
            		} else {
            			pageHeight *= pages.size();
            		}
            	}
                float width = StyleUtils.pxToDp(pageWidth, activity);
                float height = StyleUtils.pxToDp(pageHeight, activity);
                RectF newRect = new RectF(0, 0, width, height);
                setBoundsFrom(newRect);
            }
        }
	}

	@Override
	public void onLoadModel() {
        // Every page collapses its elements when the model loads.
        if (enabled2) {
	        for (LayoutContainer page : pages) {
	            page.collapseAll();
	        }
        }
	}
	
}
