/*
 * Callback that receives progress percentages and a completion notice.
 */
package app.feature;

public interface ProgressListener {

  void onProgress(int progressPercentage);

  void onDone();
}
