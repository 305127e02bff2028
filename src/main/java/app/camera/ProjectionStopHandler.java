/*
 * When the system stops the media projection, stores a status message, but only while a
 * ScreenCaptureService instance exists.
 */
package app.camera;

import android.media.projection.MediaProjection;

import com.lorronia.app.record.ScreenCaptureService;

public final class ProjectionStopHandler extends MediaProjection.Callback {
  @Override
  public final void onStop() {
    if (ScreenCaptureService.instance != null) ScreenCaptureService.statusText = "Android stopped the screen recording.";
  }
}
