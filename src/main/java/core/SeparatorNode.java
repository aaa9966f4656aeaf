/*
 * Lists the run modes; Default is the only one declared.
 */
package core;

/**
 * The mode the application runs in. Only in the Default mode does the application open its
 * project stores at start.
 */
public enum SeparatorNode {
    Default
}
