/*
 * Shows an info window inside a page of a DragViewPager. showDraggableInfoWindow finds the page
 * section flagged italic, builds a key from its first view item and the given element, and on
 * first use renders the layout through InfoWindowViewerController with a callback; on later calls
 * it posts the panel task straight to the main thread. The callback detaches the group-by header
 * and body header views, keeps them hidden in the pager's right and left views, and stores them in
 * static fields. When the panel task completes, runSwapInfoWindowViews moves those views into the
 * pending page and makes them visible.
 */
package com.ralrerix.android.ui.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportDocumentView;
import app.core.SectionNode;
import app.core.SectionType;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.view.DragViewPager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DraggableInfoWindowController extends WidgetViewController {
    /**
     * -1 means no window is shown; set to the requested index on each show and back to -1 on hide.
     */
    private int currentIndex = -1;
    /**
     * Page index that runSwapInfoWindowViews fills; set at the start of each show.
     */
    private  int pendingIndex  = 0;

    private DragViewPager infoWindowPager;
    private SectionNode infoWindowLayout;
    private InfoWindowRenderCallback renderCallback;
    /**
     * Static, so every instance shares these views; the render callback sets them and the swap
     * reads them.
     */
    private static ViewGroup infoWindowContent;
    private static ViewGroup infoWindowAnchor;

    private boolean isShowing = false;
    /**
     * False until the first render callback finishes; after that a show skips createViewer and
     * posts the render task directly.
     */
    private boolean hasRendered = false;

    private static final String logTag = "h";

    private Handler mainHandler =  new Handler(Looper.getMainLooper());

    public DraggableInfoWindowController(VisualizationController context) {
        super(context);
    }

    @Override
    public DragViewPager createWebView() {
        // The pager is created lazily and reused until reset() drops it.
        if(infoWindowPager == null){
            Log.i(logTag, "mDraggableInfoWindowViewer was null");
            infoWindowPager = new DragViewPager(context);
        }
        return infoWindowPager;
    }

    public void setPager(DragViewPager infoWindowPager) {
        this.infoWindowPager = infoWindowPager;
    }

    @Override
    public void handleWidgetEvent(HashMap<String, Object> params) {
        Log.d(logTag, "draggableInfoWindow handle event called");
        super.handleWidgetEvent(params);
    }

    public DragViewPager getInfoWindowPager(){
        if(infoWindowPager == null){
            infoWindowPager = createWebView();
        }
        return infoWindowPager;
    }

    @Override
    public void reset() {
        if (infoWindowPager != null) {
            infoWindowPager.clearHighlight();
        }
        // Dropping the pager makes the next getInfoWindowPager create a new one.
        infoWindowPager = null;
        super.reset();
    }

    /**
     * Present a page of the pager with the index matching objIndex
     * @param objIndex    int for page of the pager to present
     */
    public void showDraggableInfoWindow(int objIndex, String element, boolean swipedOver) {
        Log.i(logTag, "hOS : DragInfWnd: objIndex=" + objIndex + " isSwiped=" + swipedOver);

        pendingIndex = objIndex;
        NodeProperties model = getCommander().getRootController().getDocumentModel();

        String keys = null;
        // The loop does not stop early, so the last italic page wins; with pages 2 and 5 italic,
        // page 5's key is used.
        for (PageNode pInfo : model.getPageInfo().getPages()) {
            if (pInfo.isItalic()) {
                keys = pInfo.getNodeKey();
            }
        }

        if (keys != null) {
            infoWindowLayout = model.getData().getSectionByName(keys);
            ReportDocumentView view = infoWindowLayout.getView();
            if (view == null || view.getViewItem(0) == null ) {
                Log.i(logTag, "groupbys are null");
                return;
            }

            String fullGroupKey = view.getViewItem(0).getKey();
            String groupHorKey = fullGroupKey + "\u001f" + element;

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("DISABLE_INFO_WINDOW_POPING", true);

            this.isShowing= true;

            // swipe the pager?
            if (!swipedOver) {
                // When the user has already swiped to the page only the pager's own position is
                // kept; a programmatic show moves it with animation.
                infoWindowPager.getPager().setCurrentItem(objIndex, true);
            }

            Runnable myRunable = new Runnable() {

                @Override
                public void run() {
                    runSwapInfoWindowViews();
                }
            };

            // myRunable is passed as the task's completion, so the swap runs after the panel has
            // been shown.
            Runnable renderRunnable = new MapViewController.ShowPanelTask(view, groupHorKey, this, myRunable);
            if(!hasRendered){
                renderCallback = new InfoWindowRenderCallback(objIndex, renderRunnable);
                InfoWindowViewerController.createViewer(infoWindowLayout, getCommander(), renderCallback);
            } else {
                mainHandler.post(renderRunnable);
            }
        } else {
            Log.i(logTag, "infowindow layout keys are null");

            // Without an italic page the pager is hidden, yet currentIndex is still set below.
            DragViewPager pager = getInfoWindowPager();
            pager.setVisibility(View.GONE);
        }

        currentIndex = objIndex;

    }

    /**
     * Moves the stored content into the right view and the anchor into the left view of
     * pendingIndex; it does nothing until the render callback has captured both views.
     */
    private void runSwapInfoWindowViews() {
        Log.i(logTag, "showInfoWindow");

        if(infoWindowContent == null || infoWindowAnchor == null)
            return;

        ViewGroup webView = (ViewGroup) infoWindowContent.getParent();
        ViewGroup infoWnd = (ViewGroup) infoWindowAnchor.getParent();

        webView.removeView(infoWindowContent);
        // The close button in the content's old parent is shown, while the one in the target page
        // is hidden.
        View webViewClose = webView.findViewById(R.id.closeButton);
        webViewClose.setVisibility(View.VISIBLE);

        infoWnd.removeView(infoWindowAnchor);
        ((ViewGroup) infoWindowPager.getRightView(pendingIndex)).addView(infoWindowContent);
        ((ViewGroup) infoWindowPager.getRightView(pendingIndex)).setVisibility(View.VISIBLE);
        View psClose = ((ViewGroup) infoWindowPager.getRightView(pendingIndex)).findViewById(R.id.closeButton);
        psClose.setVisibility(View.INVISIBLE);

        ((ViewGroup) infoWindowPager.getLeftView(pendingIndex)).addView(infoWindowAnchor);
        ((ViewGroup) infoWindowPager.getRightView(pendingIndex)).setVisibility(View.VISIBLE);

        infoWindowContent.setVisibility(View.VISIBLE);
        infoWindowAnchor.setVisibility(View.VISIBLE);
        isShowing = false;
    }

    public void hideInfoWindow() {
        currentIndex = -1;
        getInfoWindowPager().hideInfoWindow("DraggableInfoWindow::hideInfoWindow");
        isShowing = false;
    }

    public class InfoWindowRenderCallback implements InfoWindowViewerController.RenderCallback{
        int index;
        Runnable onComplete;
        public InfoWindowRenderCallback(int objIndex, Runnable renderRunnable){
            index = objIndex;
            onComplete = renderRunnable;
        }
        @Override
        public void onViewerReady(CachedPanelController element,
                                     SectionNode section) {
            Log.i("MapLayoutAsInfoWindowRenderCallback", "callback called pos="+index);

            // Returning here leaves hasRendered false, so the next show renders again through
            // createViewer.
            if(element == null || infoWindowPager==null 
            		|| infoWindowPager.getLeftView(index) == null)
                return;
            ViewGroup infoWindow = (ViewGroup) infoWindowPager.getRightView(index);
            ViewGroup actionBar = (ViewGroup) infoWindowPager.getLeftView(index);
            
            List<ViewController> children = element.getAllChildren();
            if(children == null){
                return;
            }

            Iterator<ViewController> it = children.iterator();
            while(it.hasNext()){
                // Every child is cast to GroupController; group-by sections are removed from the
                // element's children, their selection cleared, and each child view detached. A
                // group-by header becomes the content and a body header the anchor, and when
                // several match the last one wins.
                GroupController item = (GroupController) it.next();
                if(item.getElement().getStyle().getElementType() == SectionType.DssRWSectionGroupBySection){
                    it.remove();
                    item.clearSelection();
                    List<ViewController> portlets = item.getAllChildren();
                    for(ViewController child: portlets){
                        Log.i(logTag, "" + child.getElement().getStyle().getElementType());
                        ViewGroup group = (ViewGroup) child.getLayoutView();
                        ((ViewGroup)group.getParent()).removeView(group);
                        
                        if(child.getElement().getStyle().getElementType() == SectionType.DssRWSectionGroupByHeader)
                            infoWindowContent = group;
                        else if(child.getElement().getStyle().getElementType() == SectionType.DssRWSectionBodyHeader)
                            infoWindowAnchor = group;
                    }
                    
                    // Both views are placed hidden in the target page until the swap makes them
                    // visible.
                    if(infoWindowContent != null){
                        ViewGroup parent = (ViewGroup) infoWindowContent.getParent();
                        if(parent != null)
                            parent.removeView(infoWindowContent);
                        infoWindow.addView(infoWindowContent);
                        infoWindowContent.setVisibility(View.INVISIBLE);
                    }
                    
                    if(infoWindowAnchor != null){
                        ViewGroup parent = (ViewGroup) infoWindowAnchor.getParent();
                        if(parent != null)
                            parent.removeView(infoWindowAnchor);
                        actionBar.addView(infoWindowAnchor);
                        infoWindowAnchor.setVisibility(View.INVISIBLE);
                    }
                    
                }
            }
            
            // Marking rendered before posting lets later shows post the render task directly.
            hasRendered = true;
            
            mainHandler.post(onComplete);
        }
    }
}
