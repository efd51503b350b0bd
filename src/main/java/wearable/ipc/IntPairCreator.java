package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdr;

import x3.ParcelReader;

public final class IntPairCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        return new zzdr[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields are read in any order until the end position taken from the header. Ids other
        // than 2 and 3 are skipped, and a missing field stays 0.
        int end = ParcelReader.readObjectHeader(parcel);
        int firstValue = 0;
        int secondValue = 0;
        while (parcel.dataPosition() < end) {
            int readInt = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(readInt)) {
                case 2:
                    firstValue = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    secondValue = ParcelReader.readInt(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzdr(firstValue, secondValue);
    }
}
