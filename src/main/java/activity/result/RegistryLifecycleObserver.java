/*
 * Reacts to lifecycle events for one key, keeping a callback and contract in the maps shared
 * through ResultRegistryState. On start it registers the callback and delivers any result already
 * waiting for the key. On stop it only unregisters the callback. On destroy it also clears stored
 * results, with a log warning for each one dropped, and detaches every observer kept for the key.
 */
package activity.result;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ResultRegistryState;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.os.BundleCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
   public final ResultRegistryState registry;
   public final String key;
   public final ActivityResultCallback callback;
   public final ActivityResultContract contract;

   public RegistryLifecycleObserver(ResultRegistryState registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
      this.registry = registry;
      this.key = key;
      this.callback = callback;
      this.contract = contract;
   }

   @Override
   public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
      ResultRegistryState registry = this.registry;
      Intrinsics.checkNotNullParameter(registry, "this$0");
      String key = this.key;
      ActivityResultCallback callback = this.callback;
      ActivityResultContract contract = this.contract;
      Lifecycle.Event onStart = Lifecycle.Event.ON_START;
      Map callbacks = registry.keyToCallback;
      Bundle pendingResults = registry.pendingResults;
      LinkedHashMap parsedResults = registry.parsedPendingResults;
      if (onStart == event) {
         // Each start replaces the entry for this key, so the newest callback and contract are the
         // ones that receive later results.
         callbacks.put(key, new CallbackEntry(callback, contract));
         // The parsed value is removed before the callback runs, so it is delivered only once.
         if (parsedResults.containsKey(key)) {
            Object result = parsedResults.get(key);
            parsedResults.remove(key);
            callback.onActivityResult(result);
         }

         // Both stores are checked. A key with a value in each gets two callback calls, the parsed
         // value first and the raw result second.
         ActivityResult pending = BundleCompat.getParcelable(pendingResults, key, ActivityResult.class);
         if (pending != null) {
            pendingResults.remove(key);
            int resultCode = pending.resultCode;
            // The raw code and Intent go through the contract, so the callback gets the contract's
            // parsed type rather than an ActivityResult.
            callback.onActivityResult(contract.parseResult(resultCode, pending.data));
         }
      } else if (Lifecycle.Event.ON_STOP == event) {
         // Only the callback is removed here. Pending results and observers stay, so a later start
         // can still deliver results.
         callbacks.remove(key);
      } else if (Lifecycle.Event.ON_DESTROY == event) {
         // Release the request code unless a launch for this key is still outstanding
         if (!registry.launchedKeys.contains(key)) {
            Integer code = registry.keyToRc.remove(key);
            if (code != null) {
               registry.rcToKey.remove(code);
            }
         }

         // Callbacks, stored results and observers are removed even when the request code is kept
         // for an outstanding launch.
         callbacks.remove(key);
         if (parsedResults.containsKey(key)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + parsedResults.get(key));
            parsedResults.remove(key);
         }

         if (pendingResults.containsKey(key)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + BundleCompat.getParcelable(pendingResults, key, ActivityResult.class));
            pendingResults.remove(key);
         }

         LinkedHashMap containers = registry.keyToLifecycleContainers;
         LifecycleObserverList container = (LifecycleObserverList) containers.get(key);
         if (container != null) {
            ArrayList observers = container.observers;
            // Removing from the Lifecycle during the loop leaves the list itself untouched. The
            // list is cleared only after the loop ends.
            for (LifecycleEventObserver observer : (ArrayList<LifecycleEventObserver>) observers) {
               container.lifecycle.removeObserver(observer);
            }

            observers.clear();
            containers.remove(key);
         }
      }
   }
}
