package telemetry;

import android.os.IBinder;

import binder.BinderProxyBase;

/** Play services' proxy of the telemetry logging service. */
public class TelemetryServiceProxy extends BinderProxyBase {
    public TelemetryServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
}
