package app.feature;

import s1.JobState;

public interface ModuleProvider {

  /**
   * Source of module states, the same shape FeatureRequest.getModules returns.
   */
  JobState[] getModules();
}
