package wearable.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.a_2;
import com.google.android.gms.internal.wearable.u0_2;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.internal.zzf;

/**
 * Client side of the wearable service. The descriptor must match the one the service expects.
 */
public final class WearableServiceProxy extends a_2 {
    WearableServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void putDataItem(WearableCallbacks listener, PutDataRequest putDataRequest) throws RemoteException {
        Parcel data = I0();
        // Reads a static field of the parcel helper, which makes sure that class is initialised.
        int helperState = u0_2.b;
        // listener is cast to IBinder. An implementation that is not an IBinder throws
        // ClassCastException here.
        data.writeStrongBinder((IBinder) listener);
        u0_2.c(data, putDataRequest);
        // Transaction code 6 must agree with the service's numbering for this call.
        a(6, data);
    }

    public final void registerRequest(WearableCallbacks listener, zzf request) throws RemoteException {
        Parcel data = I0();
        // Reads a static field of the parcel helper, which makes sure that class is initialised.
        int helperState = u0_2.b;
        data.writeStrongBinder((IBinder) listener);
        u0_2.c(data, request);
        // Transaction code 16 must agree with the service's numbering for this call.
        a(16, data);
    }
}
