package app.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;

import java.io.File;

/**
 * Each start method swallows ActivityNotFoundException, so a missing handler for the intent is
 * silent.
 */
public class IntentUtils {
    
    /**
     * Starts an activity from the fragment, ignoring {@link ActivityNotFoundException}.
     *
     * @param fragment to start the activity from
     * @param intent to handle
     */
    public static void startFragmentActivity(@NonNull Fragment fragment, @NonNull Intent intent) {
        try {
            // Other exceptions, such as a SecurityException, still propagate.
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
    
    /**
     * Starts activity and returns true if it could handle the request, or returns
     * false if the ActivityNotFoundException was thrown.
     *
     * @param context to use when creating the new activity.
     * @param intent to handle
     * @return true if activity was successfully created, false otherwise
     */
    public static boolean tryStartActivity(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }
    
    /**
     * Starts an activity for result, catching {@link ActivityNotFoundException} if no activity is available.
     *
     * @param activity to launch the new activity.
     * @param intent Intent describing what the activity being started is supposed to do.
     * @param code If >= 0, this code will be returned in onActivityResult() when the activity exits.
     */
    public static void tryStartActivityForResult(@NonNull Activity activity, @NonNull Intent intent, int code) {
        try {
            // Negative codes start the activity without a result callback.
            activity.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException ignored) {
        }
    }


    /**
     * Starts a fragment for result, catching {@link ActivityNotFoundException} if no activity is available.
     *
     * @param fragment to launch the new activity.
     * @param intent Intent describing what the activity being started is supposed to do.
     * @param code If >= 0, this code will be returned in onActivityResult() when the activity exits.
     */
    public static void tryStartFragmentActivityForResult(@NonNull Fragment fragment, @NonNull Intent intent, int code) {
        try {
            // The result is delivered to the fragment, not to its activity.
            fragment.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Returns the Uri for the given File.
     *
     * @param file for which to retrieve the content Uri
     * @return the Uri which can be opened by content resolver throughout Android system.
     */
    public static Uri getFileUri(@Nullable File file) {
        if (file == null) {
            return null;
        }
        // The package name is used as the FileProvider authority, so a provider with that
        // authority must be declared in the manifest, and the file must lie under one of its
        // configured paths or FileProvider throws IllegalArgumentException.
        Context context = MstrApplication.getInstance().getAppContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        // Grants read access to the app's own package; intents sent elsewhere still need their own
        // grant flags.
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * Returns the Uri for the given filePath.
     *
     * @param filePath for which to retrieve the content Uri
     * @return the Uri which can be opened by content resolver throughout Android system.
     */
    public static Uri getFileUriFromPath(String filePath) {
        // Null or empty paths give null rather than a Uri for the current directory.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return getFileUri(new File(filePath));
    }
}
