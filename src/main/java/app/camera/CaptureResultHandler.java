/*
 * Wakes a thread waiting for a single capture request by counting captureLatch down when the
 * capture completes and also when it fails. Because both cases count down the same way, the waiter
 * learns only that the capture has ended, not whether it succeeded.
 */
package app.camera;

import kotlin.jvm.internal.Intrinsics;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import java.util.concurrent.CountDownLatch;

public final class CaptureResultHandler extends CameraCaptureSession.CaptureCallback {
  public final CountDownLatch captureLatch;

  public CaptureResultHandler(CountDownLatch captureLatch) {
    this.captureLatch = captureLatch;
  }

  @Override
  public final void onCaptureCompleted(CameraCaptureSession ss, CaptureRequest rq, TotalCaptureResult res) {
    Intrinsics.checkNotNullParameter(ss, "ss");
    Intrinsics.checkNotNullParameter(rq, "rq");
    Intrinsics.checkNotNullParameter(res, "res");
    // The result is not kept.
    captureLatch.countDown();
  }

  @Override
  public final void onCaptureFailed(CameraCaptureSession ss, CaptureRequest rq, CaptureFailure failure) {
    // A failed capture releases the latch too, so its waiter does not block.
    captureLatch.countDown();
  }
}
