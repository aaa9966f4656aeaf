package app.signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ApiClient;
import app.signin.parcel.SignInClientImpl;
import common.LogPriority;

final class SignInClientFactory extends Api.ClientBuilder {
  /**
   * The options are cast to SignInOptions, so any other options type fails here with
   * ClassCastException; the client is built from settings and extras only.
   */
  @Override
  public final Api.Client buildClient(Context context, Looper looper, LogPriority settings, Object options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener) {
    SignInOptions signInOptions = (SignInOptions) options;
    return new SignInClientImpl(context, looper, true, settings, SignInClientImpl.buildExtras(settings), connectionCallbacks, connectionFailedListener);
  }
}
