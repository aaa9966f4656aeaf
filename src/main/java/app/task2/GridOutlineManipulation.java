/*
 * Expands or collapses one outline level of a grid through a single server request whose id
 * becomes the activity's pending request. It uses the no-argument base constructor, so type,
 * options, owner and onCancel stay unset, and createViewerContext hands null options to the
 * callback.
 */
package app.task2;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

/**
 * GridOutlineManipulation
 * 
 * 
 *         The information (keys + commands) which updates the view of document.
 */
@MSTRLogInclude(tag = MSTRLogFeature.GridOutline)
public class GridOutlineManipulation extends Manipulation
{

	private String gridKey;
	private int rowIndex;
	private int columnIndex;
	private int level;
	private boolean expanded;

	/**
	 * Constructor
	 * 
	 */
	public GridOutlineManipulation(String gridKey, int row, int col, int lvl, boolean expanded)
	{

		this.gridKey = gridKey;
		this.rowIndex = row;
		this.columnIndex = col;
		this.level = lvl;
		this.expanded = expanded;

	}

	@Override
	public void execute()
	{

		super.execute();

		String requestId = null;
		DocumentViewerActivity.ManipulationCallback context = createViewerContext();
		try
		{
			// The second argument is always 0; row, column, level and the expanded flag are passed
			// through unchanged.
			requestId = ServerRequests.manipulateOutline(gridKey, 0, rowIndex, columnIndex, level, expanded, context);
			getActivity().setPendingRequestId(requestId);
		} catch (ServiceException e)
		{
			getActivity().handleError(e.getMessage(), false);
		}
	}

	@Override
	public String getLogTag()
	{

		return MSTRLogFeature.GridOutline.getName();

	}

}
