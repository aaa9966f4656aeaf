/*
 * Sends a batch of changed rows for one data source to the server as a data-change transaction.
 * The constructor stores the key, the change list, the source name, the row count and whether the
 * call is synchronous. prepare and execute each run the base class step first. In synchronous mode
 * execute builds a viewer callback for the response, marks itself started and does not call
 * logEnd, so prepare closes the log. In asynchronous mode it passes no callback, marks itself not
 * started and ends logging at once.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionDataChange)
public class DataChangeTransactionAction extends Manipulation {
    private ArrayList<JSONObject> changes;
    private String key;
    private int rowCount;
    private String sourceName;
    private boolean synchronous;

    public DataChangeTransactionAction(String key, ArrayList<JSONObject> changes, boolean synchronous, String sourceName, int rowCount, HashMap<String, Object> options, ViewController controller, Runnable callback) {
        super(ManipulationType.ManipulationTransactionDataChange, options, controller, callback);
        this.key = key;
        this.changes = changes;
        this.synchronous = synchronous;
        this.sourceName = sourceName;
        this.rowCount = rowCount;
    }

    private void prepareSubmit() {
    }

    @Override
    public void prepare() {
        super.prepare();
        // The submit-preparation step runs only when the base preparation did not fail, but logEnd
        // runs either way.
        if (!isFailed()) {
            prepareSubmit();
        }
        logEnd();
    }

    @Override
    public void execute() {
        super.execute();
        DocumentViewerActivity.ManipulationCallback manipulationCallback = null;
        if (this.synchronous) {
            manipulationCallback = createViewerContext();
        }
        try {
            // The callback is null when asynchronous. A ServiceException is caught, so the steps
            // after the try block still run.
            String requestId = ServerRequests.changeData(getMstrApplication(), this.key, this.changes, this.synchronous, this.sourceName, this.rowCount, manipulationCallback);
            getActivity().setPendingRequestId(requestId);
        } catch (ServiceException e) {
            getActivity().handleError(e.getMessage(), false);
        }
        // The started flag mirrors the synchronous choice: true only when a callback will receive
        // the response.
        setStarted(this.synchronous);
        if (!this.synchronous) {
            logEnd();
        }
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.TransactionDataChange.getName();
    }
}
