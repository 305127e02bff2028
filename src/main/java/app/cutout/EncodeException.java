/*
 * Checked exception that carries a numeric errorCode alongside its message text.
 */
package app.cutout;

public final class EncodeException extends Exception {
   public final int errorCode;

   public EncodeException(int errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }
}
