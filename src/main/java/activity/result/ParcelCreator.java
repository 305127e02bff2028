/*
 * Rebuilds ActivityResult or IntentSenderRequest objects from a Parcel. The kind given at
 * construction picks the type: 28 selects ActivityResult, and every other value selects
 * IntentSenderRequest, in both createFromParcel and newArray.
 */
package activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/** The Parcelable creators of ActivityResult (kind 28) and IntentSenderRequest (any other kind). */
public final class ParcelCreator implements Parcelable.Creator {
   public final int kind;

   public ParcelCreator(int kind) {
      this.kind = kind;
   }

   // Reads in the order writeToParcel wrote.
   @Override
   public Object createFromParcel(Parcel in) {
      if (kind == 28) {
         int resultCode = in.readInt();
         // The int after the result code is a presence flag: 0 means no Intent follows, and any
         // other value means the Intent's parcel data comes next.
         return new ActivityResult(in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in), resultCode);
      }
      IntentSender sender = in.readParcelable(IntentSender.class.getClassLoader());
      Intent fillIn = in.readParcelable(Intent.class.getClassLoader());
      // The two trailing ints are read in order as the third and fourth constructor arguments;
      // reordering the reads would swap them.
      return new IntentSenderRequest(sender, fillIn, in.readInt(), in.readInt());
   }

   @Override
   public Object[] newArray(int size) {
      return kind == 28 ? new ActivityResult[size] : new IntentSenderRequest[size];
   }
}
