/*
 * Copies the bytes of the first plane of the newest image into target.element, then counts
 * imageLatch down for a waiting thread.
 */
package app.camera;

import kotlin.jvm.internal.Ref;

import android.media.Image;
import android.media.ImageReader;

import java.util.concurrent.CountDownLatch;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

  public final CountDownLatch imageLatch;
  public final Ref.ObjectRef target;

  public ImageAvailableHandler(Ref.ObjectRef target, CountDownLatch imageLatch) {
    this.imageLatch = imageLatch; this.target = target;
  }

  @Override
  public final void onImageAvailable(ImageReader r) {
    Ref.ObjectRef out = target;
    // Try-with-resources closes the image after the copy. A null image leaves target unchanged,
    // but the latch still counts down.
    try (Image img = r.acquireLatestImage()) {
      if (img != null) {
        java.nio.ByteBuffer buf = img.getPlanes()[0].getBuffer();
        byte[] b = new byte[buf.remaining()]; buf.get(b); out.element = b;
      }
    }
    imageLatch.countDown();
  }
}
