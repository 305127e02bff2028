/*
 * Runs a font fetch when called. A single request is wrapped in a one-element list, or the stored
 * requests are cast to a list, and the work is then delegated to FontLoader.getFontSync with the
 * stored cache key and style.
 */
package y;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Fetches the fonts of one request (kind 0) or of a request list (kind 1) via FontLoader.getFontSync. */
public final class FetchTask implements Callable {
    public final String key;
    public final Context context;
    public final Object requests;
    public final int style;
    public final int kind;

    public FetchTask(String key, Context context, Object requests, int style, int kind) {
        this.key = key;
        this.context = context;
        this.requests = requests;
        this.style = style;
        this.kind = kind;
    }

    @Override
    public TypefaceResult call() {
        // requests must be a List whenever kind is not 0, or the cast throws.
        List list = kind == 0 ? Collections.singletonList(requests) : (List) requests;
        return FontLoader.getFontSync(key, context, list, style);
    }
}
