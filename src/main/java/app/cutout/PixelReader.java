/*
 * Reads one unsigned byte, 0 to 255, from a packed pixel array at an (x, y) pair, either directly,
 * with the axes swapped, or swapped and mirrored.
 */
package app.cutout;

import kotlin.jvm.functions.Function2;

public final class PixelReader implements Function2<Object, Object, Object> {
   public final int mode;
   public final int stride;
   public final byte[] pixels;

   /**
    * Always uses mode 2, the mirrored reading.
    */
   public PixelReader(int stride, byte[] pixels) {
      this.mode = 2;
      this.stride = stride;
      this.pixels = pixels;
   }

   public PixelReader(byte[] pixels, int stride, int mode) {
      this.mode = mode;
      this.pixels = pixels;
      this.stride = stride;
   }

   // 0: row-major, 1: transposed, other: transposed and mirrored
   @Override
   public final Object invoke(Object first, Object second) {
      int mode = this.mode;
      int x = (Integer)first;
      int y = (Integer)second;
      switch (mode) {
         case 0:
            return this.pixels[y * this.stride + x] & 0xff;
         case 1:
            return this.pixels[x * this.stride + y] & 0xff;
         default:
            int s = this.stride;
            // Mirrored example: with stride 4, x 1 and y 0 read index 1×4+3 = 7.
            return this.pixels[x * s + (s - 1 - y)] & 0xff;
      }
   }
}
