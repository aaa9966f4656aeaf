package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for IPC Binder proxies.
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    /**
     * Protected constructor for derived classes.
     *
     * @param binder     This proxy's binder
     * @param descriptor This proxy's interface descriptor
     */
    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Utility method for derived classes to call {@link IBinder#transact(int, Parcel, Parcel, int)}
     * on this proxy's binder and read any exception from the reply.
     *
     * @param code        the requested transaction code
     * @param requestData the request parcel instance to send to the implementation; always recycled
     * @return the reply parcel instance returned by the implementation
     * @throws RemoteException if an error occurs during the IPC execution
     */
    protected final Parcel transact(int code, Parcel requestData) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make a synchronous call that blocks until the reply is filled.
            binder.transact(code, requestData, reply, 0);
            // This rethrows, locally, an exception the remote side wrote into the reply.
            reply.readException();
        } catch (RuntimeException e) {
            // The reply is recycled only on runtime failures, before rethrowing. On success it is
            // handed to the caller.
            reply.recycle();
            throw e;
        } finally {
            requestData.recycle();
        }

        return reply;
    }


    /**
     * Utility method for derived classes to create a new request parcel instance, already
     * pre-filled with the interface description token.
     *
     * @return a new parcel instance, on which only the interface token has been written
     */
    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        // The stub's enforceInterface checks this token for user transaction codes.
        request.writeInterfaceToken(descriptor);

        return request;
    }
}
