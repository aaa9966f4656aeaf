package com.ralrerix.android.ui.view;

import java.util.ArrayList;

/**
 * ChartLayer - Selection states for all graphs.
 * The selection state contains:
 * if the layer is selected,
 * and all of the SelectionStateItems that belong to the layer.
 *
 */
public class ChartLayer {
    /**
     * If the whole layer is selected.
     */
    public boolean selected = false;

    /**
     * The SelectionStateItems that belong to the layer.
     */
    public ArrayList <SelectionState> elements = null;

    /**
     * If the layer's instructions are animated, blending their two values by progress.
     */
    public boolean animated = false;

    /**
     * ChartLayer Constructor.
     */
    public ChartLayer() {

    }
}
