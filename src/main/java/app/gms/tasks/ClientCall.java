package app.gms.tasks;

import com.google.android.gms.common.api.internal.RemoteCall;

/** A remote call run with the client and the completion source. */
public interface ClientCall extends RemoteCall {
}
