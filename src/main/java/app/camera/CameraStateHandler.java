/*
 * Passes Camera2 open callbacks to a thread waiting on openLatch. A successful open stores the
 * device in the shared holder. A disconnect or an error closes the device and, when the owner has
 * a recorder, leaves a user-facing message in owner.failure. The waiter reads holder.element after
 * the latch opens.
 */
package app.camera;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.hardware.camera2.CameraDevice;

import java.util.concurrent.CountDownLatch;

public final class CameraStateHandler extends CameraDevice.StateCallback {

  public final Ref.ObjectRef holder;
  public final CountDownLatch openLatch;
  public final CameraRecorder owner;

  public CameraStateHandler(Ref.ObjectRef holder, CountDownLatch openLatch, CameraRecorder owner) {
    this.holder = holder; this.openLatch = openLatch; this.owner = owner;
  }

  @Override
  public final void onDisconnected(CameraDevice d) {
    Intrinsics.checkNotNullParameter(d, "d");
    d.close();
    // The message is set only when owner.recorder is non-null, so a failure during the first open
    // shows up only as an unset holder.
    if (owner.recorder != null) owner.failure = "The camera was taken by another app.";
    // Every outcome counts the latch down, so the waiter also wakes on failure; only onOpened sets
    // holder.element.
    openLatch.countDown();
  }

  @Override
  public final void onError(CameraDevice d, int e) {
    Intrinsics.checkNotNullParameter(d, "d");
    d.close();
    if (owner.recorder != null) owner.failure = "The camera stopped.";
    openLatch.countDown();
  }

  @Override
  public final void onOpened(CameraDevice d) {
    Intrinsics.checkNotNullParameter(d, "d");
    // The device is stored before the countdown, so the thread woken by the latch sees it.
    holder.element = d;
    openLatch.countDown();
  }
}
