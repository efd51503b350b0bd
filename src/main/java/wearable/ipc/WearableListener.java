package wearable.ipc;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzbj;
import com.google.android.gms.wearable.internal.zzgp;
import com.google.android.gms.wearable.internal.zzhf;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzk;
import com.google.android.gms.wearable.internal.zzn;

import java.util.List;

/**
 * onMessageReceived and onEventReceived both take zzhg, as does each element passed to
 * onNodesChanged. The stub decodes all three with the same creator.
 */
public interface WearableListener extends IInterface {
    void onChannelEvent(zzk channelEvent);

    void onDataChanged(DataHolder dataHolder);

    void onMessageReceived(zzhg messageEventParcelable);

    void onConnectionInfo(zzgp connectionInfoParcelable);

    void onEventReceived(zzhg changeEventParcelable);

    void onCapabilityChanged(zzas capabilityInfoParcelable);

    void onPeerConnected(zzn nodeParcelable);

    /**
     * iRpcResponseCallback is null when the caller sent no binder.
     */
    void onRpcRequest(zzgp rpcCallParcelable, RpcResponseCallback iRpcResponseCallback);

    void onChannelOpened(zzbj channelEventParcelable);

    void onChunkReceived(zzhf chunkEventParcelable);

    /**
     * list may be null if the sender wrote a null list.
     */
    void onNodesChanged(List<zzhg> list);
}
