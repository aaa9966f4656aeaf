/*
 * Static helpers for the Binder format shared by both ends: nullable objects get an int presence
 * flag, booleans travel as ints, and interfaces as their binder. Each write must be matched by the
 * same read, in the same order, on the other side, and ensureFullyRead checks afterwards that
 * nothing was left over.
 */
package app.ipc;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes the values that RemoteStub and RemoteProxy subclasses pass over a Binder.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    /**
     * A leading 0 stands for null; anything else is followed by the object itself.
     */
    public static <T extends Parcelable> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        // Reads the flag written by writeTypedObject; any nonzero flag means the object follows.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // No write flags are passed.
            value.writeToParcel(parcel, 0);
        }
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * Throws when the remote side sent more than was read.
     */
    public static void ensureFullyRead(Parcel parcel) {
        // dataAvail counts the bytes from the read position to the end, so any field left unread
        // makes it nonzero.
        int remaining = parcel.dataAvail();
        if (remaining > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + remaining);
        }
    }
}
