package app.gms.tasks;

import app.feature.FeatureRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The connected client the tasks run against, with its listener registrations by key.
 */
public final class ApiClient {

    public FeatureRequest feature;
    public final Map registrations = new HashMap();
}
