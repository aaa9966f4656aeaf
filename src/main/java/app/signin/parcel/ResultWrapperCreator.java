/*
 * Rebuilds a ResultWrapper from a safe parcel by reading tagged fields until the end recorded in
 * the object header.
 */
package app.signin.parcel;

import com.google.android.gms.common.ConnectionResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultWrapperCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    ConnectionResult connectionResult = null;

    // Fields may arrive in any order; id 1 is the version code, id 2 the ConnectionResult, and any
    // other id is skipped, so a parcel with extra fields still reads. A field that never appears
    // keeps its default of 0 or null.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
        }
      } else {
        versionCode = SafeParcelReader.readInt(parcel, header);
      }
    }

    // Throws if reading stopped anywhere other than the recorded end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ResultWrapper(versionCode, connectionResult);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResultWrapper[size];
  }
}
