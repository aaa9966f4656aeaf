/*
 * Shared base for the login fragments. startLogin stores a parameter map as arguments, onCreate
 * copies it and resolves the server and project from their indexes, and onCreateView asks
 * MobileLoginManager for a view and a controller matching authMode. Subclasses set authMode and
 * actionBarHidden in their constructors and supply getExtraParameters, which onCreateView and
 * onConfigurationChanged pass to the view's show. Controller results come back through
 * onRequestResult or the subclass's listener methods. Failures reach the user through
 * showErrorDialog, which maps error codes to localized messages.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import app.config2.Project;
import app.config2.ServerConfig;
import app.login.LoginController;
import app.login.LoginListener;
import com.ralrerix.android.R;

import com.ralrerix.android.infrastructure.DialogUtils;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.view.authentication.AuthenticationListener;
import com.ralrerix.android.ui.view.authentication.AuthenticationPanel;
import com.ralrerix.android.ui.view.authentication.AuthenticationView;
import com.ralrerix.android.ui.view.authentication.PasswordParameterRow;
import com.ralrerix.android.ui.view.authentication.TextParameterRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the authentication fragments shown by the login activity.
 */
public abstract class BaseAuthFragment extends SessionFragment implements LoginListener, AuthenticationListener
{
    /**
     * Selects which login view and controller MobileLoginManager hands out in onCreateView;
     * subclasses set it before the fragment is created.
     */
    protected int authMode;
    /**
     * When false, onCreate hides the activity's action bar; a subclass that sets it true keeps the
     * bar and can configure it itself.
     */
    protected boolean actionBarHidden = false;
    protected AuthenticationView authView;
    /**
     * Private copy of the map passed to startLogin; it must hold the server and project index keys
     * read in onCreate.
     */
    protected Map parameters;
    protected LoginController presenter;
    protected Project projectInfo;
    protected ServerConfig serverInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stops early when SessionFragment reports no session, leaving every field below unset.
        if (this.isSessionMissing())
        {
            return;
        }
        final Bundle args = this.getArguments();
        // Cloning keeps later changes to parameters out of the map held by the arguments bundle.
        // startLogin must run first, otherwise the arguments or their parameters entry are
        // missing.
        parameters = (HashMap) ((HashMap) args.getSerializable("parameters")).clone();
        if (!actionBarHidden)
        {
            ActionBar actionBar = this.getLoginActivity().getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        
        // Both indexes are unboxed from Integer, so a missing key fails here. A server index that
        // AppHolder cannot resolve gives a null serverInfo, and then projectInfo is null too.
        final int serverIndex = (Integer) this.parameters.get("com.ralrerix.android.webapp.serverIndex");
        final int projectIndex = (Integer) this.parameters.get("com.ralrerix.android.webapp.projectIndex");
        this.serverInfo = AppHolder.getServer(serverIndex);
        this.projectInfo = this.serverInfo != null ? this.serverInfo.getProjectAt(projectIndex) : null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a session no view is built and null is returned.
        if (this.isSessionMissing())
        {
            return null;
        }
        final MobileLoginManager loginManager = MobileLoginManager.getInstance();
        this.authView = loginManager.createLoginView(this.getLoginActivity(), this.authMode);
        this.presenter = loginManager.getPromptComponent(this.authMode);
        final HashMap<String, Object> extras = this.getExtraParameters();
        // The base getExtraParameters returns null, so the view is only shown when a subclass
        // supplies extras.
        if (extras != null)
        {
            this.authView.show(extras, this);
        }
        return this.authView;
    }
    
