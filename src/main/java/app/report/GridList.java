/*
 * Wraps a JSON array of grid objects and turns each entry into a Grid at the same position. A null
 * array leaves the list empty.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;

public class GridList implements Serializable {
    private Grid[] grids;

    private void parseGrids(JSONArray json) {
        if (json == null)
            return;
        grids = new Grid[json.length()];
        for (int i = 0; i < json.length(); i++) {
            grids[i] = Grid.fromJson(json.optJSONObject(i));
        }
    }

    public static GridList fromJson(JSONArray json) {
        GridList ret = new GridList();
        ret.parseGrids(json);
        return ret;
    }

    /**
     * Returns null when there are no grids; otherwise index must be in range.
     */
    public Grid getGrid(int index) {
        return grids == null || grids.length == 0 ? null : grids[index];
    }

    public int getGridCount() {
        return grids == null ? 0 : grids.length;
    }

}
