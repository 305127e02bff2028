/*
 * Declares the operations of a feature request: setting a callback, a language and the requested
 * feature names; starting, cancelling and registering listeners; and querying its id, its state
 * flags, its error code, its feature names and its modules.
 */
package app.feature;

import app.upload.core.ServiceAdapter;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface FeatureRequest {
  void addListener(BaseGmsClient.ConnectionProgressReportCallbacks listener);
  void cancel();
  int getErrorCode();
  String getId();
  Set getFeatureNames();
  boolean isDone();
  boolean isInstalling();
  boolean isReady();
  Feature[] getModules();
  void requestFeatures(IAccountAccessor accountAccessor, Set featureNames);

  void setCallback(ServiceAdapter callback);

  void setLanguage(String lang);

  void start();
}
