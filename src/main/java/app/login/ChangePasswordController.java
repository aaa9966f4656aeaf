/*
 * Validates the old, new and confirmation passwords from the args map. If they pass, it starts a
 * background ChangePasswordTask with this object as its error callback. The listener sees onStart
 * first. Then it gets either onFailure with an errorMessage map and onDone with null, through
 * onResult, or onSuccess and onDone with a success map, through onError.
 */
package app.login;

import app.config2.Project;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.infrastructure.ChangePasswordTask;
import com.ralrerix.android.infrastructure.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordController extends LoginController implements ResultCallback {

    @Override
    public void onResult(Map result) {
        // Every map passed here, including the local validation errors, is reported as a failure.
        if (listener != null) {
            listener.onFailure(this, result);
            listener.onDone(this, null);
        }
    }

    @Override
    public void onError(String s) {
        if (listener != null) {
            listener.onSuccess(this, null);

            // onDone receives a fresh map whose success key is true; the incoming string is not
            // passed on.
            Map result = new HashMap();
            result.put("success",true);
            listener.onDone(this, result);
        }
    }

    @Override
    public void start(Map args) {
        if (listener != null) {
            listener.onStart(this, args);
        }

        String oldPassword = (String)args.get("oldPassword");
        String newPassword = (String)args.get("newPassword");
        String confirmNewPassword = (String)args.get("confirmNewPassword");

        // An unchanged password is reported before a mismatched confirmation, and either case
        // returns without starting the task.
        if (oldPassword.equals(newPassword)) {
            onResult(ImmutableMap.of("errorMessage","Please type in a password that is different from your previous password."));
            return;
        }

        if (!newPassword.equals(confirmNewPassword)) {
            onResult(
                ImmutableMap.of(
                    "errorMessage",
                    "The two passwords you typed do not match. Please try again."
                )
            );
            return;
        }

        Project projectConfig = (Project) args.get("projectInfo");
        // The old password is set on the project's active config, while the task receives the new
        // password in its own field.
        projectConfig.getActiveConfig().setPassword(oldPassword);

        ChangePasswordTask changePasswordTask = new ChangePasswordTask();
        changePasswordTask.projectInfo = projectConfig;
        changePasswordTask.newPassword = newPassword;
        changePasswordTask.errorCallback = this;
        changePasswordTask.runInBackground = true;
        changePasswordTask.execute();
    }
}
