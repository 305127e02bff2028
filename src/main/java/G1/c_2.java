package G1;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** Play services' parcel writer for remote calls. */
public abstract class c_2 {
    /** Writes the interface's binder, or null. */
    public static void d(Parcel data, IInterface value) {
        data.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /** Writes 1 and the parcelable, or 0 for null. */
    public static void c(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }
}
