/*
 * Applies a sort to a visualization node on the server, using the sort index, sort key, order
 * string and ascending flag chosen by the caller. execute runs the base step and builds a viewer
 * callback to receive the response. It then sends the request and stores the returned request id
 * on the activity. Unlike the mark-row action, it neither sets the started state nor ends logging
 * here.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.VizSort)
public class VizSortAction extends Manipulation {
    private boolean ascending;
    private String nodeKey;
    private int sortIndex;
    private String sortKey;
    private String sortOrder;

    public VizSortAction(String nodeKey, int sortIndex, String sortKey, String sortOrder, boolean ascending, HashMap<String, Object> options, ViewController controller, Runnable callback) {
        super(ManipulationType.ManipulationVizSort, options, controller, callback);
        this.nodeKey = nodeKey;
        this.sortIndex = sortIndex;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
        this.ascending = ascending;
    }

    @Override
    public void execute() {
        super.execute();
        DocumentViewerActivity.ManipulationCallback manipulationCallback = createViewerContext();
        try {
            String requestId = ServerRequests.applySortWithType(getMstrApplication(), this.nodeKey, this.sortIndex, this.sortKey, this.sortOrder, this.ascending, manipulationCallback);
            getActivity().setPendingRequestId(requestId);
        } catch (ServiceException e) {
            getActivity().handleError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.VizSort.getName();
    }
}
