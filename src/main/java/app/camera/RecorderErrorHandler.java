package app.camera;

import android.media.MediaRecorder;
import android.util.Log;

public final class RecorderErrorHandler implements MediaRecorder.OnErrorListener {
  public final CameraRecorder owner;

  public RecorderErrorHandler(CameraRecorder owner) {
    this.owner = owner;
  }

  @Override
  public final void onError(MediaRecorder recorder, int what, int extra) {
    // The error is reported as a user-facing message stored in failure.
    owner.failure = "The recording stopped by itself.";
    Log.w("TFFRecord", "camera recorder error " + what + "/" + extra);
  }
}
