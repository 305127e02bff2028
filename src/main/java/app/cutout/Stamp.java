package app.cutout;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

/** When the ML Kit model was asked for; logs each install state with the time since then. */
public final class Stamp implements InstallStatusListener {
    public final long timestamp;
    public Stamp(long t) { timestamp = t; }

    @Override public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
        Log.i("TFFCutout", "ML Kit model install: state " + update.getInstallState() + ", error "
                + update.getErrorCode() + ", after " + (SystemClock.elapsedRealtime() - timestamp) + " ms");
    }
}
