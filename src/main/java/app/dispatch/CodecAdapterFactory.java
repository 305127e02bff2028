package app.dispatch;

import app.archive.ArchiveRepository;
import app.codec.Event;
import app.editor.CodecAdapterProvider;
import app.editor.CodecCallback;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import app.synccodec.SyncCodecFactory;
import app.tasks.AndroidVersion;
import app.tasks.Checks;

import com.lorronia.app.episodes.PlaybackService;

import java.io.IOException;

// Uses the asynchronous MediaCodec adapter on API 31+, and on API 28-30
// devices with an Amazon TV screen; the synchronous adapter otherwise.
public final class CodecAdapterFactory implements CodecAdapterProvider {
    public final PlaybackService service;

    public CodecAdapterFactory(PlaybackService service) {
        this.service = service;
    }

    @Override
    public CodecCallback createAdapter(ArchiveRepository repository) throws IOException {
        int androidVersion = AndroidVersion.sdkInt;
        // Below API 23 the synchronous adapter is always used. The TV feature is queried only on
        // API 28-30, since || short-circuits at 31+. For example, API 29 without the feature gets
        // the synchronous adapter.
        boolean useAsync = androidVersion >= 23
                && (androidVersion >= 31 || (androidVersion >= 28
                        && service.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")));
        if (useAsync) {
            // The track type comes from the MIME type of episodesCache, which must be a
            // Format or the cast throws.
            int trackType = MimeTypes.getTrackType(((Format) repository.episodesCache).sampleMimeType);
            Checks.debug("DMCodecAdapterFactory",
                    "Creating an asynchronous MediaCodec adapter for track type " + AndroidVersion.trackTypeName(trackType));
            return new Event(trackType).createAdapter(repository);
        } else {
            return new SyncCodecFactory().createAdapter(repository);
        }
    }
}
