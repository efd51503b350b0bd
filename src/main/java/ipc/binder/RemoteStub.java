/*
 * Server-side base for a binder interface. attachInterface lets queryLocalInterface return this
 * object for callers in the same process. Codes above LAST_CALL_TRANSACTION go to Binder first.
 * Any other code must carry this descriptor's token, and enforceInterface throws on a mismatch,
 * before dispatchTransaction runs.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected abstract boolean dispatchTransaction(int opcode, Parcel parcel, Parcel reply, int flags);

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int opcode, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        if (opcode > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(opcode, parcel, reply, flags)) {
                return true;
            }
        } else {
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(opcode, parcel, reply, flags);
    }
}
