/*
 * A FormField built with the arguments 1 and 256 that owns a new ExpressionBuilder as its request;
 * SuggestPrompt fills that request and writeExtras writes it to the JSON output.
 */
package app.report;

import app.json.JsonWriter;

import math.tree.ExpressionBuilder;
import math.tree.NodeFactory;

class DefaultPromptRequest extends FormField implements PromptWithRequest {
    
    private NodeFactory request;

    public DefaultPromptRequest() {
        super(1, 256);
        request = new ExpressionBuilder();
    }

    @Override
    public NodeFactory getRequest() {
        return request;
    }

    @Override
    void writeExtras(JsonWriter writer) {
        request.write(writer);
    }
    
}
