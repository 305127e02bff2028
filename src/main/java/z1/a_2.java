package z1;

import android.os.Parcelable;

/** Play services' module-install ApiFeatureRequest: the request parcelled to the service. */
public interface a_2 extends Parcelable {
}
