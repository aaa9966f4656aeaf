/*
 * Node kinds identified only by name and ordinal, from DssRWNodeReserved at 0 to DssRWNodeLastOne
 * at 7.
 */
package app.core;

public enum NodeType {
  DssRWNodeReserved,
  DssRWNodeSection,
  DssRWNodeElement,
  DssRWNodeTemplate,
  DssRWNodeFieldGroup,
  DssRWNodeDocument,
  DssRWNodeControl,
  DssRWNodeLastOne
}
