/*
 * Lists region tools; setRegionSelector(int) picks them by declaration position.
 */
package app.heatmap;

public enum RegionTool{
    SELECT,
    CIRCLE,
    RECTANGLE,
    INDIVIDUAL,
    FREEFORM,
    DELETE
}
