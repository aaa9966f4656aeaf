/*
 * Records a drawing phase with the shared PerformanceTracer on every draw. After setEndPD(true),
 * the next draw also finishes the trace.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.routing.PerformanceTracer;

public class PerformanceView extends View {

  boolean performanceEnded = false;

  public PerformanceView(Context context) {
    super(context);
  }

  /**
   * Records the drawing phase and, if the end was requested, finishes the current trace.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    PerformanceTracer pd = PerformanceTracer.getInstance();

    pd.recordPhase(PerformanceTracer.Phase.DRAWING, null);
    if (performanceEnded) {
      pd.finish();
      // The flag is cleared so a request finishes the trace once; the new content description
      // marks that the finish has happened.
      performanceEnded = false;
      setContentDescription("PerformanceEndingViewDone!");
    }
  }

  public void setEndPD(boolean flag) {
    performanceEnded = flag;
  }
}
