/*
 * Server-side Binder dispatcher for WearableListener. The constructor passes the interface
 * descriptor to y_2, and the overridden a receives each transaction's code and request parcel.
 * Each handled code decodes its argument with a specific CREATOR, then calls u0_2.b on the
 * request. Most handled codes then invoke one abstract listener method. Subclasses supply those
 * methods, and this class only decodes and routes.
 */
package wearable.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.u0_2;
import com.google.android.gms.internal.wearable.y_2;
import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzbj;
import com.google.android.gms.wearable.internal.zzcj;
import com.google.android.gms.wearable.internal.zzcl;
import com.google.android.gms.wearable.internal.zzgp;
import com.google.android.gms.wearable.internal.zzhf;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzhu;
import com.google.android.gms.wearable.internal.zzk;
import com.google.android.gms.wearable.internal.zzn;

import java.util.ArrayList;

public abstract class WearableListenerStub extends y_2 implements WearableListener {
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean a(int requestId, Parcel request, Parcel reply, int flags) {
        // Codes map to listener methods: 1 data, 2 connection info, 3 message, 4 event, 5 node
        // list, 6 peer, 7 channel opened, 8 capability, 9 channel event, 13 RPC, and 16 chunk.
        switch (requestId) {
            case 1: {
                DataHolder dataHolder = (DataHolder) u0_2.a(request, DataHolder.CREATOR);
                // Runs after the argument is decoded and before the listener is called; every
                // decoding case keeps this order.
                u0_2.b(request);
                onDataChanged(dataHolder);
                return true;
            }
            case 2: {
                zzgp connectionInfo = (zzgp) u0_2.a(request, zzgp.CREATOR);
                u0_2.b(request);
                onConnectionInfo(connectionInfo);
                return true;
            }
            case 3: {
                zzhg message = (zzhg) u0_2.a(request, zzhg.CREATOR);
                u0_2.b(request);
                onMessageReceived(message);
                return true;
            }
            case 4: {
                zzhg event = (zzhg) u0_2.a(request, zzhg.CREATOR);
                u0_2.b(request);
                onEventReceived(event);
                return true;
            }
            case 5: {
                // The list is read with Parcel.createTypedArrayList rather than u0_2.a, so the
                // parcel carries an element count followed by the elements.
                ArrayList<zzhg> nodes = request.createTypedArrayList(zzhg.CREATOR);
                u0_2.b(request);
                onNodesChanged(nodes);
                return true;
            }
            case 6: {
                zzn node = (zzn) u0_2.a(request, zzn.CREATOR);
                u0_2.b(request);
                onPeerConnected(node);
                return true;
            }
            case 7: {
                zzbj channelEvent = (zzbj) u0_2.a(request, zzbj.CREATOR);
                u0_2.b(request);
                onChannelOpened(channelEvent);
                return true;
            }
            case 8: {
                zzas capabilityInfo = (zzas) u0_2.a(request, zzas.CREATOR);
                u0_2.b(request);
                onCapabilityChanged(capabilityInfo);
                return true;
            }
            case 9: {
                zzk channelEvent = (zzk) u0_2.a(request, zzk.CREATOR);
                u0_2.b(request);
                onChannelEvent(channelEvent);
                return true;
            }
            case 10:
            case 11:
            case 12:
            // Codes 10 to 12 and any unlisted code return false, which tells Binder the
            // transaction was not handled.
            default:
                return false;
            case 13: {
                zzgp rpcCall = (zzgp) u0_2.a(request, zzgp.CREATOR);
                // The binder is read after the RPC call object, so the caller must write them in
                // that order.
                IBinder binder = request.readStrongBinder();
                RpcResponseCallback callback;
                if (binder == null) {
                    callback = null;
                } else {
                    // When the binder lives in this process and its local interface is a
                    // RpcResponseCallback, that object is used directly; otherwise a new
                    // RpcResponseCallback wraps the binder.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    callback = localInterface instanceof RpcResponseCallback
                            ? (RpcResponseCallback) localInterface
                            : new RpcResponseCallback(binder);
                }
                u0_2.b(request);
                onRpcRequest(rpcCall, callback);
                return true;
            }
            case 14:
                // Codes 14, 15 and 17 decode their argument and discard it. No listener method is
                // called, yet true is returned.
                u0_2.a(request, zzcl.CREATOR);
                u0_2.b(request);
                return true;
            case 15:
                u0_2.a(request, zzcj.CREATOR);
                u0_2.b(request);
                return true;
            case 16: {
                zzhf chunkEvent = (zzhf) u0_2.a(request, zzhf.CREATOR);
                u0_2.b(request);
                onChunkReceived(chunkEvent);
                return true;
            }
            case 17:
                u0_2.a(request, zzhu.CREATOR);
                u0_2.b(request);
                return true;
        }
    }
}
