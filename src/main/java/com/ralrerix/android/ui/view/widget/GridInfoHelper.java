/*
 * Turns taps on grid header cells into info-window requests. Each method first locates a
 * ValueSelector through GridAxisModel. On the row axis, the slot from getAxisSize indexes the unit
 * list directly. On the column axis, the slot is shifted by the model's row count and reduced by
 * one when hasPadding is set. The selector then feeds a GridSelectionManipulation queued on the
 * Commander, or a lookup of InfoWindowViewerController instances to hide popovers or attach
 * lifecycle listeners. Selection keys and labels are joined with the record-separator character
 * U+001E.
 */
package com.ralrerix.android.ui.view.widget;

import app.core.ReportDocument;
import app.core.ReportNode;
import app.report.HeaderCell;
import app.report.ValueSelector;
import app.task2.GridSelectionManipulation;
import app.task2.Manipulation;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.widget.GridAxisModel.AxisType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridInfoHelper {
    protected GridAxisModel axisModel;
    protected ReportNode gridData;
    protected Commander controller;
    protected WidgetViewController widgetController;
    
    
    public GridInfoHelper(Commander controller, GridAxisModel axisModel, ReportNode gridData, WidgetViewController widgetController) {
        super();
        this.controller = controller;
        this.axisModel = axisModel;
        this.gridData = gridData;
        this.widgetController = widgetController;
    }
    
    /**
     * Hides the info-window popovers tied to the first unit, passing true as the last argument. It
     * does nothing when that unit is null.
     */
    public void showSelectionInfoWindow() {
        ReportDocument unit = axisModel.getUnit(0);
        if (unit != null) {
            InfoWindowViewerController.hideDocumentPopovers(widgetController.getHost(), unit, true);
        }
    }

    /**
     * Builds one selection request for a single header cell. On the column axis, the selector
     * position is the row count plus the slot minus one when padded; for example, row count 3,
     * slot 1 and padding give position 3. The cell's element value becomes the selected unit id.
     */
    public void showCellInfoWindow(AxisType axisType, int index, int offset, View targetAnchor, Rect targetRect, boolean reloadOnResume, boolean fromLocalStore) {
        String unitId = null;
        int wslot = axisModel.getAxisSize(axisType, offset);
        ValueSelector vs = null;
        if (axisType == AxisType.EnumAxisTypeRow) {
            vs = axisModel.getAxisItems(axisType, index).get(wslot);
            unitId = axisModel.getCellLabelData(index, offset).getValue();
        } else {
            int offs = axisModel.getOffset();
            vs = axisModel.getAxisItems(axisType, index).get(offs + wslot - (axisModel.hasPadding ? 1 : 0));
            unitId = axisModel.getCellData(index, offset).getValue();
        }
        // Only selection keys that map to an InfoWindowViewerController are forwarded, joined by
        // U+001E, and a key is appended once for each matching controller. A null selector queues
        // nothing.
        if (vs != null) {
            String selections = vs.getSelections();
            StringBuilder keys = new StringBuilder();
            if (selections != null) {
                for (String s : selections.split("\u001e")) {
                    List<ViewController> vcs = controller.getControllersByKey(s);
                    if (vcs != null) {
                        for (ViewController vc : vcs) {
                            if (vc instanceof InfoWindowViewerController) {
                                if (keys.length() > 0) {
                                    keys.append("\u001e");
                                }
                                keys.append(s);
                            }
                        }
                    }
                }
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            Manipulation op = new GridSelectionManipulation
                    (vs.getCellKey(), keys.toString(), vs.getCacheKey(), unitId, params, widgetController.getHost(), null);
            op.setReloadOnResume(reloadOnResume);
            op.setFromLocalStore(fromLocalStore);
            op.setAnchorView(targetAnchor);
            op.setBounds(targetRect);
            // add target info window
            String target = vs.getInfoTarget();
            if (target != null) {
                List<String> targetKeys = new ArrayList<>(1);
                targetKeys.add(vs.getInfoTarget());
                op.addPendingKeys(targetKeys);
            }
            // The request is only queued on the Commander here; this method does not execute it.
            controller.enqueueManipulation(op);
        }
    }

    /**
     * Multi-cell variant. The selector comes from the first index only, while the element values
     * of all indices are joined by U+001E into the unit id. Null or empty input returns before any
     * lookup. The request has no anchor or bounds and is marked partial.
     */
    public void showCellsInfoWindow(AxisType axisType, Integer [] indices, int offset) {
        if (indices == null || indices.length == 0) {
            return;
        }
        int wslot = axisModel.getAxisSize(axisType, offset);
        ValueSelector vs;
        StringBuilder labels = new StringBuilder();
        if (axisType == AxisType.EnumAxisTypeRow) {
            vs = axisModel.getAxisItems(axisType, indices[0]).get(wslot);
            for (Integer index : indices) {
                if (labels.length() > 0) {
                    labels.append("\u001e");
                }
                labels.append(axisModel.getCellLabelData(index, offset).getValue());
            }
        } else {
            int offs = axisModel.getOffset();
            vs = axisModel.getAxisItems(axisType, indices[0]).get(offs + wslot - (axisModel.hasPadding ? 1 : 0));
            for (Integer index : indices) {
                if (labels.length() > 0) {
                    labels.append("\u001e");
                }
                labels.append(axisModel.getCellData(index, offset).getValue());
            }
        }
        String unitId = labels.toString();
        if (vs != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            Manipulation op = new GridSelectionManipulation(vs, unitId, params, widgetController.getHost(), null);
            op.setAnchorView(null);
            op.setBounds(null);
            op.setPartial(true);
            controller.enqueueManipulation(op);
        }
    }

    /**
     * Requests the fixed selection string OA:(All) for the axis slot, looking the selector up at
     * index 0. When keepFull is false the request is marked partial; when true, the request keeps
     * its default.
     */
    public void showAllCellInfo(AxisType axisType, int offset, boolean keepFull) {
        int wslot = axisModel.getAxisSize(axisType, offset);
        ValueSelector vs = null;
        if (axisType == AxisType.EnumAxisTypeRow) {
            vs = axisModel.getAxisItems(axisType, 0).get(wslot);
        } else {
            int offs = axisModel.getOffset();
            vs = axisModel.getAxisItems(axisType, 0).get(wslot + offs - (axisModel.hasPadding ? 1 : 0));
        }
        if (vs != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            Manipulation op = new GridSelectionManipulation
                    (vs, "OA:(All)", params, widgetController.getHost(), null);
            op.setAnchorView(null);
            op.setBounds(null);
            if (!keepFull) {
                op.setPartial(true);
            }
            controller.enqueueManipulation(op);
        }
    }

    
    
    /**
     *  Check whether the info cell has info-window.
     */
    public boolean hasInfoWindow(AxisType axisType, int index, int offset) {
        HeaderCell cellData = null;
        if (axisType == AxisType.EnumAxisTypeRow) {
            cellData = axisModel.getCellAt(index, offset);
        } else {
            cellData = axisModel.getCell(index, offset);
        }
        // Only cells whose flags have the bit with value 2 set are considered. For such a cell, an
        // info target on the selector, or any selection key that maps to an
        // InfoWindowViewerController, returns true.
        if ((cellData.getFlags() & 2) != 0) {
            int wslot = axisModel.getAxisSize(axisType, offset);
            ValueSelector vs = null;
            if (axisType == AxisType.EnumAxisTypeRow) {
                vs = axisModel.getAxisItems(axisType, index).get(wslot);
            } else {
                int offs = axisModel.getOffset();
                vs = axisModel.getAxisItems(axisType, index).get(offs + wslot - (axisModel.hasPadding ? 1 : 0));
            }
            if (vs != null) {
                if (vs.getInfoTarget() != null) {
                    return true;
                }
                String selections = vs.getSelections();
                if (selections != null) {
                    for (String s : selections.split("\u001e")) {
                        List<ViewController> vcs = controller.getControllersByKey(s);
                        if (vcs != null) {
                            for (ViewController vc : vcs) {
                                if (vc instanceof InfoWindowViewerController) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Applies the same flag-bit test as hasInfoWindow but skips the selector lookup. row and col
     * are passed on as the cell's index and offset.
     */
    public boolean isInteractive(AxisType axisType, int row, int col) {
        HeaderCell cellData = null;
        if (axisType == AxisType.EnumAxisTypeRow) {
            cellData = axisModel.getCellAt(row, col);
        } else {
            cellData = axisModel.getCell(row, col);
        }
        if ((cellData.getFlags() & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the selector for the axis slot at index 0 and adds the listener to the info window
     * found for it. If no selector or window is found, nothing is added.
     */
    public void attachListenerToCell(AxisType axisType, int offset, InfoWindowViewerController.LifecycleListener listener) {
        int wslot = axisModel.getAxisSize(axisType, offset);
        ValueSelector vs = null;
        if (axisType == AxisType.EnumAxisTypeRow) {
            vs = axisModel.getAxisItems(axisType, 0).get(wslot);
        } else {
            int offs = axisModel.getOffset();
            vs = axisModel.getAxisItems(axisType, 0).get(wslot + offs - (axisModel.hasPadding ? 1 : 0));
        }
        if (vs != null) {
            InfoWindowViewerController infoController = InfoWindowViewerController.findInfoWindow(widgetController.getHost(), vs);
            if (infoController != null) {
                infoController.addLifecycleListener(listener);
            }
        }
    }

    /**
     * Adds the listener to every info-window controller found for the first unit's selector list.
     * A null first unit adds none.
     */
    public void attachListenerToAll(InfoWindowViewerController.LifecycleListener listener) {
        ReportDocument unit = axisModel.getUnit(0);
        if (unit != null) {
            List<InfoWindowViewerController> icList = InfoWindowViewerController.findControllersFor(widgetController.getHost(), unit.getUnitList());
            for (InfoWindowViewerController ic : icList) {
                ic.addLifecycleListener(listener);
            }
        }
    }
}
