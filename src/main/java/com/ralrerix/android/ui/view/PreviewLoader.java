/*
 * Builds a panel preview on a background thread, then posts a ShowPreviewPanel to the UI executor
 * so the viewer shows the result at the same index.
 */
package com.ralrerix.android.ui.view;

import android.widget.LinearLayout;

import executor.UiExecutor;

/**
 * runnable used to load preview in a background thread.
 */
class PreviewLoader implements Runnable {

  final PanelStackViewer viewer;

  final int index;

  PreviewLoader(PanelStackViewer panelStackViewer, int index) {
    super();
    this.viewer = panelStackViewer;
    this.index = index;
  }

  @Override
  public void run() {
    LinearLayout previewView = PanelStackViewer.buildPreviewFor(viewer, index);

    UiExecutor.execute(new ShowPreviewPanel(this, previewView));
  }
}
