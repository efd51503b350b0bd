/*
 * Client-side base for a binder interface; it holds the remote binder and the interface
 * descriptor. A subclass calls obtainRequestParcel, which writes the interface token, fills in the
 * arguments, then calls transactNoReply for a one-way call or transactAndRead. Both recycle the
 * request parcel, so it must not be used afterwards. transactAndRead only rethrows a remote
 * exception, because the reply is recycled before it returns.
 */
package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    /**
     * A one-way call gets no reply parcel. sneakyThrow lets a RemoteException escape although the
     * method declares none.
     */
    protected final void transactNoReply(int opcode, Parcel parcel) {
        try {
            try {
                this.binder.transact(opcode, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected final void transactAndRead(int opcode, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(opcode, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
