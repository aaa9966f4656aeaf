/*
 * A single flag telling whether a definition's values share rows.
 */
package app.fields;

/**
 * A definition whose values may be shown several to a row.
 */
public interface MultiDefinition {
    public boolean isMulti();
}
