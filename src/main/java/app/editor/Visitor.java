/*
 * Callback that receives an input helper; DateInputController.accept passes itself to it.
 */
package app.editor;

public interface Visitor {

    void visit(InputControlHelper controller);
}
