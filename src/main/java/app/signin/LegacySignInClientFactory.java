package app.signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ApiClient;
import app.signin.parcel.SignInClientImpl;
import common.LogPriority;

final class LegacySignInClientFactory extends Api.ClientBuilder {
  // Not supported: always throws.
  @Override
  public final Api.Client buildClient(Context context, Looper looper, LogPriority clientSettings, Object options, ApiClient.ConnectionCallbacks connectedListener, ApiClient.ConnectionFailedListener connectionFailedListener) {
    // The cast runs first, so options of another type fail with ClassCastException before the
    // throw.
    EmptySignInOptions signInOptions = (EmptySignInOptions) options;
    int mode = SignInClientImpl.MODE;
    throw null;
  }
}
