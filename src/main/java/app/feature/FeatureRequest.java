package app.feature;

import app.upload.core.ServiceAdapter;
import s1.JobState;
import v1.ModelCatalog;
import v1.SolveJob;

import java.util.Set;

/**
 * Handle for one feature request, with state queries, cancellation and listener registration.
 */
public interface FeatureRequest {
  void addListener(ModelCatalog listener);
  void cancel();
  int getErrorCode();
  String getId();
  Set getFeatureNames();
  boolean isDone();
  boolean isInstalling();
  boolean isReady();
  JobState[] getModules();
  void requestFeatures(SolveJob job, Set featureNames);

  void setCallback(ServiceAdapter callback);

  void setLanguage(String lang);

  void start();
}
