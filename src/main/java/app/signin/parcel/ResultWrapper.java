package app.signin.parcel;

import common.AnswerModes;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.AbstractParcelable;
import parcels.ParcelWriter;

public final class ResultWrapper extends AbstractParcelable {
  public static final Parcelable.Creator<ResultWrapper> CREATOR = new ResultWrapperCreator();
  final int versionCode;
  final AnswerModes connectionResult;

  ResultWrapper(int versionCode, AnswerModes connectionResult) {
    this.versionCode = versionCode;
    this.connectionResult = connectionResult;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerStart = ParcelWriter.beginObjectHeader(dest);
    // Field ids 1 and 2 must match ResultWrapperCreator.
    ParcelWriter.writeInt(dest, 1, versionCode);
    ParcelWriter.writeParcelable(dest, 2, connectionResult, flags, false);
    ParcelWriter.finishObjectHeader(dest, headerStart);
  }
}
