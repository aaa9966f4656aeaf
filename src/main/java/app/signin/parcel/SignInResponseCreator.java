/*
 * Rebuilds a SignInResponse from a safe parcel, reading field 1 as the version code, 2 as the
 * result code and 3 as the Intent.
 */
package app.signin.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    Intent signInIntent = null;
    int resultCode = 0;

    // Loops to the recorded end, skipping unknown ids; a parcel lacking field 2 leaves resultCode
    // 0, so the rebuilt response reports success, and a missing field 1 leaves version 0 rather
    // than the no-argument constructor's 2.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            signInIntent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
          }
        } else {
          resultCode = SafeParcelReader.readInt(parcel, header);
        }
      } else {
        versionCode = SafeParcelReader.readInt(parcel, header);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, end);
    return new SignInResponse(versionCode, resultCode, signInIntent);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInResponse[size];
  }
}
