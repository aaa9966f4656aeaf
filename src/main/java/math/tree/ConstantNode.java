/*
 * Named node type for constant leaves with a label and level.
 */
package math.tree;

interface ConstantNode extends NamedNode {

}
