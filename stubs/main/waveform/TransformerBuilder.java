package waveform;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;

/** Stand-in for media3-transformer's Transformer.Builder (not served): output MIME types and listeners. */
public final class TransformerBuilder {
    public final Context context;
    public String videoMimeType;
    public String audioMimeType;
    public final ArrayList listeners = new ArrayList();

    public TransformerBuilder(Context context) {
        this.context = context;
    }

    /** A transformer used on the calling thread's looper (the main looper when it has none). */
    public Transformer build() {
        Looper looper = Looper.myLooper();
        return new Transformer(context, videoMimeType, audioMimeType, listeners, looper != null ? looper : Looper.getMainLooper());
    }
}
