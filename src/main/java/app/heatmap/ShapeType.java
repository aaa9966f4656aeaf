/*
 * Lists the three forms a selected map region can take.
 */
package app.heatmap;

/**
 * How a selected region is kept: as single points, a circle or a polygon.
 */
public enum ShapeType {
    INDIVIDUAL,
    CIRCLE,
    POLYGON
}
