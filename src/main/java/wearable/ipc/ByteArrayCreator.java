/*
 * Rebuilds a zzdp from a safe-parcel encoded Parcel. validateObjectHeader gives the object's end
 * offset, and the loop reads field headers up to that offset. It keeps field 1 as a byte array and
 * skips other ids, then ensureAtEnd checks that reading stopped exactly at the end offset.
 */
package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdp;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteArrayCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        // Allocates the typed array used for Parcelable array reads; x0 is the element count.
        return new zzdp[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // bytes stays null when field 1 is absent, and that null is passed to zzdp.
        byte[] bytes = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int readInt = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readInt)) {
                case 1:
                    bytes = SafeParcelReader.createByteArray(parcel, readInt);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdp(bytes);
    }
}
