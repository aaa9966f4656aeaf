package app.heatmap;

/**
 * <p>
 *     Describes how to sort a collection.
 * </p>
 */
public enum SortOrder {
    ASC,                // Sort Items Ascending
    DESC                // Sort Items Descending
}
