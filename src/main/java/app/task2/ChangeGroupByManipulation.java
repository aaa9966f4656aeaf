package app.task2;

import app.core.ReportDocumentView;

import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

/**
 * update document views according to the controls change
 */
@MSTRLogInclude(tag = MSTRLogFeature.ChangeGroupBy)
public class ChangeGroupByManipulation extends ParentKeyManipulation {

	private ReportDocumentView groupByTarget;
	private String groupByValue;
	private boolean selected;

	/**
	 * Constructor
	 * 
	 * @param groupByTarget selection list
	 * @param groupByValue change value
	 * @param selected specify if selected
	 * @param options options
	 * @param context the view controller context
	 * @param startAfter callback returned by getOnCancel
	 */
	public ChangeGroupByManipulation(ReportDocumentView groupByTarget, String groupByValue, boolean selected, HashMap<String, Object> options, ViewController context,
			Runnable startAfter) {

		super(ManipulationType.ManipulationGroupBySelection, options, context, startAfter);
		this.groupByTarget = groupByTarget;
		this.groupByValue = groupByValue;
		this.selected = selected;

	}

	@Override
	public void execute() {

		super.execute();
		String requestId = null;
		DocumentViewerActivity.ManipulationCallback context = createViewerContext();
		try
		{
			// The group-by change is sent for the whole document model and does not use
			// groupByTarget.
			requestId = ServerRequests.changeDocGroupBy(getActivity(), getMstrApplication(), getDocumentModel(), groupByValue, context, selected);
			getActivity().setPendingRequestId(requestId);
		}
		catch (ServiceException e)
		{
			getActivity().handleError(e.getMessage(), false);
		}
	}

	@Override
	public String getLogTag() {

		return MSTRLogFeature.ChangeGroupBy.getName();

	}

}
