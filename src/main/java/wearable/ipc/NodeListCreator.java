package wearable.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzdv;

import java.util.ArrayList;

import x3.ParcelReader;

public final class NodeListCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int x0) {
        return new zzdv[x0];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // list stays null without field 3, and intValue stays 0 without field 2.
        ArrayList list = null;
        int end = ParcelReader.readObjectHeader(parcel);
        int intValue = 0;
        while (parcel.dataPosition() < end) {
            int readInt = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(readInt)) {
                case 2:
                    intValue = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    // Field 3 is decoded with zzas.CREATOR, so the raw list holds zzas elements.
                    list = ParcelReader.createTypedList(parcel, readInt, zzas.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzdv(intValue, list);
    }
}
