/*
 * Passes TextureView surface events to the graph controller. The first availability while
 * auto-render is on switches auto-render off and releases the controller's draw semaphore. Any
 * other availability, and any resize, marks an update queued and requests a render that is not
 * full. Returning false from the destroy callback means the TextureView does not release the
 * surface texture itself.
 */
package com.ralrerix.android.ui.view;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GraphSurfaceListener implements TextureView.SurfaceTextureListener {
  protected GraphViewerController controller;

  public GraphSurfaceListener(GraphViewerController controller) {
    this.controller = controller;
  }
  
  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Log.d("GraphPerformanceTest", "onSurfaceTextureAvailable");
    controller.setUpdateQueued(true);
    if(controller.isAutoRender())
    {
      controller.setAutoRender(false);
      controller.drawSemaphore.release();
    } else
    {
      Log.d("GraphPerformanceTest", "Not for initial rendering");
      controller.setFullRender(false);
      controller.requestGraphUpdate();
    }
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    return false;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    Log.d("GraphPerformanceTest", "onSurfaceTextureSizeChanged");
    controller.setUpdateQueued(true);
    controller.setFullRender(false);
    controller.requestGraphUpdate();
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

}
