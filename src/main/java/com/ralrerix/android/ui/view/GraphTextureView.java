/*
 * A TextureView bound to a controller. The constructor registers a GraphSurfaceListener for that
 * same controller, so this view's surface events drive its rendering.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GraphTextureView extends TextureView 
{
  protected GraphViewerController controller;
  
  public GraphTextureView(Context context, GraphViewerController controller)
  {
      super(context);
      this.controller = controller;
      this.setSurfaceTextureListener(new GraphSurfaceListener(controller));
      setContentDescription("GLTextureViewer");
  }
}
