/*
 * A platform Fragment that keeps a synchronized map of LifecycleCallback objects keyed by string
 * and walks it on each lifecycle event. In every override the framework's super call runs first,
 * then each callback value is visited in map order. onCreate and onSaveInstanceState also use each
 * key to read or write a per-callback Bundle in the fragment's saved state, so the same key links
 * a callback to its saved data across re-creation.
 */
package app.gms.tasks;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class LifecycleFragment extends Fragment implements LifecycleSupport {
    /**
     * Keys name the Bundle slot of each callback in the saved state. Single map calls are
     * synchronized on the map itself.
     */
    public final Map callbacks = Collections.synchronizedMap(new androidx.collection.ArrayMap(0));

    static {
        new WeakHashMap();
    }

    @Override // android.app.Fragment
    public final void dump(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
        super.dump(str, fileDescriptor, printWriter, strArr);
        Iterator it = this.callbacks.values().iterator();
        // Each loop, here and in the other overrides, dereferences every value, so a null value in
        // the map ends the loop with NullPointerException.
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and Intent are not passed to the callbacks.
        super.onActivityResult(requestCode, resultCode, data);
        Iterator it = this.callbacks.values().iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iterator it = this.callbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) it.next();
            LifecycleCallback value = (LifecycleCallback) nextEntry.getValue();
            // On a fresh start savedInstanceState is null and no Bundle is looked up. On
            // re-creation the Bundle stored under the callback's key is read.
            if (savedInstanceState != null) {
                savedInstanceState.getBundle((String) nextEntry.getKey());
            }
            value.getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        Iterator it = this.callbacks.values().iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onResume() {
        super.onResume();
        Iterator it = this.callbacks.values().iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            Iterator it = this.callbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry next = (Map.Entry) it.next();
                // Each callback gets a new Bundle stored under its own map key, the same key
                // onCreate reads on re-creation.
                Bundle bundle = new Bundle();
                ((LifecycleCallback) next.getValue()).getClass();
                outState.putBundle((String) next.getKey(), bundle);
            }
        }
    }

    @Override // android.app.Fragment
    public final void onStart() {
        super.onStart();
        Iterator it = this.callbacks.values().iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onStop() {
        super.onStop();
        Iterator it = this.callbacks.values().iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).getClass();
        }
    }
}
