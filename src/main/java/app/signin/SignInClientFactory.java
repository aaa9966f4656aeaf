/*
 * Client builder behind SignInApi.API: it checks that the options are SignInOptions and returns a
 * SignInClientImpl built from the given context, looper, settings and connection listeners.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.signin.internal.SignInClientImpl;
import com.google.android.gms.common.internal.ClientSettings;

final class SignInClientFactory extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // The cast serves only as a type check; a non-null options object of another type throws
    // ClassCastException here.
    SignInOptions signInOptions = (SignInOptions) options;
    // The settings go in twice, directly and as the Bundle that createBundleFromClientSettings
    // derives from them.
    return new SignInClientImpl(context, looper, true, settings, SignInClientImpl.createBundleFromClientSettings(settings), connectionCallbacks, connectionFailedListener);
  }
}
