/*
 * Delivers an already fetched typeface to a font callback when run, so the hand-off can be posted
 * to whatever thread runs it.
 */
package U1;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import app.upload.core.ServiceAdapter;

/** Hands a fetched typeface to a font request's listener (the adapter's target). */
public final class MessageTask implements Runnable {
    public final ServiceAdapter adapter;
    public final Typeface typeface;
    public final int kind;

    public MessageTask(ServiceAdapter adapter, Typeface typeface, int kind) {
        this.adapter = adapter;
        this.typeface = typeface;
        this.kind = kind;
    }

    /**
     * The cast fails with ClassCastException if the adapter's target is not a
     * ResourcesCompat.FontCallback.
     */
    @Override
    public void run() {
        ((ResourcesCompat.FontCallback) adapter.target).onFontRetrieved(typeface);
    }
}
