/*
 * Opens and closes a report info window over a document viewer. It shows either as a popover
 * anchored to a view or, on small screens when the window is not pinned and not from the local
 * store, as a side panel hosted in a fragment. restoreState decides whether a request opens the
 * window and reads the anchor from the request; openPanelStack then renders the window's node into
 * a hidden panel viewer. At render phase 2 the popover is configured and shown, and a deferred
 * runnable finishes rendering afterwards. The flags infoWindowOpen, dismissPending and
 * layoutPending record how far opening got, and dismissInternal uses them to choose between a full
 * teardown and a plain state reset. Static helpers find instances registered with the commander
 * under selection keys.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.R;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.auth.InfoWindowFragment;
import broadcast.LocalBroadcaster;
import app.core.ElementInfo;
import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.NodeContainer;
import app.core.PageNode;
import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.SectionNode;
import app.core.SectionType;
import app.core.ElementNode;
import app.data.StyleUtils;
import app.report.ValueSelector;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.GraphTooltip;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InfoWindowViewerController extends BaseElement
		implements Commander.ControllerChangeListener {

	/**
	 * Posted as the side-panel fragment's post action. It slides the temporary container out, then
	 * hands its captured flags to ViewRemovalRunnable, which finishes the teardown.
	 */
	private class DismissRunnable implements java.lang.Runnable {

		@Override
		public void run() {
			ViewRemovalRunnable runnable = new ViewRemovalRunnable(DismissRunnable.this);
			popover.animatePopover(containerView, false, runnable);
		}

		public DismissRunnable(boolean notify, boolean reset){
			this.notifyDismiss = notify;
			this.resetState = reset;
		}

		/**
		 * notifyDismiss becomes dismissPopover's notify argument, which decides the local
		 * broadcast; resetState becomes its reset argument, which decides whether the request
		 * fields are cleared.
		 */
		private final boolean notifyDismiss;
		private final boolean resetState;
	}

	/**
	 * onShown fires from updateLayoutForPhase at render phase 0 of the panel stack, and onHidden
	 * fires at phase 100 of the animated render.
	 */
	public interface VisibilityListener {
		void onHidden(InfoWindowViewerController p);
		void onShown(InfoWindowViewerController p);
	}

	/**
	 * Receives the first CachedPanelController found in the viewer built by createViewer, or null
	 * if there is none, once rendering reaches phase 5.
	 */
	public interface RenderCallback {
		void onViewerReady(CachedPanelController p, SectionNode node);
	}

	/**
	 * onWillDismiss runs when a dismiss with notify set goes ahead; onWillShow runs as
	 * showPopoverFor begins presenting. Both are called on a copy of the listener list.
	 */
	public interface LifecycleListener{
		void onWillDismiss(InfoWindowViewerController p);
		void onWillShow(InfoWindowViewerController p);
	}

	/**
	 * Lets a listener implement only onWillDismiss, since onWillShow is left empty.
	 */
	public abstract static class DismissListener implements LifecycleListener {
		@Override
		public void onWillShow(InfoWindowViewerController controller) {}
	}

	/**
	 * Dismisses every info window registered under any key of propertyString, passing the third
	 * argument as the animate flag.
	 */
	public static void closeControllers(ViewController viewerController, java.lang.String propertyString, boolean alwaysTrue) {
		for (InfoWindowViewerController controller : findControllers(viewerController, propertyString)) {
			controller.dismiss(alwaysTrue);
		}
	}

	/**
	 * Splits value on the separator character and asks the commander for the controllers under
	 * each key, keeping only info windows. A null value or unknown keys give an empty list; a
	 * controller returned under two keys would be added once per key.
	 */
	public static java.util.List<InfoWindowViewerController> findControllers(ViewController viewerController, java.lang.String value) {
		java.util.List<InfoWindowViewerController> result = new java.util.ArrayList(1);

		if (value != null) {
			java.lang.String[] arr = value.split("\u001e");
			for (java.lang.String x : arr) {
				java.util.List<ViewController> found = viewerController.getCommander().getControllersByKey(x);
				if (found != null) {
					java.util.List<ViewController> sects = BaseElement.filterByClass(
							com.ralrerix.android.ui.controller.InfoWindowViewerController.class,
							found
					);
					Iterator<ViewController> it = sects.iterator();
					while (it.hasNext()) {
						ViewController next = it.next();
						if (next instanceof InfoWindowViewerController) {
							result.add((InfoWindowViewerController) next);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Concatenates the findControllers results for each non-null selector's selection string, in
	 * selector order.
	 */
	public static java.util.List<InfoWindowViewerController> findControllersFor(ViewController viewerController, java.util.List<ValueSelector> selectors) {
		java.util.List<InfoWindowViewerController> result = new java.util.ArrayList(1);
		for (ValueSelector v : selectors) {
			if (v != null) {
				java.lang.String vString = v.buildSelectionString();
				java.util.List<InfoWindowViewerController> vController = findControllers(viewerController, vString);
				result.addAll(vController);
			}
		}
		return result;
	}

	/**
	 * Returns the first info window under the earliest key that has one. Returns null when the
	 * selection string is null or no key resolves to an info window.
	 */
	public static InfoWindowViewerController findInfoWindow(ViewController viewerController, ValueSelector selector) {
		java.lang.String cliqueKey = selector.buildSelectionString();
		if (cliqueKey != null) {
			java.lang.String[] clique = cliqueKey.split("\u001e");
			for(String key : clique) {
				java.util.List<ViewController> res = viewerController.getCommander().getControllersByKey(key);
				ViewController found = BaseElement.findFirstByClass(InfoWindowViewerController.class, res);
				if (found != null) {
					return (InfoWindowViewerController) found;
				}
			}
		}
		return null;
	}

	/**
	 * Dismisses the info windows targeted by the document's unit list. Reports whether any dismiss
	 * returned true, which dismissInternal does only for a window that had been presented.
	 */
	public static boolean hideDocumentPopovers(ViewController viewerController, ReportDocument documentNode, boolean animated) {
		java.util.List<InfoWindowViewerController> controllers = findControllersFor(viewerController, documentNode.getUnitList());

		boolean hidden = false;

		for (InfoWindowViewerController p : controllers) {
			// Every controller is dismissed, even after an earlier dismiss returns true.
			hidden = p.dismiss(animated) || hidden;
		}
		return hidden;
	}

	/**
	 * True only when at least one target resolves and every resolved target is an info window or
	 * an embedded panel stack. For example, keys resolving to an info window and an embedded stack
	 * give true. Any other controller returns false as soon as it is reached. Null selectors, or
	 * keys that resolve to nothing, give false.
	 */
	public static boolean hasInfoWindowTargets(ViewController viewerController, java.util.List<ValueSelector> selectors) {
		boolean hasInfoWindowRef = false;
		if (selectors != null) {
			for (ValueSelector vSelector : selectors) {
				if (vSelector == null) continue;

				java.lang.String cliqueStr = vSelector.buildSelectionString();
				if (cliqueStr == null) continue;

				java.lang.String[] cliques = cliqueStr.split("\u001e");
				for (String key : cliques) {
					java.util.List<ViewController> controllers = viewerController.getCommander().getControllersByKey(key);
					if (controllers == null) continue;

					for (ViewController controller : controllers) {
						if(controller instanceof InfoWindowViewerController ||
							((controller instanceof PanelStackViewerController) && ((PanelStackViewerController) controller).isEmbedded())) {
							hasInfoWindowRef = true;
							continue;
						}
						// any target that is neither an info window nor an embedded panel stack disqualifies the request
						return false;
					}
				}
			}
		}
		return hasInfoWindowRef;
	}

	/**
	 * Wraps the single selector in a list for hasInfoWindowTargets.
	 */
	public static boolean isInfoWindowRequest(ViewController viewerController, ValueSelector selector) {
		java.util.ArrayList<ValueSelector> selectors = new java.util.ArrayList(1);
		selectors.add(selector);
		return hasInfoWindowTargets(viewerController, selectors);
	}

	/**
	 * Renders node into a throwaway viewer that is registered with the commander as a floating
	 * controller and scaled like the page. The resulting cached panel is reported through
	 * callback.
	 */
	public static void createViewer(final SectionNode node, final Commander commander, final RenderCallback callback) {
		final BaseViewerController viewer = (BaseViewerController) ViewerControllerFactory.create(ViewerControllerType.ViewerControllerDefaultType, commander, null);

		final DocumentLayoutController layoutController = commander.getRootController();
		viewer.setScale(computeScale(node, layoutController));

		DocumentViewerController docViewer = new DocumentViewerController(commander);
		docViewer.setSectionContainer(viewer);
		docViewer.setAnimated(false);

		commander.addFloatingController(viewer);

		docViewer.setRenderListener(new DocumentViewerController.RenderPhaseListener() {
			@Override
			public void onDocumentRenderPhase(int phase) {
				// Phase 0: under fit-page zoom, the cached panel is flagged for an initial layout
				// before it is laid out.
				if (phase == 0) {
					if (layoutController.isFitPageZoom()) {
						CachedPanelController cachedPC = null;
						ViewController c = viewer.findController(CachedPanelController.class);
						if (c != null) {
							cachedPC = (CachedPanelController) c;
						}
						if (cachedPC != null) {
							cachedPC.setNeedsInitialLayout(true);
						}
					}
				} else if (phase == 5) {
					// Phase 5: the viewer stops being a floating controller, and the callback gets
					// the cached panel, which may be null.
					ViewController c = viewer.findController(CachedPanelController.class);
					CachedPanelController cachedPC = null;
					if (c != null) {
						cachedPC = (CachedPanelController) c;
					}
					commander.removeFloatingController(viewer);
					if (callback != null) {
						callback.onViewerReady(cachedPC, node);
					}
				} else if (phase == 100) {
					// Phase 100: the cached panel is detached from its parent group.
					ViewController c = viewer.findController(CachedPanelController.class);
					if ((c != null) && (c.getParentGroup() != null)) {
						c.setParentGroup(null);
					}
				}
			}
		});
		docViewer.setShowNavigation(false);
		// Building is asynchronous; the listener above carries every later step.
		docViewer.buildDocumentAsync(node);
	}

	/**
	 * Same as closeControllers with animation on.
	 */
	public static void closeAll(ViewController viewerController, java.lang.String value) {
		closeControllers(viewerController, value, true);
	}

	/**
	 * Fixed zoom uses the page style's own scale, treating zero or negative values as 1.0: a page
	 * scale of 0 gives 1.0, and 1.5 gives 1.5. Fit-page zoom derives a scale from the page
	 * parent's height. Any other zoom mode keeps 1.0.
	 */
	private static float computeScale(SectionNode sectionNode, DocumentLayoutController documentLayoutController) {
		float scale = 1.0F;
		if (documentLayoutController.isFixedZoom()) {
			double value = ((PageNode) sectionNode.getStyle()).getScale();
			if (value <= 0.0D) {
				value = 1.0D;
			}
			scale = (float) value;
		} else {
			if (documentLayoutController.isFitPageZoom()) {
				scale = DocumentLayoutController.computeFitScale(((PageNode) sectionNode.getStyle()).getElementParent().getHeightValue(), documentLayoutController);
			}
		}
		return scale;
	}

	/**
	 * Builds the PopoverController from the panel stack's current frame and margins and from the
	 * loaded settings. It runs inside openPanelStack's phase-2 runnable, after the content
	 * controller exists. With no panel margins it returns early and leaves popover as it was.
	 */
	private void configurePopover(ViewController.ControllerVisitor controllerVisitor) {

		// computeAnchorRect later converts this frame to scaled pixels.
		anchorBoundsF = getPanelController().getFrame();

		RectF margins = getPanelMargins();
		if (margins == null) {
			return;
		}

		// The margins are converted to pixels at the content controller's scale, and those pixels
		// size the popover.
		int width = StyleUtils.dpToPxScaledRounded(margins.width(), contentController);
		int height = StyleUtils.dpToPxScaledRounded(margins.height(), contentController);

		popover = new PopoverController(getActivity(), getAnchorView(), width, height);

		popover.setPhoneLayout(isPhoneLayout());
		popover.setOpacity(getOpacityPx());
		popover.setScale(getScalePx());


		InfoWindowSettings.WindowMode windowModeActual;
		windowModeActual = windowMode;
		// Windows opened from the local store always use the default mode, whatever the settings
		// hold.
		if (fromLocalStore) {
			windowModeActual = InfoWindowSettings.WindowMode.EnumRWInfoWindowModeDefault;
		}
		popover.setPopupMode(PopoverController.PopupMode.fromValue(windowModeActual.getCode()));

		popover.setWindowPosition(getPositionType());
		popover.setPinned(isPinnedLayout());
		popover.setExtraViews(collectAnchorViews());

		popover.setFloating(isFloatingLayout());

		ViewGroup containerViewLocal = getContentContainer();

		popover.setParentGroup(containerViewLocal);

		// The clip bounds are the anchor frame in the info window container's coordinates.
		Rect clip = computeClipRect();
		popover.setBounds(clip);
		popover.setFloating(isFloatingLayout() && !isSidePanel());

		popover.setTitle(getTitleText());
		popover.setFixedWidth(isFixedWidthPanel());
		popover.setPlacementCode(getPlacementCode());
		popover.setActivity(getActivity());
		popover.setPanelController(getPanelController());
		popover.setSidePanel(isSidePanel());

		popover.setAnchorView(anchorView);
		popover.setAnchorRect(anchorRect);

		popover.setListener(new PopoverController.PopoverListener() {
			@Override
			public void onSizeChanged(Rect rect, PopoverController popcon) {
				// The popover reports pixel sizes, which go back to unscaled dp before becoming
				// the panel stack's frame.
				RectF promrect = new RectF(rect);
				promrect = StyleUtils.toUnscaledDpRect(promrect, getContentController());
				applyBounds(promrect);
			}

			@Override
			public void onDismiss(PopoverController popcon) {
				// Passing removeListener as true keeps dismissInternal from calling
				// popover.dismiss() on the popover whose own callback started this dismiss.
				dismissInternal(true, true, true, true);
			}
		});

		// Side panels are made non-floating and initialized here; anchored popovers are shown
		// later by presentPopover.
		if (isSidePanel()) {
			popover.setFloating(false);
			popover.initPopover();
		}
	}

	/**
	 * Converts anchorBoundsF to pixels and shifts it by the parent view's position inside the
	 * container. offsetDescendantRectToMyCoords subtracts the scroll of ancestors, so the root
	 * scroll view's scroll is added back when that view lies between the two. Example: anchor
	 * (10,20,110,60), parent view at (0,100) and scrollY 50 give (10,170,110,210). Without a
	 * parent view inside the container, the rect is only scaled.
	 */
	private Rect computeAnchorRect(ViewGroup containerViewLocal) {
		RectF anchorRect = StyleUtils.toScaledPxRect(new RectF(this.anchorBoundsF), this);
		Rect clipRect = new Rect();

		View nativeView = (View) getParentGroup().getLayoutView();
		if (nativeView != null && containerViewLocal != null
				&& DeviceUtils.isDescendant(containerViewLocal, nativeView)) {
			containerViewLocal.offsetDescendantRectToMyCoords(nativeView, clipRect);
			RootViewerContainer rootContainer = null;
			RootViewerContainer.RootScrollView scrollView = null;

			DocumentLayoutController documentLayoutController = getState();
			if (documentLayoutController != null) {
				rootContainer = documentLayoutController.getViewerScrollView();
			}
			if (rootContainer != null) {
				scrollView = rootContainer.getRootScrollView();
			}

			if (scrollView != null
					&& DeviceUtils.isDescendant(containerViewLocal, scrollView)
					&& DeviceUtils.isDescendant(scrollView, nativeView)) {
				clipRect.offset(scrollView.getScrollX(), scrollView.getScrollY());
			}
		}

		anchorRect.offset(clipRect.left, clipRect.top);
		Rect result = new Rect(Math.round(anchorRect.left), Math.round(anchorRect.top),
				Math.round(anchorRect.right), Math.round(anchorRect.bottom));
		return result;
	}

	/**
	 * Looks up the info window container inside the activity's content view. Returns null when the
	 * container is missing or is not a ViewGroup.
	 */
	private ViewGroup getContentContainer() {
		ViewGroup result = null;
		View root = getActivity().getWindow().findViewById(android.R.id.content);
		View container = root.findViewById(R.id.infoWindowContainer);
		if ((container != null) && ((container instanceof ViewGroup))) {
			result = (ViewGroup) container;
		}
		return result;
	}

	/**
	 * Returns the shared viewListCache, refilled on every call. It is empty for pinned layouts;
	 * otherwise it holds the owner's content view followed by any extra views from the request.
	 */
	private java.util.List<View> collectAnchorViews() {
		viewListCache.clear();

		if (!isPinnedLayout()) {
			View nativeView;
			if (viewerController != null) {
				nativeView = viewerController.getContentView();
				if (nativeView != null) {
					viewListCache.add(nativeView);
				}
			}

			if (extraViews != null) {
				viewListCache.addAll(extraViews);
			}
		}

		return viewListCache;
	}

	/**
	 * Closes the window. A presented window (layoutPending) is torn down and the call returns
	 * true; otherwise only controller state is reset and the call returns false. animate only
	 * matters for side panels, and runnable decides whether the request fields are cleared.
	 */
	private boolean dismissInternal(boolean animate, boolean notify, boolean removeListener, boolean runnable) {
		// Nothing is done unless the window is open or a dismiss is pending, and false tells
		// callers nothing was closed.
		if (!isInfoWindowOpen() && !isDismissPending()) {
			return false;
		} else {
			if (notify) {
				notifyAttached();
			}
			// For a presented window, the viewer stack entry pushed by showPopoverFor is popped
			// and the UI is torn down.
			if (isLayoutPending()) {

				DocumentLayoutController state = getState();
				state.popViewerStack();

				if (!isSidePanel()) {
					if (popover != null) {
						// removeListener is true only when the popover's own onDismiss callback
						// started this dismiss, so popover.dismiss() is not called a second time.
						if (removeListener == false) {
							popover.dismiss();
						}
						popover = null;
					}
				} else {
					// For an animated side-panel close, the panel view moves into a fresh
					// full-size container with the panel background, so it can slide out after the
					// fragment goes. The DismissRunnable then runs as the fragment's post action
					// and completes the state reset.
					if(animate && fragment != null && popover != null) {
						View anchorView = getAnchorView();
						if (anchorView.getParent() != null) {
							ViewGroup p = (ViewGroup) anchorView.getParent();
							p.removeView(anchorView);
						}

						containerView = new LinearLayout(this.getContext());

						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						containerView.setLayoutParams(lp);

						ViewGroup cc = getContentContainer();
						if(cc != null) {
							cc.addView(containerView);
						}

						Drawable panelBack = getPanelController().getPanelBackground();
						containerView.setBackgroundDrawable(panelBack);
						((ViewGroup)containerView).addView(anchorView);

						DismissRunnable runnable1 = new DismissRunnable(notify, runnable);
						fragment.setPostAction(runnable1);
					}

					if (fragment != null) {
						DocumentViewerActivity actV = getCommander().getActivity();
						FragmentManager manager = actV.getSupportFragmentManager();
						// Removal is skipped when the activity is finishing or the fragment was
						// never added. commitAllowingStateLoss lets it run even after the activity
						// has saved its state.
						if (!actV.isFinishing()
								&& fragment.isAdded()) {
							FragmentTransaction transaction = manager.beginTransaction();
							transaction.remove(fragment);
							transaction.commitAllowingStateLoss();
						}
						fragment = null;
					}
				}
				return true;
			} else {
				// Before presentation, only the controller state is reset, and the call reports
				// false.
				dismissPopover(notify, runnable);
				return false;
			}
		}
	}

	/**
	 * Tears down the content: a group controller loses its children, any other controller is
	 * prepared for layout, and the reference is dropped. Both pending flags are cleared, so
	 * dismissInternal does nothing until the window opens again. runnable also clears the request
	 * fields.
	 */
	private void dismissPopover(boolean notify, boolean runnable) {
		if (contentController instanceof GroupController) {
			((GroupController) contentController).clearChildren();
		} else if (contentController != null) {
			contentController.prepareLayout();
		}
		setContentController(null);

		clearPanelStack();
		if (runnable) {
			resetFields();
		}
		setLayoutPending(false);
		setDismissPending(false);

		if (notify) {
			// Receivers registered with LocalBroadcaster for this action are told the window
			// closed.
			Intent intent = new Intent("com.android.ui.controller.button.infowindowDismisal");
			LocalBroadcaster manager = LocalBroadcaster.getInstance(application);
			manager.sendBroadcast(intent);
		}
	}

	/**
	 * Renders this info window's node into a hidden panel viewer and drives opening from the
	 * render phases. animation runs at phase 2 to present the popover. deferredRunnable, stored
	 * here, finishes the animated render after presentation.
	 */
	private void openPanelStack(final java.lang.Runnable animation, final ViewController.ControllerVisitor controllerVisitor) {
		ensurePanel();

		getCommander().addFloatingController(panelController);
		final DocumentViewerController docViewer = new DocumentViewerController(getCommander());

		docViewer.setSectionContainer(panelController);
		docViewer.setShowNavigation(false);
		// The resolver narrows what gets rendered to this window's own panel.
		docViewer.setNodeResolver(new DocumentViewerController.DefaultViewerNodeResolver(){
			@Override
			public java.util.ArrayList<ReportNode> getChildren(NodeContainer node) {
				java.util.ArrayList<ReportNode> children = super.getChildren(node);
				SectionType type = node.getStyle().getElementType();
				// For a section container, the default children are replaced by one panel, the one
				// named by the node's info text. An auto-placement container keeps it only when
				// its key is this window's key; any other one gets no children.
				if (SectionType.DssRWSectionContainer == type) {
					children.clear();

					InfoWindowNode winNode = (InfoWindowNode) node;
					InfoWindowSettings settings = (InfoWindowSettings) winNode.getStyle();
					if (!settings.isAutoPlacement() || (settings.isAutoPlacement() && winNode.getKey().equals(getInfoWindowNode().getKey()))) {
						ReportNode panel = winNode.getChildByName(winNode.getInfoText());
						children.add(panel);
					}
				}
				return children;
			}

			@Override
			public ViewerControllerType getSectionType(ReportNode node) {
				com.ralrerix.android.ui.controller.ViewerControllerType type = super.getSectionType(node);
				SectionType nodeType = node.getStyle().getElementType();
				// Only the auto-placement container whose key is this window's key is rendered as
				// a panel stack.
				if (SectionType.DssRWSectionContainer == nodeType) {
					InfoWindowSettings settings = (InfoWindowSettings) node.getStyle();
					if (settings.isAutoPlacement()) {
						if (((InfoWindowNode) node).getKey().equals(getInfoWindowNode().getKey())) {
							type = ViewerControllerType.ViewerControllerPanelStackType;
						}
					}
				}
				return type;
			}
		});

		DocumentViewerController.RenderPhaseListener callback1 = new DocumentViewerController.RenderPhaseListener() {
			@Override
			public void onDocumentRenderPhase(int phase) {
				// Phase 0: the first child of the panel viewer becomes the content controller,
				// framed at the panel bounds moved to the origin, and visibility listeners get
				// onShown.
				if (phase == 0) {
					java.util.List<ViewController> childList = panelController.getChildren();
					if (childList.size() > 0) {
						contentController = childList.get(0);
					}
					RectF rect = PanelStackViewerController.getPanelBoundsOf((InfoWindowNode) getElement());
					rect.offsetTo(0.0F, 0.0F);

					contentController.setFrame(rect);
					updateLayoutForPhase(phase);
				} else if (2 == phase) {
					// Phase 2: in popover mode the panel frame is fitted to the screen before the
					// presenting runnable runs.
					if (isPopoverMode()) {
						refreshPanelFrame();
					}
					animation.run();
				}
				// The visitor gets phases 0 to 2 here and phases from 4 on in callback2.
				if ((phase <= 2) && (controllerVisitor != null)) {
					controllerVisitor.applyAt(phase, InfoWindowViewerController.this);
				}
			}
		};

		final DocumentViewerController.RenderPhaseListener callback2 = new DocumentViewerController.RenderPhaseListener() {
			@Override
			public void onDocumentRenderPhase(int phase) {
				// Phase 100 of the animated render removes the panel viewer and the content from
				// the floating controllers and sends onHidden.
				if (4 != phase && 100 == phase) {
					clearPanelStack();
					getCommander().removeFloatingController(panelController);
					getCommander().removeFloatingController(contentController);
					updateLayoutForPhase(phase);
				}
				if ((phase >= 4) && (controllerVisitor != null)) {
					controllerVisitor.applyAt(phase, InfoWindowViewerController.this);
				}
			}
		};

		docViewer.setRenderListener(callback1);
		docViewer.setScrollable(false);

		// Runs once the window is shown, from popover.show or from the side panel's attach action.
		// If this controller or its layout state was disposed in the meantime, the visitor gets
		// phase 4 and its extended callback, and the window is marked pending and dismissed
		// without animation. Otherwise the content finishes rendering with callback2.
		deferredRunnable = new java.lang.Runnable() {
			@Override
			public void run() {
				BaseElement parentV = getState();
				if((parentV == null || parentV.isDisposed()) || isDisposed()) {
					if (controllerVisitor != null) {
						controllerVisitor.applyAt(4, InfoWindowViewerController.this);
						controllerVisitor.applyExtended(InfoWindowViewerController.this);
					}

					setDismissPending(true);
					dismiss(false);
					return;
				}

				if (contentController instanceof GroupController) {
					((GroupController) contentController).renderAnimated(false, callback2);
				}
			}
		};
		// Building is asynchronous; callback1 carries the next steps.
		docViewer.buildDocumentAsync(getElement());
	}

	/**
	 * Fills the request fields from the Manipulation in args, then lets the plain POPUP_* and
	 * VIEWER_CONTROLLER entries override them. The anchor view and rect are only taken from args
	 * when both are present.
	 */
	private void readPopupArgs(HashMap<java.lang.String, Object> args) {
		Manipulation manipulation = Manipulation.fromOptions(args, Manipulation.class);
		if (manipulation != null) {
			anchorView = manipulation.getAnchorView();
			anchorRect = manipulation.getBounds();
			placements = manipulation.getTiles();
			viewerController = manipulation.getOwner();
			extraViews = manipulation.getViews();
			reloadOnResume = manipulation.isReloadOnResume();
			fromLocalStore = manipulation.isFromLocalStore();
		}

		Rect anchorR;
		if (args != null) {
			java.lang.Object object = args.get("POPUP_ANCHOR_VIEW");
			java.lang.Object rect = args.get("POPUP_ANCHOR_RECT");
			java.lang.Object placements2 = args.get("POPUP_PREFERRED_PLACEMENTS");
			java.lang.Object ctrlr = args.get("VIEWER_CONTROLLER");

			if ((object instanceof View) && (rect instanceof Rect)) {
				anchorView = (View) object;
				anchorR = (Rect) rect;
				anchorRect = anchorR;
			}
			if ((placements2 instanceof ArrayList<?>)) {
				placements = (ArrayList<InfoWindowSettings.PlacementType>) placements2;
			}
			if ((ctrlr instanceof ViewController)) {
				viewerController = (ViewController) ctrlr;
			}
		}

		// Without an anchor, the document's layout view is used with an empty rect, which skips
		// the inset below.
		if ((anchorView == null) || (anchorRect == null)) {
			BaseElement docLayoutController = getState();
			if ((docLayoutController != null) && (docLayoutController.getLayoutView() != null)) {
				anchorView = (View) docLayoutController.getLayoutView();
				Rect newRect = new Rect();
				anchorRect = newRect;
			}
		}

		// Anchors larger than 10dp both ways shrink by 2dp per side in default mode or from the
		// local store. On a 2x screen a 100x50px rect becomes 92x42px, while a 15px-tall rect
		// stays as it is.
		if ((anchorRect != null)) {
			if (anchorRect.width() > StyleUtils.dpToPixels(10.0F, getContext())
					&& anchorRect.height() > StyleUtils.dpToPixels(10.0F, getContext())
					&& (windowMode == InfoWindowSettings.WindowMode.EnumRWInfoWindowModeDefault || fromLocalStore)) {
				anchorRect.inset(StyleUtils.dpToPixelsRounded(2.0F, getContext()), StyleUtils.dpToPixelsRounded(2.0F, getContext()));
			}
		}
		// Records the anchor view's current size, so updateAnchorAndPresent can rescale anchorRect
		// when the view's width changes.
		viewBounds = new Rect(0, 0, anchorView.getWidth(), anchorView.getHeight());
	}

	/**
	 * Clears every field that readPopupArgs sets.
	 */
	private void resetFields() {
		anchorView = null;
		anchorRect = null;
		viewBounds = null;
		placements = null;
		viewerController = null;
		reloadOnResume = false;
		extraViews = null;
		fromLocalStore = false;
	}

	/**
	 * Resets without animation, listeners, broadcast or clearing the request fields; openPopover
	 * uses it before reopening.
	 */
	private void dismissNoAnimation() {
		dismissInternal(false, false, false, false);
	}


	/**
	 * Gives screen width and height (the height queried with the landscape flag set) in the given
	 * controller's unscaled dp, with the origin at 0,0.
	 */
	private RectF computeFitBounds(ViewController viewerController) {
		RectF rect = new RectF();
		FragmentActivity documentViewerActivity = getActivity();

		boolean isLandscape = true;
		int height = DeviceUtils.getScreenHeight(documentViewerActivity, isLandscape);

		rect.right = (StyleUtils.toUnscaledDp(DeviceUtils.getScreenWidth(documentViewerActivity), viewerController));
		rect.bottom = (StyleUtils.toUnscaledDp(height, viewerController));

		return rect;
	}

	/**
	 * Null when the content is not a panel stack or that stack has no margins.
	 */
	private RectF getPanelMargins() {
		BaseElement panel = getPanelController();
		return panel != null ? panel.getMargins() : null;
	}

	/**
	 * False unless the element is an InfoWindowNode; otherwise
	 * PanelStackViewerController.hasFillColor decides.
	 */
	private boolean isFixedWidthPanel() {
		ReportNode element = getElement();
		if ((element != null) && ((element instanceof InfoWindowNode))) {
			return PanelStackViewerController.hasFillColor((InfoWindowNode) element);
		}
		return false;
	}

	/**
	 * 0 when the element is not an InfoWindowNode; otherwise the value from
	 * PanelStackViewerController.getFillColor, which the popover receives as its placement code.
	 */
	private int getPlacementCode() {
		ReportNode element = getElement();
		if ((element != null) && ((element instanceof InfoWindowNode))) {
			return PanelStackViewerController.getFillColor((InfoWindowNode) element);
		}
		return 0;
	}

	private Rect computeClipRect() {
		return computeAnchorRect(getContentContainer());
	}

	/**
	 * Sizes the panel stack to the screen through computeFitBounds. Does nothing before content
	 * exists or when the content is not a panel stack.
	 */
	private void refreshPanelFrame() {
		if ((contentController != null)) {
			PanelStackViewerController panelController = getPanelController();
			if (panelController != null) {
				RectF rect = computeFitBounds(panelController);
				applyBounds(rect);
			}
		}
	}

	/**
	 * Sets the panel stack's frame, invalidates the visible panel's layout and refreshes the
	 * stack. The content controller must be a panel stack.
	 */
	private void applyBounds(RectF rect) {
		PanelStackViewerController panelController = getPanelController();
		panelController.setFrame(rect);

		BaseViewerController viewerController = panelController.getVisiblePanel();
		if (viewerController != null) {
			viewerController.invalidateLayout();
		}
		panelController.refreshLayout();
	}

	/**
	 * The list is copied first, so a listener can unregister itself while onWillDismiss runs.
	 */
	private void notifyAttached() {
		ArrayList<LifecycleListener> listeners = new ArrayList(lifecycleListeners);
		for(LifecycleListener listener : listeners) {
			listener.onWillDismiss(this);
		}
	}

	/**
	 * Sends onWillShow to a copy of the listeners at the start of showPopoverFor.
	 */
	private void notifyDetached() {
		ArrayList<LifecycleListener> listeners = new ArrayList(lifecycleListeners);
		for (LifecycleListener listener : listeners) {
			listener.onWillShow(this);
		}
	}

	/**
	 * Maps Top, Bottom, Left and Right to 2, 1, 8 and 4 for the popover's tip flags; every other
	 * placement maps to 0.
	 */
	private int toPlacementFlag(InfoWindowSettings.PlacementType placementType) {
		int result;
		switch (placementType) {
			case EnumRWInfoWindowPlacementTop:
				result = 2;
				break;
			case EnumRWInfoWindowPlacementBottom:
				result = 1;
				break;
			case EnumRWInfoWindowPlacementLeft:
				result = 8;
				break;
			case EnumRWInfoWindowPlacementRight:
				result = 4;
				break;
			default:
				result = 0;
				break;
		}
		return result;
	}

	/**
	 * Decides whether restoreState opens the window for this request.
	 */
	private boolean shouldHandleEvent(HashMap<java.lang.String, Object> args) {
		Manipulation manipulation = Manipulation.fromOptions(args, Manipulation.class);
		if (manipulation != null) {
			ViewController requestor = manipulation.getOwner();
			// A request whose owner is the content controller, or a child of it, is not handled.
			if ((requestor != null) && (contentController != null)) {
				if ((requestor == contentController)
						|| ((contentController instanceof GroupController)
						&& (requestor.isChildOf((GroupController) contentController)))) {
					return false;
				}
			}

			if (manipulation.isDelayed()) {
				return false;
			}
		}

		// The parent must be shown and must not sit inside another info window.
		if (!isAnchorAvailable()) {
			return false;
		} else {
			View anchor = null;
			Rect bounds = null;
			if (manipulation != null) {
				anchor = manipulation.getAnchorView();
				bounds = manipulation.getBounds();
			}

			// Plain args override the Manipulation's anchor view and bounds one by one.
			if (args != null) {
				Object anchorArg = args.get("POPUP_ANCHOR_VIEW");
				Object boundsArg = args.get("POPUP_ANCHOR_RECT");
				if ((anchorArg instanceof View)) {
					anchor = (View) anchorArg;
				}
				if ((boundsArg instanceof Rect)) {
					bounds = (Rect) boundsArg;
				}
			}

			// Both anchor and bounds are required. Even then, a true DISABLE_INFO_WINDOW_POPING,
			// an already open window or a false inherited enabled flag refuses the request.
			if ((anchor != null) && (bounds != null)) {
				if (args != null) {
					Boolean pinArg = (Boolean) args.get("DISABLE_INFO_WINDOW_POPING");
					if ((pinArg != null) && pinArg.booleanValue()) {
						return false;
					}
				}

				if (isInfoWindowOpen()) {
					return false;
				}

				if (enabled == false) {
					return false;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * False without a Manipulation in args.
	 */
	private boolean isDelayedRequest(HashMap<java.lang.String, Object> args) {
		Manipulation manipulation = Manipulation.fromOptions(args, Manipulation.class);
		return manipulation != null ? manipulation.isDelayed() : false;
	}

	/**
	 * Resizes a presented popover to the panel margins in pixels. Does nothing without a popover,
	 * content or margins.
	 */
	private void updateSize(boolean animate) {
		if (popover != null) {
			if (contentController != null) {
				RectF margins = getPanelMargins();
				if (margins != null) {
					int width = StyleUtils.dpToPxScaledRounded(margins.width(), contentController);
					int height = StyleUtils.dpToPxScaledRounded(margins.height(), contentController);
					popover.updateAnchorSize(width, height, animate);
				}
			}
		}
	}

	/**
	 * Rescales the anchor rect when the anchor view changed width since the last rescale. For
	 * example, a view that grew from 400 to 600px scales the rect by 1.5. If the controller is
	 * detached it dismisses. Otherwise it relays out the content and then runs the given runnable.
	 * The runnable is dropped when notify is false.
	 */
	private void updateAnchorAndPresent(java.lang.Runnable runnable, boolean notify) {
		if (anchorRect != null && anchorView != null) {
			if (viewBounds != null && (viewBounds.width() != 0)) {
				float widthRatio = (float) anchorView.getWidth() / viewBounds.width();
				anchorRect.set(Math.round(anchorRect.left * widthRatio), Math.round(anchorRect.top * widthRatio), Math.round(anchorRect.right * widthRatio), Math.round(anchorRect.bottom * widthRatio));
				viewBounds = new Rect(0, 0, anchorView.getWidth(), anchorView.getHeight());
			}
		}

		// This value is passed as removeListener, so a detached window also dismisses its anchored
		// popover.
		boolean actualNotify = false;
		if (!isAttached()) {
			dismissInternal(true, true, actualNotify, true);
		} else {
			// Side panels refit to the screen and, once presented, resize with animation; anchored
			// popovers get fresh clip bounds.
			if (isSidePanel()) {
				refreshPanelFrame();
				if (layoutPending) {
					updateSize(true);
				}
			} else {
				if (popover != null) {
					Rect clip = computeClipRect();
					popover.setBounds(clip);
				}
			}

			if (notify == false) {
				runnable = null;
			}

			final java.lang.Runnable b = runnable;
			// After layout it runs the caller's runnable. For anchored default-mode windows at
			// fixed zoom, it also resets the panel to its own bounds and shows the popover again.
			java.lang.Runnable updateRunnable = new java.lang.Runnable() {
				@Override
				public void run() {
					if (b != null) {
						b.run();
					}
					if (isSidePanel() == false && getWindowMode() == InfoWindowSettings.WindowMode.EnumRWInfoWindowModeDefault
						&& getState().isFixedZoom()) {
						RectF rect = PanelStackViewerController.getPanelBoundsOf((InfoWindowNode) getElement());
						if (rect != null) {
							rect.offsetTo(0.0F, 0.0F);
							applyBounds(rect);
						}
						presentPopover();
					}
				}
			};

			// Without a group controller the runnable runs at once, and the re-present step is
			// skipped.
			if ((contentController instanceof GroupController)) {
				((GroupController) contentController).runAfterLayout(updateRunnable, true);
			} else {
				if (b != null) {
					b.run();
				}
			}
		}
	}

	/**
	 * Shows the anchored popover. flags stays 15 unless the mode is non-default and not from the
	 * local store, or the placement is Fixed; either case gives 0. Tip flags: Auto with a request
	 * list maps each listed placement, so Top and Left give [2, 8]. A non-Auto placement gives its
	 * own flag, and Auto without a list gives an empty list.
	 */
	private void presentPopover() {
		int flags = 15;

		if ((windowMode != InfoWindowSettings.WindowMode.EnumRWInfoWindowModeDefault && !fromLocalStore) || placementType == InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementFixed) {
			flags = 0;
		}

		if (windowMode == InfoWindowSettings.WindowMode.EnumRWInfoWindowModeDefault || fromLocalStore) {
			ArrayList<Integer> flipPlacements = new ArrayList(2);

			if ((placements != null) && (placements.size() >= 1)
					&& (placementType == InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementAuto)) {
				for (InfoWindowSettings.PlacementType type : placements) {
					flipPlacements.add(Integer.valueOf(toPlacementFlag(type)));
				}
			} else {
				if (placementType != InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementAuto) {
					flipPlacements.add(Integer.valueOf(toPlacementFlag(placementType)));
				}
			}

			popover.setTipFlags(flipPlacements);
		}

		// deferredRunnable is handed to the popover to run after showing.
		popover.show(anchorView, anchorRect, flags, true, deferredRunnable);
	}

	/**
	 * Uses the screen width when the window overflows in landscape or fits in portrait, otherwise
	 * the screen height. That value is divided by the layout width in pixels, with the divisor at
	 * least 1. Portrait, not overflowing, a 1080px screen and a 360dp layout at 3x density give
	 * 1080/1080 = 1.0.
	 */
	private float computeScaleFactor() {
		boolean overflow = isHeightOverflowing();
		boolean horizontally = DeviceUtils.isLandscape(getContext());

		return ((overflow && horizontally) || (!overflow && !horizontally)
				? DeviceUtils.getScreenWidth(getActivity())
				: DeviceUtils.getScreenHeight(getActivity(), true))
				/ Math.max(1.0F, StyleUtils.dpToPx(getLayoutRect().width(), getContext()));
	}

	/**
	 * Overflowing means the parent element is taller than it is wide; no parent means false.
	 */
	private boolean isHeightOverflowing() {
		ElementInfo info = getInfoWindowSettings().getElementParent();
		return (info != null) && (info.getHeightValue() > info.getWidthValue());
	}

	/**
	 * Creates the hidden panel viewer once, then rescales and reframes it on every open.
	 */
	private void ensurePanel() {
		if ((panelController == null)) {
			panelController = (BaseViewerController) ViewerControllerFactory.create(ViewerControllerType.ViewerControllerDefaultType, this.getCommander(), null);
			panelController.setVisible(false);
		}

		if (isPopoverMode()) {
			float ratio = computeScaleFactor();
			panelController.setScale(ratio);
		} else {
			panelController.setScale(getScaleRatio());
		}

		RectF rect = new RectF(getLayoutRect());
		rect.offsetTo(0.0F, 0.0F);

		panelController.setFrame(rect);
	}

	/**
	 * Presents the configured popover, or, for side panels, builds a temporary full-size
	 * container, animates it in and then adds the fragment. layoutPending is set first, so any
	 * later dismiss takes the teardown path, and dismissInternal pops the viewer stack entry
	 * pushed at the end.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void showPopoverFor(ViewController.ControllerVisitor controllerVisitor) {
		setLayoutPending(true);

		final AppCompatActivity activity = getCommander().getActivity();
		notifyDetached();
		if (!isSidePanel()) {
			presentPopover();
			installSwipeListener();
		} else {
			containerView = new LinearLayout(getContext());
			ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			containerView.setLayoutParams(lps);

			ViewGroup containerV = getContentContainer();
			if (containerV != null) {
				containerV.addView(containerView);
			}

			Drawable panelBack = getPanelController().getPanelBackground();
			containerView.setBackgroundDrawable(panelBack);

			java.lang.Runnable attachAction = new java.lang.Runnable() {
				@Override
				public void run() {
					// Resume action for the fragment: it removes the temporary container once the
					// fragment is showing.
					java.lang.Runnable visitor = new java.lang.Runnable() {
						@Override
						public void run() {
							if(containerView != null && containerView.getParent() != null) {
								((ViewGroup) containerView.getParent()).removeView(containerView);
							}
							containerView = null;
						}
					};
					attachPopover(activity, visitor);

					// The deferred render runs only once.
					if (deferredRunnable != null) {
						deferredRunnable.run();
						deferredRunnable = null;
					}
				}
			};

			popover.animatePopover(containerView, true, attachAction);
			popover.getPopover()
			.setClickable(true);
		}

		// The open flag is cleared here, but dismissInternal still proceeds, because openPopover
		// set dismissPending before this call.
		setInfoWindowOpen(false);

		DocumentLayoutController state = getState();
		state.pushViewerStack(this);
	}

	/**
	 * Creates the fragment bound to this controller. If the fragment manager has already saved
	 * state, adding waits for the next ON_RESUME, because commit would throw otherwise; the
	 * observer removes itself after that one use. A null or finishing activity gets no fragment.
	 */
	private void attachPopover(final AppCompatActivity activity, java.lang.Runnable r) {
		if (activity == null || activity.isFinishing()) return;

		fragment = new InfoWindowFragment();
		fragment.setController(this);
		fragment.setResumeAction(r);

		if ((activity instanceof DocumentViewerActivity)) {
			fragment.setListener((DocumentViewerActivity) activity);
		}

		if (activity.getSupportFragmentManager().isStateSaved()) {
			androidx.lifecycle.LifecycleEventObserver lifecycleObserver = new androidx.lifecycle.LifecycleEventObserver() {
				@Override
				public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
					if (event == Lifecycle.Event.ON_RESUME) {
						showFragment(activity);
						activity.getLifecycle().removeObserver(this);
					}
				}
			};
			activity.getLifecycle().addObserver(lifecycleObserver);
		} else {
			showFragment(activity);
		}
	}

	/**
	 * Adds the fragment into the info window container, tagged with the element's key.
	 */
	private void showFragment(AppCompatActivity activity) {
		if (activity == null) return;

		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.infoWindowContainer, fragment, getElement().getKey());
		transaction.commit();
	}

	private void setDismissPending(boolean pending) {
		dismissPending = pending;
	}

	private void setLayoutPending(boolean pending) {
		layoutPending = pending;
	}

	/**
	 * Only phases 0 and 100 notify; other phases are ignored.
	 */
	private void updateLayoutForPhase(int phase) {
		if (phase == 0
				|| phase == 100) {

			for (int i = 0; i < visibilityListeners.size(); i++) {
				VisibilityListener l = visibilityListeners.get(i);
				if (phase == 0) {
					l.onShown(this);
				} else {
					l.onHidden(this);
				}
			}
		}
	}

	public void setInfoWindowOpen(boolean windowOpen) {
		infoWindowOpen = windowOpen;
	}

	// Shows or hides the popover of this window without dismissing it.
	public void setWindowVisible(boolean visible) {
		if (popover != null && popover.getPopover() != null) {
			popover.getPopover().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Forgets the owner once the commander reports that it changed, so collectAnchorViews stops
	 * using it.
	 */
	@Override
	public void onControllerChanged(ViewController changed) {
		if (changed == viewerController) {
			viewerController = null;
		}
	}

	/**
	 * Hands the runnable to the base class with the flag cleared, dismisses without animation, and
	 * runs the runnable directly only when the flag is true.
	 */
	@Override
	public void runAfterLayout(java.lang.Runnable runnable, boolean alwaysTrue) {
		super.runAfterLayout(runnable, false);

		this.dismiss(false);

		if (runnable != null && alwaysTrue) {
			runnable.run();
		}
	}

	/**
	 * Neither list holds nulls or duplicates; see the add methods.
	 */
	private final ArrayList<LifecycleListener> lifecycleListeners = new ArrayList(2);
	private final ArrayList<VisibilityListener> visibilityListeners = new ArrayList(1);

	/**
	 * Request fields: set by readPopupArgs and cleared by resetFields.
	 */
	private View anchorView;
	/**
	 * The anchor view's size when anchorRect was last set or rescaled.
	 */
	private Rect viewBounds;
	private Rect anchorRect;
	private java.util.List<View> extraViews;
	private boolean reloadOnResume;
	private boolean fromLocalStore;

	/**
	 * The panel stack frame captured in configurePopover.
	 */
	private RectF anchorBoundsF;
	/**
	 * Settings snapshot loaded once, in the constructor.
	 */
	private boolean movable;
	private InfoWindowSettings.WindowMode windowMode;
	private InfoWindowSettings.PositionType positionType;
	private InfoWindowSettings.PlacementType placementType;
	private ArrayList<InfoWindowSettings.PlacementType> placements;

	/**
	 * restoreState sets infoWindowOpen, and openPopover sets dismissPending before showPopoverFor
	 * sets layoutPending and clears the open flag. dismissPopover clears both pending flags.
	 */
	private boolean infoWindowOpen;
	private boolean layoutPending;
	private boolean dismissPending;

	/**
	 * Render continuation from openPanelStack, consumed by presentPopover or by the side-panel
	 * attach action.
	 */
	private java.lang.Runnable deferredRunnable;
	/**
	 * Temporary full-size host used for side-panel animations.
	 */
	private View containerView;
	private InfoWindowFragment fragment;
	private PopoverController popover;
	private MstrApplication application;

	/**
	 * The controller that made the request; dropped by onControllerChanged.
	 */
	private ViewController viewerController;
	/**
	 * The first child of panelController after render phase 0. getPanelController returns it only
	 * when it is a PanelStackViewerController.
	 */
	private ViewController contentController;
	/**
	 * The hidden viewer created by ensurePanel, which hosts the rendered node.
	 */
	private GroupController panelController;

	/**
	 * Reused by collectAnchorViews on every call.
	 */
	private java.util.ArrayList<View> viewListCache = new java.util.ArrayList(1);

	/**
	 * Registers with the layout state as a pending object, which prepareLayout undoes, and
	 * snapshots the settings. The element's style must therefore be InfoWindowSettings.
	 */
	InfoWindowViewerController(final Commander commander, NodeContainer container) {
		super(commander, container);

		DocumentLayoutController documentLayoutController = getState();

		if (documentLayoutController != null) {
			documentLayoutController.addPendingObject(this);
		}

		loadSettings();
		Application bApp = commander.getActivity().getApplication();

		application = (MstrApplication) bApp;
	}

	public void setContentController(ViewController controller) {
		contentController = controller;
	}

	private boolean isDismissPending() {
		return dismissPending;
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		if ((listener != null) && (lifecycleListeners.contains(listener) == false)) {
			lifecycleListeners.add(listener);
		}
	}

	/**
	 * Needs a created popover, because getPopoverView is null otherwise.
	 */
	public void addTooltipView(View tooltipView) {
		PopoverView pVooupView = getPopoverView();
		pVooupView.addGraphTooltip(tooltipView);
	}

	public void restoreTooltipView(View tooltipView) {
		getPopoverView().removeGraphTooltip(tooltipView);
	}

	/**
	 * False when the listener was not registered.
	 */
	public boolean removeLifecycleListener(LifecycleListener listener) {
		boolean removed = false;
		if(lifecycleListeners.contains(listener)) {
			removed = lifecycleListeners.remove(listener);
		}
		return removed;
	}

	public boolean removeVisibilityListener(VisibilityListener listener) {
		boolean removed = false;
		if(visibilityListeners.contains(listener)) {
			removed = visibilityListeners.remove(listener);
		}
		return removed;
	}

	/**
	 * A presented window is dismissed without animation but with notifications before the base
	 * layout reset.
	 */
	@Override
	public void prepareLayout() {
		if (isLayoutPending()) {
			dismissInternal(false, true, false, true);
		}

		DocumentLayoutController parent = getState();
		if (parent != null) {
			parent.removePendingObject(this);
		}

		removeTooltipView();

		super.prepareLayout();
	}

	/**
	 * A graph tooltip held in the popover is taken out through restoreTooltipView before the popover
	 * goes away.
	 */
	public void removeTooltipView() {
		if (getPopoverView() == null) return;

		View tooltipView = getPopoverView().getGraphTooltipViewerContainer();
		if ((tooltipView != null)
				&& (tooltipView instanceof GraphTooltip)) {
			restoreTooltipView(tooltipView);
		}
	}

	/**
	 * Also collapses the frame to an empty rect at the origin.
	 */
	@Override
	public void hide() {
		super.hide();
		RectF rect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
		setFrame(rect);
	}

	/**
	 * Notifies listeners, sends the broadcast and clears the request fields. Returns true only
	 * when the window had been presented.
	 */
	public boolean dismiss(boolean animate) {
		return dismissInternal(animate, true, false, true);
	}

	/**
	 * Runs once, after the popover view's next size change: it updates the anchor and layout
	 * through updateAnchorAndPresent, then toggles the activity's full-screen state.
	 */
	public void scheduleSizeChangeRunnable() {
		java.lang.Runnable sizeChangeRun = new java.lang.Runnable() {
			@Override
			public void run() {
				updateAnchorAndPresent(null, false);
				DocumentViewerActivity activity = getCommander().getActivity();
				activity.setFullScreen(!activity.isFullScreen());
			}
		};
		if (getPopoverView() != null) {
			getPopoverView().setOneTimeRunnableAfterSizeChanged(sizeChangeRun);
		}
	}

	/**
	 * Only a presented window refreshes. Side panels go through the activity; anchored popovers
	 * update their title, fixed-width flag and code, then redraw.
	 */
	public void refreshAfterSize() {
		if (!layoutPending) {
			return;
		}
		if (isSidePanel()) {
			getCommander().getActivity().refreshInfoWindowPanel();
		} else if (popover != null) {
			popover.setTitle(getTitleText());
			popover.setFixedWidth(isFixedWidthPanel());
			popover.setPlacementCode(getPlacementCode());
			popover.redrawPopover();
		}
	}

	public PopoverView getPopoverView() {
		PopoverView view = null;
		if (popover != null) {
			view = popover.getPopover();
		}
		return view;
	}

	/**
	 * Movable or enabled windows float, unless they reload on resume.
	 */
	public boolean isFloatingLayout() {
		boolean floating = (movable || (getInfoWindowSettings().isElementEnabled())) && !reloadOnResume;
		return floating;
	}

	/**
	 * Enabled windows use the panel stack's title and others use the document alias; elements that
	 * are not info window nodes give null.
	 */
	public String getTitleText() {
		ReportNode container = getElement();
		String title = null;

		if ((container instanceof InfoWindowNode)) {
			if (((InfoWindowSettings) container.getStyle()).isElementEnabled()) {
				title = PanelStackViewerController.getTitleOf((InfoWindowNode) container);
			} else {
				title = getState().getDocumentModel().getAlias();
			}
		}
		return title;
	}

	public ViewController getContentController() {
		return contentController;
	}

	// The controller whose manipulation opened this window.
	public ViewController getOwner() {
		return viewerController;
	}

	/**
	 * Walks all ancestors and returns true when any of them is an info window layout or an info
	 * window panel.
	 */
	private boolean hasInteractiveParent() {
		boolean hasParent = false;

		for (ViewController parent = getParentGroup();
				parent != null;
				parent = parent.getParentGroup()) {
			if (((parent instanceof LayoutController)
					&& (((LayoutController) parent).isInfoWindowLayout()))
					|| ((parent instanceof CachedPanelController)
					&& (((CachedPanelController) parent).isInfoWindowPanel()))) {
				hasParent = true;
				break;
			}
		}
		return hasParent;
	}

	/**
	 * True when the parent is shown and is not nested in another info window.
	 */
	private boolean isAnchorAvailable() {
		boolean anchorAvail = false;

		ViewController parent = getParentGroup();
		if ((parent != null) && (parent.isShown())) {
			if (!hasInteractiveParent()) {
				anchorAvail = true;
			}
		}
		return anchorAvail;
	}

	/**
	 * Small screen, not from the local store and not pinned: the same test as isSidePanel.
	 */
	public boolean isPopoverMode() {
		return !application.isLargeScreen()
				&& (!fromLocalStore && !isInfoWindowVisible());
	}

	public boolean isInfoWindowOpen() {
		return infoWindowOpen;
	}

	public boolean isDismissPendingState() {
		return dismissPending;
	}

	public boolean isLayoutPending() {
		return layoutPending;
	}

	/**
	 * A small screen with a pinned window.
	 */
	public boolean isPhoneLayout() {
		return !application.isLargeScreen() && isInfoWindowVisible();
	}

	// A window that fills a phone screen lays its panel stack out without the panel padding.
	public boolean isPaddingEnabled() {
		return !isPhoneLayout();
	}

	public boolean isSidePanel() {
		boolean sidePanel = (!application.isLargeScreen()) && (!fromLocalStore) && (!isInfoWindowVisible());
		return sidePanel;
	}

	/**
	 * True only when the settings exist and are pinned.
	 */
	public boolean isInfoWindowVisible() {
		InfoWindowSettings settings = getInfoWindowSettings();

		if ((settings != null) && (settings.isPinned())) {
			return true;
		}
		return false;
	}

	public InfoWindowSettings.WindowMode getWindowMode() {
		return windowMode;
	}

	/**
	 * The settings value, converted from dp to scaled pixels.
	 */
	public int getScalePx() {
		return StyleUtils.dpToPxScaledRounded(getInfoWindowSettings().getScale(), this);
	}

	public int getOpacityPx() {
		return StyleUtils.dpToPxScaledRounded(getInfoWindowSettings().getOpacity(), this);
	}

	/**
	 * False without an InfoWindowNode.
	 */
	public boolean containsPanel(java.lang.String panelName) {
		InfoWindowNode element = getInfoWindowNode();
		if (element != null) {
			return PanelStackViewerController.isNamedPanel(panelName, element);
		}

		return false;
	}

	// A side panel's fragment shows the panel stack's view, which the slide-out later moves.
	@Override
	public View getContentView() {
		return getAnchorView();
	}

	/**
	 * The panel stack's layout view when it is a View; otherwise null.
	 */
	public View getAnchorView() {
		BaseElement panel = getPanelController();
		Highlightable anchor;
		if (panel != null) {
			anchor = panel.getLayoutView();
		} else {
			anchor = null;
		}
		return (anchor instanceof View) ? (View) anchor : null;
	}

	// The panel that this window's panel stack shows, or null without a panel stack.
	public ReportNode getAnchorNode() {
		PanelStackViewerController panel = getPanelController();
		return panel != null ? panel.getCurrentPanel() : null;
	}

	public PanelStackViewerController getPanelController() {
		return (contentController instanceof PanelStackViewerController) ? (PanelStackViewerController) contentController : null;
	}

	public InfoWindowSettings.PositionType getPositionType() {
		return positionType;
	}

	public void addVisibilityListener(VisibilityListener listener) {
		if ((listener != null) && (visibilityListeners.contains(listener) == false)) {
			visibilityListeners.add(listener);
		}
	}

	/**
	 * Opens the window when shouldHandleEvent accepts the request, after replacing the request
	 * fields with the new args. A refused request still gets its visitor applied.
	 */
	@Override
	public void restoreState(HashMap<java.lang.String, Object> params) {
		ViewController.ControllerVisitor handler = null;

		if (shouldHandleEvent(params)) {
			resetFields();
			readPopupArgs(params);
			if (params != null) {
				handler = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");

				// Writes into the caller's map, so a later shouldHandleEvent with the same map is
				// not refused by the pinning flag.
				if (getInfoWindowSettings().allowsRepeatedPopup()) {
					params.put("DISABLE_INFO_WINDOW_POPING", Boolean.FALSE);
				}
			}

			// A redirected event only gets the visitor; otherwise the window is marked open and
			// opened.
			boolean handled = PanelStackViewerController.handleEventRedirect(getCommander(), this, getInfoWindowNode(), params);
			if (handled) {
				applyVisitor(params);
			} else {
				setInfoWindowOpen(true);
				openPopover(handler);
			}
		} else if (params != null) {
			// A refused delayed request dismisses an open window with animation, and the visitor
			// still runs.
			if (isDelayedRequest(params)) {
				dismiss(true);
			}
			applyVisitor(params);
		}
	}

	private void applyVisitor(HashMap<java.lang.String, Object> params) {
		if (params != null) {
			ViewController.ControllerVisitor cv = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");
			if (cv != null) {
				cv.applyAll(this);
			}
		}
	}

	/**
	 * Releases the panel viewer and drops its children, but keeps the viewer for reuse.
	 */
	private void resetPanel() {
		if (panelController != null) {
			panelController.release();
			panelController.clearChildren();
		}
	}

	void clearPanelStack() {
		resetPanel();
	}

	/**
	 * Movable windows are pinned unless they reload on resume; pinned windows get no extra anchor
	 * views.
	 */
	public boolean isPinnedLayout() {
		boolean pinned = movable && (!reloadOnResume);

		return pinned;
	}

	/**
	 * Resets any previous content first. Because restoreState has just set infoWindowOpen, that
	 * reset runs, and it keeps the fields readPopupArgs filled. The runnable runs at render phase
	 * 2.
	 */
	public void openPopover(final ViewController.ControllerVisitor handler) {
		this.dismissNoAnimation();
		this.openPanelStack(new java.lang.Runnable() {
			@Override
			public void run() {
				InfoWindowViewerController.this.configurePopover(handler);
				InfoWindowViewerController.this.setDismissPending(true);
				InfoWindowViewerController.this.showPopoverFor(handler);
			}
		}, handler);
	}

	/**
	 * Only slide-mode popovers on a phone layout or a large screen get swipe handling.
	 */
	private void installSwipeListener() {
		PopoverView popoverView = null;
		if (popover != null) {
			popoverView = popover.getPopover();
		}
		if (popoverView != null && (isPhoneLayout() || application.isLargeScreen())) {
			PopoverController.PopupMode pMode = popover.getPopupMode();
			if (pMode == PopoverController.PopupMode.EnumPopupModeTypeSlide) {
				final PopoverView swipeView = popoverView;
				// Swiping toward the window's edge dismisses it, and swiping away from that edge
				// while the view is translated outward slides it back. Left and top windows do
				// both even when pinned; right and bottom windows do either only when not pinned.
				swipeView.setOnSwipeListener(new PopoverView.OnSwipeListener() {
					@Override
					public void onSwipeLeft(View v) {
						InfoWindowSettings.PositionType posiType = getPositionType();
						if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionLeft) {
							dismiss(true);
						} else if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionRight) {
							if ((!isPinnedLayout()) && (swipeView.getTranslationX() > 0.0F)) {
								popover.animatePopover(swipeView, true, null);
							}
						}
					}

					@Override
					public void onSwipeUp(View v) {
						InfoWindowSettings.PositionType posiType = getPositionType();
						if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionTop) {
							dismiss(true);
						} else if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionBottom) {
							if ((!isPinnedLayout()) && (swipeView.getTranslationY() > 0.0F)) {
								popover.animatePopover(swipeView, true, null);
							}
						}
					}

					@Override
					public void onSwipeRight(View v) {
						InfoWindowSettings.PositionType posiType = getPositionType();
						if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionLeft) {
							if (swipeView.getTranslationX() < 0.0F) {
								popover.animatePopover(swipeView, true, null);
							}
						} else if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionRight) {
							if (!isPinnedLayout()) {
								dismiss(true);
							}
						}
					}

					@Override
					public void onSwipeDown(View v) {
						InfoWindowSettings.PositionType posiType = getPositionType();
						if (posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionTop) {
							if (swipeView.getTranslationY() < 0.0F) {
								popover.animatePopover(swipeView, true, null);
							}
						} else if ((posiType == InfoWindowSettings.PositionType.EnumRWInfoWindowPositionBottom)
								&& (!isPinnedLayout())) {
							dismiss(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Null without an element or when the element's style is not InfoWindowSettings.
	 */
	public InfoWindowSettings getInfoWindowSettings() {
		InfoWindowSettings info = null;

		if (getElement() != null) {
			ElementNode style = getElement().getStyle();
			if ((style instanceof InfoWindowSettings)) {
				info = (InfoWindowSettings) style;
			}
		}

		return info;
	}

	/**
	 * Snapshots mode, position, movability and placement; later style changes are not seen by this
	 * controller.
	 */
	private void loadSettings() {
		InfoWindowSettings settings = getInfoWindowSettings();
		windowMode = settings.getMode();
		positionType = settings.getPosition();
		movable = settings.isMovable();
		placementType = settings.getPlacement();
	}

	/**
	 * Null when the element is not an InfoWindowNode.
	 */
	public InfoWindowNode getInfoWindowNode() {
		if ((getElement() instanceof InfoWindowNode)) {
			return (InfoWindowNode) getElement();
		}

		return null;
	}

	/**
	 * Finishes an animated side-panel dismiss: it empties and detaches the container, drops the
	 * popover and resets state with the DismissRunnable's flags.
	 */
	private class ViewRemovalRunnable implements java.lang.Runnable {

		@Override
		public void run() {
			if (containerView != null) {
				((ViewGroup) containerView).removeAllViews();
				if (containerView != null
						&& containerView.getParent() != null) {
					((ViewGroup) containerView.getParent())
					.removeView(containerView);
				}

				containerView = null;
			}
			popover = null;
			dismissPopover(dd.notifyDismiss, dd.resetState);
		}

		public ViewRemovalRunnable(DismissRunnable dismissRunnable){
			dd = dismissRunnable;
		}

		final DismissRunnable dd;
	}

	/**
	 * True when the key is the key of this info window's element.
	 */
	public boolean matchesKey(String key) {
		return getElement() != null && key != null && key.equals(getElement().getKey());
	}
}
