/*
 * Client contract for the sign-in API: besides Api.Client it takes the callbacks that receive
 * results, saves a default account through an IAccountAccessor, and signs out or clears the
 * account.
 */
package app.signin;

import app.signin.parcel.SignInCallbacks;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.IAccountAccessor;

public interface SignInClient extends Api.Client {

  void setCallbacks(SignInCallbacks callbacks);

  void saveDefaultAccount(IAccountAccessor account, boolean isDefaultAccount);

  void signOut();

  void clearAccount();
}
