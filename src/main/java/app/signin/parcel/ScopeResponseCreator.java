/*
 * Rebuilds a ScopeResponse from a safe parcel, reading field 1 as the scope list and field 2 as
 * the session token.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    ArrayList<String> scopes = null;
    String sessionToken = null;

    // Reads headers until the end taken from the object header; unknown ids are skipped and a
    // missing field stays null, so a parcel without field 2 yields a canceled status.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          sessionToken = SafeParcelReader.createString(parcel, header);
        }
      } else {
        scopes = SafeParcelReader.createStringList(parcel, header);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ScopeResponse(scopes, sessionToken);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ScopeResponse[size];
  }
}
