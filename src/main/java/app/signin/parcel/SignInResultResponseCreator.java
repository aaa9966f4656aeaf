package app.signin.parcel;

import common.NumberFormatInfo;

import android.os.Parcel;
import android.os.Parcelable;

import connection.ConnectionReport;
import parcels.ParcelReader;

public final class SignInResultResponseCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Absent fields keep their defaults: version 0, account and resolution null.
    int end = ParcelReader.readObjectHeader(parcel);
    int versionCode = 0;
    ConnectionReport account = null;
    NumberFormatInfo resolution = null;

    while(parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            ParcelReader.skipField(parcel, header);
          } else {
            resolution = ParcelReader.readParcelable(parcel, header, NumberFormatInfo.CREATOR);
          }
        } else {
          account = ParcelReader.readParcelable(parcel, header, ConnectionReport.CREATOR);
        }
      } else {
        versionCode = ParcelReader.readInt(parcel, header);
      }
    }

    // Checks the read stopped exactly at the object end before building the result.
    ParcelReader.ensureAtEnd(parcel, end);
    return new SignInResultResponse(versionCode, account, resolution);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInResultResponse[size];
  }
}
