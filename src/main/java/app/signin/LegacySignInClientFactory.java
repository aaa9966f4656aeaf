/*
 * Client builder behind SignInApi.INTERNAL_API; it builds no client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class LegacySignInClientFactory extends Api.AbstractClientBuilder {
  // Not supported: always throws.
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // The cast runs first, so non-null options of any other type fail with ClassCastException
    // before the throw.
    EmptySignInOptions signInOptions = (EmptySignInOptions) options;
    throw null;
  }
}
