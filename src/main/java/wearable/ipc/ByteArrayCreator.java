package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdt;

import x3.ParcelReader;

public final class ByteArrayCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        return new zzdt[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // bytes stays null when field 1 is absent, and that null is passed to zzdt.
        byte[] bytes = null;
        int end = ParcelReader.readObjectHeader(parcel);
        // Unknown field ids are skipped, so parcels with extra fields still decode.
        while (parcel.dataPosition() < end) {
            int readInt = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(readInt)) {
                case 1:
                    bytes = ParcelReader.createByteArray(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzdt(bytes);
    }
}
