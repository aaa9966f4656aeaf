/*
 * Rebuilds a SignInResultResponse from a safe parcel: field 1 is the version code, field 2 the
 * ConnectionResult and field 3 the zav value, each decoded through its own CREATOR.
 */
package app.signin.parcel;

import com.google.android.gms.common.internal.zav;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultResponseCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    ConnectionResult account = null;
    zav resolution = null;

    // Ids may arrive in any order and unknown ones are skipped; absent fields stay 0 or null, so
    // callers of getAccount or getResolution must allow for null.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            resolution = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
          }
        } else {
          account = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
        }
      } else {
        versionCode = SafeParcelReader.readInt(parcel, header);
      }
    }

    // Throws if reading stopped short of or past the recorded end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new SignInResultResponse(versionCode, account, resolution);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInResultResponse[size];
  }
}
