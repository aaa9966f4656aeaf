/*
 * Asks the server to mark a span of rows in the node named by key, starting at rowIndex and
 * covering rowSpan rows, with a name and an integer flag. execute runs the base step and sends the
 * request with no response callback. It stores the returned request id on the activity, then marks
 * itself not started and ends logging immediately.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionMarkRow)
public class MarkRowTransactionAction extends Manipulation {
    private int flag;
    private String key;
    private String name;
    private int rowIndex;
    private int rowSpan;

    public MarkRowTransactionAction(String key, int rowIndex, int rowSpan, String name, int flag, HashMap<String, Object> options, ViewController controller, Runnable callback) {
        super(ManipulationType.ManipulationTransactionMarkRow, options, controller, callback);
        this.key = key;
        this.rowIndex = rowIndex;
        this.rowSpan = rowSpan;
        this.name = name;
        this.flag = flag;
    }

    @Override
    public void execute() {
        super.execute();
        try {
            String requestId = ServerRequests.markRow(getMstrApplication(), this.key, this.rowIndex, this.rowSpan, this.name, this.flag, null);
            getActivity().setPendingRequestId(requestId);
        } catch (ServiceException e) {
            // The error is reported to the activity rather than rethrown, so setStarted and logEnd
            // below still run after a failed send.
            getActivity().handleError(e.getMessage(), false);
        }
        setStarted(false);
        logEnd();
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.TransactionMarkRow.getName();
    }
}
