package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The bookkeeping of an ActivityResultRegistry as activity.result.RegistryLifecycleObserver reads it
 * (the library keeps these private).
 */
public class k_2 {
    /** request code to key */
    public final LinkedHashMap<Integer, String> a = new LinkedHashMap<>();
    /** key to request code */
    public final LinkedHashMap<String, Integer> b = new LinkedHashMap<>();
    /** key to the lifecycle and observers registered for it */
    public final LinkedHashMap<String, Object> c = new LinkedHashMap<>();
    /** keys launched and not answered yet */
    public final ArrayList<String> d = new ArrayList<>();
    /** key to the live callback and contract */
    public final LinkedHashMap<String, Object> e = new LinkedHashMap<>();
    /** parsed results waiting for a callback */
    public final LinkedHashMap<String, Object> f = new LinkedHashMap<>();
    /** raw results waiting for a callback */
    public final Bundle g_2 = new Bundle();
}
