/*
 * Rebuilds a zzdn from a safe-parcel encoded Parcel, reading int fields 2 and 3 in whatever order
 * they appear and skipping every other field id.
 */
package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdn;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntPairCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        return new zzdn[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both ints default to 0, so a parcel without field 2 or 3 yields 0 for that value instead
        // of an error.
        int firstValue = 0;
        int secondValue = 0;
        while (parcel.dataPosition() < end) {
            int readInt = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readInt)) {
                case 2:
                    firstValue = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    secondValue = SafeParcelReader.readInt(parcel, readInt);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Throws if the loop stopped past end, for example when a field's declared length ran
        // beyond the object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdn(firstValue, secondValue);
    }
}
