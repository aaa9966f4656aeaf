/*
 * An element node with two added boolean states, flagged and marked.
 */
package app.core;

public interface ElementWithFlags extends ElementNode {
    public boolean isFlagged();
    public boolean isMarked();
}
