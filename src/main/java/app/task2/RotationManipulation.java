/*
 * Reloads the document layout. Execute looks up the page node for the document's key name and
 * sends a layout load request with the session's data handler. It then records the returned id as
 * the activity's pending request. The type given to the base is ManipulationDocumentViewChange.
 */
package app.task2;

import app.core.NodeProperties;
import app.core.PageNode;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

// ===========================================================
/**
 * The information (keys + commands) applied to update document views, this class is a generate action manipulation deal with document data renderring
 * 
 */
@MSTRLogInclude(tag = MSTRLogFeature.Rotation)
public class RotationManipulation extends Manipulation{

	/**
	 * Constructor
	 * 
	 * @param options options
	 * @param startAfter callback returned by getOnCancel
	 * @param context the view controller context
     */
	public RotationManipulation(HashMap<String, Object> options, ViewController context, Runnable startAfter) {

		super(ManipulationType.ManipulationDocumentViewChange, options, context, startAfter);

	}

	@Override
	public void execute() {

		super.execute();
		// The activity is fetched once and used for both the error path and the pending id.
		DocumentViewerActivity activity = getActivity();
		
        String requestId = null;

        // The document model must be non-null and findModelByKey must find its key name, since
        // both are dereferenced while building the arguments; the style found there is cast to
        // PageNode.
        NodeProperties node = getDocumentModel();
        DocumentViewerActivity.ManipulationCallback context = createViewerContext();
        try
        {
            // The two true flags and the null argument are passed unchanged to the layout request.
            requestId = ServerRequests.loadDocLayout(activity,
                    getMstrApplication(),
                    (PageNode) LayoutController.findModelByKey(node, node.getKeyName()).getStyle(),
                    node.getKeyName(),
                    context,
                    true,
                    true,
                    null,
                    getDocumentSession().getDataHandler());
        }
        catch (ServiceException e)
        {
            activity.handleError(e.getMessage(), false);
        }
        // Set only when the request returned an id; after a ServiceException the id stays null.
        if (requestId != null) {
            activity.setPendingRequestId(requestId);
        }
	}
	

	@Override
	public String getLogTag() {
		return MSTRLogFeature.Rotation.getName();
	}

}
