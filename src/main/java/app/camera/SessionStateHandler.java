/*
 * Passes a configured capture session to a thread waiting on configLatch. Success stores the
 * session in holder.element, and each outcome counts the latch down once.
 */
package app.camera;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.CountDownLatch;

public final class SessionStateHandler extends CameraCaptureSession.StateCallback {
  public final Ref.ObjectRef holder;
  public final CountDownLatch configLatch;

  public SessionStateHandler(Ref.ObjectRef holder, CountDownLatch configLatch) {
    this.holder = holder; this.configLatch = configLatch;
  }

  @Override
  public final void onConfigureFailed(CameraCaptureSession s) {
    Intrinsics.checkNotNullParameter(s, "s");
    // A failed configuration still releases the latch and leaves holder.element untouched, so the waiter
    // must check it.
    configLatch.countDown();
  }

  @Override
  public final void onConfigured(CameraCaptureSession s) {
    Intrinsics.checkNotNullParameter(s, "s");
    // The session is stored before the countdown so that the woken waiter sees it.
    holder.element = s;
    configLatch.countDown();
  }
}
