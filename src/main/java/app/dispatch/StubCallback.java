package app.dispatch;

import android.os.IInterface;

/** media3's Controller2Cb: the controller's binder interface. */
public final class StubCallback {
    public IInterface controller;
}
