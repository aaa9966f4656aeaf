/*
 * Receiving side of the sign-in callback binder interface: it passes its descriptor string to
 * RemoteStub, and incoming transactions land in dispatchTransact. There each call code's arguments
 * are decoded in the order the caller wrote them, and only a SignInResultResponse is handed on,
 * through onResultReady.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;
import app.ipc.RemoteStub;
import app.ipc.ParcelHelper;

public abstract class SignInCallbacksStub extends RemoteStub implements SignInCallbacks {
  public SignInCallbacksStub() {
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }

  // Every known call is read from the parcel, but only code 8 reaches a callback.
  @Override
  protected final boolean dispatchTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    // Code 5 and any unlisted code return false without touching reply; every other listed code
    // ends by writing a no-exception marker to reply and returning true.
    switch (code) {
      case 3:
        ConnectionResult connectionReport = (ConnectionResult) ParcelHelper.readTypedObject(parcel, ConnectionResult.CREATOR);
        SignInResponse response = (SignInResponse) ParcelHelper.readTypedObject(parcel, SignInResponse.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
        break;
      case 4:
        Status failureStatus = (Status) ParcelHelper.readTypedObject(parcel, Status.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
        break;
      case 5:
      default:
        return false;
      case 6:
        Status status = (Status) ParcelHelper.readTypedObject(parcel, Status.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
        break;
      case 7:
        Status accountStatus = (Status) ParcelHelper.readTypedObject(parcel, Status.CREATOR);
        GoogleSignInAccount account = (GoogleSignInAccount) ParcelHelper.readTypedObject(parcel, GoogleSignInAccount.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
        break;
      case 8:
        SignInResultResponse resultResponse = (SignInResultResponse) ParcelHelper.readTypedObject(parcel, SignInResultResponse.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
        // The result is decoded and the parcel checked before the callback runs; a RemoteException
        // thrown by onResultReady propagates and leaves reply without the no-exception marker.
        this.onResultReady(resultResponse);
        break;
      // Case 9 is last, so it needs no break to reach the reply.
      case 9:
        ScopeResponse scopeResponse = (ScopeResponse) ParcelHelper.readTypedObject(parcel, ScopeResponse.CREATOR);
        ParcelHelper.ensureFullyRead(parcel);
    }

    reply.writeNoException();
    return true;
  }
}
