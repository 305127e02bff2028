package loudness;

import android.media.LoudnessCodecController;
import android.media.MediaCodec;

import java.util.HashSet;

/**
 * The loudness controller of a playback session and the codecs registered with it.
 */
public final class LoudnessSession {

    public Object controller;
    public final HashSet codecs = new HashSet();

    public void unregisterCodec(MediaCodec codec) {
        if (this.codecs.remove(codec) && this.controller != null) {
            ((LoudnessCodecController) this.controller).removeMediaCodec(codec);
        }
    }
}
