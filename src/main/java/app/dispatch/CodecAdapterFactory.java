/*
 * Builds a MediaCodec adapter for each codec configuration the player asks for. The choice is made
 * afresh on every call from the cached SDK level and, where needed, a system-feature query through
 * the service's package manager. The service is held only for that query.
 */
package app.dispatch;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.SynchronousMediaCodecAdapter;
import app.tasks.AndroidVersion;
import app.tasks.Checks;

import com.lorronia.app.episodes.PlaybackService;

import java.io.IOException;

// Uses the asynchronous MediaCodec adapter on API 31+, and on API 28-30
// devices with an Amazon TV screen; the synchronous adapter otherwise.
public final class CodecAdapterFactory implements MediaCodecAdapter.Factory {
    public final PlaybackService service;

    public CodecAdapterFactory(PlaybackService service) {
        this.service = service;
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
        int androidVersion = AndroidVersion.sdkInt;
        // The check for 23 or higher is implied by both later branches, which need at least 28.
        // Because of short-circuiting, API 33 gives true without the package-manager query, API 29
        // without the feature gives false, and API 27 gives false.
        boolean useAsync = androidVersion >= 23
                && (androidVersion >= 31 || (androidVersion >= 28
                        && service.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")));
        if (useAsync) {
            // The track type comes from the MIME type of the configuration's format.
            int trackType = MimeTypes.getTrackType(configuration.format.sampleMimeType);
            // Only the asynchronous path logs, and the track type is derived just for this
            // message.
            Checks.debug("DMCodecAdapterFactory",
                    "Creating an asynchronous MediaCodec adapter for track type " + AndroidVersion.trackTypeName(trackType));
            // A new default factory is made on each call with asynchronous mode forced, so no
            // factory settings carry over between adapters.
            return new DefaultMediaCodecAdapterFactory().forceEnableAsynchronous().createAdapter(configuration);
        } else {
            // Reached below API 28, or on API 28 to 30 when the feature is absent.
            return new SynchronousMediaCodecAdapter.Factory().createAdapter(configuration);
        }
    }
}
