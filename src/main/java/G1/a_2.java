package G1;

import android.os.Parcel;

/** Play services' BaseProxy: e is the interface descriptor, i(data, code) a one-way call to the remote binder. */
public abstract class a_2 {
    public String e;

    public abstract void i(Parcel data, int code);
}
