package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for IPC Binder stubs.
 */
public class RemoteStub extends Binder implements IInterface {
    /**
     * Protected constructor for derived classes.
     *
     * @param descriptor the Binder interface description this stub implements
     */
    protected RemoteStub(String descriptor) {
        // Registering the descriptor lets queryLocalInterface return this object directly for
        // in-process callers.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Invoked when this stub receives a transaction request. Derived classes override this method
     * and map the transaction code to an interface method call.
     *
     * @param code        the requested transaction code
     * @param requestData the request parcel instance
     * @param replyData   an empty reply parcel instance
     * @param flags       additional flags as per the Binder implementation contract
     * @return {@code true} if this method handled the request transaction, {@code false} otherwise
     * @throws RemoteException if an exception occurs during processing
     */
    protected boolean dispatchTransact(int code, Parcel requestData, Parcel replyData, int flags)
            throws RemoteException {
        // Returning false by default reports every code as unhandled.
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // codes above the user transaction range go to the framework first
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // User codes must start with this stub's interface token, otherwise enforceInterface
            // throws.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransact(code, data, reply, flags);
    }
}
