package wearable.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.zzc;
import com.google.android.gms.internal.wearable.zzb;
import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzfn;
import com.google.android.gms.wearable.internal.zzcf;
import com.google.android.gms.wearable.internal.zzch;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhd;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzhs;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import java.util.ArrayList;

/**
 * Receives listener calls by transaction code and passes each decoded argument to the matching
 * WearableListener method. The descriptor string identifies this interface to Binder callers, so
 * it must stay identical on both sides.
 */
public abstract class WearableListenerStub extends zzb implements WearableListener {
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean zza(int requestId, Parcel request, Parcel reply, int flags) {
        switch (requestId) {
            case 1: {
                DataHolder dataHolder = (DataHolder) zzc.zza(request, DataHolder.CREATOR);
                zzc.zzb(request);
                onDataChanged(dataHolder);
                return true;
            }
            case 2: {
                zzgn connectionInfo = (zzgn) zzc.zza(request, zzgn.CREATOR);
                zzc.zzb(request);
                onConnectionInfo(connectionInfo);
                return true;
            }
            case 3: {
                zzhe message = (zzhe) zzc.zza(request, zzhe.CREATOR);
                zzc.zzb(request);
                onMessageReceived(message);
                return true;
            }
            case 4: {
                zzhe event = (zzhe) zzc.zza(request, zzhe.CREATOR);
                zzc.zzb(request);
                onEventReceived(event);
                return true;
            }
            case 5: {
                // Code 5 reads a typed list straight from the parcel. The list is null when the
                // sender wrote a null list.
                ArrayList<zzhe> nodes = request.createTypedArrayList(zzhe.CREATOR);
                zzc.zzb(request);
                onNodesChanged(nodes);
                return true;
            }
            case 6: {
                zzl node = (zzl) zzc.zza(request, zzl.CREATOR);
                zzc.zzb(request);
                onPeerConnected(node);
                return true;
            }
            case 7: {
                zzbg channelEvent = (zzbg) zzc.zza(request, zzbg.CREATOR);
                zzc.zzb(request);
                onChannelOpened(channelEvent);
                return true;
            }
            case 8: {
                zzap capabilityInfo = (zzap) zzc.zza(request, zzap.CREATOR);
                zzc.zzb(request);
                onCapabilityChanged(capabilityInfo);
                return true;
            }
            case 9: {
                zzj channelEvent = (zzj) zzc.zza(request, zzj.CREATOR);
                zzc.zzb(request);
                onChannelEvent(channelEvent);
                return true;
            }
            // Codes 10 to 12 fall in with default, so they are rejected like unknown codes.
            case 10:
            case 11:
            case 12:
            default:
                return false;
            case 13: {
                zzgn rpcCall = (zzgn) zzc.zza(request, zzgn.CREATOR);
                // The callback binder is read after the call object, in the order the sender wrote
                // them. Swapping these reads would misalign the parcel.
                IBinder binder = request.readStrongBinder();
                zzfn callback;
                // A null binder gives a null callback, so onRpcRequest has to cope with having no
                // callback.
                if (binder == null) {
                    callback = null;
                } else {
                    // When the binder belongs to this process, the local object is reused instead
                    // of being wrapped in a new proxy.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    callback = localInterface instanceof zzfn
                            ? (zzfn) localInterface
                            : new zzfn(binder);
                }
                zzc.zzb(request);
                onRpcRequest(rpcCall, callback);
                return true;
            }
            // Codes 14, 15 and 17 read their argument only to consume it. They report the call as
            // handled but never reach the listener.
            case 14:
                zzc.zza(request, zzch.CREATOR);
                zzc.zzb(request);
                return true;
            case 15:
                zzc.zza(request, zzcf.CREATOR);
                zzc.zzb(request);
                return true;
            case 16: {
                zzhd chunkEvent = (zzhd) zzc.zza(request, zzhd.CREATOR);
                zzc.zzb(request);
                onChunkReceived(chunkEvent);
                return true;
            }
            case 17:
                zzc.zza(request, zzhs.CREATOR);
                zzc.zzb(request);
                return true;
        }
    }
}
