package app.upload.core;

import java.net.URL;

/** datatransport's CctTransportBackend.HttpResponse: the status, a redirect target and the server's asked wait. */
public final class TransportResponse {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public TransportResponse(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
