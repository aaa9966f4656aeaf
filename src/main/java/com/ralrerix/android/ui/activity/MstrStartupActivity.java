/*
 * Runs the launch screen: it opens the password-protected key storage and configuration database,
 * can apply a configuration that arrives through a custom-scheme view link, and then hands off to
 * NativeMainActivity. onCreate waits for disk objects, either at once or through a local
 * broadcast, and then calls initStores. initStores runs KeyLoadTask on a pool thread to choose a
 * StartupState, and that task's onPostExecute calls dispatchState on the UI thread. In NO_GUI,
 * startupFlowForIntent runs on a background task; GET_OLD and GET_NEW show password fragments
 * whose results come back through onResult, which moves the state and dispatches again. A
 * configuration link can add a confirmation dialog, a credentials dialog and MobileConfigTask
 * before launchMainActivity builds launchIntent and finishWithLaunch starts it.
 */
package com.ralrerix.android.ui.activity;

import app.data.ResourcesWrapper;

import com.ralrerix.android.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.auth.BaseEditFragment;
import app.auth.LockoutFragment;
import app.auth.PasswordRulesFragment;
import broadcast.LocalBroadcaster;
import app.config.ConfigAdapter;
import app.config.DatabaseManager;
import com.ralrerix.android.infrastructure.CrashReporter;
import app.data.JsonUtils;
import app.data.KeyManager;
import app.data.PlayServicesUtils;
import app.data.RestrictedAction;
import app.data.UriHelper;
import app.diagnostics.ThrowableFormatter;
import dialog.ConfirmDialogHelper;
import executor.BackgroundExecutor;
import app.logging.AppLog;
import app.logging.LogDispatcher;
import app.config2.DataPolicy;
import app.config2.Preferences;
import app.config2.ProjectConfig;
import app.routing.DeviceUtils;
import app.theme.JsonModel;
import toast.ToastMaker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.gcm.AlertNotificationCancelledReceiver;
import com.ralrerix.android.network.CredentialStore;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.view.StartupOverlayView;
import com.ralrerix.android.utils.AppUpgradeReceiver;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the result listener for both password fragments, and the state field decides
 * which fragment, if any, is on screen. Almost every method reads keyStore or configStore, so they
 * assume initStores has already run.
 */
public class MstrStartupActivity extends AppCompatActivity implements BaseEditFragment.ResultListener {
   /**
    * Fixed to SQLCIPHER by the static initializer. It is passed to openStorage and selectStorage,
    * and LockoutFragment receives it as its CurrentStoreType argument.
    */
   private static final KeyManager.StorageType storeType;
   /**
    * The application's offline controller, bound in initStores. It stays null until disk objects
    * are ready, so the key checks must not run before then.
    */
   private KeyManager keyStore;
   /**
    * The application's project manager, bound in initStores. Its isLive result decides whether a
    * missing stored key makes a URL configuration skip KeyLoadTask.
    */
   private DatabaseManager configStore;
   /**
    * The custom URL scheme, read from resources in onCreate. isSchemeIntent and isViewIntent
    * compare intent data against it. On the early-finish branches of onCreate it stays null, so
    * hasScheme returns false.
    */
   String scheme;
   /**
    * Snapshot of getIntent() taken by startupFlowForIntent. launchMainActivity copies its extras
    * and action when the launch does not come from a configuration, and startMobileConfigTask
    * stores it in ConfigRequest.
    */
   private Intent startIntent;
   private MstrStartupActivity.StartupState state;
   /**
    * The current NO_GUI background task. startupFlowForIntent compares its argument with this
    * field so that a task which has been replaced or cancelled stops before it shows any UI.
    */
   private AsyncTask<Void, Void, Void> startupTask;
   /**
    * Created lazily by dispatchState for GET_NEW. It is cleared by resetToNoGui, and also when
    * CONFIRM_NEW sends the flow back to GET_NEW, so that a fresh fragment is built.
    */
   private PasswordRulesFragment newStoreFragment;
   /**
    * Created lazily by dispatchState for GET_OLD, and cleared by resetToNoGui so that a restarted
    * flow builds a new one.
    */
   private LockoutFragment oldStoreFragment;
   /**
    * Receiver registered by onNewIntent while disk objects are not ready; it replays the newest
    * intent when they become ready. It is replaced if another intent arrives first.
    */
   private BroadcastReceiver intentReceiver;
   /**
    * Registered in onCreate only when disk objects are not ready yet; it calls initStores once the
    * mstrDiskObjectsReady broadcast arrives.
    */
   private BroadcastReceiver diskReadyReceiver;
   /**
    * Set by a back press that exits. finishWithLaunch and handleEventUrl then still finish this
    * activity but do not start the main activity.
    */
   private boolean exitRequested;
   /**
    * Built once by the refusal runnable and shown again on later refusals, so repeated refusals
    * never stack several dialogs.
    */
   private AlertDialog errorDialog;
   /**
    * Kept so that resetToNoGui can dismiss a pending confirmation when a new intent restarts the
    * flow.
    */
   private AlertDialog urlDialog;
   /**
    * True when the incoming view link carries a configurationID that differs from the stored one.
    * It is computed in initStores and again for every new intent.
    */
   private boolean hasUrlConfig;
   /**
    * Non-null once launchMainActivity has built the handoff. A NO_GUI pass that finds it set only
    * starts it and finishes; resetToNoGui clears it.
    */
   private Intent launchIntent;
   /**
    * String form of the configuration before a link is applied. launchMainActivity passes it to
    * the main activity as the oldConfig extra.
    */
   String oldConfig;
   /**
    * Set when chooseStartState found that a reload is needed. From then on a back press shows a
    * toast instead of leaving.
    */
   private boolean restartPending;
   /**
    * Last orientation seen. onConfigurationChanged rebuilds the layout only when the new
    * orientation differs from it.
    */
   private int orientation;
   /**
    * True when the live database has no key stored under mstrKeys. Together with hasUrlConfig it
    * skips KeyLoadTask, and it changes whether loadMobileConfiguration resets the store.
    */
   private boolean keysMissing;

   public MstrStartupActivity() {
      this.state = MstrStartupActivity.StartupState.NO_GUI;
      this.keysMissing = false;
   }

   /**
    * Any non-empty evt value counts here, including values that handleEventUrl later rejects as
    * zero or non-numeric; the query key is matched ignoring case.
    */
   private boolean hasEvtParam(Uri startUri) {
      return !TextUtils.isEmpty(UriHelper.getQueryParamIgnoreCase(startUri, "evt"));
   }

   private boolean isSchemeIntent(Intent intent) {
      return this.hasScheme(intent, this.scheme);
   }

   /**
    * Returns true only for a view intent whose url query value is itself a URI carrying a
    * configurationID that differs from configStore's current id. Example: stored id A and a link
    * with url=...configurationID=B give true.
    */
   private boolean isConfigIdChanged() {
      boolean changed = false;
      if (this.isViewIntent()) {
         String startString = this.getIntent().getDataString();
         Uri startUri = UriHelper.parseUri(startString);
         String dataString = UriHelper.getQueryParamIgnoreCase(startUri, "url");
         // A view link without a url parameter never counts as a configuration change.
         if (dataString == null) {
            return changed;
         }

         try {
            Uri dataUri = Uri.parse(dataString);
            String newConfigId = UriHelper.getQueryParamIgnoreCase(dataUri, "configurationID");
            // When the link has no configurationID, the lookup yields null, and equals(null) is
            // false for any object, so such a link counts as changed.
            changed = !this.configStore.getConfigId().equals(newConfigId);
            if (changed) {
               AppLog.debugTagged("MstrStartup", "Old configID=" + this.configStore.getConfigId());
               AppLog.debugTagged("MstrStartup", "New configID=" + newConfigId);
            }
         } catch (Exception e) {
            Log.w("MstrStartup", "URISyntaxException: \n", e);
         }
      }

      return changed;
   }

   /**
    * Returns false when the intent, the scheme or the intent data is null; otherwise the data's
    * scheme must match exactly, case included.
    */
   private boolean hasScheme(Intent intent, String scheme) {
      if (intent != null && scheme != null) {
         return intent.getData() == null ? false : scheme.equals(intent.getData().getScheme());
      } else {
         return false;
      }
   }

