package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

/**
 * Represents a task that sets multi-doc selector
 */
@MSTRLogInclude(tag = MSTRLogFeature.MultiDocSelection)
public class MultiDocSelectionTask extends Manipulation {

    private boolean keepOpen;

    private String sourceKey;

    /**
     * Creates a task that sets the multi-doc selector of the given source
     *
     * @param sourceKey the key of the source whose multi-doc selector is set
     */
    public MultiDocSelectionTask(boolean keepOpen, String sourceKey, HashMap<String, Object> options, ViewController owner, Runnable finishAction) {
        // keepOpen and sourceKey are only read in execute, where they are passed unchanged to the
        // server request.
        super(ManipulationType.ManipulationMultiDocSelection, options, owner, finishAction);
        this.keepOpen = keepOpen;
        this.sourceKey = sourceKey;
    }

    @Override
    public void execute() {
        super.execute();
        DocumentViewerActivity.ManipulationCallback callback = createViewerContext();

        try {
            // A ServiceException thrown here is reported to the viewer as a non-fatal error and no
            // pending request id is recorded.
            String requestId = ServerRequests.setMultiDocSelectorElements(this.getMstrApplication(), this.keepOpen, sourceKey, callback);
            // The returned id is stored as the viewer's pending request so the callback from
            // createViewerContext can be matched to this request.
            getActivity().setPendingRequestId(requestId);
        } catch (ServiceException e) {
            getActivity().handleError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogTag() {
        return MSTRLogFeature.MultiDocSelection.getName();
    }
}
