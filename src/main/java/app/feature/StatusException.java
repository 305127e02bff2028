package app.feature;

import com.google.android.gms.common.api.Status;

/** Exception carrying a {@link Status}; the message is "code: status message". */
public class StatusException extends Exception {

  public final Status status;

  public StatusException(Status status) {
    // A null status message becomes empty, so code 8 reads "8: " rather than "8: null".
    super(status.getStatusCode() + ": " + (status.getStatusMessage() == null ? "" : status.getStatusMessage()));
    this.status = status;
  }
}
