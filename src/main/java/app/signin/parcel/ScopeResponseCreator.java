package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcels.ParcelReader;

public final class ScopeResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Absent fields stay null, so the result can have null scopes or token.
    int end = ParcelReader.readObjectHeader(parcel);
    ArrayList<String> scopes = null;
    String sessionToken = null;

    while(parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          ParcelReader.skipField(parcel, header);
        } else {
          sessionToken = ParcelReader.readString(parcel, header);
        }
      } else {
        scopes = ParcelReader.readStringList(parcel, header);
      }
    }

    // Checks the read stopped exactly at the object end.
    ParcelReader.ensureAtEnd(parcel, end);
    return new ScopeResponse(scopes, sessionToken);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ScopeResponse[size];
  }
}
