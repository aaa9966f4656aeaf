/*
 * Drives the login screen for a project, or for the server when the stored login flags report a
 * server error. onAuthenticate gathers the entered credentials and any extra fields into
 * loginParams and starts the inherited controller. onSuccess stores them through submitLogin, and
 * onFailure shows either an inline message or an error dialog. getExtraParameters decides which
 * configuration the screen renders, building the username and password form itself in the server
 * error case. Cancel opens an exit dialog that either aborts the request, keeps the screen, or
 * closes the activity.
 */
package app.auth;

import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.login.LoginController;
import executor.UiExecutor;

import com.ralrerix.android.infrastructure.LoginConfig;
import com.ralrerix.android.network.CredentialStore;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.view.authentication.AuthenticationView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LoginFragment extends BaseAuthFragment {

    /**
     * Set once in onCreate from the stored login flags; it selects host or project naming, the
     * configuration and the credential store used.
     */
    protected boolean serverError;
    /**
     * Null until the first onAuthenticate; submitLogin does nothing while it is null.
     */
    Map<String, Object> loginParams;

    /**
     * Handed unchanged to showErrorMessage along with the error text.
     */
    int errorTitle;
    int errorMessage;

    public LoginFragment() {
        authMode = 0;
    }

    private void showError(String text) {
        getLoginActivity().showErrorMessage(errorTitle, errorMessage, text);
    }

    @Override
    public void onFailure(LoginController controller, Map params) {
        Long errorCode = (Long) params.get("errorCode");
        // Of the refused logins only an expired password is saved, as the server reports it after
        // checking the password and the change password screen uses it; others are not kept.
        if (errorCode != null && errorCode == -2147216960L) {
            submitLogin();
        }
        final String text = (String) params.get("errorMessage");
        // These two codes show their text inline on the login screen, posted through UiExecutor;
        // any other code, or none at all, opens the error dialog.
        if (errorCode != null && (errorCode == -2147216960L || errorCode == -2147216963L)) {
            UiExecutor.execute(()-> showError(text));
        } else {
            showErrorDialog(params);
        }
    }

    @Override
    public void onSuccess(LoginController controller, Map params) {
        submitLogin();
    }

    @Override
    public void onDone(LoginController controller, Map params) {
        onRequestResult(controller, params);
    }

    @Override
    public void onStart(LoginController controller, Map params) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no session, the base parameters and the server error flag are left unset.
        if (isSessionMissing()) {
            return;
        }

        parameters.put("projectInfo", this.projectInfo);

        final int loginFlags = CredentialStore.getFlags(this.projectInfo);
        this.serverError = CredentialStore.hasFlagsMask222(loginFlags);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAuthenticate(AuthenticationView view, Map params) {
        loginParams = new HashMap<>();
        loginParams.put("username", params.get("username"));
        loginParams.put("password", params.get("password"));
        loginParams.put("isServerError", this.serverError);
        loginParams.put("projectInfo", this.projectInfo);
        loginParams.put("serverInfo", this.serverInfo);

        // More than two entries means fields beyond username and password were entered. For
        // example, username, password and domain=corp yield additional parameters holding only
        // domain mapped to "corp", with each value turned into a string.
        if (params.size() > 2) {
            Map<String, String> additionalParams = new HashMap<>();
            for (Map.Entry<String, Object> entry: ((Set<Map.Entry<String, Object>>) params.entrySet())) {
                final String key = entry.getKey().toString();
                if (!key.equals("username") && !key.equals("password")) {
                    additionalParams.put(key, entry.getValue().toString());
                }
            }

            loginParams.put("additionalMobileLoginParameters", additionalParams);
        }

        // The request starts only when a controller exists; the progress indicator is shown in
        // both cases.
        if (presenter != null) {
            presenter.setListener(this);
            presenter.start(loginParams);
        }

        getLoginActivity().showProgress();
    }

    @Override
    protected HashMap<String, Object> getExtraParameters() {
        final LoginConfig loginConfig = LoginConfig.getInstance();

        Map<String, Object> configuration;
        String name;
        // In server error mode the form is named after the host. Its configuration gets a username
        // field of Type 0 and a password field of Type 1, each with a label and default value from
        // resources and an empty placeholder.
        if (serverError) {
            name = this.serverInfo.getHost();
            configuration = loginConfig.getServerAuthOrDefault(name);

            Context context = getLoginActivity();
            Object[] params = {
                new HashMap(),
                new HashMap()
            };
            Map usernameParam = (Map) params[0];
            Map passwordParam = (Map) params[1];
            usernameParam.put("Key", "username");
            usernameParam.put("Type", 0);
            usernameParam.put("Configuration", new HashMap());
            ((Map)usernameParam.get("Configuration")).put("Label", context.getString(R.string.usernameLabel));
            ((Map)usernameParam.get("Configuration")).put("Placeholder Text", "");
            ((Map)usernameParam.get("Configuration")).put("Default Value", context.getString(R.string.usernameDefault));
            passwordParam.put("Key", "password");
            passwordParam.put("Type", 1);
            passwordParam.put("Configuration", new HashMap());
            ((Map)passwordParam.get("Configuration")).put("Label", context.getString(R.string.passwordLabel));
            ((Map)passwordParam.get("Configuration")).put("Placeholder Text", "");
            ((Map)passwordParam.get("Configuration")).put("Default Value", context.getString(R.string.passwordDefault));
            // The two field maps are stored as an Object array under this key.
            configuration.put("Authentication Parameters", params);

        } else {
            name = this.projectInfo.getProjectName();
            configuration = loginConfig.getProjectAuthOrDefault(name);
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("isServerError", serverError);
        result.put("configuration", configuration);
        result.put("projectInfo", this.projectInfo);
        result.put("serverInfo", this.serverInfo);
        result.put("name", name);

        return result;
    }

    /**
     * Detaches this fragment from the controller and hides the progress indicator, leaving the
     * login screen open.
     */
    public void onLoginCancel() {
        if (presenter != null) {
            presenter.setListener(null);
        }
        getLoginActivity().setProgressVisible(false);
    }

    public void showExitDialog() {
        final LoginActivity activity = getLoginActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Application application = activity.getApplication();
                AlertDialog dlg = new AlertDialog
                        .Builder(activity)
                        .setMessage(application.getString(R.string.exitDialogMessage))
                        .setNegativeButton(R.string.cancelLoginButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button labelled cancel login aborts the pending request; the
                                // other button only closes the dialog.
                                onLoginCancel();
                            }
                        })
                        .setPositiveButton(R.string.dismissButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Tapping outside does not close the dialog, but a back press cancels it, and that
                // cancel finishes the whole activity.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
                dlg.show();
            }
        });
    }

    @Override
    public void onCancel2(AuthenticationView view) {
        showExitDialog();
    }

    /**
     * Chooses the store by mode. In server error mode the username and password are saved against
     * the server info. Otherwise they are saved against the project info, together with the
     * additional login parameters, which are null when only two fields were entered.
     */
    void submitLogin() {
        if (loginParams != null) {
            if (serverError) {
                String username = (String) loginParams.get("username");
                String password = (String) loginParams.get("password");
                CredentialStore.saveProjectCredential(this.serverInfo, username, password);
            } else {
                String username = (String) loginParams.get("username");
                String password = (String) loginParams.get("password");
                Map<String, String> additionalParams = (Map<String, String>) loginParams.get("additionalMobileLoginParameters");
                CredentialStore.saveSessionCredential(this.projectInfo, username, password, additionalParams);
            }
        }
    }
}
