/*
 * Parcelable carrying a version code and a ConnectionResult, sent to the sign-in service by
 * SignInServiceProxy.resolveAccount and rebuilt by ResultWrapperCreator. writeToParcel uses field
 * ids 1 and 2, which the creator's read loop must match.
 */
package app.signin.parcel;

import com.google.android.gms.common.ConnectionResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResultWrapper extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ResultWrapper> CREATOR = new ResultWrapperCreator();
  final int versionCode;
  final ConnectionResult connectionResult;

  ResultWrapper(int versionCode, ConnectionResult connectionResult) {
    this.versionCode = versionCode;
    this.connectionResult = connectionResult;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // The header start is kept so finishObjectHeader can record the object's length, which the
    // reader uses to find where the object ends.
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, versionCode);
    SafeParcelWriter.writeParcelable(dest, 2, connectionResult, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }
}
