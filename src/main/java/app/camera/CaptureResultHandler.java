package app.camera;

import I2.e_2;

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
    e_2.e(ss, "ss");
    e_2.e(rq, "rq");
    e_2.e(res, "res");
    // The result is not kept.
    captureLatch.countDown();
  }

  @Override
  public final void onCaptureFailed(CameraCaptureSession ss, CaptureRequest rq, CaptureFailure failure) {
    // A failed capture releases the latch too, so its waiter does not block.
    captureLatch.countDown();
  }
}
