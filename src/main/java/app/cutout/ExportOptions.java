package app.cutout;

import java.io.File;

/**
 * Immutable bundle of export settings. The constructor stores every argument as given, with no
 * range or null checks, so callers must pass valid values.
 */
public final class ExportOptions {
   public final File file;
   public final int width;
   public final int height;
   public final int quality;
   public final double startSeconds;
   public final double endSeconds;
   public final long maxBytes;
   public final int threads;
   public final int bitrate;
   public final String backend;
   public final double fps;

   public ExportOptions(File file, int width, int height, int quality, double startSeconds, double endSeconds, long maxBytes, int threads, int bitrate, String backend, double fps) {
      super();
      this.file = file;
      this.width = width;
      this.height = height;
      this.quality = quality;
      this.startSeconds = startSeconds;
      this.endSeconds = endSeconds;
      this.maxBytes = maxBytes;
      this.threads = threads;
      this.bitrate = bitrate;
      this.backend = backend;
      this.fps = fps;
   }
}
