package helpers;

import android.content.Context;

import androidx.webkit.internal.AssetHelper;

/** Opens the assets of context and guesses their types (the library's AssetHelper). */
public final class AssetOpener extends AssetHelper {
    public final Context context;

    public AssetOpener(Context context) {
        super(context);
        this.context = context;
    }
}
