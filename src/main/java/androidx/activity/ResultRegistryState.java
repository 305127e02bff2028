package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The bookkeeping of an ActivityResultRegistry as activity.result.RegistryLifecycleObserver reads it
 * (the library keeps these private).
 */
public class ResultRegistryState {
    /** request code to key */
    public final LinkedHashMap<Integer, String> rcToKey = new LinkedHashMap<>();
    /** key to request code */
    public final LinkedHashMap<String, Integer> keyToRc = new LinkedHashMap<>();
    /** key to the lifecycle and observers registered for it */
    public final LinkedHashMap<String, Object> keyToLifecycleContainers = new LinkedHashMap<>();
    /** keys launched and not answered yet */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    /** key to the live callback and contract */
    public final LinkedHashMap<String, Object> keyToCallback = new LinkedHashMap<>();
    /** parsed results waiting for a callback */
    public final LinkedHashMap<String, Object> parsedPendingResults = new LinkedHashMap<>();
    /** raw results waiting for a callback */
    public final Bundle pendingResults = new Bundle();
}
