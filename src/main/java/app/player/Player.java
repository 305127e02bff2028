/*
 * Holds the app's shared playback state and connects to PlaybackService through a Media3
 * MediaController that is built asynchronously. The volatile state fields are written by
 * PlayerListener and SeekTask, which call currentSession after each change so the registered
 * session callback can pick up the new state; toJson reads the same fields back as a snapshot.
 * buildMediaItem turns a Track into the MediaItem handed to the controller and caches artwork
 * bytes per asset path.
 */
package app.player;

import app.archive.ArchiveRepository;

import kotlin.io.CloseableKt;

import P.t_2;


import android.content.ComponentName;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import com.lorronia.app.MainActivity;
import com.lorronia.app.SupplierCallbacks;
import com.lorronia.app.episodes.PlaybackService;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public final class Player {
    public final AssetManager assets;
    public volatile boolean buffering;
    public volatile Track currentTrack;
    /**
     * Duration and position are in seconds; code that drives the controller multiplies them by
     * 1000 to get milliseconds.
     */
    public volatile double duration;
    public volatile String errorMessage;
    public final Handler handler;
    /**
     * Artwork bytes keyed by asset path. Only successful reads are stored, so a failed read is
     * tried again the next time an item is built.
     */
    public final HashMap cache;
    public final ArchiveRepository library;
    public final PlayerListener listener;
    /**
     * Set by t_2 once the controller has connected, so it starts null, and the seek and control
     * tasks do nothing until it is set.
     */
    public MediaController mediaController;
    /** The track plays from the address its audio URL resolved to; an error then retries once with its own URL. */
    public volatile boolean pendingPlay;
    public volatile boolean playing;
    public volatile double position;
    public SupplierCallbacks session;

    public Player(MainActivity mainActivity, ArchiveRepository archiveRepository) {
        Intrinsics.checkNotNullParameter(archiveRepository, "library");
        this.library = archiveRepository;
        // Bound to the main looper, so Runnables posted through it run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.assets = mainActivity.getApplicationContext().getAssets();
        this.cache = new HashMap();
        this.errorMessage = "";
        this.listener = new PlayerListener(this);
        SessionToken sessionToken = new SessionToken(mainActivity, new ComponentName(mainActivity, PlaybackService.class));
        ListenableFuture<MediaController> controllerFuture = new MediaController.Builder(mainActivity, sessionToken).buildAsync();
        controllerFuture.addListener(new t_2(this, controllerFuture, 29), MoreExecutors.directExecutor());
        this.handler.post(new E.b_2(10, this));
    }

    /**
     * Notifies the session callback, if one is set, that state changed. Returns Unit when the
     * callback was called and null when no session is registered yet.
     */
    public final kotlin.Unit currentSession() {
        SupplierCallbacks session = this.session;
        if (session != null) {
            session.provideValue();
            return kotlin.Unit.INSTANCE;
        }
        return null;
    }

    /**
     * Builds the MediaItem for a track. The media id comes from the numeric id and the URI is
     * parsed from the audio URL, or left null when there is none. The item also gets a fixed
     * artist, the date as album title and cached cover artwork.
     */
    public final MediaItem buildMediaItem(Track track) {
        MediaItem.ClippingConfiguration.Builder builder = new MediaItem.ClippingConfiguration.Builder();
        List emptyList = Collections.emptyList();
        ImmutableList immutableList = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveConfig = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        String mediaId = String.valueOf(track.id);
        String audio = track.audio;
        Uri uri = audio == null ? null : Uri.parse(audio);
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
        String title = track.title;
        metadataBuilder.setTitle(title);
        metadataBuilder.setArtist("Sample Podcast");
        String date = track.date;
        // yyyymmdd becomes yyyy/mm/dd
        if (date.length() >= 8) {
            String year = StringsKt.take(date, 4);
            String month = date.substring(4, 6);
            Intrinsics.checkNotNullExpressionValue(month, "substring(...)");
            String day = date.substring(6, 8);
            Intrinsics.checkNotNullExpressionValue(day, "substring(...)");
            date = J1.g.i(new StringBuilder().append(year).append("/").append(month), "/", day);
        }
        metadataBuilder.setAlbumTitle(date);
        // Only titles that start with the exact prefix "Ep" (case-sensitive) get the first cover;
        // all other titles get the premium one.
        String artworkPath = StringsKt.startsWith(title, "Ep", false) ? "assets/ep-ff.png" : "assets/ep-ff-premium.png";
        HashMap cache = this.cache;
        byte[] artwork = (byte[]) cache.get(artworkPath);
        if (artwork == null) {
            Object result;
            // Reads the asset fully and closes the stream on both success and failure. Any
            // throwable becomes a Result.Failure, so a missing asset leaves the item without
            // artwork instead of propagating the error.
            try {
                InputStream open = this.assets.open(artworkPath);
                try {
                    Intrinsics.checkNotNull(open);
                    result = ByteStreamsKt.readBytes(open);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        CloseableKt.closeFinally(open, error);
                        throw rethrown;
                    }
                }
                CloseableKt.closeFinally(open, null);
            } catch (Throwable failure) {
                result = new kotlin.Result.Failure(failure);
            }
            byte[] loaded = (byte[]) (result instanceof kotlin.Result.Failure ? null : result);
            if (loaded != null) {
                cache.put(artworkPath, loaded);
                artwork = loaded;
            } else {
                artwork = null;
            }
        }
        if (artwork != null) {
            metadataBuilder.maybeSetArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
        }
        MediaMetadata metadata = metadataBuilder.build();
        return new MediaItem.Builder().setMediaId(mediaId).setClippingConfiguration(builder.build()).setUri(uri)
                .setStreamKeys(emptyList).setSubtitleConfigurations(immutableList).setLiveConfiguration(liveConfig.build())
                .setMediaMetadata(metadata).setRequestMetadata(requestMetadata).build();
    }

    /**
     * The key "time" carries the position. JSONObject.put throws JSONException for NaN or infinite
     * doubles, and that exception is rethrown unchecked.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject().put("playing", this.playing).put("buffering", this.buffering).put("time", this.position).put("duration", this.duration).put("error", this.errorMessage);
            Intrinsics.checkNotNullExpressionValue(json, "put(...)");
            return json;
        } catch (Throwable error) {
            throw sneakyRethrow(error);
        }
    }

    /**
     * The cast to T is erased, so a checked exception can leave toJson without being declared. The
     * return type exists only so that callers can write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
