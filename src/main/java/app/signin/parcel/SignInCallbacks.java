/*
 * Binder interface whose single method receives the sign-in result.
 */
package app.signin.parcel;

import android.os.IInterface;
import android.os.RemoteException;

public interface SignInCallbacks extends IInterface {
  void onResultReady(SignInResultResponse response) throws RemoteException;
}