   /**
    * Only the presence of the extra matters, not its value. onResult removes it once the new
    * password is confirmed.
    */
   private boolean isResettingFromSettings() {
      return this.getIntent().hasExtra("resettingFromSettings");
   }

   private boolean isResettingAfterExpiry() {
      return this.getIntent().hasExtra("resettingAfterExpiry");
   }

   /**
    * One handler serves both the allow and the deny button. Only allow, with enableDualPane set,
    * persists the current config. Both buttons dismiss the dialog and launch main as coming from a
    * configuration, the same step a successful MobileConfigTask takes when no prompt is needed.
    */
   private void onPermissionDialogClick(Preferences general, AlertDialog dialog, View v) {
      if (v.getId() == R.id.permissionAllowButton && general != null && general.enableDualPane()) {
         this.getMstrApp().getProjectContext().persistCurrentConfig();
      }

      dialog.dismiss();
      this.launchMainActivity(true);
   }

   /**
    * Runs on the NO_GUI AsyncTask thread. It unlocks the database when keys are ready and
    * recreates the HTTP client manager. It then either starts an already built launchIntent,
    * forwards an event link, asks to apply a configuration link, shows the refusal dialog, or
    * launches main directly. Restrictions can forbid loading or applying external URLs, unless the
    * intent says the URL came from the restrictions themselves.
    */
   private void startupFlowForIntent(AsyncTask<Void, Void, Void> checkTask) {
      // The unlock is guarded because this flow also runs when only hasUrlConfig is true and the
      // keys are not ready yet.
      if (this.keyStore.isReady()) {
         this.prepareDatabase();
      }

      this.getMstrApp().createHttpClientManager(false);
      boolean startMain = true;
      boolean readConfiguration = false;
      // launchIntent is already set when launchMainActivity ran KeyLoadTask again: that task's
      // dispatchState reaches NO_GUI, and this pass only needs to start the prepared intent and
      // finish.
      if (this.launchIntent != null) {
         this.finishWithLaunch();
      } else {
         this.startIntent = this.getIntent();
         boolean canLoadConfig = MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.ExternalUrl);
         boolean canApplyConfig = MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.ApplyUrl);
         boolean fromRestrictions = this.startIntent.getBooleanExtra("ConfigurationURLFromRestrictions", false);
         // A URL delivered by the restrictions overrides both restriction checks.
         if (fromRestrictions) {
            canLoadConfig = true;
            canApplyConfig = true;
         }

         // Posted to the UI thread whenever a link is refused. Dismissing with the button opens
         // main without a configuration.
         Runnable showCannotLoadConfig = new Runnable() {
            @Override
            public void run() {
               // Building the dialog only once means a later refusal shows the same dialog instead
               // of stacking a second one.
               if (MstrStartupActivity.this.errorDialog == null) {
                  MstrStartupActivity.this.errorDialog = (new Builder(MstrStartupActivity.this)).create();
                  MstrStartupActivity.this.errorDialog.setMessage(MstrStartupActivity.this.getResources().getString(R.string.configMissingMessage));
                  MstrStartupActivity.this.errorDialog.setButton(-1, MstrStartupActivity.this.getResources().getString(R.string.okButtonText), new OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MstrStartupActivity.this.launchMainActivity(false);
                     }
                  });
                  MstrStartupActivity.this.errorDialog.setCanceledOnTouchOutside(false);
               }

