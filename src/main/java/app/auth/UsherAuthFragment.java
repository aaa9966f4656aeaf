/*
 * Logs in through an external authorization app. onCreate customizes the action bar, and
 * onAuthenticate starts a controller with this fragment as listener. onViewCreated and onSuccess
 * check that some activity handles the app's URI scheme, and offer an install dialog otherwise.
 * When the controller succeeds, its clientID and code are packed into an authorize URI, together
 * with the redirect scheme, and opened with a VIEW intent.
 */
package app.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.login.LoginController;
import app.login.UsherQrController;
import com.ralrerix.android.R;
import toast.ToastMaker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DialogUtils;
import com.ralrerix.android.ui.view.authentication.AuthenticationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication fragment that logs in through the Usher app.
 */
public class UsherAuthFragment extends BaseAuthFragment
{
    private String scheme;
    
    public UsherAuthFragment()
    {
        // The scheme ends with "://" so it can be queried as a URI and also prefixed to the
        // authorize path in onSuccess. Setting actionBarHidden true keeps the base onCreate from
        // hiding the bar that this class configures.
        this.scheme = MstrApplication.getInstance().getString(R.string.authAppScheme) + "://";
        this.actionBarHidden = true;
        this.authMode = 2;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (this.isSessionMissing())
        {
            return;
        }
        ActionBar actionBar = this.getLoginActivity().getSupportActionBar();
        if (actionBar != null)
        {
            // Applies the given display flags under the mask, then installs the custom action bar
            // layout.
            actionBar.setDisplayOptions(20, 28);
            actionBar.setCustomView(R.layout.authActionBarResource);
        }
    }
    
    @Override
    public void onAuthenticate(AuthenticationView view, Map info)
    {
        // Requires projectInfo, which is null if the server or project index did not resolve in
        // onCreate.
        info.put("serverInfo", this.projectInfo.getServerConfig());
        // Falls back to a QR controller when MobileLoginManager supplied no controller for this
        // authMode.
        if (this.presenter == null)
        {
            this.presenter = new UsherQrController();
        }
        // Registering before start lets the controller's callbacks reach this fragment. Progress
        // is shown here and hidden in onDone.
        this.presenter.setListener(this);
        this.getLoginActivity().showProgress();
        this.presenter.start(info);
    }
    
    @Override
    protected HashMap<String, Object> getExtraParameters()
    {
        // Hands projectInfo to the authentication view's show, both when the view is created and
        // after configuration changes.
        final HashMap<String, Object> params = new HashMap();
        params.put("projectInfo", this.projectInfo);
        return params;
    }
    
    @Override
    public void onCancel2(AuthenticationView view)
    {
        // Clearing the listener keeps a still-running request from calling back after the login is
        // abandoned; the activity then finishes without success.
        if (this.presenter != null)
        {
            this.presenter.setListener(null);
        }
        if (this.getLoginActivity() != null)
        {
            this.getLoginActivity().finishLogin(false);
        }
    }
    
    @Override
    public void onDone(LoginController controller, Map info)
    {
        if (this.getLoginActivity() != null)
        {
            this.getLoginActivity().hideProgress();
        }
    }
    
    @Override
    public void onFailure(LoginController controller, Map info)
    {
        String errorMessage = (String) info.get("errorMessage");
        // The dialog's button only dismisses the alert; no retry is started.
        DialogUtils.showPrefixedAlert(this.getLoginActivity(), errorMessage, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }
    
    @Override
    public void onStart(LoginController controller, Map info)
    {
    }
    
    @Override
    public void onSuccess(LoginController controller, Map info)
    {
        Intent intent;
        if (this.getActivity() == null)
        {
            return;
        }
        // Without a handler for the scheme, the install prompt replaces the authorize request.
        if (!this.isIntentResolvable(this.scheme))
        {
            this.showInstallDialog();
        }
        else
        {
            String clientCallbackId = (String) info.get("clientID");
            String code = (String) info.get("code");
            String redirectScheme = this.getString(R.string.redirectScheme);
            Uri usherUrl = Uri.parse(this.scheme + "authorize?qr=" + code + "&client_id=" + clientCallbackId + "&redirect=true&redirect_uri=" + redirectScheme + "://");
            intent = new Intent("android.intent.action.VIEW", usherUrl);
            // The activity is launched for a result under request code 0.
            IntentUtils.tryStartFragmentActivityForResult(this, intent, 0);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Checking here prompts the install before the user starts authenticating.
        if (!this.isIntentResolvable(this.scheme))
        {
            this.showInstallDialog();
        }
    }
    
    void showInstallDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(this.getResources().getString(R.string.installAuthAppMessage));
        builder.setPositiveButton(R.string.installButton, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // When the app store is disabled on the device, a short toast is shown in place of
                // the store link.
                if (!DeviceUtils.isAppStoreDisabled())
                {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=" + "com.ralrerix.usher.world2014"));
                    IntentUtils.startFragmentActivity((Fragment) UsherAuthFragment.this, intent);
                }
                else
                {
                    ToastMaker.make(UsherAuthFragment.this.getContext(), R.string.appStoreDisabledMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancelButton, null);
        builder.show();
    }
    
    /**
     * Returns true when at least one activity accepts a VIEW intent for uri under
     * MATCH_DEFAULT_ONLY; it needs the login activity to be attached.
     */
    boolean isIntentResolvable(String uri)
    {
        List<ResolveInfo> list = this.getLoginActivity().getPackageManager()
                .queryIntentActivities(new Intent("android.intent.action.VIEW", Uri.parse(uri)), PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
        {
            return true;
        }
        return false;
    }
}
