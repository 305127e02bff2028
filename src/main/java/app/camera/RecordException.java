/*
 * Exception holding a numeric code with its message; a null message fails the Kotlin null check.
 */
package app.camera;

import kotlin.jvm.internal.Intrinsics;

/** Error that carries a status code. */
public final class RecordException extends Exception {
  public final int code;

  public RecordException(int code, String message) {
    super(message);
    Intrinsics.checkNotNullParameter(message, "message");
    this.code = code;
  }
}
