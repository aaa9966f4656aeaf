/*
 * A plain View that draws the controller's render state, or a centred gray message when the state
 * carries a message or cannot draw. On each layout change it picks a software or hardware layer
 * from its size. After any draw with a render state present, it releases the controller's draw
 * semaphore if the controller is waiting for a draw.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GraphViewerController;

/*
 * The GraphTextViewer class responsible for displaying text when no rendering exists.
 */
public class GraphTextViewer extends View 
{
  protected GraphViewerController controller;

  public GraphTextViewer(Context context, GraphViewerController controller)
  {
      super(context);
      this.controller = controller;
      this.setWillNotDraw(false);
      setContentDescription("GraphTextViewer");
      this.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          updateLayerType(right - left, bottom - top);
        }
      });
  }
  
  private void drawCenteredText(Canvas canvas, String text)
  {
    Paint paintObject = new Paint();
    
    paintObject.setARGB(255, 128, 128, 128); // 808080
    paintObject.setStyle(Paint.Style.FILL);
    
    paintObject.setTextAlign(Paint.Align.CENTER);
    paintObject.setTextSize(15);
    paintObject.setAntiAlias(true);
    
    RectF bounds = controller.getBounds();
    
    // drawText places the baseline at the bounds' centre, so the text sits just above the exact
    // middle.
    canvas.drawText(text, bounds.centerX(), bounds.centerY(), paintObject);
  }
  
  public void updateLayerType(int width, int height)
  {
    // The size limits come from the application singleton's retryCount and errorCount fields, read
    // as width and height.
    int minWidth = MstrApplication.getInstance().retryCount;
    int minHeight = MstrApplication.getInstance().errorCount;
        
    if(width <= minWidth && height <= minHeight) // larger views always use software layer
    {
      // Four bytes per pixel. For example, 600x400 gives 960,000 bytes, which is compared with the
      // platform's scaled maximum drawing-cache size.
      int length = width * height * 4;
      if(length > ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize())
        setLayerType(View.LAYER_TYPE_HARDWARE, null); // use hardware accelerated only when it's larger than max cache size
      else
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    } else{
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    // With no render state, nothing is drawn and the semaphore is not released.
    if(controller.getRenderState() != null)
    {
      if(controller.getRenderState().message != null)
      {
        drawCenteredText(canvas, controller.getRenderState().message);
      }
      else if(!controller.getRenderState().draw(canvas))
      {
        // If the viewer is not ready, a failed draw leaves the view blank.
        if(controller.isViewerReady())
        {
          if(controller.isClosed())
            drawCenteredText(canvas, "Loading Graph Data ... ");
          else
            drawCenteredText(canvas, "Animation not started!");
        }
      }
      
      // Runs after either the message or the draw path, so a waiting controller is released once
      // that frame has been drawn.
      if(controller.isWaitingForDraw())
      {
        controller.drawSemaphore.release();
      }
    }
  }
}
