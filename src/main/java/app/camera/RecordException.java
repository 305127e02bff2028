package app.camera;

import I2.e_2;

/** Error that carries a status code. */
public final class RecordException extends Exception {
  /**
   * Status code carried alongside the message for callers to branch on.
   */
  public final int code;

  public RecordException(int code, String message) {
    super(message);
    e_2.e(message, "message");
    this.code = code;
  }
}
