package app.feature;

import com.google.android.gms.common.ConnectionResult;

public interface ResultListener {

  /**
   * Callback handed a ConnectionResult once a result is available.
   */
  void onResult(ConnectionResult result);
}
