/*
 * Walks a report node tree and turns each node into a call on the listener, by the node's style. A
 * container node gets its children from the listener's findElements, and one background task then
 * dispatches those children recursively. Other nodes map their style type to expandElement,
 * removeElementListener or collapseElement. Every background task's Future is collected so that
 * waitForFutures can block until the whole tree, nested tasks included, is done. setListener must
 * be called before dispatchUpdate, because the listener is used without a null check.
 */
package com.ralrerix.android.ui.controller;

import executor.BackgroundExecutor;
import executor.UiExecutor;
import app.core.NodeContainer;
import app.core.ReportNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.logging.AppLog;
import app.memory.StabilityGuard;

public class AsyncUpdateDispatcher {
    Commander parent;
    ElementActions listener;

    /**
     * Synchronized because background tasks append to this list while waitForFutures reads its
     * size and elements on another thread.
     */
    List<Future<?>> futures = Collections.synchronizedList(new ArrayList<Future<?>>());

    public List<Future<?>> getFutures() {
        return futures;
    }

    public ElementActions getListener() {
        return listener;
    }

    public void setParent(Commander parent) {
        this.parent = parent;
    }

    public void setListener(ElementActions listener) {
        this.listener = listener;
    }

    /**
     * needToUpdateItself only controls the listener call for this node; a container's children are
     * still walked, and each child is always dispatched with true.
     */
    public void dispatchUpdate(final ReportNode node, final UpdateContext context, boolean needToUpdateItself) {
        // When the listener reports finished, no updates are dispatched for this node or any of
        // its descendants.
        if (getListener().hasFinished()) {
            return;
        }

        int type = node.getStyle().getType();

        if (node.getStyle().isContainer()) {
            if (needToUpdateItself)
                getListener().addElementListener(node, context);
            // A node whose style says it is a container must be a NodeContainer, or this cast
            // throws ClassCastException.
            final ArrayList children = getListener().findElements((NodeContainer) node);
            if (children.size() > 0) {
                // One task handles all of this container's children in order; a nested container
                // submits its own task, so a deep tree produces a chain of futures.
                Future<?> future = BackgroundExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        for (Object item : children) {
                            // Each child gets a separate UpdateContext, but clone copies only the
                            // state reference, so all children share the same GroupController.
                            UpdateContext childContext = context.clone();
                            dispatchUpdate((ReportNode) item, childContext, true);
                        }
                    }
                });
                getFutures().add(future);
            }

        } else if (113 == type || 521 == type || 522 == type || 527 == type || 115 == type) {
            if (needToUpdateItself)
                getListener().expandElement(node, context);
        } else if (51 == type) {
            if (needToUpdateItself)
                getListener().removeElementListener(node, context);
        } else if (111 == type) {
            if (needToUpdateItself)
                getListener().collapseElement(node, context);
        }
    }

    // Waits for all tasks queued by dispatchUpdate, including tasks queued while waiting.
    public void waitForFutures() {
        int size = 0;
        // Each pass waits on a snapshot of the list size. Finished tasks may have added futures,
        // so the loop repeats until a pass ends with no growth. For example, one future whose task
        // adds two more gives size 1, then 3 after the pass, so a second pass walks all three.
        do {
            size = getFutures().size();
            for (int i = 0; i < size; i++) {
                try {
                    getFutures().get(i).get();
                } catch (InterruptedException e) {
                    AppLog.ignore(e);
                    // Restores the interrupt status that the interrupted get call cleared, so the
                    // caller can still see it.
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    // the render's guard tells the user when the document is too big to render
                    UiExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            StabilityGuard.getInstance().showErrorDialog(e.getCause());
                        }
                    });
                }
            }
        } while (size != getFutures().size());
    }

    /**
     * Inner (non-static) class, so each instance is tied to its dispatcher.
     */
    public class UpdateContext {
        public GroupController state;

        @Override
        public UpdateContext clone() {
            UpdateContext newContext = new UpdateContext();
            newContext.state = this.state;

            return newContext;
        }
    }
}