               MstrStartupActivity.this.errorDialog.show();
            }
         };
         // Non-scheme intents skip all link handling and go straight to launchMainActivity(false).
         if (this.isSchemeIntent(this.startIntent)) {
            String dataString = this.startIntent.getDataString();
            Uri startUri = UriHelper.parseUri(dataString);
            if (startUri != null) {
               // Event links need permission to load external URLs. handleEventUrl returns true
               // when it started main itself, so startMain turns false and this method starts
               // nothing more.
               if (this.hasEvtParam(startUri)) {
                  if (canLoadConfig) {
                     startMain = !this.handleEventUrl(startUri);
                  } else {
                     this.runOnUiThread(showCannotLoadConfig);
                     return;
                  }
               } else if (this.isViewIntent()) {
                  // Stops a task that has been replaced by a newer startupTask or has been
                  // cancelled, before it shows any dialog or launches anything.
                  if (checkTask != this.startupTask || checkTask != null && checkTask.isCancelled()) {
                     return;
                  }

                  // Only the instance that onCreate registered last continues; an older instance
                  // of this activity finishes quietly.
                  if (this != this.getMstrApp().getStartupActivityRef().get()) {
                     this.finish();
                     return;
                  }

                  if (canApplyConfig) {
                     ProjectConfig cfg = ((MstrApplication)this.getApplication()).getConfigObject();
                     // Captures the current configuration before anything is applied, so the main
                     // activity can compare against it.
                     this.oldConfig = cfg != null ? cfg.toString() : "";
                     String configurationUrl = UriHelper.getQueryParamIgnoreCase(startUri, "url");
                     // With a url parameter, confirmation and loading continue on the UI thread
                     // and this task ends. Without one, main is launched as coming from a
                     // configuration.
                     if (configurationUrl != null && !this.isFinishing()) {
                        this.runOnUiUrlConfirm(configurationUrl, startUri);
                        return;
                     }

                     readConfiguration = true;
                  } else {
                     this.runOnUiThread(showCannotLoadConfig);
                     return;
                  }
               }
            } else if (!canApplyConfig || !canLoadConfig) {
               this.runOnUiThread(showCannotLoadConfig);
               return;
            }
         }

         if (startMain) {
            this.launchMainActivity(readConfiguration);
         }
      }

   }

   /**
    * Opens the SQLCIPHER-type storage named mstrKeys with the given client secret; the callers
    * shown pass null. Returns false for a wrong secret or an IO failure. An EOFException is taken
    * as corruption: the storage is reset and cleared, and an error dialog that closes the whole
    * task on dismiss is queued on the UI thread.
    */
   private boolean loadKeyStorage(String client_p) {
      boolean retVal = false;

      try {
         retVal = this.keyStore.openStorage(storeType, "mstrKeys", client_p);
         if (!retVal) {
            AppLog.warn("load key storage failed, the reason might be p was wong!");
         }
      } catch (EOFException e) {
         this.showErrorDialog("KeyStore corrupt. Removing", this.createFinishOnDismissListener());
         this.keyStore.resetStorage();
         this.keyStore.clearStorage("mstrKeys");
      } catch (IOException e) {
         AppLog.errorWithThrowable("MstrStartup", "Failed to load keystore from disk: " + e.getMessage(), e);
      }

      return retVal;
   }

   /**
    * Entry point once disk objects are ready, called from onCreate or from the disk-ready
    * broadcast. It binds both stores and computes hasUrlConfig. It flushes the HTTP client cache
    * when the current config has isNpcEnabled set, and then starts the key check.
    */
   private void initStores() {
      this.keyStore = this.getMstrApp().getOfflineController();
      this.configStore = this.getMstrApp().getProjectManager();
      this.hasUrlConfig = this.isConfigIdChanged();
      ProjectConfig cfg = MstrApplication.getInstance().getConfigObject();
      if (cfg != null && cfg.getGeneral().isNpcEnabled()) {
         HttpClientManager.getInstance().flushCache();
      }

      this.checkKeysAndStart();
   }

   /**
    * Replaces the activity intent so that later getIntent calls see the new one. Only a link that
    * changes the configuration id restarts the flow; other new intents change nothing else.
    */
   private void handleNewIntent(Intent intent) {
      this.setIntent(intent);
      this.hasUrlConfig = this.isConfigIdChanged();
      if (this.hasUrlConfig) {
         // Resetting first removes any password fragment and clears launchIntent, so the restarted
         // flow does not reuse a launch that was built for the previous intent.
         this.resetToNoGui();
         this.checkKeysAndStart();
      }

   }

   /**
    * Non-cancellable login dialog, shown for configuration links whose authMode is present and not
    * 1. Submit appends the wsam, wsuid and wspwd parameters to the link's url and starts
    * MobileConfigTask. Cancel asks for confirmation and then opens main without a configuration.
    */
   private void showCredentialsDialog(final String url, final String wsAuthParam, final String customSoftwareUrl) {
      final Dialog dialog = new Dialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
      dialog.setContentView(R.layout.credentialsDialog);
      dialog.setTitle(R.string.loginDialogTitle);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      Button loginButton = (Button)dialog.findViewById(R.id.loginSubmitButton);
      loginButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dialog.dismiss();

            try {
               // The username and password are URL-encoded so that characters such as & or = do
               // not split the query; for example, a&b becomes a%26b.
               EditText usernameInput = (EditText)dialog.findViewById(R.id.loginUsernameField);
               EditText passwordInput = (EditText)dialog.findViewById(R.id.loginPasswordField);
               String username = usernameInput.getText().toString();
               String password = passwordInput.getText().toString();
               String encodedUsername = URLEncoder.encode(username, "UTF8");
               String encodedPassword = URLEncoder.encode(password, "UTF8");
               // Parameters are joined with &, so the url is expected to already contain a query
               // string.
               String fullUrl = (new StringBuilder(url.toString())).append("&wsam=").append(wsAuthParam).append("&wsuid=").append(encodedUsername).append("&wspwd=").append(encodedPassword).toString();

               // The same string is parsed both as java.net.URI and as android Uri, because
               // ConfigRequest carries both forms. Only a string that java.net.URI accepts starts
               // the task.
               URI javaUri;
               try {
                  javaUri = new URI(fullUrl);
               } catch (URISyntaxException e) {
                  javaUri = null;
               }

               if (javaUri != null) {
                  Uri parsedUri = Uri.parse(fullUrl);
                  MstrStartupActivity.this.startMobileConfigTask(fullUrl, javaUri, parsedUri, customSoftwareUrl);
               }
            } catch (UnsupportedEncodingException e) {
            }

         }
      });
      Button cancelButton = (Button)dialog.findViewById(R.id.loginCancelButton);
      // The initializer captures the dialog and this activity in fields so the click handler can
      // reach both.
      cancelButton.setOnClickListener((new View.OnClickListener() {
         Activity owner;
         Dialog credentialsDialog;

         {
            this.credentialsDialog = dialog;
            this.owner = MstrStartupActivity.this;
         }

         @Override
         public void onClick(View v) {
            this.credentialsDialog.dismiss();
            // Both ways of closing this confirmation, the button that calls cancel and a tap
            // outside, fire onCancel, which launches main without a configuration.
            AlertDialog alert = (new Builder(this.owner)).create();
            alert.setCanceledOnTouchOutside(true);
            alert.setTitle(R.string.errorTitle);
            alert.setMessage(MstrStartupActivity.this.getString(R.string.cancelConfirmMessage));
            alert.setButton(-1, MstrStartupActivity.this.getString(R.string.okButtonText), new OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
               }
            });
            alert.setOnCancelListener(new OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  MstrStartupActivity.this.launchMainActivity(false);
               }
            });
            // Showing a dialog for a finishing activity is skipped.
            if (!this.owner.isFinishing()) {
               alert.show();
            }

         }
      }));
      dialog.show();
   }

   /**
    * Relays an alertEvents extra to AlertNotificationCancelledReceiver through an explicit
    * broadcast; an intent without the extra sends nothing.
    */
   private void forwardAlertEvents() {
      Intent intent = this.getIntent();
      String alertEvents = intent.getStringExtra("alertEvents");
      if (alertEvents != null) {
         Intent alertIntent = new Intent(this, AlertNotificationCancelledReceiver.class);
         alertIntent.putExtra("alertEvents", alertEvents);
         this.sendBroadcast(alertIntent);
      }

   }

   /**
    * Acts on the current state. Callers run it on the UI thread, because it commits fragment
    * transactions and shows dialogs.
    */
   private void dispatchState() {
      switch (this.state) {
         case NO_GUI:
            Bundle extras = this.getIntent().getExtras();
            // An intent that says main is already initialized ends the startup at once.
            if (extras != null && extras.getBoolean("mainAlreadyInitialized")) {
               this.finish();
            } else if (this.keyStore.isReady() || this.hasUrlConfig) {
               // Cancelling the previous task, together with the checkTask guard in
               // startupFlowForIntent, keeps a single flow active.
               if (this.startupTask != null) {
                  this.startupTask.cancel(true);
               }

               this.startupTask = new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected Void doInBackground(Void... params) {
                     MstrStartupActivity.this.startupFlowForIntent(MstrStartupActivity.this.startupTask);
                     return null;
                  }
               };
               // When a crash report exists, the startup task waits until the prompt is dismissed,
               // whichever button is chosen. Cancel only clears the pending flag, and confirm
               // sends the report first.
               if (CrashReporter.getInstance().hasCrashReport()) {
                  ConfirmDialogHelper.show(this, false, "CrashReport", "App has crashed last time, do you want to report this problem?", "Cancel", "Send Report", new ConfirmDialogHelper.CancelCallback() {
                     @Override
                     public void onAction(AlertDialog dlg) {
                        CrashReporter.getInstance().setCrashReportPending(false);
                     }
                  }, new ConfirmDialogHelper.DialogCallback() {
                     @Override
                     public void onConfirm(AlertDialog dlg) {
                        CrashReporter.getInstance().sendCrashReport();
                     }
                  }, new ConfirmDialogHelper.DismissCallback() {
                     @Override
                     public void onDismiss() {
                        MstrStartupActivity.this.startupTask.execute(new Void[0]);
                     }
                  });
               } else {
                  this.startupTask.execute(new Void[0]);
               }
            } else {
               AppLog.errorTagged("MstrStartup", "Rendering NO_GUI without starting main!!!");
            }

            // Logs are flushed on every NO_GUI dispatch, including the branches that finish or log
            // an error.
            LogDispatcher.flush();
            break;
         case GET_OLD:
            // The lockout fragment learns the storage type from its arguments and reports back to
            // onResult.
            if (this.oldStoreFragment == null) {
               this.oldStoreFragment = new LockoutFragment();
               Bundle args = new Bundle();
               args.putSerializable("CurrentStoreType", storeType);
               this.oldStoreFragment.setArguments(args);
               this.oldStoreFragment.setResultListener(this);
            }

            this.showFragment(this.oldStoreFragment);
            break;
         case GET_NEW:
            // The password rules fragment is told the container id it is placed in and reports
            // back to onResult.
            if (this.newStoreFragment == null) {
               this.newStoreFragment = new PasswordRulesFragment();
               Bundle args = new Bundle();
               args.putInt("ParentViewId", R.id.mainFragmentContainer);
               this.newStoreFragment.setArguments(args);
               this.newStoreFragment.setResultListener(this);
            }

            this.showFragment(this.newStoreFragment);
            break;
         // Nothing is done for CONFIRM_NEW; the screen shown for GET_NEW stays as it is.
         case CONFIRM_NEW:
      }

   }

   /**
    * Makes the loading container visible and replaces whatever is in mainFragmentContainer. commit
    * is asynchronous, so the fragment appears on a later frame.
    */
   private void showFragment(Fragment fragment) {
      this.findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
      this.getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentContainer, fragment).commit();
   }

   /**
    * Returns the screen and the fields to the starting NO_GUI state: the shown fragment is
    * removed, both fragment fields are cleared, the loading container is hidden, a URL
    * confirmation is dismissed and launchIntent is cleared.
    */
   private void resetToNoGui() {
      Fragment prev = this.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
      if (prev != null) {
         this.getSupportFragmentManager().beginTransaction().remove(prev).commit();
      }

      this.findViewById(R.id.loadingContainer).setVisibility(View.INVISIBLE);
      this.oldStoreFragment = null;
      this.newStoreFragment = null;
      if (this.urlDialog != null && this.urlDialog.isShowing()) {
         this.urlDialog.dismiss();
      }

      this.state = MstrStartupActivity.StartupState.NO_GUI;
      this.launchIntent = null;
   }

   /**
    * Null or empty messages show nothing, which lets loadMobileConfiguration call it on every
    * outcome. Otherwise the errorFooter text is appended and a dialog is posted to the UI thread;
    * both of its closing paths lead to launchMainActivity(false).
    */
   private void showErrorMessage(String msg) {
      if (!TextUtils.isEmpty(msg)) {
         msg = msg + "\n" + this.getString(R.string.errorFooter);
         final String fullMessage = msg;
         final MstrStartupActivity activity = this;
         this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Builder alert = new Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
               alert.setTitle(R.string.errorTitle).setMessage(fullMessage).setPositiveButton(MstrStartupActivity.this.getString(R.string.okButtonText), new OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                     MstrStartupActivity.this.launchMainActivity(false);
                  }
               });
               alert.setOnCancelListener(new OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     MstrStartupActivity.this.launchMainActivity(false);
                  }
               });
               if (!activity.isFinishing()) {
                  alert.show();
               }

            }
         });
      }
   }

   private void setState(MstrStartupActivity.StartupState newState) {
      this.state = newState;
   }

   /**
    * The reload check comes first: when the stored session policy no longer fits the user
    * settings, the new-config path is taken and restartPending blocks leaving with back. A reset
    * from settings asks for the old password; everything else goes to NO_GUI.
    */
   private void chooseStartState() {
      if (this.needsConfigReload()) {
         this.chooseNewConfigState();
         this.restartPending = true;
      } else if (this.isResettingFromSettings()) {
         this.setState(MstrStartupActivity.StartupState.GET_OLD);
      } else {
         this.setState(MstrStartupActivity.StartupState.NO_GUI);
      }

   }

   /**
    * With data tracking off in the user settings, a new password is requested. Otherwise, when the
    * stored key storage is valid, applyConfigurationId(null) puts back the default database
    * password before NO_GUI.
    */
   private void chooseNewConfigState() {
      if (this.getMstrApp() != null && this.getMstrApp().getUserSettings() != null && !this.getMstrApp().getUserSettings().isDataTracking()) {
         this.setState(MstrStartupActivity.StartupState.GET_NEW);
      } else if (this.keyStore.isStorageValid()) {
         this.applyConfigurationId(null);
         this.setState(MstrStartupActivity.StartupState.NO_GUI);
      } else {
         this.setState(MstrStartupActivity.StartupState.NO_GUI);
      }

   }

   /**
    * Tries to open the storage with a null secret. On failure, when the dpcEnabled resource is
    * true and the database is not live, it wipes the DEFAULT_DPC credentials, the store and the
    * keys, initializes with the default and tries once more. If that retry also fails, no state is
    * chosen here, so the NO_GUI that KeyLoadTask set stays. With any other setup the user is asked
    * for the old password.
    */
   private void ensureKeyStorage() {
      boolean clientKeyVerified = this.loadKeyStorage(null);
      if (clientKeyVerified) {
         this.chooseStartState();
      } else {
         boolean dpcEnabled = this.getResources().getBoolean(R.bool.dpcEnabled);
         if (dpcEnabled && !this.configStore.isLive()) {
            AppLog.errorTagged("RESTORE_DEF_CONFIG", "first key storage loading failed while dpc off, now restore the config.");
            CredentialStore.clearCredentials(this, "DEFAULT_DPC");
            this.keyStore.loadDpcs();
            this.configStore.resetStore();
            this.keyStore.resetStorage();
            this.keyStore.clearStorage("mstrKeys");
            this.keyStore.initialize(null);
            clientKeyVerified = this.loadKeyStorage(null);
            if (clientKeyVerified) {
               this.chooseStartState();
            }
         } else {
            this.setState(MstrStartupActivity.StartupState.GET_OLD);
         }
      }

   }

   /**
    * Shows or hides the loading indicator. A resource id field that is absent at run time raises
    * NoSuchFieldError; it is logged and not rethrown, so startup carries on without the indicator.
    */
   private void setLoadingVisible(boolean visible) {
      try {
         View loadingIndicator = this.findViewById(R.id.loadingIndicator);
         if (loadingIndicator != null) {
            loadingIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
         }
      } catch (NoSuchFieldError e) {
         Log.w("MstrStartup", ThrowableFormatter.format(e));
      }

   }

   /**
    * Sets the fonts, text sizes and spacer sizes of the startup screen; every view is optional.
    * The status bar spacer gets a bottom margin of screen height times bottomMarginRatio, and the
    * bottom spacer a height of screen height times bottomContainerHeightRatio minus the status bar
    * height. Example: 2000 px, ratios 0.05 and 0.3, and a 60 px status bar give a 100 px margin
    * and a 540 px spacer.
    */
   private void applyLayoutSizes() {
      try {
         Resources res = this.getResources();
         int orientation = res.getConfiguration().orientation;
         int textSizeId = orientation == 1 ? R.dimen.titleTextSizePortrait : R.dimen.titleTextSizeLandscape;
         int textSize = res.getDimensionPixelSize(textSizeId);
         AssetManager assets = this.getAssets();
         // The typeface is loaded from the bundled Roboto-Light.ttf asset on every call, so each
         // rebuild of the layout loads it again.
         Typeface typeface = Typeface.createFromAsset(assets, "Roboto-Light.ttf");
         TextView titleView = (TextView)this.findViewById(R.id.titleTextView);
         if (titleView != null) {
            titleView.setTypeface(typeface);
            titleView.setText(DeviceUtils.formatTitle(this.getString(R.string.appTitle)));
            titleView.setTextSize(0, (float)textSize);
         }

         TextView subtitleView = (TextView)this.findViewById(R.id.subtitleTextView);
         if (subtitleView != null) {
            subtitleView.setTypeface(typeface);
            subtitleView.setTextSize(0, (float)textSize);
         }

         TextView footerView = (TextView)this.findViewById(R.id.footerTextView);
         if (footerView != null) {
            footerView.setTypeface(typeface);
         }

         View statusBarSpacerView = this.findViewById(R.id.statusBarSpacerView);
         View bottomSpacerView = this.findViewById(R.id.bottomSpacerView);
         if (bottomSpacerView != null || statusBarSpacerView != null) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            int screenHeightPx = dm.heightPixels;
            TypedValue typedValue = new TypedValue();
            // Both ratios are fractional dimen resources read as floats through a TypedValue that
            // is reused for the second read.
            res.getValue(R.dimen.bottomContainerHeightRatio, typedValue, true);
            float bottomContainerHeightRatio = typedValue.getFloat();
            res.getValue(R.dimen.bottomMarginRatio, typedValue, true);
            float bottomMarginRatio = typedValue.getFloat();
            if (statusBarSpacerView != null) {
               MarginLayoutParams marginParams = (MarginLayoutParams)statusBarSpacerView.getLayoutParams();
               marginParams.bottomMargin = Math.round((float)screenHeightPx * bottomMarginRatio);
            }

            if (bottomSpacerView != null) {
               int statusBarHeight = 0;
               // The platform's status_bar_height dimen is looked up by name; an id of 0 means it
               // does not exist, and the subtraction then uses 0.
               int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
               if (resourceId > 0) {
                  statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
               }

               LayoutParams spacerParams = new LayoutParams(-1, Math.round((float)screenHeightPx * bottomContainerHeightRatio) - statusBarHeight);
               bottomSpacerView.setLayoutParams(spacerParams);
            }
         }
      } catch (NoSuchFieldError e) {
         Log.w("MstrStartup", ThrowableFormatter.format(e));
      }

   }

   /**
    * Shows the URL confirmation on the UI thread when the urlConfirmEnabled resource is true;
    * otherwise the configuration is applied without asking.
    */
   private void runOnUiUrlConfirm(final String url, final Uri startUri) {
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (MstrStartupActivity.this.getResources().getBoolean(R.bool.urlConfirmEnabled)) {
               String message = null;

               try {
                  // The message names only the host of the configuration url. A url that
                  // java.net.URL cannot parse gets the fallback message instead.
                  message = String.format(MstrStartupActivity.this.getString(R.string.urlConfirmMessageFormat), (new URL(url)).getHost());
               } catch (MalformedURLException e) {
                  message = MstrStartupActivity.this.getString(R.string.urlConfirmFallbackMessage);
               }

               MstrStartupActivity.this.urlDialog = (new Builder(MstrStartupActivity.this)).create();
               MstrStartupActivity.this.urlDialog.setMessage(message);
               MstrStartupActivity.this.urlDialog.setCanceledOnTouchOutside(false);
               MstrStartupActivity.this.urlDialog.setButton(-1, MstrStartupActivity.this.getString(R.string.confirmButtonText), new OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     MstrStartupActivity.this.processUrlConfig(url, startUri);
                  }
               });
               MstrStartupActivity.this.urlDialog.setButton(-2, MstrStartupActivity.this.getString(R.string.cancelButtonText), new OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Cancel clears the MSTRURLPreferences file when its AppliedConfigurationURL
                     // equals this intent's data string. The literal default is only the lookup
                     // fallback and means nothing is stored.
                     SharedPreferences prefs = MstrStartupActivity.this.getSharedPreferences("MSTRURLPreferences", 0);
                     String appliedUrl = prefs.getString("AppliedConfigurationURL", "default");
                     String launchIntentUrl = MstrStartupActivity.this.getIntent().getDataString();
                     if (!appliedUrl.equals("default") && launchIntentUrl != null && appliedUrl.equals(launchIntentUrl)) {
                        prefs.edit().clear().commit();
                     }

                     MstrStartupActivity.this.launchMainActivity(false);
                  }
               });
               // Dismissing with the back key also opens main without a configuration.
               MstrStartupActivity.this.urlDialog.setOnCancelListener(new OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     MstrStartupActivity.this.launchMainActivity(false);
                  }
               });
               MstrStartupActivity.this.urlDialog.show();
               // The message view is looked up after show() because the dialog builds its views
               // when it is first shown.
               TextView messageView = (TextView)MstrStartupActivity.this.urlDialog.findViewById(android.R.id.message);
               messageView.setGravity(17);
            } else {
               MstrStartupActivity.this.processUrlConfig(url, startUri);
            }

         }
      });
   }

   /**
    * The builder is prepared on the calling thread and shown on the UI thread. When the activity
    * is already finishing, nothing is shown and onDismiss never runs.
    */
   private void showErrorDialog(String message, DialogInterface.OnDismissListener onDismiss) {
      final Builder builder = new Builder(this);
      String err = this.getString(R.string.okButtonText);
      builder.setPositiveButton(err, null).setTitle(R.string.startupErrorTitle).setMessage(message);
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (!MstrStartupActivity.this.isFinishing()) {
               AlertDialog dialog = builder.show();
               dialog.setCanceledOnTouchOutside(true);
               dialog.setOnDismissListener(onDismiss);
            }

         }
      });
   }

   /**
    * Returns true when it takes over the next step, either by showing the dialog or by a pending
    * permission request, so MobileConfigTask does not launch main itself. Returns false when
    * finishing or destroyed, when there is no config, when the config is not single page, or when
    * Play Services is missing. On API 33 and above, a permission request goes out only while
    * notifications are disabled, and its answer arrives in onRequestPermissionsResult.
    */
   private boolean maybeShowNotificationPrompt() {
      if (!this.isFinishing() && !this.isDestroyed()) {
         ProjectConfig config = this.getMstrApp().getConfigObject();
         if (config == null) {
            return false;
         } else {
            Preferences general = config.getGeneral();
            if (general.isSinglePage() && PlayServicesUtils.isPlayServicesAvailable(this)) {
               if (VERSION.SDK_INT >= 33) {
                  NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
                  if (notificationManager.areNotificationsEnabled()) {
                     this.showPermissionDialog(general);
                  } else {
                     // Request code 104 is the one onRequestPermissionsResult matches to continue
                     // the launch.
                     ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 104);
                  }
               } else {
                  this.showPermissionDialog(general);
               }

               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Custom-view dialog that can't be cancelled, so only its allow and deny buttons close it. The
    * message format receives the quoted app name.
    */
   private void showPermissionDialog(final Preferences general) {
      String message = String.format(this.getString(R.string.permissionMessageFormat), "\"" + this.getString(R.string.permissionAppName) + "\"");
      final AlertDialog alert = (new Builder(this)).create();
      View view = LayoutInflater.from(this).inflate(R.layout.permissionDialog, null);
      TextView messageView = (TextView)view.findViewById(R.id.permissionMessageView);
      messageView.setText(message);
      View.OnClickListener listener = (v) -> {
         this.onPermissionDialogClick(general, alert, v);
      };
      view.findViewById(R.id.permissionDenyButton).setOnClickListener(listener);
      view.findViewById(R.id.permissionAllowButton).setOnClickListener(listener);
      alert.setView(view);
      alert.setCancelable(false);
      alert.requestWindowFeature(1);
      alert.show();
   }

   /**
    * Bundles the link data into a ConfigRequest and runs MobileConfigTask on the shared
    * BackgroundExecutor rather than the default AsyncTask executor.
    */
   private void startMobileConfigTask(String url, URI javaUri, Uri parsedUri, String customSoftwareUrl) {
      ConfigRequest req = new ConfigRequest(this.startIntent, this, url, javaUri, parsedUri, customSoftwareUrl);
      (new MobileConfigTask()).executeOnExecutor(BackgroundExecutor.getExecutor(), new ConfigRequest[]{req});
   }

   /**
    * Always finishes. The main activity is started only if a launch was prepared and no exit was
    * requested; the exit animation resource overrides the transition.
    */
   private void finishWithLaunch() {
      if (!this.exitRequested && this.launchIntent != null) {
         this.startActivity(this.launchIntent);
         this.overridePendingTransition(0, R.anim.exitAnimation);
      }

      this.finish();
   }

   /**
    * May be called from background threads; the view change is posted to the UI thread. A launch
    * from a configuration is marked with fromConfiguration and oldConfig. Any other launch copies
    * the extras and action of startIntent. Nothing happens when the activity is already finishing.
    */
   private void launchMainActivity(boolean fromConfiguration) {
      if (!this.isFinishing()) {
         this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               MstrStartupActivity.this.setLoadingVisible(false);
            }
         });
         this.launchIntent = new Intent(this, NativeMainActivity.class);
         this.launchIntent.addFlags(65536);
         if (fromConfiguration) {
            AppLog.debugTagged("MstrStartup", "Launching main activity after reloading config...");
            this.launchIntent.putExtra("fromConfiguration", Boolean.TRUE);
            this.launchIntent.putExtra("oldConfig", this.oldConfig);
         } else if (this.startIntent != null) {
            this.launchIntent.putExtras(this.startIntent);
            if (this.startIntent.getAction() != null) {
               this.launchIntent.setAction(this.startIntent.getAction());
            }
         }

         // This reads as (fromConfiguration and a reload is still needed) or keys not ready. In
         // either case KeyLoadTask runs again, and the prepared launchIntent is started later by
         // the NO_GUI pass in startupFlowForIntent.
         if (fromConfiguration && this.needsConfigReload() || !this.keyStore.isReady()) {
            (new KeyLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
         } else {
            this.finishWithLaunch();
         }

      }
   }

   /**
    * The key check is skipped only when a URL configuration arrived and the live database has no
    * stored key. dispatchState then runs NO_GUI, which hasUrlConfig allows, so the link is
    * processed before any key exists.
    */
   private void checkKeysAndStart() {
      boolean useDb = this.configStore.isLive();
      this.keysMissing = useDb && !this.keyStore.hasStoredKey("mstrKeys");
      if (!this.hasUrlConfig || !this.keysMissing) {
         (new KeyLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      } else {
         this.dispatchState();
      }

   }

   /**
    * Reinitializes the key store for the given id and sets the database password: the key store's
    * alias hex when an id is given, the default password when it is null.
    */
   private void applyConfigurationId(String configId) {
      this.keyStore.initialize(configId);
      String dbKey = configId != null ? this.keyStore.getDbAliasHex() : DatabaseManager.getDefaultPassword();
      this.configStore.changePassword(dbKey);
   }

   /**
    * Accepts only urls whose taskContentType query value is JSON, ignoring case. The java.net.URI
    * is built only to reject bad syntax, which returns false without a log.
    */
   private boolean isJsonContentType(ConfigRequest req) {
      boolean isJson = false;

      try {
         URI uri = new URI(req.url);
         Uri parsedUri = Uri.parse(req.url);
         isJson = "JSON".equalsIgnoreCase(UriHelper.getQueryParamIgnoreCase(parsedUri, "taskContentType"));
         if (!isJson) {
            Log.e("MstrStartup", "Attempted to load illegal configuration");
         }
      } catch (URISyntaxException e) {
      }

      return isJson;
   }

   /**
    * Runs on MobileConfigTask's thread and downloads the configuration JSON with a synchronous
    * request. A config whose device type differs from this device is rejected. Otherwise the JSON
    * is merged into the current config, installed, stamped with its url and the current time, and
    * the settings are saved. Returns true only for an applied config; error text goes to
    * showErrorMessage.
    */
   @MSTRLogInclude(
           tag = MSTRLogFeature.MobileConfiguration
   )
   private boolean loadMobileConfiguration(ConfigRequest req) throws Throwable {
      // The request URL may carry the user's password, so it is masked before logging.
      AppLog.debugTagged("MstrStartup", "Found request to load mobile configuration. URL=" + req.url.replaceAll("wspwd=[^&]*", "wspwd=***"));
      boolean success = false;
      String errorMessage = "";
      boolean checkProtocol = this.isJsonContentType(req);
      if (checkProtocol) {
         // The secure client is set up with the link's csUrl before the request, which may be null
         // when the link had none.
         SecureClientHelper.getInstance().initializeWithUrl(this.getMstrApp(), req.csUrl);
         ServerRequest serverRequest = new ServerRequest("", req.url, "", "", "");
         serverRequest.synchronous = true;
         SynchronousHttpRequest syncRequest = new SynchronousHttpRequest(serverRequest, this);
         String resp = syncRequest.executeForString();
         // Success needs both a successful HTTP result and a body that parses as JSON; otherwise
         // the body is read as a server error message.
         success = syncRequest.isSuccess() && JsonUtils.isValidJson(resp);
         if (success) {
            AppLog.info("Call to retrieve mobile configuration SUCCEEDED.");
            ProjectConfig downloadedConfig = new ProjectConfig(resp);
            // isLargeScreen and isTypeFour must agree, and XOR is true exactly when one is set
            // without the other. Example: a large screen with a config that isn't type four is
            // rejected.
            if (this.getMstrApp().isLargeScreen() ^ downloadedConfig.isTypeFour()) {
               AppLog.debugTagged("MstrStartup", "Config device type does not match device: cfg.istab=" + downloadedConfig.isTypeFour() + ", device=" + (this.getMstrApp().isLargeScreen() ? "tablet" : "phone"));
               errorMessage = this.getString(R.string.mobileConfigErrorMessage);
               success = false;
            } else {
               // A changed configuration id resets the store first. When keys were missing, the
               // store is kept only while the default config URL still equals the current config
               // URL.
               if (this.hasUrlConfig && (!this.keysMissing || !this.getMstrApp().getProjectManager().loadDefaultConfigUrl().equals(this.getMstrApp().getProjectContext().getConfigUrl()))) {
                  this.configStore.resetStore();
               }

               ProjectConfig cfg = this.getMstrApp().getConfigObject();
               // updateFrom applies the downloaded JSON to the existing config object, whose JSON
               // is then what gets installed.
               cfg.updateFrom(resp);
               String wsAuthParam = UriHelper.getQueryParamIgnoreCase(req.parsedUri, "wsam");
               // Credentials from the URI are applied to the config only when a wsam value other
               // than 1 is present.
               if (wsAuthParam != null && !"1".equals(wsAuthParam)) {
                  cfg.applyUriCredentials(req.javaUri, req.parsedUri);
               }

               ConfigAdapter projectConfig = this.getMstrApp().getProjectContext();
               projectConfig.resetCache();
               projectConfig.installConfig(cfg.getJson().toString(), null);
               // Marks the activity intent with savedConfig once the new configuration is
               // installed.
               this.getIntent().putExtra("savedConfig", true);
               projectConfig.setConfigUrl(req.url);
               // The config version is the current time in milliseconds, so a later load always
               // has a higher version.
               projectConfig.setConfigVersion(System.currentTimeMillis());
               this.configStore.saveDpcSettings();
               success = true;
            }
         } else {
            success = false;
            errorMessage = this.parseErrorMessage(resp);
         }
      } else {
         errorMessage = this.getString(R.string.mobileConfigErrorMessage);
      }

      if (!success && !TextUtils.isEmpty(errorMessage)) {
         AppLog.error("Call to retrieve mobile configuration FAILED! Returned: " + errorMessage);
      }

      // Also called on success, where errorMessage is still empty and nothing is shown.
      this.showErrorMessage(errorMessage);
      return success;
   }

   /**
    * When migration is enabled, compares the stored versionCode with the installed one. With none
    * stored, an install updated after its first install counts as an upgrade; otherwise a stored
    * 41 against an installed 42 does. An upgrade with the dpcEnabled resource set is reported to
    * AppUpgradeReceiver. The code is stored when it was missing or older, and any failure is
    * ignored.
    */
   private void migrateAppVersion() {
      if (DeviceUtils.isMigrationEnabled()) {
         Context appContext = MstrApplication.getInstance();

         try {
            int sharedPreferencesVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("versionCode", -1);
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            boolean fresh = sharedPreferencesVersion == -1 ? packageInfo.firstInstallTime < packageInfo.lastUpdateTime : sharedPreferencesVersion < packageInfo.versionCode;
            if (fresh && this.getResources().getBoolean(R.bool.dpcEnabled)) {
               AppUpgradeReceiver.setAppUpgraded(appContext, true);
            }

            if (fresh || sharedPreferencesVersion == -1) {
               PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("versionCode", packageInfo.versionCode).apply();
            }
         } catch (Exception e) {
            AppLog.ignore(e);
         }

      }
   }

   /**
    * Shows the loading indicator, then either asks for credentials when authMode is present and
    * not 1, or starts MobileConfigTask at once with no java URI.
    */
   private void processUrlConfig(String url, Uri startUri) {
      this.setLoadingVisible(true);
      String wsAuthParam = UriHelper.getQueryParamIgnoreCase(startUri, "authMode");
      String customSoftwareUrl = UriHelper.getQueryParamIgnoreCase(startUri, "csUrl");
      // A url that java.net.URI cannot parse stops here after a warning.
      if (wsAuthParam != null && !"1".equals(wsAuthParam)) {
         String host;
         try {
            URI uri = new URI(url);
            host = uri.getHost();
         } catch (URISyntaxException e) {
            AppLog.warnTagged("MstrStartup", "URISyntaxException: " + e.toString());
            return;
         }

         UriHelper.removeValues(host);
         this.showCredentialsDialog(url, wsAuthParam, customSoftwareUrl);
      } else {
         this.startMobileConfigTask(url, null, startUri, customSoftwareUrl);
      }

   }

   /**
    * True when no session policy is stored, or when data tracking differs between session and
    * settings. With tracking off in both, it is also true when the settings are stricter: a higher
    * maxConnections, or a reload flag set in the settings but not in the session. Example: session
    * maxConnections 2 against settings 3 gives true.
    */
   private boolean needsConfigReload() {
      DataPolicy sessions = this.keyStore.getSession();
      DataPolicy config = this.getMstrApp().getUserSettings();
      return sessions == null || sessions.isDataTracking() ^ config.isDataTracking() || !config.isDataTracking() && (sessions.getMaxConnections() < config.getMaxConnections() || !sessions.isReloadNotify() & config.isReloadNotify() || !sessions.isReloadScreenCapture() & config.isReloadScreenCapture() || !sessions.isReloadOnClose() & config.isReloadOnClose());
   }

   /**
    * Prefers the server's message field, then its status code, and otherwise reports Unknown
    * error. Example: {"status":404} gives 404 error., and a body that isn't JSON keeps Unknown
    * error.
    */
   private String parseErrorMessage(String msg) {
      String errorMessage = "Unknown error.";
      if (!TextUtils.isEmpty(msg)) {
         try {
            JSONObject json = JsonUtils.parseJsonObject(msg);
            String jsonMessage = json.optString("message");
            int status = json.optInt("status", 0);
            if (TextUtils.isEmpty(jsonMessage) && status == 0) {
               errorMessage = "Unknown error.";
            } else {
               errorMessage = !TextUtils.isEmpty(jsonMessage) ? jsonMessage : "" + status + " error.";
            }
         } catch (JSONException e) {
         }
      }

      return errorMessage;
   }

   /**
    * Closing the dialog ends every activity of this task, not just this one.
    */
   private OnDismissListener createFinishOnDismissListener() {
      return new OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            MstrStartupActivity.this.finishAffinity();
         }
      };
   }

   private MstrApplication getMstrApp() {
      return (MstrApplication)this.getApplication();
   }

   /**
    * Returns true when it takes over. A non-zero numeric evt starts NativeMainActivity with this
    * intent's extras and the link as the ExternalUrl extra, then finishes. A zero or non-numeric
    * evt returns false so the normal launch goes on.
    */
   private boolean handleEventUrl(Uri startUri) {
      try {
         int evtId = Integer.valueOf(UriHelper.getQueryParamIgnoreCase(startUri, "evt"));
         if (evtId == 0) {
            return false;
         }
      } catch (NumberFormatException e) {
         AppLog.ignore(e);
         return false;
      }

      // With an exit requested, this activity still finishes but starts nothing.
      if (!this.exitRequested) {
         Intent startIntent = new Intent(this, NativeMainActivity.class);
         startIntent.putExtras(this.getIntent());
         startIntent.putExtra("com.ralrerix.android.webapp.ExternalUrl", this.getIntent().getDataString());
         this.startActivity(startIntent);
         this.overridePendingTransition(0, R.anim.exitAnimation);
      }

      this.finish();
      return true;
   }

   /**
    * An intent carrying the login scheme is forwarded to LoginActivity with the same data and
    * extras; the caller finishes this activity when this returns true.
    */
   private boolean redirectToLogin() {
      boolean isLoginIntent = this.hasScheme(this.getIntent(), this.getString(R.string.loginScheme));
      if (isLoginIntent) {
         Intent loginIntent = new Intent(this, LoginActivity.class);
         loginIntent.setData(this.getIntent().getData());
         loginIntent.putExtras(this.getIntent());
         loginIntent.setFlags(603979776);
         this.startActivity(loginIntent);
      }

      return isLoginIntent;
   }

   private void prepareDatabase() {
      this.unlockDatabase();
   }

   /**
    * While configStore reports a pending commit, nothing else runs here. Otherwise the store must
    * be accessible or a SQLiteException is thrown. Version migration then runs before the
    * default-config check, the install of a new config, trimming old entries and saving settings.
    */
   private void unlockDatabase() {
      ConfigAdapter cm = this.configStore.getStore();
      boolean dbMigratePending = this.configStore.commitPending();
      if (!dbMigratePending) {
         boolean dbReady = cm.isAccessible();
         if (!dbReady) {
            throw new SQLiteException("Password not valid");
         } else {
            this.migrateAppVersion();
            cm.checkDefaultConfigUpdate();
            cm.installNewConfig();
            cm.trimPreviousDpcs();
            this.configStore.saveDpcSettings();
         }
      }
   }

   private boolean hasDpcNonReuseExtra() {
      return this.getIntent().hasExtra("dpcNonReuseNotSatisfied");
   }

   /**
    * Called by both password fragments. In GET_OLD, success moves on to GET_NEW during a reset,
    * otherwise the start state is chosen again, and failure closes the task. GET_NEW moves on to
    * CONFIRM_NEW. In CONFIRM_NEW, a dpcNonReuseNotSatisfied extra goes back to GET_NEW with a
    * fresh fragment; otherwise the reset extra is dropped and the start state chosen again. Every
    * result dispatches again on the UI thread.
    */
   @Override
   public void onResult(JSONObject result) {
      switch (this.state) {
         case NO_GUI:
            AppLog.errorTagged("MstrStartup", "Incorrect state: MstrStartupActvity.onDPCStateComplete");
         default:
            break;
         case GET_OLD:
            boolean success = result.optBoolean("success", false);
            if (success) {
               if (this.isResettingFromSettings() || this.isResettingAfterExpiry()) {
                  this.state = MstrStartupActivity.StartupState.GET_NEW;
                  break;
               }

               this.chooseStartState();
            } else {
               // A failed old-password entry closes the entire task, so there is no way past the
               // lockout.
               this.finishAffinity();
            }
            break;
         case GET_NEW:
            this.state = MstrStartupActivity.StartupState.CONFIRM_NEW;
            break;
         case CONFIRM_NEW:
            boolean optedOut = this.hasDpcNonReuseExtra();
            if (optedOut) {
               this.getIntent().removeExtra("dpcNonReuseNotSatisfied");
               this.state = MstrStartupActivity.StartupState.GET_NEW;
               this.newStoreFragment = null;
            } else {
               // The reset extra has to be removed before chooseStartState, because
               // isResettingFromSettings would otherwise send the flow straight back to GET_OLD.
               if (this.isResettingFromSettings()) {
                  this.getIntent().removeExtra("resettingFromSettings");
               } else if (this.isResettingAfterExpiry()) {
                  this.getIntent().removeExtra("resettingAfterExpiry");
               }

               this.chooseStartState();
            }
      }

      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            MstrStartupActivity.this.dispatchState();
         }
      });
   }

   /**
    * Every resource lookup of this activity, including those in the startup flow, goes through
    * ResourcesWrapper.
    */
   @Override
   public Resources getResources() {
      Resources res = super.getResources();
      res = ResourcesWrapper.wrap(res);
      return res;
   }

   /**
    * From CONFIRM_NEW, back returns to GET_NEW. During a reset from settings, back behaves
    * normally. With no restart pending and no reset after expiry, it cancels the startup task and
    * closes the whole task. Otherwise the user can't leave and only sees a toast.
    */
   @Override
   public void onBackPressed() {
      LifecycleLogger.logLifecycle("onBackPressed", this);
      if (this.state == MstrStartupActivity.StartupState.CONFIRM_NEW) {
         this.setState(MstrStartupActivity.StartupState.GET_NEW);
         super.onBackPressed();
      } else if (this.isResettingFromSettings()) {
         super.onBackPressed();
      } else if (!this.restartPending && !this.isResettingAfterExpiry()) {
         this.exitRequested = true;
         if (this.startupTask != null) {
            this.startupTask.cancel(true);
         }

         this.finishAffinity();
      } else {
         ToastMaker.makeText(this.getApplicationContext(), R.string.backPressedMessage, 1).show();
      }

   }

   /**
    * Acts only on a real orientation change while the fragment container is hidden. It waits for
    * the next layout pass, then re-inflates the startup layout, re-applies sizes and shows the
    * loading indicator again if it was visible.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (this.orientation != newConfig.orientation) {
         this.orientation = newConfig.orientation;
         View loadingContainer = this.findViewById(R.id.loadingContainer);
         if (loadingContainer != null && loadingContainer.getVisibility() != View.VISIBLE) {
            boolean showLoading = false;

            try {
               View loadingIndicator = this.findViewById(R.id.loadingIndicator);
               if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                  showLoading = true;
               }
            } catch (NoSuchFieldError e) {
               Log.w("MstrStartup", ThrowableFormatter.format(e));
            }

            final boolean wasLoadingVisible = showLoading;
            View content = this.findViewById(android.R.id.content);
            content.addOnLayoutChangeListener(new DeviceUtils.LayoutChangeListener(content, new DeviceUtils.LayoutChangeListener.LayoutCallback() {
               @Override
               public void onLayoutReady() {
                  MstrStartupActivity.this.setContentView(R.layout.startupLayout);
                  MstrStartupActivity.this.applyLayoutSizes();
                  if (wasLoadingVisible) {
                     MstrStartupActivity.this.setLoadingVisible(true);
                  }

               }
            }));
         }

      }
   }

   /**
    * Loads restrictions and registers this instance as the startup activity first, so that
    * startupFlowForIntent in an older instance finishes that instance.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      LifecycleLogger.logLifecycle("onCreate", this);
      super.onCreate(savedInstanceState);
      MstrApplication.getInstance().getRestrictions().loadRestrictions(this);
      MstrApplication.getInstance().getRestrictions().registerRestrictionsReceiver(this);
      this.getMstrApp().setStartupActivityRef(new WeakReference<>(this));
      // A launcher MAIN intent that lands on an instance which is not the task root finishes at
      // once.
      if (!this.isTaskRoot() && this.getIntent().hasCategory("android.intent.category.LAUNCHER") && this.getIntent().getAction() != null && this.getIntent().getAction().equals("android.intent.action.MAIN")) {
         this.finish();
      } else if (this.redirectToLogin()) {
         this.finish();
      } else {
         this.scheme = this.getString(R.string.urlScheme);
         this.orientation = this.getResources().getConfiguration().orientation;
         JsonModel.applyTheme(this);
         this.setContentView(R.layout.startupLayout);
         this.applyLayoutSizes();
         StartupOverlayView startupTransparentOverlay = new StartupOverlayView(this, null);
         startupTransparentOverlay.application = this.getMstrApp();
         // The overlay is added at 1 by 1 pixel with a reference to the application.
         this.addContentView(startupTransparentOverlay, new ViewGroup.LayoutParams(1, 1));
         // When disk objects are not ready, initStores waits for the mstrDiskObjectsReady local
         // broadcast.
         if (this.getMstrApp().isDiskObjectsReady()) {
            this.initStores();
         } else {
            this.diskReadyReceiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                  MstrStartupActivity.this.initStores();
               }
            };
            IntentFilter loadFilter = new IntentFilter("mstrDiskObjectsReady");
            LocalBroadcaster.getInstance(this).register(this.diskReadyReceiver, loadFilter);
         }

         // Alert events are forwarded and the connectivity receiver registered whether or not disk
         // objects are ready yet.
         this.forwardAlertEvents();
         this.getMstrApp().registerConnectivityReceiver();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Both local receivers are unregistered whether or not they were ever created.
      LocalBroadcaster.getInstance(this).unregister(this.diskReadyReceiver);
      LocalBroadcaster.getInstance(this).unregister(this.intentReceiver);
   }

   @Override
   protected void onNewIntent(final Intent intent) {
      LifecycleLogger.logLifecycle("onNewIntent", this);
      super.onNewIntent(intent);
      // Only the newest intent is kept while waiting for disk objects, because the earlier pending
      // receiver is unregistered first.
      if (!this.getMstrApp().isDiskObjectsReady()) {
         if (this.intentReceiver != null) {
            LocalBroadcaster.getInstance(this).unregister(this.intentReceiver);
         }

         this.intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcastIntent) {
               MstrStartupActivity.this.handleNewIntent(intent);
            }
         };
         IntentFilter loadFilter = new IntentFilter("mstrDiskObjectsReady");
         LocalBroadcaster.getInstance(this).register(this.intentReceiver, loadFilter);
      } else {
         this.handleNewIntent(intent);
      }

   }

   @Override
   protected void onPause() {
      LifecycleLogger.logLifecycle("onPause", this);
      super.onPause();
   }

   /**
    * Request code 104 matches the notification permission request. The launch continues as coming
    * from a configuration whether or not permission was given; a first result of 0 with
    * enableDualPane set also persists the current config.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == 104) {
         ProjectConfig config = this.getMstrApp().getConfigObject();
         Preferences general = config != null ? config.getGeneral() : null;
         if (general != null && grantResults.length > 0 && grantResults[0] == 0 && general.enableDualPane()) {
            this.getMstrApp().getProjectContext().persistCurrentConfig();
         }

         this.launchMainActivity(true);
      }

   }

   @Override
   protected void onRestart() {
      LifecycleLogger.logLifecycle("onRestart", this);
      super.onRestart();
   }

   @Override
   protected void onResume() {
      LifecycleLogger.logLifecycle("onResume", this);
      // Turns off keep-alive on the application each time this screen resumes.
      super.onResume();
      MstrApplication.getInstance().setKeepAlive(false);
   }

   @Override
   protected void onStop() {
      LifecycleLogger.logLifecycle("onStop", this);
      super.onStop();
   }

   /**
    * Requires a VIEW action, non-null data and the app's URL scheme.
    */
   public boolean isViewIntent() {
      Intent intent = this.getIntent();
      if (intent == null) {
         return false;
      } else {
         // Intents relaunched from the recents list are not treated as new view requests.
         int internal = intent.getFlags() & 1048576;
         boolean isInternal = internal != 0;
         return "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null && this.isSchemeIntent(intent) && !isInternal;
      }
   }

   static {
      storeType = KeyManager.StorageType.SQLCIPHER;
   }

   /**
    * Runs on the thread pool. It resets the state to NO_GUI and selects the mstrKeys storage. With
    * no stored key it takes the new-config path; a loaded storage goes straight to the start
    * state; otherwise the storage is opened first. onPostExecute then dispatches the chosen state
    * on the UI thread.
    */
   private class KeyLoadTask extends AsyncTask<Void, Void, Void> {
      private KeyLoadTask() {
      }

      @Override
      protected Void doInBackground(Void... params) {
         MstrStartupActivity.this.setState(MstrStartupActivity.StartupState.NO_GUI);
         MstrStartupActivity.this.keyStore.selectStorage(MstrStartupActivity.storeType, "mstrKeys");
         if (!MstrStartupActivity.this.keyStore.hasStoredKey("mstrKeys")) {
            MstrStartupActivity.this.chooseNewConfigState();
         } else if (MstrStartupActivity.this.keyStore.isStorageLoaded()) {
            MstrStartupActivity.this.chooseStartState();
         } else {
            MstrStartupActivity.this.ensureKeyStorage();
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
         MstrStartupActivity.this.dispatchState();
      }
   }

   /**
    * Clears the device certificate before each load. Any Throwable becomes a generic configuration
    * error dialog and a false result. After a success, main starts here only when no notification
    * prompt took over; after a failure the error dialog's buttons lead on to main.
    */
   private class MobileConfigTask extends AsyncTask<ConfigRequest, Void, Boolean> {
      private MobileConfigTask() {
      }

      @Override
      protected Boolean doInBackground(ConfigRequest... params) {
         ConfigRequest req = params[0];
         Boolean loaded = false;

         try {
            SecureClientHelper.getInstance().clearDeviceCertificate();
            boolean result = MstrStartupActivity.this.loadMobileConfiguration(req);
            loaded = result;
         } catch (Throwable e) {
            AppLog.error("Call to retrieve mobile configuration FAILED! " + e);
            MstrStartupActivity.this.showErrorMessage(MstrStartupActivity.this.getString(R.string.mobileConfigErrorMessage));
         }

         return loaded;
      }

      @Override
      protected void onPostExecute(Boolean loaded) {
         if (loaded && !MstrStartupActivity.this.maybeShowNotificationPrompt()) {
            MstrStartupActivity.this.launchMainActivity(true);
         }

      }
   }

   /**
    * Carries one configuration request from startMobileConfigTask into MobileConfigTask. javaUri
    * is null when the link needed no credentials and set when they came from the credentials
    * dialog.
    */
   private class ConfigRequest {
      public Intent intent;
      public MstrStartupActivity activity;
      public String url;
      public String csUrl;
      public URI javaUri;
      public Uri parsedUri;

      ConfigRequest(Intent intent, MstrStartupActivity activity, String url, URI javaUri, Uri parsedUri, String customSoftwareUrl) {
         this.intent = intent;
         this.activity = activity;
         this.url = url;
         this.javaUri = javaUri;
         this.parsedUri = parsedUri;
         this.csUrl = customSoftwareUrl;
      }
   }

   /**
    * NO_GUI shows no input and runs the background flow; GET_OLD asks for the existing password,
    * GET_NEW for a new one, and CONFIRM_NEW waits for the next result of the new-password
    * fragment.
    */
   private static enum StartupState {
      NO_GUI,
      GET_OLD,
      GET_NEW,
      CONFIRM_NEW;

      private StartupState() {
      }
   }
}
