package app.cutout;

import java.io.File;

/**
 * What FrameCutter.cutOutFrames made: the frames directory and count, the frame size and rate, the
 * time spent in the mask model, the PNG bytes written, the alpha range seen, the backend and the
 * total time. The constructor stores every argument as given, with no range or null checks.
 */
public final class CutoutSequence {
   public final File directory;
   public final int frameCount;
   public final int width;
   public final int height;
   public final double fps;
   public final double inferenceMs;
   public final long bytesWritten;
   public final int alphaMin;
   public final int alphaMax;
   public final String backend;
   public final double elapsedMs;

   public CutoutSequence(File directory, int frameCount, int width, int height, double fps, double inferenceMs, long bytesWritten, int alphaMin, int alphaMax, String backend, double elapsedMs) {
      super();
      this.directory = directory;
      this.frameCount = frameCount;
      this.width = width;
      this.height = height;
      this.fps = fps;
      this.inferenceMs = inferenceMs;
      this.bytesWritten = bytesWritten;
      this.alphaMin = alphaMin;
      this.alphaMax = alphaMax;
      this.backend = backend;
      this.elapsedMs = elapsedMs;
   }
}
