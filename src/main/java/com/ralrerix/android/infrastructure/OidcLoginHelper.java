/*
 * Signs a user in with OpenID Connect through AppAuth and keeps the resulting token state.
 * startLogin fetches the server's native OIDC settings on a background thread, builds an
 * authorization-code request and launches it with request code 12. handleRedirect takes the
 * returned intent, exchanges the code for tokens, requests a session with a project copy carrying
 * the tokens, then finishes the activity. The authState field is shared throughout: restored from
 * stored credentials in the constructor, replaced in startLogin, updated by each token response
 * and reused by refreshAccessToken.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;

import app.config2.Credentials;
import app.config2.Project;
import app.data.JsonUtils;
import app.logging.AppLog;
import executor.BackgroundExecutor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OidcLoginHelper {

  private final Project session;
  /**
   * Null until restored or set by startLogin; handleRedirect calls update on it, so it must be set
   * by then.
   */
  private AuthState authState;

  public OidcLoginHelper(Project session) {
    this.session = session;
    this.authState = restoreAuthState();
  }

  public AuthState getAuthState() {
    return authState;
  }

  /**
   * The project copy handed to SessionManager in handleRedirect; its active config receives the
   * JSON built by authStateToJson.
   */
  public Project copySessionWithAuth() {
    Project sessionCopy = (Project)session.clone();
    sessionCopy.getActiveConfig().setOidcAs(authStateToJson(authState));
    return sessionCopy;
  }

  /**
   * Returns an empty string when authState is null or a put fails. Expiry becomes whole seconds
   * from now: 90,000 ms ahead gives 90, while 500 ms ahead truncates to 0 and takes the fallback.
   */
  private static String authStateToJson(AuthState authState) {
    String json = "";

    if (authState != null) {
      try {
        JSONObject authJson = new JSONObject();
        authJson.put("access_token", authState.getAccessToken());
        authJson.put("id_token", authState.getIdToken());
        long expiryTime = authState.getAccessTokenExpirationTime() == null ? 0 : authState.getAccessTokenExpirationTime();
        long diff = expiryTime - Calendar.getInstance().getTimeInMillis();
        long expiresIn = TimeUnit.MILLISECONDS.toSeconds(diff);
        // Fall back to one hour when the expiry is unknown or already passed.
        authJson.put("expires_in", expiresIn <= 0 ? 3600 : expiresIn);
        authJson.put("token_type", "Bearer");
        authJson.put("scope", authState.getScope());

        json = authJson.toString();

      } catch (JSONException e) {
        Log.d("OidcLoginHelper", "Error on creating OIDC userId JSON.", e);
      }
    }
    return json;
  }

  /**
   * The token exchange and session request run as nested callbacks, so the activity finishes only
   * after the session result is recorded.
   */
  public void handleRedirect(final Activity activity, Intent data) {

    AuthorizationResponse authResponse = null;
    AuthorizationException authException = null;
    if (data != null) {
      authResponse = AuthorizationResponse.fromIntent(data);
      authException = AuthorizationException.fromIntent(data);
    }

    if (authResponse != null) {
      authState.update(authResponse, authException);
      TokenRequest tokenRequest = authResponse.createTokenExchangeRequest();
      this.performTokenRequest(activity, tokenRequest, new SessionManager.LoginCallback() {
        @Override public void onResult(Map result) {
          SessionManager.getInstance().requestSession(copySessionWithAuth(), false,
              new SessionManager.LoginCallback() {
                @Override public void onResult(Map result) {
                  handleSessionState(result);
                  if (activity != null) {
                    activity.finish();
                  }
                }
              });
        }
      });
    } else {
      // Result code 2 marks a null intent or one carrying no authorization response.
      MobileLoginManager.getInstance().setResultCode(2);
      activity.finish();
    }
  }

  public void startLogin(final Activity activity) {

    // Runs off the calling thread because fetchOidcConfig makes a synchronous HTTP request.
    BackgroundExecutor.execute(new Runnable() {

      @Override public void run() {
        try {
          JSONObject oidc = fetchOidcConfig(activity);

          // Parse OIDC JSON response, if no OIDC configuration then finish activity.
          if (oidc != null && oidc.has("nativeClientId") &&
                  oidc.has("authorization_endpoint") && oidc.has("token_endpoint") &&
                  oidc.has("scopes")) {

            String scope = joinScopes(oidc.getJSONArray("scopes"));

            Uri idp = Uri.parse(oidc.getString("authorization_endpoint"));
            Uri token = Uri.parse(oidc.getString("token_endpoint"));
            String iamClientId = oidc.getString("nativeClientId");

            AuthorizationServiceConfiguration serviceConfig =
                    new AuthorizationServiceConfiguration(idp, token);

            // Replaces any state restored in the constructor, dropping tokens from an earlier
            // login.
            authState = new AuthState(serviceConfig);

            String redirectUri = MstrApplication.getInstance().getString(R.string.oidc_redirect_scheme);

            // The redirect URI is the configured scheme plus "://auth"; prompt "login" asks the
            // provider to show its sign-in page again.
            AuthorizationRequest authRequest = new AuthorizationRequest.Builder(serviceConfig, iamClientId,
                    "code", Uri.parse(redirectUri + "://auth"))
                    .setScope(scope)
                    .setPrompt("login")
                    .build();
            AuthorizationService authorizationService = new AuthorizationService(activity);
            Intent intent = authorizationService.getAuthorizationRequestIntent(authRequest);
            activity.startActivityForResult(intent, 12);
          } else {
            // Reached when the server returns no config or any of the four required keys is
            // missing.
            activity.finish();
          }
        } catch (JSONException ex) {
          Log.d("OidcLoginHelper", "Error on parsing Oidc config JSON.", ex);
          activity.finish();
        }
      }
    });
  }

  /**
   * Joins entries with single spaces: ["openid", "profile"] becomes "openid profile". An
   * unreadable entry is skipped.
   */
  private static String joinScopes(JSONArray jsonArray) {

    StringBuilder scopeSet = new StringBuilder();

    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        String scope = jsonArray.getString(i);
        if (i > 0) {
          scopeSet.append(" ");
        }
        scopeSet.append(scope);
      } catch (JSONException e) {
        AppLog.ignore(e);
      }
    }
    return scopeSet.toString();
  }

  /**
   * Requests task getNativeOidcConfig from the service URL and returns the first object of the
   * "iams" array, or null when there is no response, no such array or an empty one.
   */
  private JSONObject fetchOidcConfig(Activity activity) throws JSONException {
    ServerRequest request =
            new ServerRequest("", session.getServerConfig().buildServiceUrl(false), "", "", "");
    request.setSuppressLog(true);
    request.addParam("taskId", "getNativeOidcConfig");
    String response =
            new SynchronousHttpRequest(request, activity).executeForString();
    if (response != null) {
      JSONObject oidcIamsRoot = JsonUtils.parseJsonObject(response);
      if (oidcIamsRoot.has("iams")) {
        JSONArray oidcArray = oidcIamsRoot.getJSONArray("iams");
        if (oidcArray.length() > 0) {
          return oidcArray.getJSONObject(0);
        }
      }
    }
    return null;
  }

  /**
   * Returns null when the session, server config or credentials are missing, the stored string is
   * empty, or it fails to parse.
   */
  private AuthState restoreAuthState() {
    if (session != null && session.getServerConfig() != null) {
      Credentials credentials = session.getServerConfig().getActiveWebServiceConfig();
      if (credentials != null) {
        String authJson = credentials.getOidcAs();
        if (authJson != null && !authJson.isEmpty()) {
          try {
            return AuthState.jsonDeserialize(authJson);
          } catch (JSONException e) {
            Log.d("OidcLoginHelper", "Error on reading OIDC AuthState JSON.", e);
          }
        }
      }
    }
    return null;
  }

  /**
   * Stores the serialized state through setWebServiceName; reached only after a token response has
   * updated a non-null authState.
   */
  private void savePersistedAuthState() {
    if (session != null && session.getServerConfig() != null) {
      session.getServerConfig().setWebServiceName(authState.jsonSerialize().toString());
    }
  }

  /**
   * On success authState absorbs the response and is saved, and the callback gets an empty map; a
   * null response yields the no-token error map instead.
   */
  private void performTokenRequest(
          Context context,
          TokenRequest tokenRequest,
          final SessionManager.LoginCallback callback) {
    AuthorizationService authorizationService = new AuthorizationService(context);
    authorizationService.performTokenRequest(tokenRequest,
            new AuthorizationService.TokenResponseCallback() {
              @Override
              public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                if (null != response) {
                  authState.update(response, ex);
                  savePersistedAuthState();
                  callback.onResult(new HashMap<String, Object>());
                } else {
                  callback.onResult(createNoTokenError());
                }
              }
            });
  }

  /**
   * A sessionState key sets result code 1; otherwise an errorMessage value is passed to
   * setServerUrl. A null map changes nothing.
   */
  private void handleSessionState(Map<String, Object> result) {
    if (result != null) {
      if (result.containsKey("sessionState")) {
        MobileLoginManager.getInstance().setResultCode(1);
      } else if (result.containsKey("errorMessage")) {
        MobileLoginManager.getInstance().setServerUrl((String) result.get("errorMessage"));
      }
    }
  }

  /**
   * Without a refresh token the callback runs at once, on the calling thread, with the no-token
   * error.
   */
  public void refreshAccessToken(Context context, final SessionManager.LoginCallback callback) {
    if (authState == null || authState.getRefreshToken() == null) {
      callback.onResult(createNoTokenError());
      return;
    }
    TokenRequest refreshRequest = authState.createTokenRefreshRequest();
    performTokenRequest(context, refreshRequest, callback);
  }

  /**
   * Blocks until the callback fires, whatever its result: the semaphore starts with zero permits,
   * so acquire waits for the single release. On interrupt it returns early and restores the
   * interrupt flag.
   */
  public void refreshAccessTokenBlocking(Context context) {
    final Semaphore semaphore = new Semaphore(0);
    refreshAccessToken(context, new SessionManager.LoginCallback() {
      @Override
      public void onResult(Map result) {
        semaphore.release();
      }
    });

    try {
      semaphore.acquire();
    } catch (InterruptedException e) {
      AppLog.ignore(e);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * errorCode 12 with a fixed message, used by both no-token paths.
   */
  public static Map<String, Object> createNoTokenError() {
    Map<String, Object> map = new HashMap<>();
    map.put("errorCode", 12);
    map.put("errorMessage", "No valid OIDC refresh token.");
    return map;
  }
}
