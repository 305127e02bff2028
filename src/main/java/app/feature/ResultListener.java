package app.feature;

import s1.LatchedStream;

public interface ResultListener {

  /**
   * Callback handed a LatchedStream once a result is available.
   */
  void onResult(LatchedStream stream);
}
