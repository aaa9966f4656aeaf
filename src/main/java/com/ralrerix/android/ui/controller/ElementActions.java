/*
 * Declares operations on report nodes. Implementations find the nodes under a NodeContainer, add
 * and remove listeners, and expand or collapse a node. Each of those four node actions takes an
 * AsyncUpdateDispatcher update context, and hasFinished reports a finished state.
 */
package com.ralrerix.android.ui.controller;

import app.core.NodeContainer;
import app.core.ReportNode;

import java.util.ArrayList;

public interface ElementActions {

    ArrayList<ReportNode> findElements(NodeContainer parent);

    void addElementListener(ReportNode model, final AsyncUpdateDispatcher.UpdateContext context);

    void removeElementListener(ReportNode model, final AsyncUpdateDispatcher.UpdateContext context);

    void expandElement(ReportNode model, final AsyncUpdateDispatcher.UpdateContext context);

    void collapseElement(ReportNode model, final AsyncUpdateDispatcher.UpdateContext context);

    boolean hasFinished();
}