    /**
     * Maps a login error code to a localized message. Codes without a case, including 0, return
     * defaultMessage unchanged. Every listed case but one prepends the loginErrorPrefix text and a
     * space; the -2147221571 case returns its string alone.
     */
    String getErrorMessage(int errorCode, String defaultMessage)
    {
        final String prefixText = this.getString(R.string.loginErrorPrefix) + " ";
        switch (errorCode)
        {
            default:
                return defaultMessage;
            case 0x80000000:
                return prefixText + this.getString(R.string.loginError80000000);
            case -2147216959:
                return prefixText + this.getString(R.string.loginError800411C1);
            case -2147214578:
                return prefixText + this.getString(R.string.loginError80041B0E);
            case -2147212073:
                return prefixText + this.getString(R.string.loginError800424D7);
            case -2147216960:
                return prefixText + this.getString(R.string.loginError800411C0);
            case -2147216380:
                return prefixText + this.getString(R.string.loginError80041404);
            case -2147205002:
                return prefixText + this.getString(R.string.loginError80044076);
            case -2147216965:
                return prefixText + this.getString(R.string.loginError800411BB);
            case -2147212154:
                return prefixText + this.getString(R.string.loginError80042486);
            case -2147221571:
                return this.getString(R.string.loginError8003FFBD);
            case -2147216963:
                return prefixText + this.getString(R.string.loginError800411BD);
            case -2147213792:
                return prefixText + this.getString(R.string.loginError80041E20);
            case -2147212488:
                return prefixText + this.getString(R.string.loginError80042338);
            case -2000002:
                return prefixText + this.getString(R.string.loginErrorMinus2000002);
            case -2000005:
                return prefixText + this.getString(R.string.loginErrorMinus2000005);
            case -2000004:
                return prefixText + this.getString(R.string.loginErrorMinus2000004);
            case -2000003:
                return prefixText + this.getString(R.string.loginErrorMinus2000003);
            case -2000001:
                return prefixText + this.getString(R.string.loginErrorMinus2000001);
        }
    }
    
    protected LoginActivity getLoginActivity()
    {
        return (LoginActivity) this.getActivity();
    }
    
    protected HashMap<String, Object> getExtraParameters()
    {
        return null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        final LoginActivity activity = this.getLoginActivity();
        if (activity != null)
        {
            // Progress state and typed values are captured before the views are removed, so the
            // rebuilt view gets the same progress indicator and field contents.
            final boolean push = activity.isProgressShown();
            final Map<String, Object> params = this.authView.getAuthenticationParameters();
            this.authView.removeAllViews();
            // Rebuilding lets the view lay itself out again for the new configuration.
            this.authView.show(this.getExtraParameters(), this);
            if (push)
            {
                activity.showProgress();
            }
            this.authView.setAuthenticationParameters(params);
        }
    }
    
    /**
     * Swapping in a no-op listener rather than null leaves the controller able to call back while
     * stopping its results from reaching this fragment.
     */
    public void cancelRequest()
    {
        if ((this.presenter != null) && (this.presenter.getListener() != null))
        {
            this.presenter.setListener(new NoOpLoginListener());
        }
    }
    
    /**
     * Hides progress, then finishes the login only when the map's success entry is Boolean true.
     * The success key is removed afterwards, so the caller's map no longer carries it; nothing
     * happens if the activity is gone.
     */
    protected void onRequestResult(LoginController controller, Map info)
    {
        if (this.getLoginActivity() != null)
        {
            this.getLoginActivity().hideProgress();
            if ((info != null) && (info.get("success") != null))
            {
                if ((Boolean) info.get("success"))
                {
                    this.getLoginActivity().finishLogin(true);
                }
                info.remove("success");
            }
        }
    }
    
    /**
     * Must be called before the fragment is created, since onCreate reads these arguments; it
     * always returns true.
     */
    public boolean startLogin(HashMap<String, Object> params)
    {
        final Bundle args = new Bundle();
        // Callers can pass a map that is stored in the arguments as is; onCreate reads it under
        // "parameters" and clones it.
        args.putSerializable("parameters", params);
        this.setArguments(args);
        return true;
    }
    
    public void showErrorDialog(Map info)
    {
        // A missing errorCode becomes 0, which getErrorMessage has no case for, so the server's
        // errorMessage is shown; a present Long is truncated to int.
        Long errorCodeObj = (Long) info.get("errorCode");
        String errorMessage = (String) info.get("errorMessage");
        final String message = this.getErrorMessage(errorCodeObj != null ? errorCodeObj.intValue() : 0, errorMessage);
        // Posting to the main looper lets this be called from a controller callback thread while
        // the alert is still built on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                DialogUtils.showAlert(BaseAuthFragment.this.getActivity(), message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After the alert is dismissed, the password field of a panel view is
                        // emptied so the user retypes it.
                        if (BaseAuthFragment.this.authView instanceof AuthenticationPanel)
                        {
                            TextParameterRow row = (PasswordParameterRow)
                                    ((AuthenticationPanel) BaseAuthFragment.this.authView).getParametersView().getRow("password");
                            if (row != null)
                            {
                                row.getEditView().setText("");
                            }
                        }
                    }
                });
            }
        });
    }
}
