package activity.result;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

/** A registered callback with the contract that parses its results. */
public final class CallbackEntry {
   public final ActivityResultCallback callback;
   public final ActivityResultContract contract;

   public CallbackEntry(ActivityResultCallback callback, ActivityResultContract contract) {
      this.callback = callback;
      this.contract = contract;
   }
}
