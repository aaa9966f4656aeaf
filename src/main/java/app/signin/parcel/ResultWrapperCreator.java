package app.signin.parcel;

import common.AnswerModes;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class ResultWrapperCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // A missing version field leaves versionCode at 0; unknown ids are skipped.
    int end = ParcelReader.readObjectHeader(parcel);
    int versionCode = 0;
    AnswerModes connectionResult = null;

    while(parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          ParcelReader.skipField(parcel, header);
        } else {
          connectionResult = ParcelReader.readParcelable(parcel, header, AnswerModes.CREATOR);
        }
      } else {
        versionCode = ParcelReader.readInt(parcel, header);
      }
    }

    // Checks the read stopped exactly at the object end.
    ParcelReader.ensureAtEnd(parcel, end);
    return new ResultWrapper(versionCode, connectionResult);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResultWrapper[size];
  }
}
