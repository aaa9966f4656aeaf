/*
 * Wraps the content view of an externally supplied InfoWindowViewerController in a fragment. The
 * caller sets the controller, the listener and optional post and resume actions before the
 * fragment is attached. The listener is told when the fragment attaches and detaches, the post
 * action runs 50 ms after the view is torn down, and the resume action runs on each resume.
 * Orientation is tracked so the controller recomputes its size after rotation, whether the change
 * arrives live or while the fragment was paused.
 */
package app.auth;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.ui.controller.InfoWindowViewerController;

public class InfoWindowFragment extends Fragment {

    /**
     * Orientation last seen; compared in onResume and onConfigurationChanged to detect rotation.
     */
    private int orientation;
    private InfoWindowViewerController controller;
    private InfoWindowListener listener;
    private Runnable postAction;
    private Runnable resumeAction;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Only a listener set before attachment is notified.
        if (listener != null) {
            listener.onControllerAttached(controller);
        }

        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The panel's view leaves the controller it was rendered in, as a popover re-parents it.
        View content = controller.getContentView();
        if (content != null && content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (postAction != null) {
            // Posting to the activity's content view defers the action past the current view
            // removal; the controller must still return its activity at this point.
            getController().getActivity().getWindow().findViewById(android.R.id.content).postDelayed(postAction, 50);
        }
    }

    @Override
    public void onDetach() {

        if (listener != null) {
            listener.onControllerDetached(controller);
        }

        super.onDetach();
    }

    public InfoWindowViewerController getController() {
        return controller;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches a rotation that happened while the fragment was not resumed.
        if (getResources().getConfiguration().orientation != orientation) {
            if (controller != null) {
                controller.refreshAfterSize();
            }

            orientation = getResources().getConfiguration().orientation;
        }

        // The resume action runs only when a listener is also set.
        if (listener != null && resumeAction != null) {
            // run on UI thread
            getController().getActivity().runOnUiThread(resumeAction);
        }

    }

    public void setListener(final InfoWindowListener listener) {
        this.listener = listener;
    }

    public void setController(final InfoWindowViewerController controller) {
        this.controller = controller;
    }

    public void setPostAction(final Runnable postAction) {
        this.postAction = postAction;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != orientation) {
            if (controller != null) {
                controller.refreshAfterSize();
            }

            orientation = newConfig.orientation;
        }
    }

    public void setResumeAction(final Runnable resumeAction) {
        this.resumeAction = resumeAction;
    }


    public interface InfoWindowListener {
        void onControllerAttached(InfoWindowViewerController controller);
        void onControllerDetached(InfoWindowViewerController controller);
    }
}
