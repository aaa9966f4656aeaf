/*
 * Shows, places, animates and dismisses a floating popover view anchored to a rectangle inside a
 * parent view group. show() records the anchor view, anchor rectangle and tip flags, finds an
 * activity and parent group if none are set, then showPopover builds the PopoverView if needed.
 * computeTipDirection measures the view, picks a tip direction and rectangle, and the view shows
 * itself. Its completion callback flips the controller from animating to active, and these two
 * flags, together with paused, decide whether margins, resizes and dismissals take effect. Show
 * and hide animations are chosen per popup mode in animatePopover, and any shrinking to fit is
 * reported through the listener.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.core.InfoWindowSettings.PositionType;
import com.ralrerix.android.R;
import app.routing.DeviceUtils;
import app.data.StyleUtils;

import com.ralrerix.android.ui.view.PopoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PopoverController {

	/**
	 * Callbacks to the owner. onSizeChanged receives a copy of the shrunken anchor bounds whenever
	 * resizeToFit has to clip the popover. onDismiss runs from dismissPopover only when it is
	 * asked to notify, and before the view itself is dismissed.
	 */
	public interface PopoverListener {

		public void onSizeChanged(Rect maxPopoverSize, PopoverController popcon);

		public void onDismiss(PopoverController popcon);
	}

	/**
	 * Selects both how applyLayoutMargins places the popover and which animation animatePopover
	 * builds. The default mode gets neither margins nor an animation. fromValue returns null for
	 * an unknown value, for example fromValue(5).
	 */
	public static enum PopupMode {
		EnumPopupModeTypeDefault(1), EnumPopupModeTypeFlipUp(2), EnumPopupModeTypePopup(
				3), EnumPopupModeTypeSlide(4);

		private int value;

		PopupMode(int v) {
			this.value = v;
		}

		public int getValue() {
			return value;
		}

		public static PopupMode fromValue(int value) {
			PopupMode[] values = PopupMode.values();
			for (int i = 0; values != null && i < values.length; i++) {
				if (values[i].getValue() == value) {
					return values[i];
				}
			}
			return null;
		}
	}

	/**
	 * The side the tip points toward, which is the side facing the anchor. The int values here are
	 * not the bit flags that tipsFromFlags reads.
	 */
	public static enum AnchorTipPointing {
		EnumAnchorTipPointingNone(0), EnumAnchorTipPointingUp(1), EnumAnchorTipPointingDown(
				2), EnumAnchorTipPointingLeft(3), EnumAnchorTipPointingRight(4);

		private int value;

		AnchorTipPointing(int v) {
			this.value = v;
		}
	}

	/**
	 * Empty implementations, so a caller can override only the callback it needs.
	 */
	public static class PopoverListenerAdapter implements PopoverListener {

		public void onSizeChanged(Rect maxPopoverSize, PopoverController popcon) {
		}

		public void onDismiss(PopoverController popcon) {

		}
	}

	private PopoverListener listener;
	private PopoverView popover;
	private PopupMode popupMode = PopupMode.EnumPopupModeTypeDefault;
	private PositionType windowPosition = PositionType.EnumRWInfoWindowPositionRight;
	/**
	 * True from the start of showPopover until the show completion runnable runs.
	 * applyLayoutMargins also works during this window, before active is set.
	 */
	private boolean animating;
	/**
	 * Set by the show completion callback and cleared first thing in dismissPopover. dismiss,
	 * dismissIfActive and updateAnchorSize only act while it is true.
	 */
	private boolean active;

	private String tag;
	private boolean enabled;
	private boolean animated;
	private boolean paused;
	private boolean cancelable;
	private boolean customSize;
	private int tipOffsetX = 0;
	private int tipOffsetY = 0;
	private Rect bounds;
	private int offset;
	private Activity activity;
	private Rect anchorRect;
	private View anchorView;
	private ViewController callback;
	/**
	 * Bit mask given to show. Zero means no tip, and the popover is then placed at the origin of
	 * bounds.
	 */
	private int anchorTipFlags;
	/**
	 * Duration in milliseconds given to every animator this class builds.
	 */
	private long animDuration = 300L;
	/**
	 * Stays at -1 until computeTipDirection runs. After that it holds the anchor size, or the
	 * shrunken width and height if resizeToFit had to clip the popover.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private View contentView;
	private int anchorWidth;
	private int anchorHeight;
	private List<View> extraViews;
	/**
	 * Each entry is a tip mask that computeTipDirection intersects with anchorTipFlags to build
	 * the list of directions it tries first.
	 */
	private ArrayList<Integer> tipFlagOptions;
	/**
	 * All placement is computed in this group's coordinates. show falls back to the
	 * popoverContainer under the activity content view when it is null.
	 */
	private ViewGroup parentGroup;
	// Set by the info window that shows this popover.
	private String title;
	private boolean phoneLayout;
	private int opacity;
	private int scale;
	private boolean pinned;
	private boolean floating;
	private boolean fixedWidth;
	private int placementCode;
	private PanelStackViewerController panelController;
	private boolean sidePanel;

	public PopoverController(Activity activity, View contentView,
			int anchorWidth, int anchorHeight) {
		super();
		this.contentView = contentView;
		this.anchorWidth = anchorWidth;
		this.anchorHeight = anchorHeight;
		this.activity = activity;
	}

	/**
	 * Checks whether the popover plus its tip fits beside the anchor inside sourceRect, which
	 * starts at 0,0. The tip length is added along the tip axis, and the other axis must fit the
	 * whole source. For a left tip the popover sits to the anchor's right: with a source width of
	 * 1000, anchor right at 700, width 250 and tip length 20, the check is 700 + 270 = 970 <=
	 * 1000, so it fits.
	 */
	private boolean fitsTip(AnchorTipPointing aTipDirection, int popoverWidth,
			int popoverHeight, Rect anchorRect, Rect sourceRect) {
		boolean fits = true;
		if (aTipDirection == AnchorTipPointing.EnumAnchorTipPointingLeft
				|| aTipDirection == AnchorTipPointing.EnumAnchorTipPointingRight) {
			popoverWidth += PopoverView.getTipLength(aTipDirection);
			fits &= popoverHeight <= sourceRect.height();
		} else {
			popoverHeight += PopoverView.getTipLength(aTipDirection);
			fits &= popoverWidth <= sourceRect.width();
		}

		if (fits) {
			switch (aTipDirection) {
			case EnumAnchorTipPointingLeft:
				fits &= anchorRect.right + popoverWidth <= sourceRect.width();
				break;
			case EnumAnchorTipPointingRight:
				fits &= anchorRect.left - popoverWidth >= 0;
				break;
			case EnumAnchorTipPointingUp:
				fits &= anchorRect.bottom + popoverHeight <= sourceRect.height();
				break;
			case EnumAnchorTipPointingDown:
				fits &= anchorRect.top - popoverHeight >= 0;
				break;
			}
		}

		return fits;
	}

	/*
	 * Positions the popover window according to the popup mode while it is
	 * shown or being shown and not paused.
	 */
	private void applyLayoutMargins() {
		// Margins only change while the popover is shown or being shown. A paused popover keeps
		// whatever position it already has.
		if (isPaused() || (!this.active && !this.animating)) {
			return;
		}

		if (getPopover() == null || getPopover().getLayoutParams() == null) {
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
		PopupMode popupMode = getPopupMode();
		int screenWidth = DeviceUtils.getScreenWidth(getActivity());
		int screenHeight = DeviceUtils.getScreenHeight(getActivity(), true);

		if (popupMode == PopoverController.PopupMode.EnumPopupModeTypeDefault) {
			// do nothing
		} else if (popupMode == PopoverController.PopupMode.EnumPopupModeTypePopup) {
			// Centres on screen. For example, a screen width of 1080 and a params width of 600
			// give leftMargin 240.
			params.leftMargin = (screenWidth - params.width) / 2;
			params.topMargin = (screenHeight - params.height) / 2;
		} else if (popupMode == PopoverController.PopupMode.EnumPopupModeTypeFlipUp) {
			params.leftMargin = (screenWidth - params.width) / 2;
			params.topMargin = (screenHeight - params.height) / 2;
		} else if (popupMode == PopoverController.PopupMode.EnumPopupModeTypeSlide) {
			// Slide mode pins the popover to the screen edge named by the window position. The
			// other axis comes from bounds, capped so the popover stays on screen: bounds.top
			// 1500, screen height 1920 and height 600 give topMargin min(1500, 1320) = 1320.
			int left = 0;
			int top = 0;
			int right = screenWidth - params.width;
			int bottom = screenHeight - params.height;
			switch (getWindowPosition()) {
			case EnumRWInfoWindowPositionLeft:
				params.leftMargin = left;
				params.topMargin = Math.min(bounds.top, bottom);
				break;
			case EnumRWInfoWindowPositionRight:
				params.leftMargin = right;
				params.topMargin = Math.min(bounds.top, bottom);
				break;
			case EnumRWInfoWindowPositionTop:
				params.leftMargin = Math.min(bounds.left, right);
				params.topMargin = top;
				break;
			case EnumRWInfoWindowPositionBottom:
				params.leftMargin = Math.min(bounds.left, right);
				params.topMargin = bottom;
				break;
			default:
				break;
			}
		}

		// Top gravity on the background container and a layout request make the new margins take
		// effect.
		getPopover().getBackgroundContainerView().setGravity(Gravity.TOP);
		getPopover().requestLayout();
	}

	/**
	 * anchor is the tip point in parent coordinates, and the result is written into proposedRect.
	 * For a left or right tip the body is centred on anchor.y, then shifted down if its top is
	 * above maxPopoverSize.top, without moving its top closer than 2dp above the anchor. It is
	 * shifted up if its bottom overflows, limited by the room above and by keeping at least 1dp of
	 * body below the anchor.
	 */
	private void positionPopover(Point anchor, AnchorTipPointing aTipDirection, Rect maxPopoverSize,
			Rect proposedRect) {
		int popoverWidth = popover.getPopoverWidth();
		int popoverHeight = popover.getPopoverHeight();
		int popoverWidthExcludingTip = popover.getPopoverWidthExcludingTip();
		int popoverHeightExcludingTip = popover.getInfoWinHeightExcludingTip();

		if (aTipDirection == AnchorTipPointing.EnumAnchorTipPointingLeft
				|| aTipDirection == AnchorTipPointing.EnumAnchorTipPointingRight) {
			int midY = anchor.y;
			int top = midY - popoverHeightExcludingTip / 2;
			int bottom = midY + popoverHeightExcludingTip / 2;
			if (top < maxPopoverSize.top) {
				int adjustVertical = Math.min(maxPopoverSize.top - top, anchor.y - top - StyleUtils.dpToPixelsRounded(2, null));
				top += adjustVertical;
				bottom += adjustVertical;
			}

			if (bottom > maxPopoverSize.bottom) {
				top -= Math.min(Math.min(bottom - maxPopoverSize.bottom, top - maxPopoverSize.top),
						bottom - anchor.y - StyleUtils.dpToPixelsRounded(1, null));
			}

			// When the tip's distance from the top falls in the range isInTipRange reports, top is
			// reset to the fixed fallback distance above the anchor.
			if (PopoverView.isInTipRange(anchor.y - top)) {
				PopoverView.getFallbackTipToTopDistance();
				top = anchor.y - PopoverView.getFallbackTipToTopDistance();
			}

			// A left tip puts the popover right of the anchor, starting at the tip offset. A right
			// tip puts it left, with the body ending one tip length before anchor.x.
			if (aTipDirection == AnchorTipPointing.EnumAnchorTipPointingLeft) {
				proposedRect.left = anchor.x - PopoverView.computeTipOffset(aTipDirection);
			} else {

				proposedRect.left = anchor.x - popoverWidthExcludingTip - PopoverView.getTipLength(aTipDirection);
			}
			proposedRect.right = proposedRect.left + popoverWidth;
			proposedRect.top = top;
			proposedRect.bottom = proposedRect.top + popoverHeight;
		} else if (aTipDirection == AnchorTipPointing.EnumAnchorTipPointingUp
				|| aTipDirection == AnchorTipPointing.EnumAnchorTipPointingDown) {
			// Up and down tips centre the body on anchor.x. On right overflow it moves left,
			// keeping 4dp of body right of the anchor. For example, anchor.x 900, width 400 and
			// max right 1000 give left 700 and right 1100, so it moves by min(100, 200 - 4dp) to
			// left 600. Only when it did not move left is left overflow corrected, keeping 8dp
			// left of the anchor.
			int midX = anchor.x;
			int left = midX - popoverWidthExcludingTip / 2;
			int right = midX + popoverWidthExcludingTip / 2;
			boolean needToMoveLeft = false;
			if (right > maxPopoverSize.right) {
				needToMoveLeft = true;
				left -= Math.min(right - maxPopoverSize.right, right - anchor.x - StyleUtils.dpToPixelsRounded(4, null));
			}

			if (left < maxPopoverSize.left && !needToMoveLeft) {
				left += Math.min(maxPopoverSize.left - left, anchor.x - left - StyleUtils.dpToPixelsRounded(8, null));
			}

			// An up tip places the popover below the anchor, and a down tip places it above.
			if (aTipDirection == AnchorTipPointing.EnumAnchorTipPointingUp) {
				proposedRect.top = anchor.y - PopoverView.computeTipOffset(aTipDirection);
			} else {
				proposedRect.top = anchor.y - popoverHeightExcludingTip - PopoverView.getTipLength(aTipDirection);
			}

			proposedRect.bottom = proposedRect.top + popoverHeight;
			proposedRect.left = left;
			proposedRect.right = proposedRect.left + popoverWidth;
		}

		// Any part of the popover and its tip still outside maxPopoverSize is clipped off, which
		// may notify the listener.
		resizeToFit(maxPopoverSize, proposedRect, aTipDirection);
	}

	/*
	 * popoverRect and anchor should be relative to the parent
	 */
	private AnchorTipPointing computeTipDirection(ViewGroup parent, Rect popoverRect, Point anchor) {
		// The anchor size is recorded as the last size before any clipping, and resizeToFit
		// overwrites it if it shrinks the popover.
		lastWidth = anchorWidth;
		lastHeight = anchorHeight;
		// The popover is remeasured from scratch so popoverRect starts at its natural size at 0,0.
		popover.resetSize();
		popoverRect.set(0, 0, popover.getPopoverWidth(), popover.getPopoverHeight());
		AnchorTipPointing tipDirection = AnchorTipPointing.EnumAnchorTipPointingNone;

		// anchorRect and sourceRect should be relative to the parent
		Rect anchorRect = PopoverController.this.getVisibleAnchorRect(parent);
		Rect sourceRect = new Rect(0, 0, parent.getWidth(), parent.getHeight());
		// Only the default mode uses tips. Every other mode gets no tip, and the rectangle is just
		// clipped to the parent.
		if (this.popupMode == PopupMode.EnumPopupModeTypeDefault) {

			if (this.anchorTipFlags != 0) {

				ArrayList<AnchorTipPointing> allowed = new ArrayList<PopoverController.AnchorTipPointing>(
						4);
				ArrayList<AnchorTipPointing> opt = tipsFromFlags(this.anchorTipFlags);

				// allowed collects each direction of every option mask that is also in the flag
				// list. Without options it stays empty. A direction shared by several masks is
				// added more than once.
				if (this.tipFlagOptions != null && this.tipFlagOptions.size() >= 1) {
					for (Iterator<Integer> iterator = this.tipFlagOptions.iterator(); iterator
							.hasNext();) {
						ArrayList<AnchorTipPointing> allowedTips = tipsFromFlags(iterator.next());
						for (AnchorTipPointing aAllowedTips : allowedTips) {
							if (opt.contains(aAllowedTips)) {
								allowed.add(aAllowedTips);
							}
						}
					}

				}

				int contentWidth = (this.popover.getPopoverWidthExcludingTip());
				int contentHeight = (this.popover
						.getInfoWinHeightExcludingTip());
				// The intersected list goes in as chooseTipDirection's first argument, whose
				// entries are tried in order. The full flag list goes in as its second argument,
				// which filters the fallbacks and the space-based choice.
				tipDirection = chooseTipDirection(allowed, opt, contentWidth, contentHeight,
						anchorRect, sourceRect);

				// The view is resized for the chosen tip before positioning, so its width and
				// height include the tip.
				this.popover.computeSize(tipDirection);
				computeTipPoint(tipDirection, popoverRect, anchor, anchorRect, sourceRect);
			} else {
				// With no tip flags the popover goes to the origin of bounds, shifted back onto
				// the screen if needed.
				popoverRect.offsetTo(PopoverController.this.bounds.left,
						PopoverController.this.bounds.top);
				clampToScreen(sourceRect, popoverRect);
			}
		} else {
			resizeToFit(sourceRect, popoverRect, tipDirection);
		}
		return tipDirection;
	}

	/**
	 * Sets anchor to the midpoint of the anchor side that faces the popover, positions the
	 * popover, and then makes anchor relative to the popover. For example, anchorRect
	 * (100,200,300,260) with an up tip gives anchor (200,260). A popover placed at left 50 and top
	 * 250 turns it into (150,10).
	 */
	private void computeTipPoint(AnchorTipPointing tipDirection, Rect popoverRect, Point anchor,
			Rect anchorRect, Rect sourceRect) {
		switch (tipDirection) {
		case EnumAnchorTipPointingLeft:
			anchor.x = anchorRect.right;
			anchor.y = anchorRect.centerY();
			break;

		case EnumAnchorTipPointingRight:
			anchor.x = anchorRect.left;
			anchor.y = anchorRect.centerY();
			break;

		case EnumAnchorTipPointingUp:
			anchor.x = anchorRect.centerX();
			anchor.y = anchorRect.bottom;
			break;

		case EnumAnchorTipPointingDown:
			anchor.x = anchorRect.centerX();
			anchor.y = anchorRect.top;
			break;

		default:
			break;
		}

		positionPopover(anchor, tipDirection, sourceRect, popoverRect);
		anchor.x -= popoverRect.left;
		anchor.y -= popoverRect.top;
	}

	/*
	 * @param allowed the final tip direction should be included in this
	 * parameter, otherwise choose other valid tip direction for the parameter.
	 */
	private AnchorTipPointing chooseTipDirection(ArrayList<AnchorTipPointing> opt,
			ArrayList<AnchorTipPointing> allowed, int popoverWidth, int popoverHeight,
			Rect anchorRect, Rect sourceRect) {
		AnchorTipPointing tipDirection = AnchorTipPointing.EnumAnchorTipPointingNone;
		boolean foundValidTip = false;
		// First pass: the first non-None direction of the first list that fits wins.
		for (AnchorTipPointing optTip : opt) {
			if (optTip == AnchorTipPointing.EnumAnchorTipPointingNone) {
				continue;
			}
			foundValidTip = fitsTip(optTip, popoverWidth, popoverHeight, anchorRect, sourceRect);
			if (foundValidTip) {
				tipDirection = optTip;
				break;
			}
		}

		if (!foundValidTip) {
			AnchorTipPointing[] fallbacksToTry = null;
			// Fallback order puts vertical tips first when the first list starts with a vertical
			// tip, and horizontal tips first otherwise.
			if (opt.size() >= 1
					&& (opt.get(0) == AnchorTipPointing.EnumAnchorTipPointingDown || opt.get(0) == AnchorTipPointing.EnumAnchorTipPointingUp)) {
				fallbacksToTry = new AnchorTipPointing[] {
						AnchorTipPointing.EnumAnchorTipPointingDown,
						AnchorTipPointing.EnumAnchorTipPointingUp,
						AnchorTipPointing.EnumAnchorTipPointingLeft,
						AnchorTipPointing.EnumAnchorTipPointingRight };
			} else {
				fallbacksToTry = new AnchorTipPointing[] {
						AnchorTipPointing.EnumAnchorTipPointingLeft,
						AnchorTipPointing.EnumAnchorTipPointingRight,
						AnchorTipPointing.EnumAnchorTipPointingDown,
						AnchorTipPointing.EnumAnchorTipPointingUp };
			}

			tipDirection = AnchorTipPointing.EnumAnchorTipPointingNone;
			for (int i = 0; i < fallbacksToTry.length; i++) {
				// A fallback must appear in the second list and also fit.
				if (allowed.contains(fallbacksToTry[i])
						&& fitsTip(fallbacksToTry[i], popoverWidth, popoverHeight, anchorRect,
								sourceRect)) {
					tipDirection = fallbacksToTry[i];
					break;
				}
			}

			// When nothing fits, the direction with the most room wins among those in the second
			// list. Ties go in the order left, right, down, up. For example, a 1000x800 source and
			// anchor (400,300,500,350) give 500 to the right (left tip), 400 to the left, 300
			// above (down tip) and 450 below (up tip), so a left tip wins. If the second list is
			// empty, maxSpace stays at MIN_VALUE and up is chosen.
			if (tipDirection == AnchorTipPointing.EnumAnchorTipPointingNone) {
				int spaceLeft = sourceRect.right - anchorRect.right;
				int spaceRight = anchorRect.left - sourceRect.left;
				int spaceBelow = anchorRect.top - sourceRect.top;
				int spaceAbove = sourceRect.bottom - anchorRect.bottom;
				int maxSpace = Integer.MIN_VALUE;
				if (allowed.contains(AnchorTipPointing.EnumAnchorTipPointingLeft)) {
					maxSpace = Math.max(maxSpace, spaceLeft);
				}

				if (allowed.contains(AnchorTipPointing.EnumAnchorTipPointingRight)) {
					maxSpace = Math.max(maxSpace, spaceRight);
				}

				if (allowed.contains(AnchorTipPointing.EnumAnchorTipPointingUp)) {
					maxSpace = Math.max(maxSpace, spaceAbove);
				}

				if (allowed.contains(AnchorTipPointing.EnumAnchorTipPointingDown)) {
					maxSpace = Math.max(maxSpace, spaceBelow);
				}

				if (maxSpace == spaceLeft) {
					tipDirection = AnchorTipPointing.EnumAnchorTipPointingLeft;
				} else if (maxSpace == spaceRight) {
					tipDirection = AnchorTipPointing.EnumAnchorTipPointingRight;
				} else if (maxSpace == spaceBelow) {
					tipDirection = AnchorTipPointing.EnumAnchorTipPointingDown;
				} else {
					tipDirection = AnchorTipPointing.EnumAnchorTipPointingUp;
				}

			}
		}

		return tipDirection;
	}

	/**
	 * Either branch leaves popover null, so the next show or initPopover builds a new view. A
	 * popover that exists but is not active, such as one still animating in, is dropped without
	 * animation or listener call.
	 */
	private void dismissPopover(boolean callListener, boolean animated) {
		if (this.active) {
			this.active = false;

			if (callListener && this.listener != null) {
				this.listener.onDismiss(this);
			}
			this.popover.dismiss(animated);
			this.popover = null;
		} else if (this.popover != null) {
			this.popover.dismiss(false);
			this.popover = null;
		}
	}

	/**
	 * Shifts the rectangle onto the screen without changing its size, checking left before right
	 * and top before bottom. For example, left -30 and right 370 become left 0 and right 400.
	 */
	private boolean clampToScreen(Rect sourceRect, Rect popoverRect) {
		int screenWidth = DeviceUtils.getScreenWidth(getActivity());
		int screenHeight = DeviceUtils.getScreenHeight(getActivity(), true);
		boolean modified = false;
		if (popoverRect.left < 0) {
			popoverRect.right -= popoverRect.left;
			popoverRect.left = 0;
			modified = true;
		} else if (popoverRect.right > screenWidth) {
			popoverRect.left -= popoverRect.right - screenWidth;
			popoverRect.right = screenWidth;
			modified = true;
		} else {
			modified = false;
		}

		if (popoverRect.top < 0) {
			popoverRect.bottom -= popoverRect.top;
			popoverRect.top = 0;
			modified = true;
		} else if (popoverRect.bottom > screenHeight) {
			popoverRect.top -= popoverRect.bottom - screenHeight;
			popoverRect.bottom = screenHeight;
			modified = true;
		}

		return modified;
	}

	/**
	 * Returns the stored anchor rectangle in parent coordinates, clipped to the parent. It returns
	 * an empty rectangle when no anchor is set or the anchor view is not under parent.
	 */
	private Rect getVisibleAnchorRect(ViewGroup parent) {
		Rect anchorRect = new Rect();

		if (this.anchorRect == null || this.anchorView == null) {
			return anchorRect;
		}
		// if the anchor view is not in the parent group, an empty rect is
		// returned
		if (!DeviceUtils.containsView(parent, this.anchorView)) {
			return anchorRect;
		}

		// The stored rectangle is copied, so converting it leaves this.anchorRect in anchor-view
		// coordinates.
		anchorRect.set(this.anchorRect);
		parent.offsetDescendantRectToMyCoords(this.anchorView, anchorRect);
		// offsetDescendantRectToMyCoords subtracts the anchor view's scroll along with its
		// position. Adding the scroll back measures anchorRect from the view's edge rather than
		// its scrolled content.
		anchorRect.offset(this.anchorView.getScrollX(), this.anchorView.getScrollY());
		Rect clipRect = new Rect(
				0,
				0,
				parent.getWidth(),
				parent.getHeight());
		// Clipping happens only when the anchor overlaps the parent. An anchor lying fully outside
		// is returned unclipped.
		if (Rect.intersects(anchorRect, clipRect)) {
			anchorRect.intersect(clipRect);
		}
		return anchorRect;
	}

	/**
	 * animating is raised before layout so applyLayoutMargins can run during the show. The
	 * completion runnable runs the caller's onComplete, then marks the popover active and no
	 * longer animating.
	 */
	private void showPopover(boolean animated, final Runnable onComplete) {
		this.animating = true;
		if (this.popover == null) {
			this.popover = new PopoverView(this.activity, this);
		}

		Point anchor = new Point();
		Rect popoverRect = new Rect();
		AnchorTipPointing tipDirection = computeTipDirection(parentGroup, popoverRect, anchor);

		popover.showPopover(parentGroup, popoverRect, tipDirection, anchor, animated, new Runnable() {

			public void run() {
				if (onComplete != null) {
					onComplete.run();
				}
				active = true;
				animating = false;
			}
		});
	}

	/**
	 * Clips popoverRect to constraints and returns whether anything changed. insetForAnchorTip
	 * gives the body-plus-tip area, and each side's overflow is measured on it. For example, with
	 * a tip area from -20 to 1030 inside 0..1000, the shifts are 20 and 30 for a total of 50. A
	 * 400x300 anchor bounds then becomes 350x300 for the listener and last size, and popoverRect
	 * moves right 20 and loses 50 in width.
	 */
	private boolean resizeToFit(Rect constraints, Rect popoverRect, AnchorTipPointing tipDirection) {
		Rect popoverTipRect = PopoverView.insetForAnchorTip(popoverRect, tipDirection);

		// how much the boundary of the popover + tips intersect with the
		// supplied constraints
		int horzLeftShift = Math.max(0, constraints.left - popoverTipRect.left);
		int horzRightShift = Math.max(0, popoverTipRect.right - constraints.right);
		int vertShiftUp = Math.max(0, constraints.top - popoverTipRect.top);
		int vertShiftDown = Math.max(0, popoverTipRect.bottom - constraints.bottom);

		int horzShift = horzRightShift + horzLeftShift;
		int vertShift = vertShiftDown + vertShiftUp;
		if (horzShift > 0 || vertShift > 0) {
			Rect boundRect = getAnchorBounds();
			// not less than 0, make the intersection between bounds and new
			// rect is not empty
			Rect newConstraints = new Rect(boundRect.left, boundRect.top, Math.max(boundRect.left,
					boundRect.right - horzShift), Math.max(boundRect.top, boundRect.bottom
					- vertShift));

			if (PopoverController.this.listener != null) {
				this.listener.onSizeChanged(new Rect(newConstraints), PopoverController.this);
			}
			this.lastWidth = newConstraints.width();
			this.lastHeight = newConstraints.height();

			popoverRect.offset(horzLeftShift, vertShiftUp);
			popoverRect.set(popoverRect.left, popoverRect.top, popoverRect.right - horzShift,
					popoverRect.bottom - vertShift);
			return true;
		}
		return false;
	}

	private AnimatorSet buildFlipAnimation(View backgroundContainerView, boolean show) {
		Animator flipAnimation = null;
		if (show) {
			// Flip mode is the pop animation with a Y-axis rotation added and played together with
			// it. Showing turns from 180 to 0 degrees.
			flipAnimation = ObjectAnimator.ofFloat(backgroundContainerView, "rotationY", 180, 0);
		} else {
			flipAnimation = ObjectAnimator.ofFloat(backgroundContainerView, "rotationY", 0, 180);
		}

		flipAnimation.setDuration(animDuration);

		AnimatorSet slideAnimation = buildPopAnimation(backgroundContainerView, show);
		@SuppressWarnings("unchecked")
		List<Animator> list = slideAnimation.getChildAnimations();
		list.add(flipAnimation);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(list);
		return set;
	}

	/*
	 * The background container is passed in because in paused mode it is used
	 * instead of PopoverView.getBackgroundContainerView().
	 */
	private AnimatorSet buildPopAnimation(View controlBackgroundView, boolean show) {

		// Coordinates are taken relative to the popoverContainer inside the activity content view.
		ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content)
				.findViewById(R.id.popoverContainer);

		Rect anchorRectInWG = new Rect();
		Rect bgRectInWG = new Rect();

		// *anchorRect* is relative to *anchorView*, we need to change it to
		// render anchor.
		if (DeviceUtils.containsView(content, this.anchorView)) {
			content.offsetDescendantRectToMyCoords(this.anchorView, anchorRectInWG);
		}

		// Offsetting into the background view gives the negated origin of that view. Adding both
		// offsets to anchorRect expresses the anchor in the background view's own coordinates.
		if (isPaused()) {
			if (DeviceUtils.containsView(content, controlBackgroundView)) {
				content.offsetRectIntoDescendantCoords(controlBackgroundView, bgRectInWG);
			}
		} else {
			if (DeviceUtils.containsView(content, getPopover().getBackgroundContainerView())) {
				content.offsetRectIntoDescendantCoords(
						getPopover().getBackgroundContainerView(), bgRectInWG);
			}
		}

		Rect rect = new Rect(this.anchorRect);
		rect.offset(anchorRectInWG.left + bgRectInWG.left, anchorRectInWG.top + bgRectInWG.top);

		int anchorX = rect.left + rect.width() / 2;
		int anchorY = rect.top + rect.height() / 2;

		// The view scales between the anchor's size and full size. For example, a 100-wide anchor
		// and a 400-wide popover give scaleX 0.25.
		float scaleX = rect.width() / (float) getPopover().getPopoverWidth();
		float scaleY = rect.height() / (float) getPopover().getPopoverHeight();

		AnimatorSet animatorSet = new AnimatorSet();

		List<Animator> list = new ArrayList<Animator>();
		Animator scaleXAnimator = null;
		if (show) {
			scaleXAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "scaleX", scaleX, 1f);
		} else {
			scaleXAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "scaleX", 1f, scaleX);
		}
		scaleXAnimator.setDuration(animDuration);
		list.add(scaleXAnimator);

		Animator scaleYAnimator = null;
		if (show) {
			scaleYAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "scaleY", scaleY, 1);
		} else {
			scaleYAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "scaleY", 1, scaleY);
		}
		scaleYAnimator.setDuration(animDuration);
		list.add(scaleYAnimator);

		// Translation runs between the anchor centre and the popover centre from getCenterX and
		// getCenterY, so the popover grows out of the anchor and shrinks back into it.
		Animator transYAnimator = null;
		if (show) {
			transYAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "translationX", anchorX
					- getCenterX(), 0);
		} else {
			transYAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "translationX", 0,
					anchorX - getCenterX());
		}
		transYAnimator.setDuration(animDuration);
		list.add(transYAnimator);

		Animator transXAnimator = null;
		if (show) {
			transXAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "translationY", anchorY
					- getCenterY(), 0);
		} else {
			transXAnimator = ObjectAnimator.ofFloat(controlBackgroundView, "translationY", 0,
					anchorY - getCenterY());
		}
		transXAnimator.setDuration(animDuration);
		list.add(transXAnimator);

		animatorSet.playTogether(list);
		return animatorSet;
	}

	/**
	 * Slides the background along the axis of the window position. The layout params size wins
	 * over the measured size when it is positive.
	 */
	private AnimatorSet buildSlideAnimation(View backgroundContainerView, boolean show) {
		int width = getPopover().getPopoverWidth();
		int height = getPopover().getPopoverHeight();
		ViewGroup.LayoutParams params = getPopover().getLayoutParams();
		if (params != null) {
			if (params.width > 0) {
				width = params.width;
			}

			if (params.height > 0) {
				height = params.height;
			}
		}

		PositionType windowPosition = getWindowPosition();
		// With a custom size, the tip offset plus a direction inset is left showing after the
		// slide in. visibleWidth is capped at the full width.
		int widthMargin = isCustomSize() ? getTipOffsetX() : 0;
		int heightMargin = isCustomSize() ? getTipOffsetY() : 0;
		int visibleWidth = width;
		if (widthMargin > 0) {
			int padding = 0;
			if (windowPosition == PositionType.EnumRWInfoWindowPositionLeft) {
				padding = 4;
			} else if (windowPosition == PositionType.EnumRWInfoWindowPositionRight) {
				padding = 8;
			}
			visibleWidth = Math.min(width, widthMargin + PopoverView.getDirectionInset(padding));
		}

		int visibleHeight = height;
		if (heightMargin > 0) {
			int padding = 0;
			if (windowPosition == PositionType.EnumRWInfoWindowPositionTop) {
				padding = 1;
			} else if (windowPosition == PositionType.EnumRWInfoWindowPositionBottom) {
				padding = 2;
			}
			visibleHeight = Math.min(height, heightMargin + PopoverView.getDirectionInset(padding));
		}

		Animator animator = null;
		int curX = Math.round(backgroundContainerView.getTranslationX());
		int curY = Math.round(backgroundContainerView.getTranslationY());
		// Showing from an already partly hidden position animates back to 0. Otherwise the view
		// starts fully hidden and stops with only the visible strip showing: width 400 and
		// visibleWidth 60 run from -400 to -340. Hiding always ends one full width or height off
		// the edge.
		switch (windowPosition) {
		case EnumRWInfoWindowPositionLeft: {
			if (show) {
				if (curX < 0) {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX", curX,
							0);
				} else {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX",
							-width, visibleWidth - width);
				}
			} else {
				animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX", curX,
						-width);
			}
		}
			break;
		case EnumRWInfoWindowPositionRight: {
			if (show) {
				if (curX > 0) {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX", curX,
							0);
				} else {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX",
							width, width - visibleWidth);
				}
			} else {
				animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationX", curX,
						width);
			}
		}
			break;
		case EnumRWInfoWindowPositionTop: {
			if (show) {
				if (curY < 0) {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY", curY,
							0);
				} else {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY",
							-height, visibleHeight - height);
				}
			} else {
				animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY", curY,
						-height);
			}
		}
			break;
		case EnumRWInfoWindowPositionBottom: {
			if (show) {
				if (curY > 0) {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY", curY,
							0);
				} else {
					animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY",
							height, height - visibleHeight);
				}
			} else {
				animator = ObjectAnimator.ofFloat(backgroundContainerView, "translationY", curY,
						height);
			}
		}
			break;
		}

		if (animator != null) {
			animator.setDuration(animDuration);
		}

		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		return set;
	}

	/**
	 * Returns 0 when there is no popover. Paused popovers, missing params or a result of 0 or less
	 * fall back to the screen centre, and otherwise the centre is leftMargin + width / 2.
	 */
	private int getCenterX() {
		int centerX = 0;
		PopoverView view = getPopover();
		if (view != null) {
			RelativeLayout.LayoutParams params = null;
			if (!this.isPaused()) {
				params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
				centerX = params != null ? params.leftMargin + params.width / 2 : 0;
			}

			if (centerX <= 0) {
				centerX = DeviceUtils.getScreenWidth(getActivity()) / 2;
			}
		}
		return centerX;
	}

	/**
	 * Same rule as getCenterX, using topMargin, height and the screen height.
	 */
	private int getCenterY() {
		int centerY = 0;
		PopoverView view = getPopover();
		if (view != null) {
			RelativeLayout.LayoutParams params = null;
			if (!this.isPaused()) {
				params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
				centerY = params != null ? params.topMargin + params.height / 2 : 0;
			}

			if (centerY <= 0) {
				centerY = DeviceUtils.getScreenHeight(getActivity(), true) / 2;
			}
		}
		return centerY;
	}

	/**
	 * Bit 4 is left, 8 right, 2 down and 1 up, listed in that order. That order is also the try
	 * order in chooseTipDirection. For example, mask 5 gives [left, up].
	 */
	private ArrayList<AnchorTipPointing> tipsFromFlags(int flags) {
		ArrayList<AnchorTipPointing> result = new ArrayList<AnchorTipPointing>(1);

		if ((flags & 4) != 0) {
			result.add(AnchorTipPointing.EnumAnchorTipPointingLeft);
		}
		if ((flags & 8) != 0) {
			result.add(AnchorTipPointing.EnumAnchorTipPointingRight);
		}
		if ((flags & 2) != 0) {
			result.add(AnchorTipPointing.EnumAnchorTipPointingDown);
		}
		if ((flags & 1) != 0) {
			result.add(AnchorTipPointing.EnumAnchorTipPointingUp);
		}

		return result;
	}

	/*
	 * ======== public methods ========
	 */

	public String getTag() {
		return this.tag;
	}

	/**
	 * Reports the enabled flag, not whether the popover is currently shown.
	 */
	public boolean isOpen() {
		return this.isEnabled();
	}

	public boolean isAnimated() {
		return this.animated;
	}

	public boolean isCancelable() {
		return this.cancelable;
	}

	public boolean isCustomSize() {
		return this.customSize;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void dismissIfActive() {
		// Dismisses with listener and animation, but only a non-cancelable popover that is active.
		if (this.active && !this.isCancelable()) {
			dismissPopover(true, true);
		}
	}

	public void redrawPopover() {
		popover.refreshTitle();
	}

	public void dismiss() {
		// Does nothing while the popover is still animating in.
		if (this.active) {
			dismissPopover(true, true);
		}
	}

	/**
	 * Margins are applied only before a show animation. The default mode builds no animator, so
	 * onComplete runs at once. Otherwise it runs from onAnimationEnd.
	 */
	public void animatePopover(View backgroundContainerView, boolean show, final Runnable onComplete) {
		if (show) {
			applyLayoutMargins();
		}

		PopupMode popupMode = getPopupMode();

		AnimatorSet animatorSet = null;
		if (popupMode == PopupMode.EnumPopupModeTypePopup) {
			animatorSet = buildPopAnimation(backgroundContainerView, show);
		} else if (popupMode == PopupMode.EnumPopupModeTypeFlipUp) {
			animatorSet = buildFlipAnimation(backgroundContainerView, show);
		} else if (popupMode == PopupMode.EnumPopupModeTypeSlide) {
			animatorSet = buildSlideAnimation(backgroundContainerView, show);
		}

		if (animatorSet != null) {
			animatorSet.addListener(new Animator.AnimatorListener() {

				public void onAnimationStart(Animator animation) {

				}

				public void onAnimationRepeat(Animator animation) {

				}

				public void onAnimationEnd(Animator animation) {
					if (onComplete != null) {
						onComplete.run();
					}
				}

				public void onAnimationCancel(Animator animation) {

				}
			});
			animatorSet.start();
		} else {
			if (onComplete != null) {
				onComplete.run();
			}
		}
	}

	/**
	 * @param activity
	 *            the activity to set
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param anchorRect
	 *            the anchorRect to set
	 */
	public void setAnchorRect(Rect anchorRect) {
		this.anchorRect = anchorRect;
	}

	/**
	 * @param acnhorView
	 *            the acnhorView to set
	 */
	public void setAnchorView(View acnhorView) {
		this.anchorView = acnhorView;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setListener(PopoverListener listener) {
		this.listener = listener;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setTipOffsetY(int tipOffsetY) {
		this.tipOffsetY = tipOffsetY;
	}

	public void setTipOffsetX(int tipOffsetX) {
		this.tipOffsetX = tipOffsetX;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
		// Reapplies margins immediately if the popover is shown or being shown.
		applyLayoutMargins();
	}

	public void setCustomSize(boolean customSize) {
		this.customSize = customSize;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setTipFlags(ArrayList<Integer> whichTip) {
		this.tipFlagOptions = whichTip;
	}

	public void setExtraViews(List<View> views) {
		this.extraViews = views;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Stores the new anchor size. An active, unpaused popover has its tip and rectangle recomputed
	 * and is reattached to the parent group. A paused one is only told to pause.
	 */
	public void updateAnchorSize(int newAnchorWidth, int newAnchorHeight, boolean animated) {
		anchorWidth = newAnchorWidth;
		anchorHeight = newAnchorHeight;

		if (this.active || this.paused) {
			Point point = new Point();
			Rect rect = new Rect();
			AnchorTipPointing direction = AnchorTipPointing.EnumAnchorTipPointingNone;

			if (!this.paused) {
				direction = computeTipDirection(parentGroup, rect, point);
				popover.attachToParent(parentGroup, rect, direction, point, animated);
			} else {
				popover.pause();
			}
		}
	}

	public void setPopupMode(PopupMode popupMode) {
		this.popupMode = popupMode;
	}

	public void setWindowPosition(PositionType windowPosition) {
		this.windowPosition = windowPosition;
	}

	public void setParentGroup(ViewGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Dismisses without notifying the listener.
	 */
	void hidePopover(boolean animated) {
		dismissPopover(false, animated);
	}

	public void setCallback(ViewController callback) {
		this.callback = callback;
	}

	public Activity getActivity() {
		return this.activity;
	}

	void show(View anchorView, Rect anchorRect, int tip, boolean animated,
			final Runnable onComplete) {

		// A popover that is already active is removed silently and without animation before the
		// new one is shown.
		if (this.active) {
			dismissPopover(false, false);
		}

		this.anchorView = anchorView;
		this.anchorRect = anchorRect;
		this.anchorTipFlags = tip;

		// The activity comes from the anchor's context only when none was set.
		if (this.activity == null && anchorView != null && anchorView.getContext() instanceof Activity) {
			this.activity = (Activity) anchorView.getContext();
		}

		if (parentGroup == null && this.activity != null) {
			// fall back to the popover container inside the activity's content view
			parentGroup = (ViewGroup) this.activity.getWindow()
					.findViewById(android.R.id.content).findViewById(R.id.popoverContainer);
		}

		showPopover(animated, onComplete);
	}

	/**
	 * Size source for resizeToFit, which shrinks it by the popover's overflow.
	 */
	public Rect getAnchorBounds() {
		return new Rect(0, 0, anchorWidth, anchorHeight);
	}

	public int getOffset() {
		return this.offset;
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Creates a PopoverView if it is not created.
	 */
	public void initPopover() {
		// Builds the view the same way showPopover does, and puts it in paused mode if the
		// controller is paused.
		if (popover == null) {
			popover = new PopoverView(this.activity, this);
		}

		if (paused) {
			popover.pause();
		}
	}

	/**
	 * Returns -1 by -1 until a layout has run.
	 */
	public Rect getLastSizeRect() {
		return new Rect(0, 0, lastWidth, lastHeight);
	}

	public int getTipOffsetY() {
		return tipOffsetY;
	}

	public int getTipOffsetX() {
		return tipOffsetX;
	}

	public List<View> getExtraViews() {
		return extraViews;
	}

	public PopoverView getPopover() {
		return this.popover;
	}

	public PopupMode getPopupMode() {
		return this.popupMode;
	}

	public PositionType getWindowPosition() {
		return this.windowPosition;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasTitleBar() {
		return title != null && title.length() > 0;
	}

	// A full-screen popover has no outside to tap, so its title carries an icon that closes it.
	public boolean hasTitleIcon() {
		return isFullScreen();
	}

	public void onTitleTapped() {
		dismiss();
	}

	// The side tip takes the fill colour of the panel stack shown in the popover.
	public boolean isTipHighlighted() {
		return panelController != null && panelController.getCurrentPanel() != null
				&& PanelStackViewerController.hasFillColor(panelController.getCurrentPanel());
	}

	/**
	 * Reads the current panel without null checks, so it relies on isTipHighlighted returning true
	 * first.
	 */
	public int getHighlightColor() {
		return PanelStackViewerController.getFillColor(panelController.getCurrentPanel());
	}

	// On phones the popover fills the screen.
	public void setPhoneLayout(boolean phoneLayout) {
		this.phoneLayout = phoneLayout;
	}

	public boolean isFullScreen() {
		return phoneLayout;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	public void setFixedWidth(boolean fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	public void setPlacementCode(int placementCode) {
		this.placementCode = placementCode;
	}

	public void setPanelController(PanelStackViewerController panelController) {
		this.panelController = panelController;
	}

	public void setSidePanel(boolean sidePanel) {
		this.sidePanel = sidePanel;
	}
}
