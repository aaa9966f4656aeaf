/*
 * Static geographic helpers for a map layer: bounding a point set, great-circle distance, finding
 * which points fall inside a drawn circle or polygon, and converting between coordinates and Web
 * Mercator tile numbers. No state is kept. Both distance methods share one haversine routine, and
 * the circle filter builds on the kilometre distance. The area filters return positions in the
 * caller's list, so skipped nulls still keep later positions aligned.
 */
package app.heatmap;

import android.graphics.Point;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polygon;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {
    /**
     * Tracks the extreme latitudes and longitudes of the non-null points, starting from inverted
     * limits; null or empty input gets the fixed default bounds. Example: (10, 20) and (12, 25)
     * give south 10, west 20, north 12 and east 25, which are padded to 9.5..12.5 by 19.5..25.5.
     */
    public static LatLngBounds boundsOf(List<LatLng> coordinates) {
        if (coordinates == null || coordinates.size() == 0) {
            return defaultBounds();
        }
        final int size = coordinates.size();
        double north = -85.0, south = 85.0, west = 180.0, east = -180.0;

        for (int i = 0; i < size; i++) {
            if (coordinates.get(i) != null) {
                LatLng dot = coordinates.get(i);
                double lat = dot.latitude;
                double lng = dot.longitude;

                if (lat > north) north = lat;
                if (lat < south) south = lat;
                if (lng > east) east = lng;
                if (lng < west) west = lng;
            }
        }

        return boundsFromCorners(south, west, north, east);
    }

    public static LatLngBounds defaultBounds() {
        return new LatLngBounds(new LatLng(25.0, -125.0), new LatLng(50.0, -75));
    }

    /**
     * Returns the central angle in radians; callers scale it by an Earth radius, 6371 for
     * kilometres or 3959 for miles.
     */
    private static double haversineAngle(LatLng p1, LatLng p2) {
        double latDiff = Math.toRadians(p2.latitude - p1.latitude);
        double lonDiff = Math.toRadians(p2.longitude - p1.longitude);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2)
                + Math.cos(Math.toRadians(p1.latitude)) * Math.cos(Math.toRadians(p2.latitude))
                * Math.sin(lonDiff / 2) * Math.sin(lonDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return c;
    }

    public static double distanceKm(LatLng p1, LatLng p2) {
        return haversineAngle(p1, p2) * 6371;
    }

    public static double distanceMiles(LatLng p1, LatLng p2) {
        return haversineAngle(p1, p2) * 3959;
    }

    // Builds bounds from the four corners, then pads them by half a degree on each side
    private static LatLngBounds boundsFromCorners(double south, double west, double north, double east) {
        LatLng northEast = new LatLng(north, east);
        LatLng northWest = new LatLng(north, west);
        LatLng southEast = new LatLng(south, east);
        LatLng southWest = new LatLng(south, west);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(northEast);
        builder.include(northWest);
        builder.include(southEast);
        builder.include(southWest);

        // The builder still holds the four corners, so including two more points beyond the built
        // box only widens it.
        LatLngBounds bounds = builder.build();
        LatLng northeast = bounds.northeast;
        builder.include(new LatLng(northeast.latitude + 0.5, northeast.longitude + 0.5));
        LatLng southwest = bounds.southwest;
        builder.include(new LatLng(southwest.latitude - 0.5, southwest.longitude - 0.5));

        return builder.build();
    }

    /**
     * The radius is read in metres, so dividing by 1000 lets it be compared with distanceKm().
     * Null or empty input returns null rather than an empty list.
     */
    public static List<Integer> indicesWithinRadius(List<LatLng> availableLatLngValues, Circle circle) {
        if (availableLatLngValues == null || availableLatLngValues.size() == 0)
            return null;

        List<Integer> insideIndexes = new ArrayList<Integer>();
        double distance = circle.getRadius() / 1000.0;
        int index = -1;

        for (LatLng currPos : availableLatLngValues) {
            index++;
            if (currPos != null) {
                if (distanceKm(circle.getCenter(), currPos) <= distance)
                    insideIndexes.add(index);
            }
        }
        return insideIndexes;
    }

    // Ray-casting point-in-polygon test
    public static List<Integer> indicesInsidePolygon(List<LatLng> availableLatLngValues, Polygon polygon) {
        if (availableLatLngValues == null || availableLatLngValues.size() == 0)
            return null;

        List<LatLng> polygonPoints = polygon.getPoints();
        List<Integer> insideIndexes = new ArrayList<Integer>();
        int totalNodes = polygonPoints.size();
        // previousNode starts at the last vertex so the first edge tested is the closing one, and
        // each point's pass ends with it there again.
        int previousNode = totalNodes - 1, index = -1;

        for (LatLng point : availableLatLngValues) {
            index++;
            if (point == null)
                continue;

            boolean oddNodes = false;

            for (int currentNode = 0; currentNode < totalNodes; currentNode++) {
                LatLng currentPoint = polygonPoints.get(currentNode);
                LatLng previousPoint = polygonPoints.get(previousNode);

                // Needs one end strictly below and the other at or above the point's latitude, so
                // a shared vertex counts once and horizontal edges never reach the division.
                if ((currentPoint.latitude < point.latitude && previousPoint.latitude >= point.latitude) || (previousPoint.latitude < point.latitude && currentPoint.latitude >= point.latitude)) {
                    // Toggles when the edge crosses the point's latitude west of the point; an odd
                    // count of toggles means inside.
                    if (currentPoint.longitude + (previousPoint.longitude - currentPoint.longitude) * (point.latitude - currentPoint.latitude) / (previousPoint.latitude - currentPoint.latitude) < point.longitude) {
                        oddNodes = !oddNodes;
                    }
                }
                previousNode = currentNode;
            }
            if (oddNodes) insideIndexes.add(index);
        }
        return insideIndexes;
    }

    /**
     * Returns the tile column and row at the zoom, with the world 2^zoom tiles across. Example:
     * (0, 0) at zoom 1 gives fractions 0.5 and 0.5, so tile (1, 1).
     */
    public static Point toTilePixel(LatLng location, int zoom) {
        Point p = new Point();
        double longitude = location.longitude, latitude = location.latitude;
        longitude = (longitude + 180) / 360;
        latitude = (1 -
                Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) /
                        Math.PI) / 2;
        p.x = (int) Math.floor(longitude * (1 << zoom));
        p.y = (int) Math.floor(latitude * (1 << zoom));

        return p;
    }

    /**
     * Latitude of the northern edge of tile row y; row 0 is about 85.05°.
     */
    public static double tileLatitude(int y, int z) {
        double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }


    /**
     * Western edge of column x; column 1 at zoom 1 is 0°.
     */
    public static double tileLongitude(int x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }
}
