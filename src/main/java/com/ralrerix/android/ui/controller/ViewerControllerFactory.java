/*
 * Maps a ViewerControllerType to a concrete ViewController, building each one from the same
 * Commander and ReportNode. The type is then passed to the controller's setListener. A type with
 * no case returns null and gets no setListener call.
 */
package com.ralrerix.android.ui.controller;

import android.os.Looper;

import app.core.NodeContainer;
import app.core.ReportNode;

public class ViewerControllerFactory {
    public static ViewController create(ViewerControllerType controllerType, Commander controller, ReportNode node) {
        ViewController viewController = null;
        switch (controllerType) {
            case ViewerControllerRootViewerContainerType:
                viewController =  new DocumentLayoutController(controller, node);
                break;
            case ViewerControllerLayoutType:
                viewController = new CachedPanelController(controller, node);
                break;
            case ViewerControllerSectionType:
                viewController = new FlexibleLayoutPage(controller, node);
                break;
            case ViewerControllerLayoutContainerType:
                viewController = new LayoutController(controller, node);
                break;
            case ViewerControllerSubSectionType:
                viewController = new PanelController(controller, node);
                break;
            case ViewerControllerPanelStackType:
                viewController = new PanelStackViewerController(controller, node);
                break;
            case ViewerControllerPanelType:
                viewController = new SectionLayoutController(controller, node);
                break;
            case ViewerControllerTemplateType:
                viewController = new VisualizationController(controller, node);
                break;
            case ViewerControllerFieldGroupType:
                viewController = new SectionPageController(controller, node);
                break;
            case ViewerControllerSelectorType:
                viewController = new StandAloneSelectorController(controller, node);
                break;
            case ViewerControllerGroupByType:
                viewController = new GroupbySelectionController(controller, node);
                break;
            case ViewerControllerInfoWindowType:
                // An info window needs a NodeContainer, so passing another node kind throws
                // ClassCastException.
                viewController = new InfoWindowViewerController(controller, (NodeContainer) node);
                break;
            case ViewerControllerDefaultType:
                viewController = new BaseViewerController(controller, node);
                // The main looper equals the current looper only on the UI thread, so a default
                // controller is paused only when it is created there; one built on another thread
                // stays unpaused.
                if(Looper.getMainLooper() == Looper.myLooper())
                    viewController.pause();
                break;
            default:
                break;
        }
        // Skipped for null, so an unmatched type returns null without throwing.
        if (viewController != null)
            viewController.setListener(controllerType);
        return viewController;
    }
}
