package app.signin.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Fields may come in any order; unknown ids are skipped so newer writers stay readable.
    int end = ParcelReader.readObjectHeader(parcel);
    int versionCode = 0;
    Intent signInIntent = null;
    int resultCode = 0;

    while(parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            ParcelReader.skipField(parcel, header);
          } else {
            signInIntent = ParcelReader.readParcelable(parcel, header, Intent.CREATOR);
          }
        } else {
          resultCode = ParcelReader.readInt(parcel, header);
        }
      } else {
        versionCode = ParcelReader.readInt(parcel, header);
      }
    }

    // Fails if the reader did not land exactly on the object end.
    ParcelReader.ensureAtEnd(parcel, end);
    return new SignInResponse(versionCode, resultCode, signInIntent);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInResponse[size];
  }
}
