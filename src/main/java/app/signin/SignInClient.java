package app.signin;

import app.signin.parcel.SignInCallbacks;

import api.Api;
import common.LogTagPair;

public interface SignInClient extends Api.Client {

  void setCallbacks(SignInCallbacks callbacks);

  /**
   * The flag is passed as given by the caller.
   */
  void saveDefaultAccount(LogTagPair account, boolean isDefaultAccount);

  void signOut();

  void clearAccount();
}
