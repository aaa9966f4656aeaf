package app.report;

import math.tree.NodeFactory;

/**
 * Binding which can provide a request.
 */

public interface PromptWithRequest extends ReportBinding {
    /**
     * Returns the request tree that gets written with the binding.
     */
    NodeFactory getRequest();

}
