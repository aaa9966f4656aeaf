/*
 * Pools GridCellView instances so each layout pass can reuse views instead of creating them. A
 * pass begins with resetCycle, which rewinds the free cursor and clears every measurer's ready
 * flag. Then obtain hands out cells in list order, building one through the factory only when no
 * unclaimed cell is left. releaseUnused then resets the measurers of cells that stayed not ready.
 * hideOutside hides cells past an edge, and reset or recycleAll release every view and empty the
 * pool.
 */
package app.grid;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class CellPool {

    private CellFactory factory;
    private ArrayList<GridCellView> cells;
    /**
     * Index where obtain starts scanning; cells before it were found ready in the current cycle.
     */
    private int nextFree;

    public CellPool(CellFactory factory) {
        this.factory = factory;
        cells = new ArrayList<>();
        nextFree = 0;
    }

    public void recycleAll() {
        if (cells != null) {
            for (GridCellView view : cells) {
                view.releaseEditable();
            }
            cells.clear();
        }
    }

    public void hideOutside(int bottom, int right) {
        for (Iterator<GridCellView> it = cells.iterator() ; it.hasNext() ; ) {
            GridCellView cell = it.next();
            // Edges are inclusive. Cells inside are left untouched, so this never makes a hidden
            // cell visible again.
            if (cell.getBottom() >= bottom) {
                cell.setVisibility(View.INVISIBLE);
            } else if (cell.getRight() >= right) {
                cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void resetCycle() {
        nextFree = 0;
        int size = cells.size();
        for (int i = 0 ; i < size ; ++i) {
            cells.get(i).measurer.ready = false;
        }
    }
    
    public void releaseUnused() {
        int size = cells.size();
        for (int i = 0 ; i < size ; ++i) {
            GridCellView cell = cells.get(i);
            if (!cell.measurer.ready) cell.resetMeasurer();
        }
    }

    public void reset() {
        recycleAll();
        nextFree = 0;
    }

    public GridCellView obtain(ElementCell measurer) {
        int size = cells.size();

        // The cursor moves past a reused cell only once its measurer reports ready.
        while (nextFree < size) {
            ElementCell m = cells.get(nextFree).measurer;
            if (m.isReady())
                ++nextFree;
            else
                break;
        }

        int free = nextFree;
        GridCellView cell;
        if (nextFree >= size) {
            cell = factory.addCell(measurer);
            cells.add(cell);
            nextFree = cells.size();
        } else {
            cell = cells.get(free);
            // The controller sees a detach and reattach around the measurer swap, because the view
            // now shows another element.
            factory.gridController.onCellDetached(cell);
            cell.updateMeasurer(measurer);
            cell.setVisibility(View.VISIBLE);
            factory.gridController.onCellAttached(cell);
        }

        return cell;
    }

}
