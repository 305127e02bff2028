package holders;

import android.content.Context;

/** Holds the application Context. */
public final class ContextHolder {

    public Context context;
}
