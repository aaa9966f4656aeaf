package com.ralrerix.android.ui.view;

import android.view.View;

/**
 * Runnable used to set a preview panel on main thread.
 */
class ShowPreviewPanel implements Runnable {
  final PreviewLoader loader;

  final View preview;

  ShowPreviewPanel(PreviewLoader loader, View preview) {
    super();
    this.loader = loader;
    this.preview = preview;
  }

  @Override
  public void run() {
    PanelStackViewer.showPanelFor(loader.viewer, preview, loader.index);
  }
}
