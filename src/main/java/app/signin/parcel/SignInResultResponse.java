package app.signin.parcel;

import common.NumberFormatInfo;

import android.os.Parcel;
import android.os.Parcelable;

import connection.ConnectionReport;
import parcels.AbstractParcelable;
import parcels.ParcelWriter;

public final class SignInResultResponse extends AbstractParcelable {
  private final ConnectionReport account;
  private final NumberFormatInfo resolution;

  public static final Parcelable.Creator<SignInResultResponse> CREATOR = new SignInResultResponseCreator();
  final int versionCode;

  SignInResultResponse(int versionCode, ConnectionReport account, NumberFormatInfo resolution) {
    this.versionCode = versionCode;
    this.account = account;
    this.resolution = resolution;
  }

  /**
   * May be null when the parcel lacked field 2.
   */
  public final ConnectionReport getAccount() {
    return this.account;
  }

  public final NumberFormatInfo getResolution() {
    return this.resolution;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerStart = ParcelWriter.beginObjectHeader(dest);
    // Field ids 1 to 3 must match SignInResultResponseCreator.
    ParcelWriter.writeInt(dest, 1, this.versionCode);
    ParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
    ParcelWriter.writeParcelable(dest, 3, this.resolution, flags, false);
    ParcelWriter.finishObjectHeader(dest, headerStart);
  }
}
