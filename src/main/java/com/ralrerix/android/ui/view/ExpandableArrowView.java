/*
 * A title row with an optional arrow and divider, set up from styled XML attributes, whose arrow
 * flips about its X axis. expand() rotates the arrow from 180 to 0 and recolours it with the
 * secondary or primary colour, picked by the flag from setSecondTextColor. collapse() rotates it
 * from 0 to 180 and uses the spin colour. Each flip cancels a started rotation first, and so does
 * detaching from the window, so two flips never run together.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableArrowView extends LinearLayout {

  protected TextView titleView;
  private View divider;
  private TextView arrowView;
  private ObjectAnimator arrowAnimator;
  private boolean showArrow, hasArrowBackground, secondColorEnabled;
  private int primaryTextColor, secondaryTextColor, spinTextColor;

  public ExpandableArrowView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Recolours only what is shown: the arrow when showArrow is set, and the divider only when the
   * arrow background is enabled too. These are the same rules that decide visibility in the
   * constructor, so hidden views keep their old colour.
   */
  private void applyTextColor(int color) {
    titleView.setTextColor(color);
    if(showArrow) {
      arrowView.setTextColor(color);
      if(hasArrowBackground) {
        divider.setBackgroundColor(color);
      }
    }
  }

  /**
   * Flips the arrow back about the X axis (180 to 0 degrees)
   */
  public void expand() {
    if(arrowAnimator != null && arrowAnimator.isStarted()) {
      arrowAnimator.cancel();
    }
    // The animation starts from the fixed angle 180, not the current rotation. A collapse cut off
    // midway therefore jumps to 180 before turning back. Its length is the platform's short
    // animation time.
    arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotationX", 180, 0)
        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    arrowAnimator.start();
    applyTextColor(secondColorEnabled ? secondaryTextColor : primaryTextColor);
  }

  /**
   * Flips the arrow about the X axis (0 to 180 degrees)
   */
  public void collapse() {
    if(arrowAnimator != null && arrowAnimator.isStarted()) {
      arrowAnimator.cancel();
    }
    arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotationX", 0, 180)
        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    arrowAnimator.start();
    // Collapsing always uses the spin colour, whatever the second-colour flag says.
    applyTextColor(spinTextColor);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if(arrowAnimator != null && arrowAnimator.isStarted()) {
      arrowAnimator.cancel();
    }
  }

  /**
   * Attach the given listener to arrow button
   */
  public void setOnArrowClickListener(View.OnClickListener listener) {
    if ( arrowView != null ) {
    	arrowView.setOnClickListener(listener);
    }
  }

  /**
   * All attributes are copied into fields or locals before recycle(), because the TypedArray must
   * not be used after that. Defaults: primary colour black; secondary falls back to primary; spin
   * colour black; arrow and arrow background both shown.
   */
  public ExpandableArrowView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.arrowViewAttrs);
    String title = array.getString(R.styleable.arrowViewAttrs_titleAttr);
    float textSize = array.getDimension(R.styleable.arrowViewAttrs_textSizeAttr, 0);
    primaryTextColor = array.getColor(R.styleable.arrowViewAttrs_textColorAttr, Color.BLACK);
    secondaryTextColor = array.getColor(R.styleable.arrowViewAttrs_secondTextColorAttr, primaryTextColor);
    spinTextColor = array.getColor(R.styleable.arrowViewAttrs_spinTextColorAttr, Color.BLACK);
    hasArrowBackground = array.getBoolean(R.styleable.arrowViewAttrs_arrowBackgroundAttr, true);
    showArrow = array.getBoolean(R.styleable.arrowViewAttrs_showArrowAttr, true);
    array.recycle();

    // attachToRoot is true, so the inflated children become children of this LinearLayout, and
    // findViewById on this view can then find them.
    LayoutInflater.from(context).inflate(R.layout.expandableArrowLayout, this, true);

    setGravity(Gravity.CENTER_VERTICAL);
    titleView = findViewById(R.id.titleView);
    divider = findViewById(R.id.divider);
    arrowView = findViewById(R.id.arrowView);

    titleView.setText(title);
    // getDimension returns pixels, so COMPLEX_UNIT_PX applies it unscaled. A missing or zero size
    // leaves the layout's own text sizes.
    if(textSize > 0) {
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      arrowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    applyTextColor(primaryTextColor);
    arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);
    divider.setVisibility(hasArrowBackground && showArrow ? View.VISIBLE : View.GONE);
  }

  /**
   * The colour applies at once and is reused by later expand() calls; collapse() ignores it.
   */
  public void setSecondTextColor(boolean enabled) {
    secondColorEnabled = enabled;
    applyTextColor(enabled ? secondaryTextColor : primaryTextColor);
  }

  /**
   * Only stored. It first shows at the next collapse(), not now.
   */
  public void setSpinTextColor(int spinColor) {
    spinTextColor = spinColor;
  }
}
