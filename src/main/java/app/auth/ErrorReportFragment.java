/*
 * Screen that shows the details of a failed background task and lets the user share them by email.
 * The task travels as a parcelable argument set by newInstance. getRequest reads it both when
 * onCreateView fills the detail rows and when the share item builds the email intent, so the
 * screen and the email show the same values. The share item reaches onOptionsItemSelected because
 * onCreate registers this fragment's options menu.
 */
package app.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.data.RestrictedAction;
import toast.ToastMaker;
import com.ralrerix.android.R;
import app.task.BackgroundTask;

import com.ralrerix.android.ui.view.setting.SettingTwoLineText;

public class ErrorReportFragment extends Fragment {

    /**
     * requireArguments throws IllegalStateException when the fragment was created without
     * arguments, so instances must come from newInstance.
     */
    private BackgroundTask getRequest() {
        return (BackgroundTask) requireArguments().getParcelable("request");
    }

    /**
     * Keeping the task in the fragment's arguments rather than a field means it is restored with
     * the fragment when the system recreates it.
     */
    public static ErrorReportFragment newInstance(BackgroundTask task) {
        Bundle args = new Bundle();
        args.putParcelable("request", task);
        ErrorReportFragment fragment = new ErrorReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void sendErrorEmail() {
        // A device policy can forbid email; the user then sees a short toast and no intent is
        // started.
        if (!DeviceUtils.isAllowedByPolicy(RestrictedAction.Email)) {
            ToastMaker.makeText(getContext(), R.string.emailNotAllowed, Toast.LENGTH_SHORT).show();
            return;
        }

        BackgroundTask task = getRequest();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that handle email messages. Wrapping the intent in
        // a chooser lets the user pick one each time.
        intent.setType("message/rfc822");
        // With description D and created time T the subject reads "Error: D - T".
        intent.putExtra(Intent.EXTRA_SUBJECT, "Error: " + task.getDescription() + " - " + task.getFormattedCreatedTime());
        // The body lists the same fields, in the same order, as the detail rows built in onCreateView.
        intent.putExtra(Intent.EXTRA_TEXT, "Task: " + task.getDescription() + "\n"
                + "Start Time: " + task.getFormattedCreatedTime() + "\n"
                + "End Time: " + task.getFormattedUpdatedTime() + "\n"
                + "Error: " + task.getErrorMessage() + "\n"
                + "Project: " + task.getProjectName() + "\n"
                + "Server: " + task.getShortName() + "\n"
                + "Mobile Server: " + task.getDisplayName() + "\n"
                + "Mobile Server Port: " + task.getOwner() + "\n"
                + "Mobile Server Path: " + task.getProjectType());
        IntentUtils.startFragmentActivity(ErrorReportFragment.this, Intent.createChooser(intent, "Share via..."));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports that this fragment adds items to the options menu, so onCreateOptionsMenu and onOptionsItemSelected get called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.errorReport, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.errorReportDetails, container, false);

        BackgroundTask task = getRequest();
        ((SettingTwoLineText) view.findViewById(R.id.taskRow)).setDescription(task.getDescription());
        ((SettingTwoLineText) view.findViewById(R.id.startTimeRow)).setDescription(task.getFormattedCreatedTime());
        ((SettingTwoLineText) view.findViewById(R.id.endTimeRow)).setDescription(task.getFormattedUpdatedTime());
        ((SettingTwoLineText) view.findViewById(R.id.errorRow)).setDescription(task.getErrorMessage());
        ((SettingTwoLineText) view.findViewById(R.id.projectRow)).setDescription(task.getProjectName());
        ((SettingTwoLineText) view.findViewById(R.id.serverRow)).setDescription(task.getShortName());
        ((SettingTwoLineText) view.findViewById(R.id.mobileServerRow)).setDescription(task.getDisplayName());
        ((SettingTwoLineText) view.findViewById(R.id.mobileServerPortRow)).setDescription(task.getOwner());
        ((SettingTwoLineText) view.findViewById(R.id.mobileServerPathRow)).setDescription(task.getProjectType());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here. Any other item falls through to the default
        // handling, which reports it as not consumed unless something further up handles it.
        if (item.getItemId() == R.id.shareItem) {
            sendErrorEmail();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
