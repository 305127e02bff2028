package waveform;

import android.media.MediaCodecInfo;
import android.util.Size;

/** media3-transformer's EncoderUtil.getSupportedResolution (not served): the size an encoder takes
 *  for a requested one. */
public final class CodecSizes {
    /** The requested size, else that size aligned to the encoder's steps, else null. */
    public static Size supportedSize(MediaCodecInfo codec, String mimeType, int width, int height) {
        MediaCodecInfo.VideoCapabilities caps = codec.getCapabilitiesForType(mimeType).getVideoCapabilities();
        if (caps == null) return null;
        if (caps.isSizeSupported(width, height)) return new Size(width, height);
        int wa = caps.getWidthAlignment();
        int ha = caps.getHeightAlignment();
        int w = Math.max(wa, Math.round((float) width / wa) * wa);
        int h = Math.max(ha, Math.round((float) height / ha) * ha);
        return caps.isSizeSupported(w, h) ? new Size(w, h) : null;
    }
}
