package z1;

import android.os.IInterface;

/** Play services' module-install status listener (obfuscated in play-services-base), passed as a binder. */
public interface d_2 extends IInterface {
}
