/*
 * Shows a location icon that, when toggled, finds the device position and turns it into a short
 * address for registered callbacks. A search picks a provider: the Play services fused client, or
 * the platform LocationManager as the fallback. It sends the last known fix at MEDIUM priority and
 * a live fix at HIGH through updateLocation, which gets an address from an in-memory cache or from
 * a background reverse-geocoding task. Results come back through deliverAddress on the UI thread,
 * where a HIGH result ends the search and sets the found or not-found icon. The static lock guards
 * the search state (locating flag, counters, priorities), and a Handler drives a two-minute
 * timeout and a provider restart; release undoes what initView and a search set up.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import app.data.GeoPoint;
import app.data.IntentUtils;
import app.data.JsonUtils;
import app.data.LocationCallbacks;
import app.data.PermissionHelper;
import app.data.PlayServicesUtils;
import app.data.RestrictedAction;
import app.data.StyleUtils;
import dialog.ConfirmDialogHelper;
import app.logging.AppLog;
import com.ralrerix.android.R;
import toast.ToastMaker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network listener so that losing connectivity can abort a search that must return
 * an address; the icon state, the provider choice and the address results all meet in this one
 * view.
 */
@MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
public class SimpleGeoView extends RelativeLayout implements LocationCallbacks.LocationUpdateListener {

    /**
     * Static, so one monitor is shared by every SimpleGeoView instance. It guards locating, the
     * two counters, the current priorities and the address update in deliverAddress. Methods that
     * hold it call others that take it again (stopLocating from toggleLocating, startLocating's
     * caller restartLocating), which works because Java monitors are reentrant.
     */
    private static final Object lock = new Object();
    /**
     * Posted to iconView by setIconState; it reads iconState when it runs, so several quick state
     * changes collapse into one redraw of the latest state.
     */
    private Runnable updateIconRunnable;
    /**
     * Last state requested through setIconState; the drawable on screen lags behind it until
     * updateIconRunnable runs on the UI thread.
     */
    private GeoIcon iconState = GeoIcon.GEO_ICON_DEFAULT;
    private View iconView;
    private View shadowView;

    /**
     * The map holding all the address searching AsyncTasks with their associated
     * LocationPriority. If there is already a task with same LocationPriority running,
     * it will be cancelled before a new one starts.
     */
    private Map<LocationPriority, AddressLookupTask> lookupTasks = new HashMap<>();
    /**
     * Both dialogs are built lazily on first use and kept, so repeated prompts reuse one dialog
     * and the isShowing checks stop it being shown twice.
     */
    private AlertDialog locationDialog;
    private AlertDialog wifiDialog;
    /**
     * Runs on the looper of the thread that built the view. Message 1 is the give-up timeout and
     * message 2 restarts the search on the LocationManager provider; both are queued in
     * startUpdateLocation and removed in stopLocating and release.
     */
    private Handler handler;
    /**
     * Built by getJumpAnimation on first use and reused across searches.
     */
    private AnimatorSet jumpAnimation;

    /**
     * Priority of the fix held in currentCoordinates. stopLocating does not reset it, so apart
     * from the first fix of a running search, a new fix must beat it strictly (see
     * updateLocation).
     */
    private LocationPriority currentLocationPriority = LocationPriority.LOCATION_PRIORITY_MIN;
    /**
     * Priority of currentAddress. deliverAddress compares against it with >=, so a result of equal
     * priority replaces the stored address; like the location priority it survives stopLocating.
     */
    private LocationPriority currentAddressPriority = LocationPriority.LOCATION_PRIORITY_MIN;
    private LocatingStopListener locatingStopListener;
    /**
     * Last accepted fix; null until updateLocation accepts one.
     */
    private GeoPoint currentCoordinates = null;

    /**
     * Reverse-geocoding cache keyed by exact latitude, then exact longitude, so coordinates that
     * differ in any bit miss. It has its own monitor rather than lock because getCachedAddress is
     * reached from the public requestAddress as well as from deliverAddress.
     */
    private final HashMap<Double, HashMap<Double, String>> addressCache = new HashMap<>();
    /**
     * Null until an address is accepted; toggleLocating treats a non-null value here as reason to
     * end a cancelled search with the found icon.
     */
    private String currentAddress = null;
    private AddressChangedCallback addressChangedCallback;
    /**
     * Icon to restore when the user cancels a search: toggleLocating saves iconState before
     * starting and swaps in FOUND at cancel time if an address exists.
     */
    private GeoIcon pendingIconState;

    /**
     * True from startLocating until stopLocating or restartLocating clears it. While false,
     * updateLocation drops fixes that do not beat currentLocationPriority and deliverAddress drops
     * addresses below currentAddressPriority.
     */
    private Boolean locating = false;
    /**
     * Number of fixes updateLocation accepted in this search; while it is zero the next fix is
     * accepted whatever its priority.
     */
    private int retryCount = 0;
    /**
     * Number of addresses that reached the UI runnable in deliverAddress during this search; while
     * it is zero the next one is accepted whatever its priority.
     */
    private int attemptCount = 0;
    /**
     * Provider used by the current search. It is set before the permission request so stopProvider
     * can stop it, and cleared by stopLocating.
     */
    private LocationProvider currentProvider;
    private LocationProvider.LocationCallback locationCallback;
    private LocationManagerProvider locationManagerProvider;
    private FusedLocationProvider fusedLocationProvider;

    public AddressLookupTask.AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressLookupTask.AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * Null means formatAddress returns the locality, falling back to the first address line.
     */
    private AddressLookupTask.AddressType addressType;

    /**
     * When true, a null address is not passed to addressChangedCallback, and a search is refused
     * or aborted without network access, with the Wi-Fi dialog shown instead.
     */
    private boolean forceReturnValidAddress = false;
    private LocationPriority leastFoundLocationPriority = LocationPriority.LOCATION_PRIORITY_LOW;

