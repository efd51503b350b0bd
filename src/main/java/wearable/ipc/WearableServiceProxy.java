/*
 * Client-side Binder proxy for the wearable service. Each method takes a parcel from zza(), writes
 * the listener binder and then the request object, and hands the parcel to zzR with a fixed call
 * code.
 */
package wearable.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.zza;
import com.google.android.gms.internal.wearable.zzc;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.internal.zzf;
import com.google.android.gms.wearable.internal.zzfp;

public final class WearableServiceProxy extends zza {
    WearableServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void putDataItem(zzfp listener, PutDataRequest putDataRequest) throws RemoteException {
        Parcel data = zza();
        // listener must also be an IBinder, or this cast throws ClassCastException.
        data.writeStrongBinder((IBinder) listener);
        zzc.zzc(data, putDataRequest);
        zzR(6, data);
    }

    public final void registerRequest(zzfp listener, zzf request) throws RemoteException {
        Parcel data = zza();
        data.writeStrongBinder((IBinder) listener);
        zzc.zzc(data, request);
        zzR(16, data);
    }
}
