/*
 * Lists the base maps, each with the integer it is stored as, and turns a stored integer back into
 * its constant.
 */
package app.heatmap;

/**
 * The base map under the overlays; NONE marks a provider not yet read.
 */
public enum MapProvider {
    NONE(-1),
    GOOGLE(0),
    ESRI(1);
    private int value;

    MapProvider(int value) {
        this.value = value;
    }

    /**
     * Returns null when no constant carries the given value.
     */
    public static MapProvider fromValue(int value) {
        // Scans all constants; an unknown value such as 5 gives null, not NONE.
        for (MapProvider provider : MapProvider.values()) {
            if (provider.value == value) {
                return provider;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