    /**
     * The only constructor takes an AttributeSet, so the view is meant to be created by layout
     * inflation.
     */
    public SimpleGeoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflates the icon layout into this view and registers for connectivity changes, which
     * release undoes. It wires both providers to the same locationCallback so either one feeds
     * onLocationReceived. Every other method relies on the fields set here.
     */
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_geo, this, true);
        MstrApplication.getInstance().addNetworkListener(this);
        iconView = findViewById(R.id.geo_icon);
        shadowView = findViewById(R.id.geo_icon_shadow);
        // A single callback instance is shared by both providers, so a fix is handled the same way
        // whichever provider is current.
        locationCallback = location -> onLocationReceived(location);
        // Built with the no-argument constructor, so it binds to the looper of the constructing
        // thread, the UI thread for a view inflated there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // What 1 triggers is the 120 s timeout; what 2 triggers is the early restart that
                // switches to the LocationManager provider.
                switch (msg.what) {
                    case 1:
                        stopLocationUpWhenTimeOut();
                        break;
                    case 2:
                        restartLocating();
                        break;
                }

            }
        };

        locationManagerProvider = new LocationManagerProvider(getContext());
        configureProvider(locationManagerProvider);

        fusedLocationProvider = new FusedLocationProvider(getContext());
        configureProvider(fusedLocationProvider);
        // Gives the fused provider a back-reference so it can call restartLocating when Play
        // services reports that location is unavailable.
        fusedLocationProvider.setView(this);

        // Captures no state: refreshIcon reads iconState at run time.
        updateIconRunnable = () -> refreshIcon();
    }

    /**
     * reset clears the fused provider's requesting flag; the LocationManager provider's reset does
     * nothing.
     */
    private void configureProvider(LocationProvider provider) {
        provider.setLocationCallback(locationCallback);
        provider.reset();
    }

    /**
     * Handles the live fix of either provider. Both ask for a single fix per request, so the
     * provider is stopped first. A fix goes in at HIGH priority, whose address will end the
     * search; a null fix ends it at once with the not-found icon.
     */
    private void onLocationReceived(Location location) {
        stopProvider();

        if (location != null) {
            updateLocation(location.getLatitude(), location.getLongitude(), LocationPriority.LOCATION_PRIORITY_HIGH);
        } else {
            stopLocating(false, GeoIcon.GEO_ICON_NOT_FOUND);
        }
    }

    private void refreshIcon() {
        updateIconView(iconState);
    }

    /**
     * Does nothing when no search is running, because currentProvider is null then.
     */
    private void stopProvider() {
        if (currentProvider != null) {
            currentProvider.stopUpdates();
        }
    }

    /**
     * Shown when an address is required but the device is offline; the positive button opens the
     * system Wi-Fi settings.
     */
    private void showWifiDialog() {
        if (wifiDialog == null) {
            wifiDialog = new AlertDialog.Builder(getContext()).create();
            wifiDialog.setTitle(getResources().getString(R.string.geolocation_turn_on));
            wifiDialog.setMessage(getResources().getString(R.string.turn_on_wifi_hint));
            wifiDialog.setCancelable(true);

            wifiDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openWifiSettings();
                }
            });
            wifiDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // The dialog is reused, and both startLocating and onNetworkConnectivityChanged can ask
        // for it, so it is shown only when not already on screen.
        if (!wifiDialog.isShowing()) {
            wifiDialog.show();
        }
    }

    /**
     * Shown when location services are off but the app is allowed to use them; the positive button
     * opens the system location-source settings through IntentUtils.tryStartActivity.
     */
    private void showLocationDialog() {
        if (locationDialog == null) {
            locationDialog = new AlertDialog.Builder(getContext()).create();
            locationDialog.setTitle(getResources().getString(R.string.title_location_off));
            locationDialog.setMessage(getResources().getString(R.string.location_turn_on_hint));
            locationDialog.setCancelable(true);

            locationDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    locationDialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    IntentUtils.tryStartActivity(getContext(), intent);
                }
            });
            locationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    locationDialog.dismiss();
                }
            });
        }

        if (!locationDialog.isShowing()) {
            locationDialog.show();
        }
    }

    /**
     * Starts a reverse-geocoding task for the given point, cancelling a running
     * task of the same priority first.
     */
    private void startAddressLookup(double latitude, double longitude, LocationPriority priority) {
        // Only a task with the same priority is cancelled. A MEDIUM lookup for the last known fix
        // can therefore still be running when the HIGH lookup for the live fix starts.
        if (lookupTasks != null && lookupTasks.containsKey(priority)) {
            AsyncTask lastLookupTask = lookupTasks.get(priority);

            if (!lastLookupTask.isCancelled()) {
                lastLookupTask.cancel(true);
            }
        }

        AddressLookupTask geoCoder;
        // Uses the platform Geocoder when the device has a backend for it, otherwise the Google
        // geocoding web service over HTTP.
        if (AndroidGeocoderTask.isAvailable()) {
            geoCoder = new AndroidGeocoderTask();
        } else {
            geoCoder = new GoogleGeocoderTask();
        }

        GeoPoint point = new GeoPoint();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        geoCoder.setAddressType2(addressType);
        geoCoder.setPriority(priority);
        // setView must run before execute: AndroidGeocoderTask creates its Geocoder in setView,
        // and its doInBackground uses that Geocoder.
        geoCoder.setView(this);
        geoCoder.execute(point);
        // Replaces the entry for this priority. Finished tasks stay in the map until replaced;
        // cancel on a finished AsyncTask returns false and does nothing.
        lookupTasks.put(priority, geoCoder);
    }

    /**
     * Receives every address result, from the cache path in requestAddress or from a lookup task's
     * onPostExecute, with null when the lookup failed. It caches non-null addresses, then decides
     * on the UI thread whether the result replaces currentAddress and whether it ends the search.
     */
    private void deliverAddress(double latitude, double longitude, String address, LocationPriority priorty) {
        // Cache the address
        if (address != null && getCachedAddress(latitude, longitude) == null) {
            // A new one-entry inner map replaces whatever map the latitude had, so an address
            // cached for a different longitude at the exact same latitude is dropped.
            HashMap<Double, String> addressForLongitude = new HashMap<>(1);
            addressForLongitude.put(longitude, address);

            synchronized (addressCache) {
                addressCache.put(latitude, addressForLongitude);
            }
        }

        final LocationPriority priority = priorty;
        // Posted so that the priority check, stopLocating and the callback run on the UI thread,
        // after the caller has returned; on the cache path that caller is updateLocation, which
        // still holds lock.
        this.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Accepted when it is the first address of a running search, or when its
                    // priority is at least currentAddressPriority. Example: a past search left
                    // HIGH (3); a new search's MEDIUM (2) result is accepted because attemptCount
                    // is 0, and a later LOW (1) one is rejected because 1 < 2.
                    if ((locating && attemptCount == 0) || priority.getValue() >= currentAddressPriority.getValue()) {
                        currentAddressPriority = priority;
                        currentAddress = address;

                        boolean callbackLocation = true;
                        // In force mode a null address is still stored, but it is not reported.
                        if (currentAddress == null && forceReturnValidAddress) {
                            callbackLocation = false;
                        }

                        // A HIGH result (the live fix from onLocationReceived) ends the search,
                        // with FOUND or NOT_FOUND depending on whether the address is null. HIGH
                        // is the top value, so such a result always passes the check above. MEDIUM
                        // results update the address but keep the search running.
                        if (priority.equals(LocationPriority.LOCATION_PRIORITY_HIGH)) {
                            stopLocating(currentAddress != null, currentAddress == null ? GeoIcon.GEO_ICON_NOT_FOUND : GeoIcon.GEO_ICON_FOUND);
                        }

                        // For a HIGH result the callback runs after stopLocating, so locating is
                        // already false when it is called.
                        if (callbackLocation && addressChangedCallback != null) {
                            addressChangedCallback.onAddressChanged(latitude, longitude, currentAddress, priority);
                        }
                    }

                    // After a HIGH result stopLocating has already cleared locating and zeroed the
                    // counter, so the next search again starts with the first-result exemption.
                    if (locating)
                        attemptCount++;
                }
            }
        });
    }

    /**
     * Filters fixes by priority before storing them and requesting their address. Example: a
     * search starts with HIGH left from before. The MEDIUM last-known fix passes because
     * retryCount is 0 and sets the stored value to MEDIUM; the HIGH live fix then passes because 2
     * < 3; another MEDIUM would be dropped because 3 >= 2.
     */
    private void updateLocation(double latitude, double longitude, LocationPriority priority) {
        synchronized (lock) {
            // Skips the fix unless it is the first fix of a running search or its priority is
            // strictly higher than the stored one.
            if ((!locating || retryCount != 0) && currentLocationPriority.getValue() >= priority.getValue()) {
                return;
            }

            currentLocationPriority = priority;

            currentCoordinates = new GeoPoint();
            currentCoordinates.setLatitude(latitude);
            currentCoordinates.setLongitude(longitude);

            // Counting only while locating keeps the first-fix exemption intact for the next
            // search.
            if (locating)
                retryCount++;

            // Still inside lock here; the address itself arrives later through deliverAddress's
            // posted runnable.
            requestAddress(latitude, longitude, priority);
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS);
        IntentUtils.tryStartActivity(getContext(), intent);
    }

    /**
     * Begins a search. visuallyStop true forces the LocationManager provider, and restartLocating
     * passes true; false lets the fused provider be used when Play services is available. Whether
     * location is reachable at all is decided by the LocationManager provider's isAvailable, which
     * needs the LocationServices restriction to allow it and GPS or an online network provider to
     * be enabled.
     */
    private void startLocating(boolean visuallyStop) {
        synchronized (lock) {
            // Stops the provider from any previous attempt so it does not keep feeding fixes into
            // the new search.
            stopProvider();
            if (locationManagerProvider.isAvailable()) {
                // In force mode the search needs network access for reverse geocoding, so without
                // it the search ends before it starts.
                if (forceReturnValidAddress && !MstrApplication.getInstance().isOnlineAccessible()) {
                    locating = false;
                    setIconState(GeoIcon.GEO_ICON_NOT_FOUND);
                    showWifiDialog();
                    return;
                }

                locating = true;
                // Resetting both counters re-enables the first-result exemptions in updateLocation
                // and deliverAddress.
                attemptCount = 0;
                retryCount = 0;

                setIconState(GeoIcon.GEO_ICON_JUMP);

                if (visuallyStop || !fusedLocationProvider.isFusedAvailable()) {
                    startUpdateLocation(locationManagerProvider);
                } else {
                    startUpdateLocation(fusedLocationProvider);
                }
            } else {
                // Location is disabled or restricted, so the search ends with NOT_FOUND. When the
                // LocationServices action is not allowed the user gets a toast; otherwise location
                // is simply off and the dialog links to the location settings.
                locating = false;
                setIconState(GeoIcon.GEO_ICON_NOT_FOUND);

                // If location services are not allowed, show a toast instead of the dialog.
                if (!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.LocationServices)) {
                    ToastMaker.makeText(getContext(), R.string.turn_on_location_provider, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLocationDialog();
            }
        }
    }

    /**
     * Cancels each tracked reverse-geocoding task with interruption. A cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so its result never reaches deliverAddress.
     */
    private void cancelLookupTasks() {
        if (lookupTasks != null) {
            LocationPriority[] keys = LocationPriority.values();

            for (LocationPriority lp : keys) {
                if (lookupTasks.containsKey(lp)) {
                    AsyncTask lastLookupTask = lookupTasks.get(lp);
                    if (lastLookupTask != null && !lastLookupTask.isCancelled())
                        lastLookupTask.cancel(true);
                }
            }
        }
    }

    /**
     * Ends the current search. It removes both pending timer messages, stops the provider, cancels
     * lookups, clears the counters and sets the final icon, which for non-JUMP icons also notifies
     * locatingStopListener. The stored coordinates, address and priorities are kept for the
     * getters and for the priority checks of the next search.
     */
    private void stopLocating(boolean visuallyStop, GeoIcon iconAfterStop) {
        synchronized (lock) {

            handler.removeMessages(2);
            handler.removeMessages(1);

            stopProvider();
            cancelLookupTasks();

            locating = false;
            attemptCount = 0;
            retryCount = 0;
            // Cleared so that a later stopProvider call does nothing until a new search sets a
            // provider.
            currentProvider = null;
            setIconState(iconAfterStop);
        }
    }

    /**
     * Reached from message 2 or from the fused provider reporting that location is unavailable. It
     * clears locating under the lock, then starts again with visuallyStop true, which selects the
     * LocationManager provider; startLocating stops the fused provider first.
     */
    private void restartLocating() {
        synchronized (lock) {
            handler.removeMessages(2);
            cancelLookupTasks();
            locating = false;
        }
        startLocating(true);
    }

    /**
     * Resets the icon to the first loading frame on every call, including the isRunning checks in
     * updateIconView, then returns the animation built on first use. The animation bounces the
     * icon up by geo_icon_jump_height pixels and back while shrinking the shadow to 90 %. Each leg
     * takes 500 ms with ease-in-out, and it repeats until cancelled.
     */
    private AnimatorSet getJumpAnimation() {

        ((ImageView) iconView).setImageResource(R.drawable.geo_loading_b00);

        if (jumpAnimation == null) {
            ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconView, "translationY", 0, -getResources().getDimensionPixelSize(R.dimen.geo_icon_jump_height));
            ObjectAnimator shadowAnimatorX = ObjectAnimator.ofFloat(shadowView, "scaleX", 1, 0.9f);
            ObjectAnimator shadowAnimatorY = ObjectAnimator.ofFloat(shadowView, "scaleY", 1, 0.9f);

            iconAnimator.setDuration(500);
            iconAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            iconAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            iconAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            shadowAnimatorX.setDuration(500);
            shadowAnimatorX.setRepeatCount(ObjectAnimator.INFINITE);
            shadowAnimatorX.setRepeatMode(ObjectAnimator.REVERSE);
            shadowAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());

            shadowAnimatorY.setDuration(500);
            shadowAnimatorY.setRepeatCount(ObjectAnimator.INFINITE);
            shadowAnimatorY.setRepeatMode(ObjectAnimator.REVERSE);
            shadowAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());

            jumpAnimation = new AnimatorSet();
            jumpAnimation.playTogether(iconAnimator, shadowAnimatorX, shadowAnimatorY);
        }
        return jumpAnimation;
    }

    /**
     * Records the provider, then requests fine and coarse location permission with request code
     * 101 and does the real work in the callback. When the context is not an MstrBaseActivity it
     * returns before requesting anything.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
    private void startUpdateLocation(final LocationProvider provider) {
        currentProvider = provider;
        if (!(getContext() instanceof MstrBaseActivity)) {
            return;
        }

        final MstrBaseActivity activity = ((MstrBaseActivity) getContext());
        if (activity == null) {
            return;
        }

        PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // The last known fix enters at MEDIUM so that an address can show quickly; the
                // live fix from startUpdates arrives at HIGH and replaces it.
                provider.getLastKnownLocation(new LastKnownLocationCallback() {
                    @Override
                    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
                    public void onLastKnownLocationChanged(Location location) {
                        if (location != null) {
                            AppLog.trace(provider.getClass().getSimpleName() + " has last location");
                            updateLocation(location.getLatitude(), location.getLongitude(), LocationPriority.LOCATION_PRIORITY_MEDIUM);
                        } else {
                            AppLog.trace(provider.getClass().getSimpleName() + " doesn't have last location");
                        }
                    }
                });

                // Reads currentProvider rather than provider, so if stopLocating cleared it before
                // permission was granted, no updates are started.
                if (currentProvider != null) {
                    currentProvider.startUpdates();
                }

                // On this model the fused provider gets a short timeout before falling back to the location manager
                if (currentProvider == fusedLocationProvider && android.os.Build.MODEL.equals("SM-N9500")) {
                    handler.sendEmptyMessageDelayed(2, 5 * 1000);
                } else {
                    // Gives up after 120 s unless stopLocating removes the message first;
                    // stopLocationUpWhenTimeOut then shows a toast and the NOT_FOUND icon.
                    handler.sendEmptyMessageDelayed(1, 120 * 1000);
                }
            }

            @Override
            public void onPermissionDenied() {
                // Denial ends the search with the default icon and offers a shortcut to the app's
                // settings page, where the permission can be granted.
                stopLocating(false, GeoIcon.GEO_ICON_DEFAULT);
                ConfirmDialogHelper.show(activity, null, new ConfirmDialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm(AlertDialog dialog) {
                        PermissionHelper.openAppSettings(activity);
                    }
                }, activity.getString(R.string.permission_location_warning));
            }
        };

        activity.addPermissionsForMultiWidgets(permissionCallback);
        PermissionHelper.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        }, 101, permissionCallback, false);
    }

    /**
     * Handles message 1, the two-minute limit queued by startUpdateLocation.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
    private void stopLocationUpWhenTimeOut() {
        AppLog.trace("SimpleGeoView, get location timeout, stop updating");
        ToastMaker.makeText(getContext(), getResources().getString(R.string.prompt_get_location_error), Toast.LENGTH_SHORT).show();
        stopLocating(false, GeoIcon.GEO_ICON_NOT_FOUND);
    }

    /**
     * Maps an icon state to a drawable: DEFAULT is the first loading frame, FOUND is frame 09,
     * NOT_FOUND is the error image, and JUMP is the bounce animation with no still drawable. For
     * the other states it cancels the bounce, eases the icon back to rest over 100 ms and sets the
     * drawable only when that settles, so the image changes after the icon has landed.
     */
    private void updateIconView(GeoIcon mode) {
        int res = 0;
        if (mode == GeoIcon.GEO_ICON_DEFAULT) {
            res = R.drawable.geo_loading_b00;
        } else if (mode == GeoIcon.GEO_ICON_FOUND) {
            res = R.drawable.geo_loading_b09;
        } else if (mode == GeoIcon.GEO_ICON_NOT_FOUND) {
            res = R.drawable.geo_error;
        } else if (mode == GeoIcon.GEO_ICON_JUMP) {
            if (!getJumpAnimation().isRunning()) {
                getJumpAnimation().start();
            }
        }

        final int finalRes = res;

        if (mode != GeoIcon.GEO_ICON_JUMP) {
            if (getJumpAnimation().isRunning()) {
                getJumpAnimation().cancel();
            }

            // The drawable is set on both end and cancel because a newer animate() call on the
            // same view cancels this one, and the image must still change.
            iconView.animate().translationY(0).setDuration(100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ((ImageView) iconView).setImageResource(finalRes);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    ((ImageView) iconView).setImageResource(finalRes);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();

            // Restores the shadow that the bounce had shrunk.
            shadowView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        }
    }

    /**
     * Tears down what initView and a search set up: timers, the current provider, lookup tasks,
     * both providers' updates and the connectivity registration. Icon state, stored results and
     * callbacks are left as they are.
     */
    public void release() {
        handler.removeMessages(2);
        handler.removeMessages(1);
        stopProvider();
        cancelLookupTasks();
        locationManagerProvider.release();
        fusedLocationProvider.stopUpdates2();

        MstrApplication.getInstance().removeNetworkListener(this);
    }

    /**
     * With forceReturnValidAddress set, losing connectivity mid-search ends it at NOT_FOUND and
     * prompts for Wi-Fi, mirroring the offline check in startLocating.
     */
    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        synchronized (lock) {
            if (!connected && locating && forceReturnValidAddress) {
                stopLocating(false, GeoIcon.GEO_ICON_NOT_FOUND);
                showWifiDialog();
            }
        }
    }

    /**
     * Entry point for taps: it starts a search when idle and cancels it when running. On cancel
     * the icon returns to what it was before the search, or to FOUND when currentAddress holds any
     * address, including one from an earlier search. Example: an idle NOT_FOUND icon goes to JUMP
     * on the first tap and back to NOT_FOUND on a second tap if no address exists.
     */
    public void toggleLocating() {

        synchronized (lock) {
            if (locating) {
                if (currentAddress != null) {
                    pendingIconState = GeoIcon.GEO_ICON_FOUND;
                }
                stopLocating(false, pendingIconState);
            } else {
                pendingIconState = iconState;
                startLocating(false);
            }
        }
    }

    public void setForceReturnValidAddress(boolean forceReturnValidAddress) {
        this.forceReturnValidAddress = forceReturnValidAddress;
    }

    public void setLeastFoundLocationPriority(LocationPriority leastFoundLocationPriority) {
        this.leastFoundLocationPriority = leastFoundLocationPriority;
    }

    /**
     * Both providers use this callback: the LocationManager one calls it synchronously, the fused
     * one when the Play services task succeeds.
     */
    static interface LastKnownLocationCallback {
        void onLastKnownLocationChanged(Location location);
    }

    /**
     * Called on the UI thread through post for each non-JUMP icon set, which covers cancellations
     * and failures as well as successful stops.
     */
    public interface LocatingStopListener {
        void onLocatingStopped(GeoIcon icon);
    }

    /**
     * Called on the UI thread with the exact coordinates that were geocoded and the result's
     * priority; address may be null unless forceReturnValidAddress is set.
     */
    public interface AddressChangedCallback {
        void onAddressChanged(double latitude, double longitude, String address, LocationPriority priority);
    }

    public void setOnAddressChangedCallback(AddressChangedCallback addressChangedCallback) {
        this.addressChangedCallback = addressChangedCallback;
    }

    public void setOnLocatingStopListener(LocatingStopListener locatingStopListener) {
        this.locatingStopListener = locatingStopListener;
    }

    /**
     * The redraw is queued only when the state changes, while the stop listener is notified on
     * each non-JUMP call, even a repeated one; both run later on the UI thread. Removing the
     * pending runnable before posting means one redraw per burst of changes.
     */
    public void setIconState(GeoIcon state) {
        if (iconState != state) {
            this.iconState = state;
            iconView.removeCallbacks(updateIconRunnable);
            iconView.post(updateIconRunnable);
        }

        if (state != GeoIcon.GEO_ICON_JUMP) {
            final GeoIcon finalState = state;
            post(new Runnable() {
                @Override
                public void run() {
                    if (locatingStopListener != null)
                        locatingStopListener.onLocatingStopped(finalState);
                }
            });
        }
    }

    /**
     * Returns the stored GeoPoint itself; updateLocation creates a new one for each accepted fix
     * rather than changing this one.
     */
    public GeoPoint getCurrentCoordiates() {
        return currentCoordinates;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public LocationPriority getCurrentLocationPriority() {
        return currentLocationPriority;
    }

    public LocationPriority getCurrentAddressPriority() {
        return currentAddressPriority;
    }

    /**
     * Answers from the cache when these exact coordinates were geocoded before, otherwise starts a
     * lookup; either way the result arrives through deliverAddress on the UI thread. Callers
     * outside a search are also subject to deliverAddress's priority check, which decides whether
     * currentAddress changes.
     */
    public void requestAddress(double latitude, double longitude, LocationPriority priority) {
        final String cachedAddress = getCachedAddress(latitude, longitude);
        if (cachedAddress != null) {
            deliverAddress(latitude, longitude, cachedAddress, priority);
        } else {
            startAddressLookup(latitude, longitude, priority);
        }
    }

    /**
     * Returns null on a miss; both the latitude and the longitude must match as exact doubles.
     */
    private String getCachedAddress(double lat, double lon) {
        synchronized (addressCache) {
            if (!addressCache.containsKey(lat) || !addressCache.get(lat).containsKey(lon))
                return null;
            return addressCache.get(lat).get(lon);
        }
    }

    /**
     * Common interface of the two location sources. The view calls setLocationCallback and reset
     * once, then getLastKnownLocation and startUpdates for each search, and stopUpdates to end it;
     * a live fix, or null, goes to LocationCallback.
     */
    public interface LocationProvider {
        interface LocationCallback {
            void onLocationChanged(Location location);
        }

        void getLastKnownLocation(LastKnownLocationCallback locationCallback);
        void reset();
        void stopUpdates();
        void startUpdates();
        void setLocationCallback(LocationCallback locationCallback);
    }

    /**
     * LocationProvider built on the platform LocationManager. startUpdates asks for one current
     * fix from the network provider when it is enabled and the app is online, and from GPS
     * otherwise; getLastKnownLocation picks the best cached fix across the enabled providers.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
    public static class LocationManagerProvider implements LocationProvider {
        /**
         * Two minutes in milliseconds: fixes further apart in time than this are judged by age
         * alone in isBetterLocation.
         */
        private static final int REMAIN_CURRENT_LOCATION = 2 * 60 * 1000;
        /**
         * Location accuracy is a radius in meters, so a newer fix from the same provider may be up
         * to 200 m less accurate and still win.
         */
        private static final int MIN_ACCURACY_DIFFERENCE = 200;

        private android.location.LocationManager locationManager;
        private Context context;

        private LocationListener locationListener;
        private LocationProvider.LocationCallback callback;

        public LocationManagerProvider(Context context) {
            this.context = context;
            locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location location) {
                    notifyOnLocationChangedCallback(location);
                }
            };
        }

        private boolean isGpsEnabled() {
            return isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        }

        /**
         * Also requires the app to be online, so without connectivity only GPS counts as enabled.
         */
        private boolean isNetworkEnabled() {
            return isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    && MstrApplication.getInstance().isOnlineAccessible();
        }

        private boolean isProviderEnabled(String provider) {
            if (provider == null) {
                return false;
            }
            return locationManager.isProviderEnabled(provider);
        }

        /**
         * Determines whether a new location is better than the current best
         * estimate of location.
         *
         * @param location
         * @param currentBestLocation
         * @return true if the new location is better; false if the current location better.
         */
        public static boolean isBetterLocation(Location location,
                                               Location currentBestLocation) {

            // Example: a new fix 30 s newer with accuracy 50 m against 20 m gives accuracyDelta
            // 30, which is less accurate but within 200. It wins only if both fixes come from the
            // same provider.
            if (currentBestLocation == null) {
                // A new location is always better than no location
                return true;
            }

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > REMAIN_CURRENT_LOCATION;
            boolean isSignificantlyOlder = timeDelta < -REMAIN_CURRENT_LOCATION;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                return true;

            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                return false;
            }

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            // The int cast truncates, so accuracies such as 20.7 m and 20.2 m give a delta of 0,
            // count as equally accurate, and the newer fix wins.
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > MIN_ACCURACY_DIFFERENCE;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return true;
            }
            return false;
        }

        /**
         * Checks whether two providers are the same
         */
        public static boolean isSameProvider(String provider1, String provider2) {
            // Two null provider names count as the same provider.
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
        private void notifyOnLocationChangedCallback(Location location) {
            AppLog.trace("EasyLocationManager, get location finish, success: " + (location != null));
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }

        private void requestGpsUpdate() {
            requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER);
        }

        private void requestNetworkUpdate() {
            requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER);
        }

        /**
         * Requests a single current fix rather than continuous updates. The result, which may be
         * null when no fix could be obtained, is delivered on the main thread to
         * notifyOnLocationChangedCallback. If the call throws (unknown provider or missing
         * permission), nothing is delivered and the view's two-minute timeout ends the search.
         */
        @SuppressLint("MissingPermission")
        private void requestLocationUpdates(String provider) {
            try {
                androidx.core.location.LocationManagerCompat.getCurrentLocation(locationManager, provider, (androidx.core.os.CancellationSignal) null, androidx.core.content.ContextCompat.getMainExecutor(MstrApplication.getInstance()), (location) -> notifyOnLocationChangedCallback(location));
            } catch (IllegalArgumentException | SecurityException e) {
            }
        }

        /**
         * Scans the cached fixes of the enabled providers and keeps the best by isBetterLocation,
         * skipping providers that throw. The callback runs synchronously, with null when no
         * provider has a fix.
         */
        @Override
        public void getLastKnownLocation(LastKnownLocationCallback locationCallback) {
            if (locationCallback == null) {
                return;
            }

            Location lastKnownLocation = null;
            for (String providerName : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(providerName);
                    if (location == null || lastKnownLocation != null && !isBetterLocation(location, lastKnownLocation)) {
                        continue;
                    }

                    lastKnownLocation = location;
                } catch (Exception e) {
                }
            }

            locationCallback.onLastKnownLocationChanged(lastKnownLocation);
        }

        @Override
        public void reset() {
        }

        @Override
        public void stopUpdates() {
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void startUpdates() {
            // Network is preferred over GPS. The isAvailable check means nothing is requested when
            // the restriction forbids location or both sources are off.
            if (isAvailable()) {
                if (isNetworkEnabled()) {
                    AppLog.trace("EasyLocationManager, get location with network provider");
                    requestNetworkUpdate();
                } else if (isGpsEnabled()) {
                    AppLog.trace("EasyLocationManager, get location with GPS provider");
                    requestGpsUpdate();
                }
            }
        }

        @Override
        public void setLocationCallback(LocationCallback locationCallback) {
            this.callback = locationCallback;
        }

        /**
         * The view also uses this check in startLocating to decide whether a search can start at
         * all.
         */
        public boolean isAvailable() {
            return MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.LocationServices)
                    && (isGpsEnabled() || isNetworkEnabled());
        }

        public void release() {
        }
    }

    /**
     * LocationProvider built on the Play services fused client. startUpdates asks for a single
     * balanced-power fix delivered on the main looper. If Play services reports location
     * unavailable while that request is active, it hands over to the view's restartLocating, which
     * switches to the LocationManager provider.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
    public static class FusedLocationProvider implements LocationProvider {
        private SimpleGeoView view;
        private LocationCallback callback;

        private Context context;
        private FusedLocationProviderClient fusedClient;
        private com.google.android.gms.location.LocationCallback fusedCallback;
        /**
         * True between startUpdates and stopUpdates2 or reset, so availability reports that arrive
         * after a stop are ignored.
         */
        private boolean requesting = false;

        public FusedLocationProvider(Context context) {
            this.context = context;
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
        }

        @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
        private void notifyOnLocationChangedCallback(Location location) {
            AppLog.trace("EasyLocationClient, get location finish, success: " + (location != null));
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }

        @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
        @SuppressLint("MissingPermission")
        private void updateViaFusedClient() {
            AppLog.trace("EasyLocationClient, get location with fusedLocationClient.requestLocationUpdates()");
            // Requests at a 500 ms interval with a 100 ms fastest interval and at most one update,
            // so the request ends after the first fix.
            LocationRequest locationRequest = new LocationRequest.Builder(500)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setMinUpdateIntervalMillis(100)
                    .setMaxUpdates(1)
                    .build();

            // Created once and reused, so removeLocationUpdates in stopUpdates2 is given the same
            // callback object that was registered.
            if (fusedCallback == null) {
                fusedCallback = new com.google.android.gms.location.LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        notifyOnLocationChangedCallback(locationResult.getLastLocation());
                    }

                    @Override
                    @MSTRLogInclude(tag = MSTRLogFeature.RSD_GEO_PROMPT)
                    public void onLocationAvailability(LocationAvailability locationAvailability) {
                        super.onLocationAvailability(locationAvailability);
                        // Acts only on reports that arrive during an active request. With a view
                        // set, the search restarts on the LocationManager provider; without one
                        // the callback gets null, which onLocationReceived treats as not found.
                        if (!locationAvailability.isLocationAvailable() && requesting) {
                            if (view != null) {
                                AppLog.trace("EasyLocationClient, fusedLocationClient.requestLocationUpdates() location not available, switch to EasyLocationManager");
                                view.restartLocating();
                            } else {
                                notifyOnLocationChangedCallback(null);
                            }
                        }
                    }
                };
            }

            fusedClient.requestLocationUpdates(locationRequest, fusedCallback, Looper.getMainLooper());
        }

        @Override
        @SuppressLint("MissingPermission")
        public void getLastKnownLocation(LastKnownLocationCallback locationCallback) {
            if (locationCallback == null) {
                return;
            }

            // Asynchronous, and only a success listener is added, so if the task fails the
            // callback is not called and the live-fix path carries on alone.
            fusedClient.getLastLocation().addOnSuccessListener((location) -> locationCallback.onLastKnownLocationChanged(location));
        }

        @Override
        public void reset() {
            requesting = false;
        }

        @Override
        public void stopUpdates() {
            stopUpdates2();
        }

        @Override
        public void startUpdates() {
            if (isFusedAvailable()) {
                // Set before the request so that an availability report arriving straight away is
                // acted on.
                requesting = true;
                updateViaFusedClient();
            }
        }

        @Override
        public void setLocationCallback(LocationCallback callback) {
            this.callback = callback;
        }

        /**
         * Needs the LocationServices restriction to allow location and Play services to be usable
         * on the device.
         */
        public boolean isFusedAvailable() {
            return MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.LocationServices)
                    && PlayServicesUtils.isPlayServicesAvailable(context);
        }

        /**
         * release calls this directly to stop fused updates whether or not this provider is
         * current.
         */
        public void stopUpdates2() {
            requesting = false;
            if (fusedCallback != null) {
                fusedClient.removeLocationUpdates(fusedCallback);
            }
        }

        public void setView(SimpleGeoView view) {
            this.view = view;
        }
    }

    /**
     * Compared by value in updateLocation and deliverAddress. MIN is the starting level, so the
     * first real result beats it; MEDIUM marks a last-known fix and HIGH a live fix.
     */
    public enum LocationPriority {
        LOCATION_PRIORITY_MIN(0),
        LOCATION_PRIORITY_LOW(1),
        LOCATION_PRIORITY_MEDIUM(2),
        LOCATION_PRIORITY_HIGH(3);

        private int value;

        LocationPriority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * JUMP is the searching state shown by the bounce animation; the other states are still images
     * chosen in updateIconView, and setting any of them notifies locatingStopListener.
     */
    public enum GeoIcon {
        GEO_ICON_DEFAULT,
        GEO_ICON_JUMP,
        GEO_ICON_FOUND,
        GEO_ICON_NOT_FOUND,
    }

    /**
     * A subclass of AsyncTask which reverse-geocodes a given GeoPoint into an address.
     */
    public static class AddressLookupTask extends AsyncTask<GeoPoint, Integer, List<Address>> {
        /**
         * These fields are package-private so that a subclass can fill point in doInBackground on
         * the worker thread, while onPostExecute reads it on the UI thread.
         */
        GeoPoint point;
        String address = null;
        SimpleGeoView view;
        LocationPriority priority;
        AddressType addressType;

        /**
         * Chooses which field formatAddress returns; leaving it null gives the city, with the
         * first address line as the fallback.
         */
        public enum AddressType {
            ADDRESS_COUNTRY,
            ADDRESS_STATE,
            ADDRESS_CITY,
            ADDRESS_ZIPCODE,
        }

        private String extractPostalCode(Address address) {
            if (address == null) {
                return null;
            }

            if (address.getPostalCode() != null) {
                return address.getPostalCode();
            }

            if (address.getMaxAddressLineIndex() > 0) {
                String pc = address.getAddressLine(address.getMaxAddressLineIndex() - 1);
                try {
                    Integer.parseInt(pc);
                    return pc;
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        protected String formatAddress(List<Address> result) {
            if (result != null && !result.isEmpty()) {
                Address addr = result.get(0);
                if (addr == null)
                    return null;

                if (addressType != null) {
                    if (addressType == AddressType.ADDRESS_CITY)
                        return addr.getLocality();
                    if (addressType == AddressType.ADDRESS_COUNTRY)
                        return addr.getCountryName();
                    if (addressType == AddressType.ADDRESS_STATE)
                        return addr.getAdminArea();
                    if (addressType == AddressType.ADDRESS_ZIPCODE)
                        return extractPostalCode(addr);
                }

                if (addr.getLocality() != null)
                    return addr.getLocality();
                return addr.getAddressLine(0);
            }

            return null;
        }

        @Override
        protected List<Address> doInBackground(GeoPoint... params) {
            return null;
        }

        /* format the result and hand the address to the view */
        @Override
        protected void onPostExecute(List<Address> result) {
            // Runs on the UI thread after doInBackground. A null list or a missing point leaves
            // the address null. A task without a point or a view delivers nothing; otherwise
            // deliverAddress gets the result even when it is null, so a failed HIGH lookup still
            // ends the search.
            address = null;
            if (!(point == null || this.isCancelled() || result == null)) {
                address = formatAddress(result);
            }

            if (point != null && view != null)
                view.deliverAddress(point.getLatitude(), point.getLongitude(), address, priority);
        }

        public void setPriority(LocationPriority level) {
            priority = level;
        }

        public void setAddressType2(AddressType type) {
            addressType = type;
        }

        public void setView(SimpleGeoView view) {
            this.view = view;
        }
    }

    /**
     * Reverse-geocodes with the platform Geocoder.
     */
    public static class AndroidGeocoderTask extends AddressLookupTask {

        /**
         * Created in setView from the view's context, which is why setView must run before
         * execute.
         */
        Geocoder geoCoder;

        /**
         * False when the device has no geocoding backend; startAddressLookup then falls back to
         * the web geocoder.
         */
        public static boolean isAvailable() {
            return Geocoder.isPresent();
        }

        /**
         * Uses the last point passed and asks for one result. An IOException from network or
         * service failure, or an IllegalArgumentException for an out-of-range latitude or
         * longitude, leaves the list null.
         */
        @Override
        protected List<Address> doInBackground(GeoPoint... params) {
            List<Address> addresses = null;
            if (params != null && params.length != 0) {
                point = params[params.length - 1];

                double latitude = point.getLatitude();
                double longitude = point.getLongitude();

                try {
                    addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    AppLog.ignore(e);
                } catch (IllegalArgumentException e) {
                    Log.e("SimpleGeoView", e.getMessage());
                }
            }
            return addresses;
        }

        @Override
        public void setView(SimpleGeoView view) {
            super.setView(view);
            geoCoder = new Geocoder(view.getContext());
        }
    }

    /**
     * Reverse-geocodes through the Google geocoding web service, blocking on the AsyncTask's
     * worker thread. It maps the JSON reply to platform Address objects so that formatAddress
     * treats both subclasses alike.
     */
    public static class GoogleGeocoderTask extends AddressLookupTask {

        private static final String BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

        /**
         * Locale.US keeps the decimal separator a dot, and %f prints six decimals, so 52.52 and
         * 13.405 become latlng=52.520000,13.405000. The app locale's country code is appended
         * after language=.
         */
        private String buildGeocodeUrl(double lat, double lon) {
            return String.format(Locale.US, BASE_URL + "?latlng=%1$f,%2$f&sensor=true&language=",
                    lat, lon) + StyleUtils.getAppLocale().getCountry();
        }

        private List<Address> parseResponse(String response) throws JSONException {
            org.json.JSONObject json = JsonUtils.parseJsonObject(response);

            List<Address> addresses = new ArrayList<>();

            if ("OK".equalsIgnoreCase(json.getString("status"))) {
                org.json.JSONArray results = json.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {
                    org.json.JSONObject result = results.getJSONObject(i);
                    org.json.JSONObject geometry = result.getJSONObject("geometry");
                    org.json.JSONObject location = geometry.getJSONObject("location");

                    double defaultLatitude = 0, defaultLongitude = 0;
                    if (point != null) {
                        defaultLatitude = point.getLatitude();
                        defaultLongitude = point.getLongitude();
                    }

                    double latitude = location.optDouble("lat", defaultLatitude);
                    double longitude = location.optDouble("lng", defaultLongitude);

                    org.json.JSONArray addressComponents = result.getJSONArray("address_components");
                    String formattedAddress = result.getString("formatted_address");

                    Address address = new Address(StyleUtils.getAppLocale());
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    address.setAddressLine(0, formattedAddress);

                    for (int j = 0; j < addressComponents.length(); j++) {
                        org.json.JSONObject addressComponent = addressComponents.getJSONObject(j);
                        String value = addressComponent.getString("long_name");

                        if (value == null || value.isEmpty()) {
                            value = addressComponent.getString("short_name");
                        }

                        org.json.JSONArray types = addressComponent.getJSONArray("types");

                        // A component can carry several types, and each recognised type fills its
                        // Address field: locality, country, first-level administrative area (read
                        // as the state by formatAddress) or sublocality.
                        for (int k = 0; k < types.length(); k++) {
                            String type = types.getString(k);

                            if (type.equals("locality")) {
                                address.setLocality(value);
                                addresses.add(address);
                            } else if (type.equals("country")) {
                                address.setCountryName(value);
                            } else if (type.equals("administrative_area_level_1")) {
                                address.setAdminArea(value);
                            } else if (type.equals("sublocality")) {
                                address.setSubLocality(value);
                            }
                        }
                    }

                    addresses.add(address);
                }
            }

            return addresses;
        }

        /**
         * Builds a new OkHttpClient for each lookup and blocks on the call, which is acceptable
         * because it runs off the UI thread. Any failure, whether network, a missing body or bad
         * JSON, is logged and returns null, so deliverAddress receives a null address.
         */
        @Override
        protected List<Address> doInBackground(GeoPoint... params) {
            if (params == null || params.length == 0)
                return null;

            point = params[params.length - 1];
            double lat = point.getLatitude();
            double lon = point.getLongitude();

            String url = buildGeocodeUrl(lat, lon);

            String response = null;
            OkHttpClient client = new OkHttpClient.Builder().build();

            Request okHttpRequest = new Request.Builder()
                    .url(url).build();

            StringBuilder sb = new StringBuilder();
            try {
                final InputStream stream = client.newCall(okHttpRequest).execute().body().byteStream();
                final Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);

                int ch = -1;
                // The response is decoded as UTF-8 and read char by char, so multi-byte
                // characters come through intact.
                while ((ch = reader.read()) != -1) {
                    sb.append((char) ch);
                }

                response = sb.toString();
                return parseResponse(response);
            } catch (Exception e) {
                AppLog.ignore(e);
            }
            return null;
        }
    }
}
