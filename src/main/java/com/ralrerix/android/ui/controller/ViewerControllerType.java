/*
 * Lists the kinds of viewer controllers as plain constants with no data or behaviour.
 */
package com.ralrerix.android.ui.controller;

public enum ViewerControllerType {
	ViewerControllerDefaultType,
	ViewerControllerRootViewerContainerType,
	ViewerControllerLayoutContainerType,
	ViewerControllerLayoutType,
	ViewerControllerSubSectionType,
	ViewerControllerSectionType,
	ViewerControllerPanelType,
	ViewerControllerPanelStackType,
	ViewerControllerSelectorType,
	ViewerControllerTemplateType,
	ViewerControllerFieldGroupType,
	ViewerControllerGroupByType,
	ViewerControllerInfoWindowType,
	ViewerControllerMessageViewType
}
