package S0;

import android.os.IInterface;

/** media3's IMediaSession binder interface. */
public interface o_2 extends IInterface {
}
