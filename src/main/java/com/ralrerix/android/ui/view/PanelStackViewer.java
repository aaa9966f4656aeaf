/*
 * Shows one panel of a stack at a time, inside a container picked from the controller's state. The
 * container can be this view itself, a scroll container, a paging view, or a paging view whose
 * content is a scroll container. The constructor fixes that choice through getContainerType,
 * builds the matching views, and adds a circle page indicator when the controller has linked
 * panels. Later, refreshContainer swaps between the scroll and non-scroll variant of the same
 * family. Panels reach whichever container getPanelParent returns. Previews are built on a
 * background executor and attached through showPanel. Page and circle selections go to
 * manipulateDelegate.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.BaseElement;
import app.data.StyleUtils;
import executor.BackgroundExecutor;
import app.routing.DeviceUtils;

public class PanelStackViewer
    extends ContainerBaseView
    implements HighlightContainer, PagingScrollView.PageListener, BaseContainer.ScrollListener, CircleIndicator.CircleItemSelectedListener {
  /**
   * Paging container, created only by setupPagingView for the two paging container types and null
   * otherwise; many methods test it for null to choose between the paging path and the plain
   * parent path.
   */
  PagingScrollView pager;

  /**
   * Set only by setupTwoDScroll, for EnumTwoDScrollViewAsContainer; in the paging-with-scroll type
   * the scroll container is held by the pager as its scroll content instead.
   */
  ScrollContainer scrollView;

  /**
   * Receives selection changes from onPageSettled and onCircleItemSelected, which call it without
   * a null check, so it must be set before those events arrive.
   */
  Commander.SelectionListener manipulateDelegate;

  /**
   * Created only for stacks whose controller is not top level; stays null otherwise, which is why
   * setBorderDrawable and invalidateBorder check it.
   */
  PanelStackBackgroundView borderView;

  PanelStackViewerController controller;

  /**
   * Filled by updatePanelSizes in the constructor: the scaled panel width minus the controller's
   * horizontal padding.
   */
  int panelWidthPx;

  int panelHeightPx;

  /**
   * Created lazily in updateBackground and kept, so the identity check there avoids setting the
   * same provider again.
   */
  ViewOutlineProvider outlineProvider;

  /**
   * Fixed in the constructor; refreshContainer later only moves between the scroll and non-scroll
   * variant of the same paging or non-paging family.
   */
  ContainerType containerType;

  CircleIndicator circleView;

  /**
   * Indicator sizes in dp; the constructor converts each to pixels with StyleUtils before building
   * the CircleIndicator.
   */
  final int circlePaddingDp = 10;

  final int circleRadiusDp = 4;

  final int circleSpacingDp = 3;

  final int circleSizeDp = 16;

  /**
   * Indicator colours: opaque black, and a dark grey shadow at alpha 127 of 255, about half
   * transparent.
   */
  final int circleBackgroundColor = Color.argb(255, 0, 0, 0);

  final int circleShadowColor = Color.argb(127, 33, 33, 33);

  final int circleMarginDp = 5;

  /**
   * The four layouts a stack can use; getContainerType picks one from the controller's embedding,
   * panel count, scroll permission and overflow state.
   */
  private enum ContainerType {
    /**
     * No container used. The panel stack will add panel viewer objects directly to its own layout.
     */
    EnumPanelStackViewerAsContainer,

    /**
     * 2D Scroll view is used as container.
     */
    EnumTwoDScrollViewAsContainer,

    /**
     * Paging Scroll view is used as container.
     */
    EnumPagingScrollViewAsContainer,

    /**
     * Paging Scroll view with a 2D Scroll view as its content is used as container.
     */
    EnumPagingScrollViewWithTwoDScrollViewAsContainer
  }

  /**
   * Content view of the pager when no scroll container is needed; a highlighted panel becomes the
   * pager's current item through setPanelInPaging, then the circle indicator follows the
   * controller's current index.
   */
  public class PagingContainer
      extends ContainerBaseView
      implements HighlightContainer {
    public PagingContainer(Context context) {
      super(context);
    }

    @Override
    public void addHighlight(Highlightable i_panel) {
      showPanelInScroll(PanelStackViewer.this, i_panel);
      updateCircleSelectionFor(PanelStackViewer.this, getPanelStackViewerController().getCurrentPanelIndex());
    }

    @Override
    public void clearHighlight() {
      // no-op

    }
  }

  /**
   * Scroll container used either directly by this viewer or as the pager's scroll content.
   * addHighlight branches on the outer viewer's type: paging-with-scroll hands the panel to the
   * pager, while the plain scroll type replaces this container's single child.
   */
  public class ScrollContainer
      extends BaseContainer
      implements HighlightContainer {

    public ScrollContainer(Context context) {
      super(context);
    }

    @Override
    public void addHighlight(Highlightable panel) {
      if (containerType == ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer) {
        showPanelInScroll(PanelStackViewer.this, panel);
      }
      else if (containerType == ContainerType.EnumTwoDScrollViewAsContainer) {
        removeAllViews();
        addView(buildPanelViewFor(PanelStackViewer.this, panel));
      }
      // Reset the offset so a newly shown panel starts at its top-left corner instead of keeping
      // the previous panel's scroll position.
      scrollTo(0, 0);
      updateCircleSelectionFor(PanelStackViewer.this, getPanelStackViewerController().getCurrentPanelIndex());
    }

    @Override
    public void clearHighlight() {
      // no-op
    }
  }

  /**
   * constructor
   *
   * @param context the current context
   */
  public PanelStackViewer(Context context, PanelStackViewerController i_controller) {
    super(context);
    this.controller = i_controller;

    // Nested stacks get a full-size border view, added before any container so it sits behind them
    // in drawing order.
    if (!controller.isTopLevel()) {
      this.borderView = new PanelStackBackgroundView(context, controller);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      addView(borderView, lp);
    }

    updatePanelSizes();
    // Container type must be known before the switch below builds the matching views, and
    // getPanelParent depends on it from now on.
    this.containerType = getContainerType();

    switch (this.containerType) {
      case EnumPagingScrollViewAsContainer: {
        setupPagingView(context, false);
        break;
      }

      case EnumTwoDScrollViewAsContainer: {
        setupTwoDScroll(context);
        break;
      }

      case EnumPagingScrollViewWithTwoDScrollViewAsContainer: {
        setupPagingWithScroll(context);
        break;
      }

      // EnumPanelStackViewerAsContainer needs no extra views; panels are added straight to this
      // view by addHighlight and showPanel.
      default:
        break;
    }

    // This local shadows the field but refers to the same controller, since
    // getPanelStackViewerController returns the field.
    PanelStackViewerController controller = getPanelStackViewerController();
    if (controller.hasLinkedPanels()) {
      int circlePaddingPx = StyleUtils.dpToPixelsRounded(circlePaddingDp, context);

      circleView = new CircleIndicator(
          context,
          getPanelStackViewerController().getPanelCount(),
          StyleUtils.dpToPixelsRounded(circleRadiusDp, context),
          StyleUtils.dpToPixelsRounded(circleSpacingDp, context),
          StyleUtils.dpToPixelsRounded(circleSizeDp, context),
          StyleUtils.dpToPixelsRounded(circleMarginDp, context),
          circleBackgroundColor,
          circleShadowColor);

      circleView.setPadding(circlePaddingPx, circlePaddingPx, circlePaddingPx, circlePaddingPx);
      circleView.setOnCircleItemSelectedListener(this);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Pinned to the bottom, with side and bottom margins taken from the panel padding; being
      // added last, it draws above the container views added earlier. updateCircleLayout repeats
      // this placement.
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      Rect panelPadding = controller.getPanelPadding();

      params.leftMargin = panelPadding.left;
      params.rightMargin = panelPadding.right;
      params.bottomMargin = panelPadding.bottom;

      this.addView(circleView, params);
    }

    this.setContentDescription("PanelStackViewer");
  }

  /**
   * Remove any panels that were previously placed into this container. Careful not to remove any other
   * views that might exist in this container, like the background and the page selection circle view.
   */
  private void removeStaleChildren() {
    // The index advances only when a child is kept, because removeViewAt shifts later children
    // down. Example: children [border, panel, circle]: index 0 is kept, the panel at 1 is removed,
    // the circle moves to 1 and is kept, and the loop ends at 2.
    for (int i = 0; this.getChildCount() > i; ) {
      View childView = this.getChildAt(i);

      if (childView instanceof TitleBarViewer || childView instanceof CircleIndicator || childView instanceof PanelStackBackgroundView) {
        i++;
      }
      else {
        this.removeViewAt(i);
      }
    }
  }

  private void updatePanelSizes() {
    PanelStackViewerController vc = getPanelStackViewerController();

    // The float size is cast to int before scaling, so a height of 100.7 is scaled as 100; the
    // vertical padding is then subtracted from the scaled, rounded result.
    panelHeightPx = StyleUtils.dpToPxScaledRounded((int) vc.getPanelHeight(), vc) - vc.getVerticalPadding();
    panelWidthPx = StyleUtils.dpToPxScaledRounded((int) vc.getPanelWidth(), vc) - vc.getHorizontalPadding();
  }

  /**
   * Only panels that are themselves Views produce a view, so any other Highlightable gives null;
   * layout params from DeviceUtils are applied only when both they and the view exist.
   */
  private View buildPanelView(Highlightable panel) {
    View view = null;

    ViewGroup.LayoutParams params = DeviceUtils.createLayoutParams(panel, (ViewGroup) getPanelParent(), getPanelStackViewerController());
    if (panel instanceof View) {
      view = (View) panel;
    }

    if (params != null && view != null) {
      view.setLayoutParams(params);
    }

    return view;
  }

  private void loadPreviewBitmap(ImageView imgView, File file, int scale) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888, halving the memory of
    // preview bitmaps at the cost of colour depth.
    options.inPreferredConfig = Bitmap.Config.ARGB_4444;

    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (bitmap == null) {
      return;
    }

    // The image view is sized to the decoded bitmap times scale, for example 100x50 at scale 2
    // gives 200x100. A file that fails to decode leaves the image view empty.
    imgView.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth() * scale, bitmap.getHeight() * scale));
    imgView.setImageBitmap(bitmap);
  }

  /**
   * Package-level forwarder so PreviewLoader, running on a background thread, can reach the
   * private buildPreview.
   */
  static LinearLayout buildPreviewFor(PanelStackViewer panelStackViewer, int index) {
    return panelStackViewer.buildPreview(index);
  }

  /**
   * Forwarder used by ShowPreviewPanel to attach a finished preview on the UI thread through the
   * private showPanel.
   */
  static void showPanelFor(PanelStackViewer panelStackViewer, View view, int index) {
    panelStackViewer.showPanel(view, index);
  }

  /**
   * Forwarder for the inner containers to reach the private buildPanelView.
   */
  static View buildPanelViewFor(PanelStackViewer panelStackViewer, Highlightable panel) {
    return panelStackViewer.buildPanelView(panel);
  }

  /**
   * Forwarder for the inner containers; it ends in setPanelInPaging, which needs the pager to
   * exist.
   */
  static void showPanelInScroll(PanelStackViewer panelStackViewer, Highlightable panel) {
    panelStackViewer.setPanelInPaging(panel);
  }

  /**
   * updates circle selection and show circle if circle is hidden
   *
   * @param index number card to be highlighted
   */
  private void updateCircleSelection(int index) {
    // circleView is null when the controller has no linked panels, so this call does nothing in
    // that case.
    if (circleView != null) {
      circleView.setSelectedItemIndex(index);

      // if the view is not the last visible element in the panel stack, show it
      if (circleView.getParent() == this && this.indexOfChild(circleView) != this.getChildCount() - 1) {
        // Removing and re-adding moves the indicator to the end of the child list, so it draws
        // above panels added since it was placed.
        this.removeView(circleView);
        this.addView(circleView);
      }
    }
  }

  /**
   * Forwarder so the inner containers can update the indicator after showing a panel.
   */
  static void updateCircleSelectionFor(PanelStackViewer panelStackViewer, int index) {
    panelStackViewer.updateCircleSelection(index);
  }

  /**
   * A null view, such as a preview that buildPreview could not build, is ignored. Otherwise the
   * view becomes the pager's front page, or replaces the content of the panel parent.
   */
  private void showPanel(View view, int index) {
    if (view == null) {
      return;
    }

    if (pager != null) {
      pager.addFrontPage(view, index);
    }
    else {
      ViewGroup parentView = (ViewGroup) getPanelParent();

      // When this viewer is its own parent, only panel children are removed so the border, title
      // bar and indicator survive, and the panel gets the shadowed panel params; any other parent
      // is emptied completely.
      if (parentView == this) {
        removeStaleChildren();

        boolean withShadow = true;
        ViewGroup.LayoutParams params = getPanelStackViewerController().createPanelLayoutParams(withShadow);
        view.setLayoutParams(params);
      }
      else {
        parentView.removeAllViews();
      }

      parentView.addView(view);
    }

    updateCircleSelection(index);
  }

  /**
   * Set up the paging container. Unless a 2D scroll view will be used as its content, a PagingContainer
   * is set as the content view.
   *
   * @param context the view context
   */
  private void setupPagingView(Context context, boolean isTwoDScrollContainer) {
    // The page count is fixed when the pager is created; the params below are the shadowed panel
    // params used to add the pager to this view.
    pager = new PagingScrollView(context, getPanelStackViewerController().getPanelCount());
    boolean withShadow = true;
    RelativeLayout.LayoutParams params = controller.createPanelLayoutParams(withShadow);

    // With a scroll container the content is supplied afterwards by setupScrollContent, through
    // setupPagingWithScroll.
    if (!isTwoDScrollContainer) {
      pager.setContentView(new PagingContainer(context));
    }
    pager.setPageListener(this);
    this.setContainerAllowScroll(getPanelStackViewerController().getAllowScroll());

    this.addView(pager, params);
  }

  private void setupPagingWithScroll(Context context) {
    setupPagingView(context, true);
    setupScrollContent(context);
  }

  /**
   * Also called by refreshContainer, so it creates the container once and detaches it from any
   * earlier parent first; Android throws IllegalStateException when a view that already has a
   * parent is added.
   */
  private void setupTwoDScroll(Context context) {
    if (scrollView == null) {
      this.scrollView = new ScrollContainer(context);
      scrollView.setHorizontalScrollBarEnabled(true);
      scrollView.setOnScrollListener(this);
    }

    if (scrollView.getParent() != null) {
      ((ViewGroup) scrollView.getParent()).removeView(scrollView);
    }

    // Drops any panel left from earlier use before the container is attached again with the
    // shadowed panel params.
    scrollView.removeAllViews();
    addView(scrollView, getPanelStackViewerController().createPanelLayoutParams(true));
  }

  /**
   * Does nothing without a pager. The scroll content fills the viewport and uses the panel params
   * without shadow, and the visible panel's left margin is set to zero when its params carry
   * margins.
   */
  private void setupScrollContent(Context context) {
    if (pager != null) {
      ScrollContainer scroll = new ScrollContainer(context);
      scroll.setFillViewport(true);
      scroll.setHorizontalScrollBarEnabled(true);
      scroll.setOnScrollListener(this);

      boolean withShadow = false;
      ViewGroup.LayoutParams scrollParams = getPanelStackViewerController().createPanelLayoutParams(withShadow);
      scroll.setLayoutParams(scrollParams);
      pager.setScrollContentView(scroll);

      PanelStackViewerController controller = getPanelStackViewerController();
      if (controller != null) {
        BaseElement node = controller.getVisiblePanel();
        if (node != null && node.getLayoutView() instanceof View) {
          View view = (View) node.getLayoutView();
          ViewGroup.LayoutParams params = view.getLayoutParams();
          if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).leftMargin = 0;
          }
        }
      }
    }
  }

  /**
   * Relies on a non-null pager. Its callers run only in paging types: PagingContainer exists only
   * there, and ScrollContainer calls this only for paging-with-scroll. Scrolling is restored from
   * the controller first, after onPageSettled turned it off.
   */
  private void setPanelInPaging(Highlightable i_panel) {
    this.setContainerAllowScroll(getPanelStackViewerController().getAllowScroll());
    pager.setCurrentItem(buildPanelView(i_panel), controller.getCurrentPanelIndex());
  }

  @SuppressLint("NewApi")
  private void updateElevation() {
    // Elevation exists only from Lollipop on, and it is set only when it differs from the
    // controller's offset.
    if (DeviceUtils.isLollipopOrLater()) {
      PanelStackViewerController controller = getPanelStackViewerController();
      final float panelScaleOffset = controller.getElevationOffset();

      if (getElevation() != panelScaleOffset) {
        setElevation(panelScaleOffset);
      }
    }
  }

  /**
   * Returns null when there is no preview file or no scale for its file name, and callers must
   * handle that. It runs on a background thread through PreviewLoader and on the UI thread through
   * setNeighborPreviews.
   */
  private LinearLayout buildPreview(int index) {
    PanelStackViewerController vc = getPanelStackViewerController();
    String imageName = null;
    File previewFile = vc.getPanelImageFile(index, null); // use default template file
    if (previewFile != null) {
      imageName = previewFile.getName();
    }
    // The scale is looked up by file name, with a null name when there is no file; the null check
    // below guards its unboxing into loadPreviewBitmap.
    final Integer scale = controller.getScale(imageName);

    LinearLayout panelLayout = null;

    if (scale != null && previewFile != null) {
      ImageView imgView = new ImageView(getContext());
      loadPreviewBitmap(imgView, previewFile, scale);
      imgView.setScaleType(ImageView.ScaleType.FIT_XY);

      panelLayout = new LinearLayout(getContext());
      panelLayout.addView(imgView);

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);

      panelLayout.setLayoutParams(layoutParams);
    }

    return panelLayout;
  }

  public PanelStackViewerController getPanelStackViewerController() {
    return controller;
  }

  /**
   * Swapping the controller does not rebuild the container, sizes or indicator built from the
   * previous one in the constructor.
   */
  public void setPanelStackViewerController(PanelStackViewerController controller) {
    this.controller = controller;
  }

  /**
   * Determine if the PanelViewerController this represents wants to scroll.
   *
   * @return true if user wants us to be a scroll container, false otherwise.
   */
  public boolean isScrollContainer() {
    // True for every type except the one where panels sit directly in this view.
    return containerType != ContainerType.EnumPanelStackViewerAsContainer;
  }

  /**
   * Returns the container that receives panels for the current type. The casts rely on the pager's
   * content having been set up to match that type, either by setupPagingView and
   * setupScrollContent or by refreshContainer.
   */
  public HighlightContainer getPanelParent() {
    switch (this.containerType) {
      case EnumPanelStackViewerAsContainer:
        return this;

      case EnumTwoDScrollViewAsContainer:
        return scrollView;

      case EnumPagingScrollViewAsContainer:
        return (PagingContainer) pager.getContentView();

      case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
        return (ScrollContainer) pager.getScrollContentView();
    }

    return this;
  }

  /**
   * True while the pager sits between pages; always false without a pager.
   */
  public boolean isPagingInProgress() {
    return pager != null && pager.isNotAtPage();
  }

  public void setManipulateDelegate(Commander.SelectionListener manipulateDelegate) {
    this.manipulateDelegate = manipulateDelegate;
  }

  /**
   * Paging is chosen when the stack is embedded, or has more than one panel with scrolling
   * allowed; needsScrollContainer then picks the scroll variant. Example: three panels, scroll
   * allowed, not embedded, no overflow gives EnumPagingScrollViewAsContainer; one overflowing
   * panel gives EnumTwoDScrollViewAsContainer.
   */
  public ContainerType getContainerType() {
    ContainerType containerType;
    PanelStackViewerController vc = this.getPanelStackViewerController();

    if (vc.isEmbedded() || (vc.getPanelCount() > 1 && vc.getAllowScroll())) {
      containerType = this.needsScrollContainer()
          ? ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer
          : ContainerType.EnumPagingScrollViewAsContainer;
    }
    else containerType = this.needsScrollContainer()
        ? ContainerType.EnumTwoDScrollViewAsContainer
        : ContainerType.EnumPanelStackViewerAsContainer;

    return containerType;
  }

  /**
   * Dispatches the event to the children and notifies the controller on ACTION_DOWN.
   *
   * @param ev the motion events
   * @return true if the event was handled, false otherwise
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Children get the event first; on ACTION_DOWN the controller is then asked to dismiss, and
    // the children's handled result is returned unchanged.
    boolean handled = super.dispatchTouchEvent(ev);

    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      controller.dismissIfEmbedded();
    }

    return handled;
  }

  /**
   * Both paging types return the pager; null means panels sit directly in this view.
   */
  public FrameLayout getExtraPanelsContainer() {
    if (this.containerType == ContainerType.EnumPagingScrollViewAsContainer) {
      return pager;
    }
    else if (this.containerType == ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer) {
      return pager;
    }
    else if (this.containerType == ContainerType.EnumTwoDScrollViewAsContainer) {
      return scrollView;
    }
    else {
      return null;
    }
  }

  // -------- CircleIndicator.CircleItemSelectedListener  ----------

  @Override
  public void onCircleItemSelected(int index) {
    // With a pager, a circle tap is handled like a page settling on that index; otherwise the
    // delegate is told directly, with the index passed as a string.
    if (pager != null) {
      onPageSettled(index);
    }
    else {
      manipulateDelegate.onSelectionChanged(this.getPanelStackViewerController().getCurrentPanel(), Integer.toString(index), null);
    }
  }

  @SuppressWarnings("unused")
  public int getPanelHeightInPixel() {
    return panelHeightPx;
  }

  public int getPanelWidthInPixel() {
    return panelWidthPx;
  }

  /**
   * Decide if container needs to be a scroll container.
   */
  public boolean needsScrollContainer() {
    // Embedded stacks always need scrolling. Otherwise both text overflow and a visible panel
    // larger than the available space are required. Height is compared against the available
    // margins for top-level stacks and the panel height for nested ones; example: nested panel
    // height 300 and visible panel height 400 overflow.
    PanelStackViewerController controller = getPanelStackViewerController();
    RectF currentPanelDims = controller.getVisiblePanel().getMargins();
    RectF availableDims = controller.getMargins();

    float panelHeight = controller.isTopLevel()
        ? availableDims.height() : controller.getPanelHeight();

    boolean panelDimsOverflow = panelHeight < currentPanelDims.height()
        || (availableDims.width() < currentPanelDims.width());
    boolean textOverflow = controller.isTextOverflow();

    return (controller.isEmbedded() || (textOverflow && panelDimsOverflow));
  }

  /**
   * Does nothing without a pager, so non-paging containers ignore this setting.
   */
  public void setContainerAllowScroll(boolean enable) {
    if (pager != null) {
      pager.setAllowScroll(enable);
    }
  }

  /**
   * The preview is built only when scheduleRefresh returns true. PreviewLoader builds it on a
   * background executor and posts the result back to the UI executor, which shows it through
   * showPanel at the same index.
   */
  public void setPreviewAt(int index) {
    PanelStackViewerController controller = getPanelStackViewerController();
    boolean isFlat = controller.scheduleRefresh();

    if (isFlat) {
      BackgroundExecutor.execute(new PreviewLoader(this, index));
    }
  }

  /**
   * Only paging containers get neighbour previews. Index 0 has no previous page and the last index
   * has no next; example: three panels at index 2 get only the preview of panel 1.
   */
  public void setNeighborPreviews(int index) {
    if (pager != null) {
      if (index > 0) {
        LinearLayout previous = buildPreview(index - 1);
        pager.addPreviousPage(previous);
      }

      if (index + 1 < getPanelStackViewerController().getPanelCount()) {
        LinearLayout next = buildPreview(index + 1);
        pager.addNextPage(next);
      }
    }
  }

  /**
   * Removes the neighbour preview pages that setNeighborPreviews put beside the current panel.
   */
  public void clearExtraPanels() {
    if (pager != null) {
      pager.removePreviousPage();
      pager.removeNextPage();
    }
  }

  /**
   * Removes the front page that showPanel places on the pager; does nothing without a pager.
   */
  public void stopPagingScroll() {
    if (this.pager != null) {
      this.pager.removeFrontPage();
    }
  }

  /**
   * Update the background drawable, the outline provider and the elevation of this view.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  public void updateBackground() {

    // The existing GradientDrawable is reused when present. An opaque current panel or a solid
    // title fill gets a transparent background with no outline; otherwise the background is white
    // with a rectangular outline, which Android uses to cast the elevation shadow.
    final PanelStackViewerController controller = getPanelStackViewerController();
    if (DeviceUtils.isLollipopOrLater() && controller != null) {
      Drawable background = getBackground();

      GradientDrawable gradientDrawable = (background != null && background instanceof GradientDrawable) ? (GradientDrawable) background
          : null;

      if (gradientDrawable == null) {
        gradientDrawable = new GradientDrawable();
      }

      if (controller.isOpaqueAt(controller.getCurrentPanelIndex()) || controller.hasSolidTitleFill()) {
        gradientDrawable.setColor(Color.TRANSPARENT);
        this.setOutlineProvider(null);
      }
      else {
        gradientDrawable.setColor(Color.WHITE);

        if (outlineProvider == null) {
          outlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
              // The rectangle is taken from the view's size whenever the outline is requested, so
              // it follows size changes.
              Rect outlineRect = new Rect(0, 0, view.getWidth(), view.getHeight());
              outline.setRect(outlineRect);
            }
          };
        }

        if (getOutlineProvider() != outlineProvider) {
          this.setOutlineProvider(outlineProvider);
        }
      }

      this.setBackgroundDrawable(gradientDrawable);
      updateElevation();
    }
  }

  /**
   * Re-apply the layout parameters of the circle indicator at the bottom of this view.
   */
  public void updateCircleLayout() {
    // Runs only while the indicator is attached to this view. Existing RelativeLayout params are
    // reused so their other rules remain, and the placement matches the constructor's.
    if (circleView != null && circleView.getParent() == this) {
      PanelStackViewerController controller = getPanelStackViewerController();
      RelativeLayout.LayoutParams params;
      if (circleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
        params = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      else {
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      Rect panelPadding = controller.getPanelPadding();

      params.leftMargin = panelPadding.left;
      params.rightMargin = panelPadding.right;
      params.bottomMargin = panelPadding.bottom;

      updateViewLayout(circleView, params);
    }
  }

  /**
   * Switch the container type when the need for a scroll container has changed.
   */
  public void refreshContainer() {
    // check if container have to be changed

    PanelStackViewerController controller = getPanelStackViewerController();
    // A missing controller or visible panel ends the check early.
    BaseElement currentPanelViewerController = controller == null ? null : controller.getVisiblePanel();

    if (currentPanelViewerController == null) {
      return;
    }

    // Embedded stacks always need scrolling, so they are never switched. Switching back to a
    // non-scroll container also happens only while text overflow is reported.
    if (!controller.isEmbedded() && controller.isTextOverflow()) {
      int currentPanelIndex = controller.getPanelIndex();
      boolean needsScrollContainer = needsScrollContainer();

      switch (this.containerType) {
        case EnumPanelStackViewerAsContainer:
          // check if need to change to scroll container
          if (needsScrollContainer) {
            View cachedView = null;

            // The first PanelViewer child is the panel moved into the new scroll container.
            for (int i = 0; i < getChildCount(); i++) {
              View child = getChildAt(i);
              if (child instanceof PanelViewer) {
                cachedView = child;
                break;
              }
            }
            removeView(cachedView);

            setupTwoDScroll(getContext());
            if (cachedView != null) {
              FrameLayout.LayoutParams params;
              ViewGroup.LayoutParams tmpParams = cachedView.getLayoutParams();
              // The scroll container gets new FrameLayout params carrying only the old width and
              // height; margins and rules from the previous params are not carried over.
              params = new FrameLayout.LayoutParams(tmpParams.width, tmpParams.height);
              scrollView.addView(cachedView, params);
            }

            // update container type
            containerType = ContainerType.EnumTwoDScrollViewAsContainer;
            updateCircleSelection(getPanelStackViewerController().getCurrentPanelIndex());
          }
          break;

        case EnumTwoDScrollViewAsContainer:
          // check if need to change to non-scroll container
          if (!needsScrollContainer) {
            // The scroll container's single child is the panel; it moves back into this view with
            // the shadowed panel params.
            View cachedView = scrollView.getChildAt(0);
            scrollView.removeView(cachedView);

            removeView(scrollView);

            if (cachedView != null) {
              addView(cachedView, controller.createPanelLayoutParams(true));
            }

            // update container type
            containerType = ContainerType.EnumPanelStackViewerAsContainer;
            updateCircleSelection(getPanelStackViewerController().getCurrentPanelIndex());
          }
          break;

        case EnumPagingScrollViewAsContainer:
          // check if need to change to scroll in paging scroll
          if (needsScrollContainer) {
            // The current page view is moved into the new scroll content and restored at the panel
            // index read before the switch.
            View cachedView = pager.getCurrentItem();
            pager.removeCurrentView();

            setupScrollContent(getContext());

            if (cachedView != null) {
              pager.setCurrentItem(cachedView, currentPanelIndex);
            }
            containerType = ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer;
          }
          break;

        case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
          // check if need to change to non-scroll in paging scroll
          if (!needsScrollContainer) {
            View cachedView = pager.getCurrentItem();
            pager.removeCurrentView();

            // The scroll content is dropped, and a PagingContainer is supplied if the pager's
            // content view is not one already, so getPanelParent's cast holds.
            pager.setScrollContentView(null);

            if (!(pager.getContentView() instanceof PagingContainer)) {
              pager.setContentView(new PagingContainer(getContext()));
            }

            if (cachedView != null) {
              pager.setCurrentItem(cachedView, currentPanelIndex);
            }

            containerType = ContainerType.EnumPagingScrollViewAsContainer;
          }
          break;
      }
    }
  }

  public void setBorderDrawable(Drawable drawable) {
    if (borderView != null) {
      borderView.setBorderDrawable(drawable);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Shows a centred progress spinner placed like showPanel does; the 80 by 80 size is in raw
   * pixels, not dp. With a pager it becomes the current item instead of a front page.
   */
  public void setLoadingViewAt(int index) {
    LinearLayout loadingView = new LinearLayout(getContext());
    loadingView.setOrientation(LinearLayout.VERTICAL);
    loadingView.setGravity(Gravity.CENTER);

    ProgressBar progressbar = new ProgressBar(getContext());
    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);

    loadingView.addView(progressbar, layoutParams);
    progressbar.setVisibility(VISIBLE);

    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    loadingView.setLayoutParams(layoutParams);

    if (pager != null) {
      pager.setCurrentItem(loadingView, index);
    }
    else {
      ViewGroup parentView = (ViewGroup) this.getPanelParent();

      if (parentView == this) {
        removeStaleChildren();
        ViewGroup.LayoutParams params = getPanelStackViewerController().createPanelLayoutParams(true);
        loadingView.setLayoutParams(params);
      }
      else {
        parentView.removeAllViews();
      }

      parentView.addView(loadingView);
    }

    updateCircleSelection(index);
  }

  // --------------- PagingScrollView.PageListener listener methods -----------------

  @Override
  public void onPageSettled(int page) {
    pager.getCurrentItem();
    int currSelection = page;

    // Only a page different from the controller's index is reported. Paging stays off until
    // setPanelInPaging restores scrolling from the controller.
    if (currSelection != getPanelStackViewerController().getPanelIndex()) {
      this.setContainerAllowScroll(false);
      manipulateDelegate.onSelectionChanged(this.getPanelStackViewerController().getCurrentPanel(), Integer.toString(currSelection), null);
    }
  }

  @Override
  public void onPageSelected(int page) {}

  // ------------------ HighLightContainer interface methods -------------------------

  @Override
  public void addHighlight(Highlightable panel) {
    // Used when panels sit directly in this view: old panels are removed, keeping the border,
    // title bar and indicator, then the indicator is moved back on top.
    removeStaleChildren();
    View vs = buildPanelView(panel);
    addView(vs);
    updateCircleSelection(getPanelStackViewerController().getCurrentPanelIndex());
  }

  @Override
  public void clearHighlight() {}

  // ------------------ BaseContainer.ScrollListener interface methods -------------------------

  @Override
  public void onScrollStopped(BaseContainer vip) {
    // Scroll callbacks come from both ScrollContainer uses, since each registers this viewer as
    // its listener.
    getPanelStackViewerController().clearExtraPanels();
  }

  @Override
  public void onScrollStarted(BaseContainer vip) {
    getPanelStackViewerController().resetRenderListener();
  }

  public void invalidateBorder() {
    // postInvalidate may be called from any thread, unlike invalidate.
    if (borderView != null) {
      borderView.postInvalidate();
    }
  }
}
