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
	private String nodeId;
	private String graphName;
	private int pointX;
	private int pointY;
	private int flags;
	
	public GraphSelectionManipulation(String nodeId, String graphName, int x, int y, int flags, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

		super(ManipulationType.ManipulationGraphSelection, options, context, startAfter);
		
		this.nodeId = nodeId;
		this.graphName = graphName;
		this.pointX = x;
		this.pointY = y;
		this.flags = flags;

	}
	
	@Override
	public void execute3()
	{
		super.execute3();
		DocumentViewerActivity.ManipulationCallback context = createViewerContext();
        String requestId = null;
        try
        {
            // The touch point and flags are forwarded unchanged to the server action.
            requestId = ServerRequests.applyGraphSelectorAction(getMstrApplication(), nodeId, graphName, pointX, pointY, flags, context);
            // The pending request is recorded only when the call does not throw.
            getActivity().setPendingRequestId(requestId);
        }
        catch (ServiceException e)
        {
            getActivity().handleError(e.getMessage(), false);
        }
	}
	
	@Override
	public String getLogTag()
	{
		return MSTRLogFeature.GraphSelection.getName();
	}

}
