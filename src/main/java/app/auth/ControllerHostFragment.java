/*
 * Hosts a PromptSummaryHelper that renders an ItemGroup of prompts in a small-screen or
 * large-screen layout. setSource and setDisplayMode must be called before onCreateView. With no
 * source, the layout is inflated but no controller is built, and every other method then does
 * nothing except isControllerBusy, which returns true. The controller keeps its column widths
 * matched to orientation on creation and rotation. onDestroy clears its title bar and completes
 * pending submissions.
 */
package app.auth;

import com.ralrerix.android.R;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.prompt.ItemGroup;
import app.report.TextPrompt;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.PromptSummaryHelper;

public class ControllerHostFragment extends Fragment {

    private int displayMode;
    private ItemGroup source;
    private PromptSummaryHelper viewController;
    private PromptSummaryHelper.PromptCallback host;
    private boolean hasStarted = false;
    private boolean isTablet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MstrApplication app = MstrApplication.getInstance();

        isTablet = app.isLargeScreen();
        View view = inflater.inflate(isTablet? R.layout.promptSummaryLarge: R.layout.promptSummary,
                container, false);

        if(source != null) {

            FragmentActivity activity = getActivity();

            // host stays null when the activity does not implement PromptCallback, and the helper
            // then receives null.
            if (activity instanceof PromptSummaryHelper.PromptCallback) {
                host = (PromptSummaryHelper.PromptCallback) activity;
            }

            viewController = new PromptSummaryHelper(getActivity(), source,
                    (ViewGroup) view, host, displayMode);

            // set title
            viewController.setTitleBar(activity, true);

            // Set column width according to the orientation
            int orientation = activity.getResources().getConfiguration().orientation;

            viewController.setColumnWidth(orientation, view);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if(viewController != null){

            // getView gives the fragment's current view, needed to recompute column widths on rotation.
            viewController.setColumnWidth(newConfig.orientation, getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the title bar set in onCreateView before completing all submissions.
        if(viewController != null){
            viewController.setTitleBar(getActivity(), false);
            viewController.completeSubmitAll();
        }
    }

    /**
     * Returns true when no controller exists; otherwise returns the helper's hasNoOpenPrompts
     * result.
     */
    public boolean isControllerBusy(){
        boolean result = true;

        if(viewController != null){

            result = viewController.hasNoOpenPrompts();
        }

        return result;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads the prompt rows each time the fragment returns to the foreground.
        if(viewController != null)
            viewController.refreshItems();
    }

    public void pauseController(){

        if(viewController != null)
            viewController.decrementFragmentCount();
    }

    /**
     * Forwards the prompt so the helper updates the matching row.
     */
    public void attachListener(TextPrompt prompt){

        if(viewController != null)
            viewController.updateRowFor(prompt);
    }

    public void setDisplayMode(int displayMode){
        this.displayMode = displayMode;
    }

    public void setSource(ItemGroup prompt){
        this.source = prompt;
    }

    /**
     * Submits through the helper only if it allows submission.
     */
    public void resetController(){

        if(viewController != null){
            viewController.submitIfEnabled();
        }
    }

}
