/*
 * Client side of the sign-in service binder interface: each method takes a request parcel from
 * RemoteProxy, writes its arguments in a fixed order that the receiver must read in the same
 * order, and sends it with its own call code, 7, 9 or 12.
 */
package app.signin.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;
import app.ipc.RemoteProxy;
import app.ipc.ParcelHelper;

public final class SignInServiceProxy extends RemoteProxy implements IInterface {
  SignInServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.signin.internal.ISignInService");
  }

  public final void setMode(int mode) throws RemoteException {
    Parcel data = this.newRequestParcel();
    data.writeInt(mode);
    this.transact(7, data);
  }

  public final void saveAccount(IAccountAccessor account, int mode, boolean isSave) throws RemoteException {
    Parcel data = this.newRequestParcel();
    ParcelHelper.writeStrongInterface(data, account);
    data.writeInt(mode);
    ParcelHelper.writeBoolean(data, isSave);
    this.transact(9, data);
  }

  public final void resolveAccount(ResultWrapper account, SignInCallbacks callback) throws RemoteException {
    Parcel data = this.newRequestParcel();
    // Swapping these two writes would make the receiver read the callback binder where it expects
    // the wrapper.
    ParcelHelper.writeTypedObject(data, account);
    ParcelHelper.writeStrongInterface(data, callback);
    this.transact(12, data);
  }
}
