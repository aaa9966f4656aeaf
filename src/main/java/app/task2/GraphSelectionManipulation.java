/*
 * Sends a graph selection to the server. Execute forwards the context key, control keys, slice id
 * and touch point in one request, records the returned id as the activity's pending request, and
 * passes any service error to the activity's error handler.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.GraphSelection)
public class GraphSelectionManipulation extends Manipulation
{
	private String keyContext;
	private String ctrlKeys;
	private int sliceId;
	private int pointX;
	private int pointY;
	
	public GraphSelectionManipulation(String keyContext, String ctrlKeys, int sliceId, int x, int y, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

		super(ManipulationType.ManipulationGraphSelection, options, context, startAfter);
		
		this.keyContext = keyContext;
		this.ctrlKeys = ctrlKeys;
		this.sliceId = sliceId;
		this.pointX = x;
		this.pointY = y;

	}
	
	@Override
	public void execute()
	{
		super.execute();
		// Creating the callback also marks the manipulation started and ties the server response
		// to this instance and its options.
		DocumentViewerActivity.ManipulationCallback context = createViewerContext();
        String requestId = null;
        try
        {
            // The slice id and touch point are forwarded unchanged to the server action.
            requestId = ServerRequests.applyGraphSelectorAction(getMstrApplication(), keyContext, ctrlKeys, sliceId, pointX, pointY, context);
            getActivity().setPendingRequestId(requestId);
        }
        catch (ServiceException e)
        {
            // A failed request leaves the pending request id unset here.
            getActivity().handleError(e.getMessage(), false);
        }
	}
	
	@Override
	public String getLogTag()
	{
		return MSTRLogFeature.GraphSelection.getName();
	}

}
