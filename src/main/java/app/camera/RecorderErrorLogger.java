/*
 * MediaRecorder error listener that sets the static status text on ScreenCaptureService without
 * checking for an instance, then logs the what/extra codes.
 */
package app.camera;

import android.media.MediaRecorder;
import android.util.Log;

import com.lorronia.app.record.ScreenCaptureService;

public final class RecorderErrorLogger implements MediaRecorder.OnErrorListener {
  @Override
  public final void onError(MediaRecorder recorder, int what, int extra) {
    ScreenCaptureService.statusText = "The recording stopped by itself.";
    Log.w("TFFRecord", "recorder error " + what + "/" + extra);
  }
}
