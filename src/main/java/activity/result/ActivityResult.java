/*
 * Holds a result code and an optional Intent from a launched activity. It writes them to a Parcel,
 * and toString prints the two standard codes by name.
 */
package activity.result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityResult implements Parcelable {
   public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(28);
   public final int resultCode;
   public final Intent data;

   public ActivityResult(Intent data, int resultCode) {
      this.resultCode = resultCode;
      this.data = data;
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("ActivityResult{resultCode=");
      int code = this.resultCode;
      String label;
      // -1 prints as RESULT_OK and 0 as RESULT_CANCELED. Any other code prints as its number, so a
      // code of 5 with no Intent gives ActivityResult{resultCode=5, data=null}.
      if (code != -1) {
         if (code != 0) {
            label = String.valueOf(code);
         } else {
            label = "RESULT_CANCELED";
         }
      } else {
         label = "RESULT_OK";
      }

      return builder.append(label).append(", data=").append(this.data).append('}').toString();
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      Intrinsics.checkNotNullParameter(dest, "dest");
      dest.writeInt(this.resultCode);
      Intent data = this.data;
      // A 0 or 1 flag comes before the Intent so that a reader can tell when it is absent. The
      // Intent's own bytes follow only when the flag is 1.
      dest.writeInt(data == null ? 0 : 1);
      if (data != null) {
         data.writeToParcel(dest, flags);
      }
   }
}
