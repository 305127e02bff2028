package cct;

import app.upload.core.ServiceAdapter;

/** datatransport's CctTransportBackend: the read timeout and the JSON encoder of its uploads. */
public class TransportBackend {
    public int readTimeout;
    public ServiceAdapter encoder;
}
