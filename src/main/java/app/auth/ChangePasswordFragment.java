/*
 * Runs a password change as an authentication screen. onAuthenticate keeps the new password, adds
 * the project info to the request and starts a ChangePasswordController with this fragment as
 * listener. On success the new password is written into the project's active configuration and
 * persisted through the application's project context. Failures open the error dialog, and onDone
 * hands every result to onRequestResult.
 */
package app.auth;

import android.os.Bundle;

import app.config.ConfigAdapter;
import app.login.ChangePasswordController;
import app.login.LoginController;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.LoginConfig;
import com.ralrerix.android.ui.view.authentication.AuthenticationView;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment extends BaseAuthFragment {

    /**
     * Set in onAuthenticate and read in onSuccess, so it holds the password of the latest request.
     */
    protected String newPassword;

    public ChangePasswordFragment() {
        // Marks this screen as mode 1 for the base class, where LoginFragment uses 0.
        authMode = 1;
    }

    @Override
    public void onFailure(LoginController controller, Map params) {
        showErrorDialog(params);

    }

    @Override
    public void onSuccess(LoginController controller, Map params) {
        // The new password goes into the in-memory configuration first; it reaches storage only if
        // a project context exists.
        this.projectInfo.getActiveConfig().setPassword(newPassword);

        MstrApplication mstrApplication = MstrApplication.getInstance();
        ConfigAdapter projectConfigAdapter = mstrApplication.getProjectContext();

        if (projectConfigAdapter != null) {
            projectConfigAdapter.persistCurrentConfig();
        }
    }

    @Override
    public void onDone(LoginController controller, Map params) {
        onRequestResult(controller, params);
    }

    @Override
    public void onStart(LoginController controller, Map params) {

    }

    @Override
    public void onAuthenticate(AuthenticationView view, Map params) {
        newPassword = (String)params.get("newPassword");
        params.put("projectInfo", this.projectInfo);

        // The controller is created once and reused on later attempts; the listener is set again
        // each time because onCancel2 clears it.
        if (presenter == null) {
            presenter = new ChangePasswordController();
        }

        presenter.setListener(this);
        getLoginActivity().showProgress();
        presenter.start(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected HashMap<String, Object> getExtraParameters() {
        Map<String, Object> configuration = LoginConfig.getInstance().getDefaultChangePassword();
        HashMap<String, Object> result = new HashMap<>();
        result.put("configuration", configuration);
        result.put("projectInfo", this.projectInfo);
        result.put("name", this.projectInfo.getProjectName());
        // Any error message passed in the fragment arguments is forwarded to the screen.
        result.put("errorMessage", getArguments().getString("errorMessage"));

        return result;
    }

    @Override
    public void onCancel2(AuthenticationView view) {
        // Detaches this fragment from the controller and hides the progress indicator; nothing
        // here stops the request itself.
        if (presenter != null) {
            presenter.setListener(null);
        }

        getLoginActivity().setProgressVisible(false);
    }
}
