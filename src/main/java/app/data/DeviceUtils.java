/*
 * Reads managed-app restrictions from the RestrictionsManager and answers whether a
 * RestrictedAction may be performed. loadRestrictions must run first. It fills appRestrictions and
 * manifestRestrictions, creates the receiver that refreshes both on a restrictions-changed
 * broadcast, and applies a configured URL to the activity's intent. registerRestrictionsReceiver
 * and unregisterRestrictionsReceiver only attach or detach that receiver, and do nothing while it
 * is still null. Lookups read the application bundle when it has entries and fall back to manifest
 * entries only when it is null or empty. The static helpers go through the DeviceUtils held by
 * MstrApplication.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;

import java.util.List;
import java.util.Set;

public class DeviceUtils {
    public Bundle appRestrictions = null;
    public boolean restricted = false;
    public boolean active = false;
    public boolean useTabletConfig = false;
    RestrictionsManager restrictionsManager = null;
    List<RestrictionEntry> manifestRestrictions = null;
    private IntentFilter restrictionsFilter = null;
    private BroadcastReceiver restrictionsReceiver = null;

    /**
     * The source is chosen first, and a key missing from that source gives false without trying
     * the other. For example, a non-empty bundle without DisablePrint gives false even if a
     * manifest entry for DisablePrint is selected.
     */
    private boolean getBooleanRestriction(String key) {
        if (hasApplicationRestrictions()) {
            if (this.appRestrictions.containsKey(key)) {
                return this.appRestrictions.getBoolean(key);
            }
            return false;
        } else if (hasManifestRestrictions()) {
            for (RestrictionEntry entry : this.manifestRestrictions) {
                if (entry.getKey().equals(key)) {
                    return entry.getSelectedState();
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Uses the same source choice as getBooleanRestriction. A missing key or no restrictions at
     * all gives null.
     */
    private String getStringRestriction(String key) {
        if (hasApplicationRestrictions()) {
            if (this.appRestrictions.containsKey(key)) {
                return this.appRestrictions.getString(key);
            }
            return null;
        } else if (hasManifestRestrictions()) {
            for (RestrictionEntry entry : this.manifestRestrictions) {
                if (entry.getKey().equals(key)) {
                    return entry.getSelectedString();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Delegates to the application's shared instance, so its answer reflects that instance's last
     * loaded restrictions.
     */
    public static boolean isAllowedByPolicy(RestrictedAction action) {
        return MstrApplication.getInstance().getRestrictions().isAllowed(action);
    }

    /**
     * Every action falls to the default case, so this step in isAllowed returns false for every
     * action.
     */
    private boolean isExempt(RestrictedAction action) {
        switch (action) {
            default:
                return false;
        }
    }

    /**
     * When any restrictions are present, these five actions pass isAllowed before data loss
     * prevention is consulted.
     */
    private boolean isAlwaysAllowed(RestrictedAction action) {
        switch (action) {
            case CertificateServer:
            case Annotation:
            case HttpFileStream:
            case UsherAuthentication:
            case Collaboration:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDataLossPreventionEnabled() {
        return MstrApplication.getInstance().getRestrictions().getBooleanRestriction("EnableDataLossPrevention");
    }

    public static boolean isAppStoreDisabled() {
        return MstrApplication.getInstance().getRestrictions().getBooleanRestriction("DisableAppStore");
    }

    /**
     * Builds a single space-separated key=value line for the bundle and logs the manifest list's
     * own string form.
     */
    private void logRestrictions() {
        if (this.appRestrictions != null) {
            String output = "";
            Set<String> keys = this.appRestrictions.keySet();
            for (String key : keys) {
                output = output + key + "=" + this.appRestrictions.get(key) + " ";
            }
            Log.d("applicationRestrictions", output);
        }
        if (this.manifestRestrictions != null) {
            Log.d("manifestRestrictions", this.manifestRestrictions.toString());
        }
    }

    private boolean hasApplicationRestrictions() {
        return this.appRestrictions != null && !this.appRestrictions.isEmpty();
    }

    /**
     * True only when the application bundle is null or empty and the manifest list has at least
     * one entry. The two sources are therefore never both in use.
     */
    private boolean hasManifestRestrictions() {
        return (hasApplicationRestrictions() || this.manifestRestrictions == null || this.manifestRestrictions.isEmpty()) ? false : true;
    }

    /**
     * Every instance reports Default.
     */
    public PolicyType getPolicyType() {
        return PolicyType.Default;
    }

    /**
     * Large screens read the ConfigurationURLT key and others read ConfigurationURLP.
     */
    public void applyConfigurationUrl(Activity activity) {
        String configUrl;
        if (this.useTabletConfig) {
            configUrl = getStringRestriction("ConfigurationURLT");
        } else {
            configUrl = getStringRestriction("ConfigurationURLP");
        }
        if (configUrl != null && !configUrl.isEmpty()) {
            SharedPreferences prefs = activity.getSharedPreferences("MSTRURLPreferences", 0);
            // The fallback "default" means the first non-empty URL, unless it is literally
            // "default", counts as new.
            String appliedConfigurationURL = prefs.getString("AppliedConfigurationURL", "default");
            // Only a URL different from the last applied one rewrites the intent, so reloading
            // with the same restriction leaves the intent alone.
            if (!appliedConfigurationURL.equals(configUrl)) {
                activity.getIntent().setData(Uri.parse(configUrl));
                activity.getIntent().putExtra("ConfigurationURLFromRestrictions", true);
                activity.getIntent().setAction("android.intent.action.VIEW");
                Log.i("ConfigurationURL", configUrl);
                // Saves the URL with commit, so it is already stored when this method returns.
                prefs.edit().putString("AppliedConfigurationURL", configUrl).commit();
            }
        }
    }

    /**
     * The restrictions service must be available; the three calls below use the manager without a
     * null check.
     */
    public void loadRestrictions(final Activity activity) {
        this.restrictionsManager = (RestrictionsManager) activity.getSystemService("restrictions");
        this.appRestrictions = this.restrictionsManager.getApplicationRestrictions();
        this.manifestRestrictions = this.restrictionsManager.getManifestRestrictions(activity.getPackageName());
        this.useTabletConfig = MstrApplication.getInstance().isLargeScreen();
        logRestrictions();
        // The filter and receiver are built only once, so repeated loads reuse the same objects
        // and later registration calls refer to a single receiver.
        if (this.restrictionsFilter == null) {
            this.restrictionsFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
        }
        if (this.restrictionsReceiver == null) {
            this.restrictionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On a change both sources are reread, but the configuration URL is not
                    // reapplied until the next loadRestrictions.
                    DeviceUtils.this.appRestrictions = DeviceUtils.this.restrictionsManager.getApplicationRestrictions();
                    DeviceUtils.this.manifestRestrictions = DeviceUtils.this.restrictionsManager.getManifestRestrictions(context.getPackageName());
                    if (DeviceUtils.this.appRestrictions != null) {
                        Log.i("applicationRestrictions", "Restrictions Changed.");
                        DeviceUtils.this.logRestrictions();
                    }
                }
            };
        }
        applyConfigurationUrl(activity);
    }

    public boolean isAllowed(RestrictedAction action) {
        // When neither source has restrictions, every action is allowed.
        if (!hasApplicationRestrictions() && !hasManifestRestrictions()) {
            return true;
        }
        if (isAlwaysAllowed(action)) {
            return true;
        }
        if (isExempt(action)) {
            return false;
        }
        // Unless EnableDataLossPrevention is true, all remaining actions are allowed. The
        // per-action keys below matter only when it is on.
        boolean hasDlp = getBooleanRestriction("EnableDataLossPrevention");
        if (!hasDlp) {
            return true;
        }
        // Example with EnableDataLossPrevention=true and DisablePrint=false: Print returns true,
        // while ScreenShot returns false.
        switch (action) {
            case CopyPaste:
                return !getBooleanRestriction("DisableCopyPaste");
            case OpenIn:
                return !getBooleanRestriction("DisableOpenIn");
            case SaveToPhotos:
                return !getBooleanRestriction("DisableSaveToPhotos");
            case Email:
                return !getBooleanRestriction("DisableEmail");
            case Print:
                return !getBooleanRestriction("DisablePrint");
            // These actions have no key of their own. Since hasDlp is true at this point, they
            // return false.
            case DisablePreventDataLeakage:
            case ScreenShot:
            case SendFile:
            case ApplyUrl:
            case ExternalUrl:
            case LinkDrill:
            case DeepLink:
                return !hasDlp;
            case CameraAccess:
                return !getBooleanRestriction("DisableCameraAccess");
            case LocationServices:
                return !getBooleanRestriction("DisableLocationServices");
            // Any action not listed above is denied while data loss prevention is on.
            default:
                return false;
        }
    }

    /**
     * This hook and the other onActivity hooks have empty bodies, so calling them has no effect.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void registerRestrictionsReceiver(Activity activity) {
        if (activity != null && this.restrictionsReceiver != null && this.restrictionsFilter != null) {
            try {
                // Flag 2 is ContextCompat's RECEIVER_EXPORTED. Any exception from registering is
                // passed to AppLog.ignore rather than thrown.
                ContextCompat.registerReceiver(activity, this.restrictionsReceiver, this.restrictionsFilter, 2);
            } catch (Exception e) {
                AppLog.ignore(e);
            }
        }
    }

    public void unregisterRestrictionsReceiver(Activity activity) {
        if (activity != null && this.restrictionsReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // That is caught here, so a repeated call does no harm.
                activity.unregisterReceiver(this.restrictionsReceiver);
            } catch (Exception e) {
                AppLog.ignore(e);
            }
        }
    }

    public void onActivityDestroy(Activity activity) {
    }
}
