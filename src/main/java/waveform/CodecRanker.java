/*
 * Scores a codec as an int; the one shown implementation returns MAX_VALUE when no size fits.
 */
package waveform;

import android.media.MediaCodecInfo;

public interface CodecRanker {
    int areaDifference(MediaCodecInfo mediaCodecInfo);
}
