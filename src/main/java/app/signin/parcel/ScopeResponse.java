/*
 * Result carrying a list of scope strings and a session token, written as safe-parcel fields 1 and
 * 2 that ScopeResponseCreator reads back; the callback stub decodes it for call code 9.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScopeResponse extends AbstractSafeParcelable implements Result {
    private final List scopes;
    private final String sessionToken;

    public static final Parcelable.Creator<ScopeResponse> CREATOR = new ScopeResponseCreator();

    public ScopeResponse(List scopes, String sessionToken) {
        this.scopes = scopes;
        this.sessionToken = sessionToken;
    }

    @Override
    public final Status getStatus() {
        // Success depends only on the token: a null token reports RESULT_CANCELED whatever the
        // scope list holds.
        return this.sessionToken != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        // With false, a null list or token is left out of the parcel, and the creator then keeps
        // null for it.
        SafeParcelWriter.writeStringList(dest, 1, this.scopes, false);
        SafeParcelWriter.writeString(dest, 2, this.sessionToken, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
