/*
 * Callback contract for events that a remote wearable service pushes over Binder;
 * WearableListenerStub decodes each incoming transaction and calls one of these methods with the
 * decoded object.
 */
package wearable.ipc;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzfn;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhd;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import java.util.List;

/**
 * onMessageReceived and onEventReceived both take zzhe, as does each element passed to
 * onNodesChanged. The stub decodes all three with the same creator.
 */
public interface WearableListener extends IInterface {
    void onChannelEvent(zzj channelEvent);

    void onDataChanged(DataHolder dataHolder);

    void onMessageReceived(zzhe messageEventParcelable);

    void onConnectionInfo(zzgn connectionInfoParcelable);

    void onEventReceived(zzhe changeEventParcelable);

    void onCapabilityChanged(zzap capabilityInfoParcelable);

    void onPeerConnected(zzl nodeParcelable);

    /**
     * The second argument is built from a binder read in the same transaction, and it is null when
     * the caller sent a null binder.
     */
    void onRpcRequest(zzgn rpcCallParcelable, zzfn iRpcResponseCallback);

    void onChannelOpened(zzbg channelEventParcelable);

    void onChunkReceived(zzhd chunkEventParcelable);

    /**
     * The stub passes the list straight from Parcel.createTypedArrayList, which yields null when
     * the parcel encodes a null list.
     */
    void onNodesChanged(List<zzhe> list);
}
