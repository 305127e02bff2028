package com.google.android.gms.common.internal;

/** Play services' BaseGmsClient as the remote-call code uses it: getService() gives the bound service interface. */
public abstract class BoundServiceClient {
    public abstract Object getService();
}
