/*
 * Result with a version code, a result code and an optional sign-in Intent, written as safe-parcel
 * fields 1 to 3 that SignInResponseCreator reads back; the callback stub decodes it for call code
 * 3.
 */
package app.signin.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result {
    private int resultCode;
    private Intent signInIntent;

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int versionCode;

    public SignInResponse() {
        // Defaults: version 2, result code 0 and no intent, which getStatus reports as success.
        this(2, 0, null);
    }

    SignInResponse(int versionCode, int resultCode, Intent signInIntent) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.signInIntent = signInIntent;
    }

    @Override
    public final Status getStatus() {
        // Only 0 counts as success; any other code, such as 1 or -1, maps to RESULT_CANCELED.
        return this.resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeInt(dest, 2, this.resultCode);
        SafeParcelWriter.writeParcelable(dest, 3, this.signInIntent, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
