/*
 * Parcelable sign-in result holding a version code, a ConnectionResult and a zav value, written as
 * safe-parcel fields 1 to 3 that SignInResultResponseCreator reads back. The callback stub decodes
 * it for call code 8 and hands it to onResultReady; the getters return the stored references.
 */
package app.signin.parcel;

import com.google.android.gms.common.internal.zav;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResultResponse extends AbstractSafeParcelable {
  private final ConnectionResult account;
  private final zav resolution;

  public static final Parcelable.Creator<SignInResultResponse> CREATOR = new SignInResultResponseCreator();
  final int versionCode;

  SignInResultResponse(int versionCode, ConnectionResult account, zav resolution) {
    this.versionCode = versionCode;
    this.account = account;
    this.resolution = resolution;
  }

  public final ConnectionResult getAccount() {
    return this.account;
  }

  public final zav getResolution() {
    return this.resolution;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.versionCode);
    // With false, a null field is left out and comes back null from the creator.
    SafeParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
    SafeParcelWriter.writeParcelable(dest, 3, this.resolution, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }
}
