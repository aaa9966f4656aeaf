/*
 * Shows an about screen with the app's version and two tappable rows. One row hands settings
 * navigation to the hosting activity through OnAboutItemClickListener. The other opens an email
 * composer when device policy allows it. The host is cast to the listener in onAttach and to
 * SettingActivity in onActivityCreated, so it must be both.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.data.RestrictedAction;
import app.logging.AppLog;
import com.ralrerix.android.R;
import toast.ToastMaker;

import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;

public class AboutFragment extends Fragment {

    /**
     * Callback the host activity implements, so the row click is forwarded instead of this
     * fragment navigating to settings itself.
     */
    public interface OnAboutItemClickListener {
        void onSettingsClick();
    }

    private OnAboutItemClickListener listener;

    /**
     * Looks up versionName for this app's own package through PackageManager. If the lookup throws
     * NameNotFoundException, the exception goes to AppLog.ignore and the empty string is returned.
     */
    private String getVersionName() {
        Context context = getActivity().getApplicationContext();

        String result = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.ignore(e);
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((SettingActivity) getActivity()).setActionBarTitle(getString(R.string.aboutTitle));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException when the host lacks the interface, so a wiring
        // mistake shows up at attach time instead of on the first click.
        listener = (OnAboutItemClickListener) activity;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aboutLayout,
                container, false);

        TextView versionView = (TextView) view.findViewById(R.id.versionText);
        // Joins label and version with one space; a label "Version" and versionName "2.1" give
        // "Version 2.1", and a failed lookup leaves just "Version ".
        versionView.setText(getString(R.string.versionLabel) + " " + getVersionName());

        SettingTwoLineText item = (SettingTwoLineText) view
                .findViewById(R.id.settingsItem);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onSettingsClick();
            }
        });

        item = (SettingTwoLineText) view.findViewById(R.id.contactItem);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Policy is checked on each click rather than when the view is built, so the
                // current policy decides every time; when it is denied only a short toast is
                // shown.
                if (DeviceUtils.isAllowedByPolicy(
                        RestrictedAction.Email)) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(
                            Intent.EXTRA_EMAIL,
                            new String[] {
                                "info@vendor.example"
                            });
                    i.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Request information about Vendor Mobile");
                    // The message/rfc822 type narrows the chooser to apps that handle email rather
                    // than every app accepting ACTION_SEND.
                    i.setType("message/rfc822");

                    IntentUtils.startFragmentActivity(
                            AboutFragment.this, i);
                } else {
                    ToastMaker.makeTextFromResource(getContext(),
                            R.string.emailUnavailableMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }
}
