/*
 * Shows a row of stars, one per choice pair from the delegate, and maps between a star rating and
 * each pair's second element. computeBounds builds the size from the star drawable width, the star
 * spacing and the bar height, all scaled by scale, and caches it until the scale changes.
 * initViews clears that cache and rebinds the stars. onMeasure sizes the bar and indicator to the
 * bounds, and onLayout pins both at the top-left. When the user rates, the matching raw value goes
 * back to the delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import com.ralrerix.android.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Pair;
import android.view.ViewGroup;

import java.util.List;

public class StarRatingView extends BaseTransactionView implements StarRatingBar.RatingListener {

	private List<Pair<String, String>> choices;
	private RatingSource ratingDelegate;
	private StarRatingBar starBar;
	private float scale = 1;
	private Rect cachedBounds;

	public StarRatingView(Context context, CellDelegate delegate) {
		super(context, delegate);
	}

	/**
	 * Natural width is n stars plus n-1 gaps: 5 stars of 40px with an 8px gap give 232px. The
	 * width grows to the delegate's width if that is larger, and is capped at the parent's layout
	 * width when that width is positive. The height is at least the scaled bar height.
	 */
	private Rect computeBounds(float newScale) {
		if (cachedBounds != null && scale == newScale) {
			return cachedBounds;
		}

		this.scale = newScale;

		Rect rect = getDelegate().getBounds();
		if (!getDelegate().isLayoutFixed()) {
			cachedBounds = rect;
		}

		Resources res = getContext().getResources();
		int gap = Math.round(res.getDimensionPixelOffset(R.dimen.star_spacing)
				* scale);
		int starSize = Math.round(res.getDrawable(R.drawable.star)
				.getIntrinsicWidth() * scale);
		int numStar = starBar.getStarCount();
		int width = numStar * starSize + (numStar - 1) * gap;

		int height = Math.round(res
				.getDimensionPixelOffset(R.dimen.star_bar_height) * scale);

		int maxWidth = ((ViewGroup) getParent()).getLayoutParams().width;
		// A non-positive width falls back to MATCH_PARENT, which is negative, so the cap below is
		// skipped.
		maxWidth = maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.MATCH_PARENT;

		if (rect.width() >= width) {
			width = rect.width();
		}

		if (maxWidth > 0 && width > maxWidth) {
			width = maxWidth;
		}

		if (rect.height() >= height) {
			height = rect.height();
		}

		cachedBounds = new Rect(0, 0, width, height);
		return cachedBounds;
	}

	private void bindStars() {
		ratingDelegate = (RatingSource)getDelegate();
		choices = ratingDelegate.getPairs();

		starBar.setStarCount(choices.size());
		StarView.StarStyle style = ratingDelegate.getStarStyle();
		starBar.setStarStyle(style);

		String rawValue = getDelegate().getRawValue();
		// The rating is the 1-based position of the pair whose second element equals the raw
		// value. If several match, the last one wins. If none match, the current rating stays.
		if (rawValue != null) {
			for (int i = 0; i < choices.size(); i++) {
				if (rawValue.equals(choices.get(i).second)) {
					starBar.setRating(i + 1, false);
				}
			}
		}
	}

	@Override
	public void initViews() {
		if (starBar == null) {
			starBar = StarRatingBar.createBar(getContext());
			starBar.setOnRatingChangedListener(this);

			addView(starBar);
		}
		// Dropping the cache makes the next measure pick up a changed star count.
		cachedBounds = null;
		bindStars();
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		computeBounds(newScale);
		if (indicator != null) {
			indicator.setScaleRatio(newScale);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int b, int r) {
		starBar.layout(0, 0, starBar.getMeasuredWidth(),
				starBar.getMeasuredHeight());
		if (indicator != null) {
			indicator.layout(0, 0, indicator.getMeasuredWidth(),
					indicator.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float sc = getDelegate().getScaleRatio();
		Rect bounds = computeBounds(sc);
		setMeasuredDimension(bounds.width(), bounds.height());

		final int barWidthSpec = MeasureSpec.makeMeasureSpec(bounds.width(),
				MeasureSpec.EXACTLY);
		final int barHeightSpec = MeasureSpec.makeMeasureSpec(bounds.height(),
				MeasureSpec.EXACTLY);

		starBar.measure(barWidthSpec, barHeightSpec);

		if (indicator != null) {
			final int indWidthSpec = MeasureSpec.makeMeasureSpec(
					bounds.width(), MeasureSpec.EXACTLY);
			final int indHeightSpec = MeasureSpec.makeMeasureSpec(
					bounds.height(), MeasureSpec.EXACTLY);
			indicator.measure(indWidthSpec, indHeightSpec);
		}
	}

	@Override
	public void onRatingChanged(int rating) {
		// rating starts at 1, so rating 3 selects choices[2]. Its second element is sent as both
		// the display and the raw value.
		String raw = choices.get(rating - 1).second;
		getDelegate().setSelectedValue(raw, raw);
	}

}
