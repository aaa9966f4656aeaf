/*
 * Drills from a selected item. Execute sends one of three server drill requests and records its id
 * as the activity's pending request. A drill that is not within the document sets done, clears
 * continuing and disables the manipulation before the request is sent. After that, needsRender
 * returns false, and prepare opens a new document from params once the manipulation is ready and
 * not failed. Drills within the document keep rendering in place.
 */
package app.task2;

import app.auth.ReportFragment;
import app.report.ActionItem;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// ===========================================================
/**
 * DrillDownManipulation
 * 
 */
@MSTRLogInclude(tag = MSTRLogFeature.Drill)
public class DrillDownManipulation extends Manipulation {

	
	/**
	 * Item the drill starts from; execute stops early when this or drillKeys is null.
	 */
	private ActionItem drillSource;
	private List<String> drillKeys;
	private String drillObjectId;
	private String drillKey;
	/**
	 * drillPath, drillKey and drillLevel are filled only by their setters and read only by the
	 * drill-within request; drillLevel stays 0 unless set.
	 */
	private String drillPath;
	private int drillLevel;
	/**
	 * Set by execute for a drill that leaves the document, and read by needsRender and prepare.
	 */
	private boolean done = false;
	
	/**
	 * Constructor
	 * 
	 * @param drillSource drill source
	 * @param drillTargets drill target
	 * @param drillObjectId drill object id
	 * @param options options
	 * @param context context
	 * @param startAfter runnable
	 */
	public DrillDownManipulation(ActionItem drillSource,List<String> drillTargets, String drillObjectId, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

		super(ManipulationType.ManipulationDrillDown, options, context, startAfter);
		this.drillSource = drillSource;
		this.drillKeys = drillTargets;
		this.drillObjectId = drillObjectId;

	}

	@Override
	public void prepare() {

		super.prepare();

		// Opens a new document only after the drill has left the document and the manipulation is
		// marked ready without failure. "id" is preferred with "mid" as fallback, and
		// "pendingDocument" defaults to "0"; params must be set by this point.
		if (done && !isFailed() && isReady())
		{
			JSONObject params = this.params;
			String id = params.optString("id", params.optString("mid"));
			getActivity().openNewDocument(id, this.params.toString(), this.params.optString("pendingDocument", "0"));
		}

		// Closes the log event opened in execute unless the manipulation is still continuing; an
		// outside drill has already cleared continuing, so it always ends here.
		if (!isContinuing())
			logEnd();

	}
	
	@Override
	public boolean needsRender() {
		
		return !done;

	}
	
	@Override
	public void execute() {

		super.execute();

		// Without a source or target keys no request is sent: the flags are reset and the log
		// event opened by super.execute is closed at once.
		if (drillSource == null || drillKeys == null)
		{
			setContinuing(false);
			setStarted(false);
			logEnd();
			return;
		}

        String requestId = null;
        DocumentViewerActivity.ManipulationCallback context = createViewerContext();
        ReportFragment documentSession = getDocumentSession();
		DocumentViewerActivity activity = getActivity();
		
		try
		{
			// Marked before the request so that, whichever branch sends it, prepare later treats
			// the drill as opening a new document.
			if (!drillSource.isWithin())
			{
				setContinuing(false);
				done = true;
				setEnabled(false);
			}

			// Editable sessions always use the grid drill request, whether or not the drill is
			// within the document.
			if (documentSession.isAllowEdit())
			{
                requestId = ServerRequests.gridDrill(getMstrApplication(),
                        drillSource,
                        activity.getMessageId(),
                        drillKeys,
                        activity.getSession(),
                        context);
			}
			else
			{
				if (drillSource.isWithin())
				{
                    requestId = ServerRequests.drillWithin(getMstrApplication(),
                            drillPath,
                            drillSource,
                            getController().getDataService().getDocument().getDocumentId(),
                            drillKeys,
                            drillObjectId,
                            drillKey,
                            drillLevel,
                            getController().getDataService().getDataHandler(),
                            context);
				}
				else
				{
					String selectString = null;
					// The floating selection text is sent only when the root controller has a
					// floating controller; otherwise null is passed.
					if (getController().getRootController().getFloatingController() != null)
						selectString = getController().getRootController().getFloatingController().getSelectionText();
                    requestId = ServerRequests.gridDrillToReport(MstrApplication.getInstance(),
                            drillSource,
                            activity.getMessageId(),
                            drillKeys,
                            drillObjectId,
                            selectString,
                            activity.getSession(),
                            context);
				}
			}
			activity.setPendingRequestId(requestId);
		}
		catch (ServiceException e)
		{
			// On failure no pending request id is recorded.
			activity.showErrorOrToast(e.getMessage(), false);
		}
	}
	
	/**
	 * Replaces the drillObjectId given to the constructor.
	 */
	public void setNodeKey(String nodeKey) {
		this.drillObjectId = nodeKey;
	}

	public void setDrillKey(String drillKey) {
		this.drillKey = drillKey;
	}

	public void setDrillPath(String drillPath) {
		this.drillPath = drillPath;
	}

	public void setDrillLevel(int drillLevel) {
		this.drillLevel = drillLevel;
	}

	@Override
	public String getLogTag() {
		
		return MSTRLogFeature.Drill.getName();

	}

}
