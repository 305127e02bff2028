/*
 * Checked exception whose message is always the fixed text cancelled.
 */
package app.cutout;

public final class CancelledException extends Exception {
   public CancelledException() {
      super("cancelled");
   }
}
