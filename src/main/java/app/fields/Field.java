/*
 * Base of the field interfaces that the transaction input controls read.
 */
package app.fields;

/**
 * A transaction field as the input controls see it: its type, data type and input type.
 */
public interface Field {
    public int getType();

    public int getDataType();

    public int formatValue(int MBDataType);
}
