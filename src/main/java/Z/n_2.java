package Z;

import androidx.media3.common.Format;

/** media3's MediaCodecInfo: b is its MIME type; c whether it decodes a format. */
public abstract class n_2 {
    public String b;

    public abstract boolean c(Format format, boolean checkPerformance);
}
