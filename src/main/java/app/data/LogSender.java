/*
 * Emails the zipped logs through an app chooser with the given subject. When policy disallows
 * email, it shows a short toast and sends nothing.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ralrerix.android.R;
import toast.ToastMaker;

import com.ralrerix.android.MstrApplication;

import java.io.File;

public class LogSender {
    private static Intent createEmailIntent() {
        return new Intent("android.intent.action.SEND").setType("message/rfc822");
    }

    public static void sendLogs(Activity activity, String subject) {
        if (!DeviceUtils.isAllowedByPolicy(RestrictedAction.Email)) {
            ToastMaker.make(activity, R.string.emailDisabled, 0).show();
            return;
        }
        // Expects the archive at logs/logs.zip under the external files path; nothing here checks
        // that it exists.
        File logZip = new File(MstrApplication.getInstance().getExternalFilesPath() + "/" + "logs/logs.zip");
        Intent intent = createEmailIntent().putExtra("android.intent.extra.SUBJECT", subject);
        // The package name serves as the FileProvider authority. Flag 1 grants read access to the
        // URI.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), logZip);
        activity.grantUriPermission(activity.getPackageName(), uri, 1);
        intent.putExtra("android.intent.extra.STREAM", uri);
        IntentUtils.tryStartActivity(activity, Intent.createChooser(intent, activity.getString(R.string.sendLogsChooserTitle)));
    }
}
