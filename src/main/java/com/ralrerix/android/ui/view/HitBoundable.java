package com.ralrerix.android.ui.view;

/**
 * Reports and sets the hit-bound type of views.
 */
public interface HitBoundable {
  
  /**
   * Are the current views hit bound?
   * @return boolean flag
   */
  boolean hasHitBound();
  
  void setHitBoundType(int validationType);
}
