/*
 * Applies a selection made in a grid cell. The constructors gather the grid, selection, row and
 * column keys, setSelectionValue supplies the selected value, and execute sends them in one server
 * request whose id becomes the activity's pending request. The ValueSelector constructor also
 * queues the selector's info target as a pending key, so buildSpec later includes it among the
 * keys to refresh.
 */
package app.task2;

import app.report.ValueSelector;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// ===========================================================
/**
 * The information (keys + commands) applied to update document views, this class is a generate action manipulation related to grid selection
 *
 */
@MSTRLogInclude(tag = MSTRLogFeature.GridSelection)
public class GridSelectionManipulation extends Manipulation {

    private String gridKey;
    private String selectionKey;
    private String rowKey;
    private String columnKey;
    /**
     * Stays null unless setSelectionValue is called before execute; the value is then passed to
     * the request as is.
     */
    private String selectionValue;

    /**
     * Constructor
     *
     * @param gridKey grid key
     * @param selectionKey selection key
     * @param rowKey row key
     * @param columnKey column key
     * @param options options
     * @param context the view controller context
     * @param startAfter callback returned by getOnCancel
     */
    public GridSelectionManipulation(String gridKey, String selectionKey, String rowKey, String columnKey, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

        super(ManipulationType.ManipulationGridSelection, options, context, startAfter);

        this.gridKey = gridKey;
        this.selectionKey = selectionKey;
        this.rowKey = rowKey;
        this.columnKey = columnKey;
    }

    public void setSelectionValue(String selectionValue) {
        this.selectionValue = selectionValue;
    }

    @Override
    public void execute() {

        super.execute();
        String requestId = null;
        DocumentViewerActivity.ManipulationCallback context = createViewerContext();

        try {
            // The callback created above has already marked the manipulation started, even if this
            // request throws.
            requestId = ServerRequests.setDocSelectorElements(getMstrApplication(), gridKey, selectionKey, rowKey, columnKey, selectionValue, context);
            getActivity().setPendingRequestId(requestId);
        } catch (ServiceException e) {
            DocumentViewerActivity activity = getActivity();
            activity.handleError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogTag() {

        return MSTRLogFeature.GridSelection.getName();

    }

    /**
     * Delegates to the key constructor, filling its four key parameters in order from the
     * selector's cell key, selections, cache key and the given selectionValue.
     */
    public GridSelectionManipulation(ValueSelector selector, String selectionValue, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

        this(selector.getCellKey(), selector.getSelections(), selector.getCacheKey(), selectionValue, options, context, startAfter);

        // A fresh one-element list is built because addPendingKeys may keep the passed list itself
        // as the pending list.
        if (selector.getInfoTarget() != null) {
            List<String> keys = new ArrayList<String>(1);
            keys.add(selector.getInfoTarget());
            addPendingKeys(keys);
        }

    }

}
