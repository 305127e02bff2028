package com.google.android.gms.common.internal;

/** Play services' BaseGmsClient as the remote-call code uses it: q() gives the bound service interface. */
public abstract class a_2 {
    public abstract Object q();
}
