/*
 * Sorts a grid through a server request chosen by sortMode, then records a non-empty request id as
 * the activity's pending request. The constructor stores subType as sortDirection and elementRank
 * as sortMode.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

/**
 * GridSortManipulation
 * 
 * 
 *         The information (keys + commands) which updates the view of document.
 */
@MSTRLogInclude(tag = MSTRLogFeature.GridSort)
public class GridSortManipulation extends Manipulation
{

	private String gridKey;
	private String sortKey;
	private String sortField;
	private int startRow;
	private int endRow;
	private int sortDirection;
	private int sortMode;

	/**
	 * Constructor
	 * 
	 */
	public GridSortManipulation(String gridKey, String elementKey, String sortKey, int startRow, int endRow, int subType, int elementRank, HashMap<String, Object> options, ViewController context,
			Runnable startAfter)
	{

		super(ManipulationType.ManipulationGridSort, options, context, startAfter);

		this.gridKey = gridKey;
		this.sortKey = sortKey;
		this.sortField = elementKey;
		this.startRow = startRow;
		this.endRow = endRow;
		this.sortDirection = subType;
		this.sortMode = elementRank;

	}

	@Override
	public void execute()
	{

		super.execute();

		// Starts as an empty string rather than null, so both an unsent request and a failed one
		// skip the pending id below.
		String requestId = "";
		DocumentViewerActivity.ManipulationCallback context = createViewerContext();
		try
		{
			 // Mode -1 sends a plain sort for the grid, while 0 and 1 send the axis sort with its
			 // flag set to true and false respectively. Any other value sends nothing. For
			 // example, elementRank 1 leads to applySortWithAxis(..., sortDirection, false,
			 // context).
			 switch (sortMode) {
	            case -1:
	            	requestId = ServerRequests.applySort(getMstrApplication(), gridKey, context);
	                break;
	            case 0:
	            	requestId = ServerRequests.applySortWithAxis(getMstrApplication(), gridKey, sortField, sortKey, startRow, endRow, sortDirection, true, context);
	            	break;
	            case 1:
	            	requestId = ServerRequests.applySortWithAxis(getMstrApplication(), gridKey, sortField, sortKey, startRow, endRow, sortDirection, false, context);
	            }
		} catch (ServiceException e)
		{
			getActivity().handleError(e.getMessage(), false);
		}
		// Guards against both a null id from the request and the empty initial value.
		if (requestId != null && !requestId.isEmpty())
		{
			getActivity().setPendingRequestId(requestId);
		}
	}

	@Override
	public String getLogTag()
	{

		return MSTRLogFeature.GridSort.getName();

	}

}
