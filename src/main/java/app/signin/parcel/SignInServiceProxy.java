package app.signin.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import common.LogTagPair;
import ipc.BinderProxy;
import ipc.ParcelHelper;

public final class SignInServiceProxy extends BinderProxy implements IInterface {
  SignInServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.signin.internal.ISignInService");
  }

  /**
   * Transaction codes 7, 9 and 12 must match the remote service's numbering.
   */
  public final void setMode(int mode) throws RemoteException {
    Parcel data = this.obtainData();
    data.writeInt(mode);
    this.callRemote(7, data);
  }

  public final void saveAccount(LogTagPair account, int mode, boolean isSave) throws RemoteException {
    Parcel data = this.obtainData();
    // Argument order here is the wire order the service reads.
    ParcelHelper.writeStrongInterface(data, account);
    data.writeInt(mode);
    ParcelHelper.writeBoolean(data, isSave);
    this.callRemote(9, data);
  }

  public final void resolveAccount(ResultWrapper account, SignInCallbacks callback) throws RemoteException {
    Parcel data = this.obtainData();
    ParcelHelper.writeTypedObject(data, account);
    ParcelHelper.writeStrongInterface(data, callback);
    this.callRemote(12, data);
  }
}
