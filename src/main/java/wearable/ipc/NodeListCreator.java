/*
 * Rebuilds a zzdr from a safe-parcel encoded Parcel that holds an int in field 2 and a typed list
 * in field 3. Unknown ids are skipped, and ensureAtEnd checks that reading stopped exactly at the
 * object's end.
 */
package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzdr;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NodeListCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        return new zzdr[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // list stays null when field 3 is absent, so zzdr can receive a null list, while the int
        // falls back to 0.
        ArrayList list = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int intValue = 0;
        while (parcel.dataPosition() < end) {
            int readInt = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readInt)) {
                case 2:
                    intValue = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    // Field 3 is decoded with zzap.CREATOR, so the raw list holds zzap elements.
                    list = SafeParcelReader.createTypedList(parcel, readInt, zzap.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // If a field id appears twice, the later value wins because each case overwrites its
        // variable.
        return new zzdr(intValue, list);
    }
}
