package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import api.Result;
import parcels.AbstractParcelable;
import parcels.ParcelWriter;

public final class ScopeResponse extends AbstractParcelable implements Result {
    private final List scopes;
    private final String sessionToken;

    public static final Parcelable.Creator<ScopeResponse> CREATOR = new ScopeResponseCreator();

    public ScopeResponse(List scopes, String sessionToken) {
        this.scopes = scopes;
        this.sessionToken = sessionToken;
    }

    @Override
    public final Status getStatus() {
        // A missing session token selects the second status even when scopes are present.
        return this.sessionToken != null ? Status.h : Status.l;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        // Field ids 1 and 2 must match ScopeResponseCreator.
        ParcelWriter.writeStringList(dest, 1, this.scopes, false);
        ParcelWriter.writeString(dest, 2, this.sessionToken, false);
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
