/*
 * Gathers the sign-in API's constants: client keys, client builders, the profile and email scopes,
 * and the Api objects pairing a name with a builder and key.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.api.Api;

public final class SignInApi {
  public static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
  public static final Api.ClientKey INTERNAL_CLIENT_KEY = new Api.ClientKey();
  public static final Api.AbstractClientBuilder CLIENT_FACTORY = new SignInClientFactory();
  static final Api.AbstractClientBuilder INTERNAL_CLIENT_FACTORY = new LegacySignInClientFactory();
  public static final Scope PROFILE_SCOPE = new Scope("profile");
  public static final Scope EMAIL_SCOPE = new Scope("email");
  /**
   * Static fields initialize in declaration order, so the builders and keys must stay above these
   * lines or the Api objects would receive null.
   */
  public static final Api API = new Api("SignIn.API", CLIENT_FACTORY, CLIENT_KEY);
  public static final Api INTERNAL_API = new Api("SignIn.INTERNAL_API", INTERNAL_CLIENT_FACTORY, INTERNAL_CLIENT_KEY);
}
