package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

/** Play services' client of the telemetry logging service. */
public abstract class TelemetryClient extends BaseGmsClient {
    protected TelemetryClient(Context context, Looper looper) {
        super(context, looper, 270, null, null, null);
    }
}
