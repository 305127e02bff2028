/*
 * Pairs one Lifecycle, which must not be null, with an initially empty list of observers. That
 * lets all of them be detached from that Lifecycle together.
 */
package activity.result;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class LifecycleObserverList {
   public final Lifecycle lifecycle;
   public final ArrayList observers;

   public LifecycleObserverList(Lifecycle lifecycle) {
      Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
      this.lifecycle = lifecycle;
      this.observers = new ArrayList<>();
   }
}
