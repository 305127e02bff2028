package app.player;

import app.archive.ArchiveRepository;

import J1.q_2;

import M.B_2;
import M.D;
import M.E_2;
import M.F_2;
import M.H_2;
import M.I_2;
import M.J_2;
import M.N_2;
import M.P_2;
import M.Q_2;

import P.G_2;
import P.t_2;

import Q1.h0_2;

import Q2.p_2;

import S0.E1_2;
import S0.u_2;
import S0.x_2;
import S0.z_2;

import U1.r_2;

import android.content.ComponentName;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorronia.app.MainActivity;
import com.lorronia.app.SupplierCallbacks;
import com.lorronia.app.episodes.PlaybackService;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the playback state that toJson reports; fields written from callbacks are volatile.
 */
public final class Player {
    public final AssetManager assets;
    public volatile boolean buffering;
    public volatile Track currentTrack;
    public volatile double duration;
    public volatile String errorMessage;
    public final Handler handler;
    public final HashMap cache;
    public final ArchiveRepository library;
    public final PlayerListener listener;
    /**
     * Not set by the constructor, so it starts null, and the seek and control tasks do nothing
     * until it is set.
     */
    public x_2 mediaController;
    public volatile boolean pendingPlay;
    public volatile boolean playing;
    public volatile double position;
    public SupplierCallbacks session;

    public Player(MainActivity mainActivity, ArchiveRepository archiveRepository) {
        I2.e_2.e(archiveRepository, "library");
        this.library = archiveRepository;
        this.handler = new Handler(Looper.getMainLooper());
        this.assets = mainActivity.getApplicationContext().getAssets();
        // Artwork bytes keyed by asset path. Only successful loads are stored, so a failed read is
        // tried again on the next call.
        this.cache = new HashMap();
        this.errorMessage = "";
        this.listener = new PlayerListener(this);
        E1_2 sessionToken = new E1_2(mainActivity, new ComponentName(mainActivity, PlaybackService.class));
        Bundle bundle = Bundle.EMPTY;
        s1.g executor = new s1.g();
        Looper looper = G_2.q();
        z_2 dispatchHandler = new z_2(looper);
        B.h_2 bitmapLoader = sessionToken.a.k() ? new B.h_2(16, new R.j_2(mainActivity)) : null;
        x_2 controller = new x_2(mainActivity, sessionToken, bundle, executor, looper, dispatchHandler, bitmapLoader);
        G_2.K(new Handler(looper), new u_2(dispatchHandler, controller, 0));
        dispatchHandler.a(new t_2(this, dispatchHandler, 29), r_2.INSTANCE);
        this.handler.post(new E.b_2(10, this));
    }

    /**
     * Returns null when no session is attached; otherwise it provides the value and returns a
     * fixed result.
     */
    public final kotlin.Unit currentSession() {
        SupplierCallbacks supplierC = this.session;
        if (supplierC != null) {
            supplierC.provideValue();
            return kotlin.Unit.INSTANCE;
        }
        return null;
    }

    public final N_2 buildMediaItem(Track track) {
        B_2 builder = new B_2();
        E_2 sourceConfig = new E_2();
        List emptyList = Collections.emptyList();
        h0_2 immutableList = h0_2.k;
        M.G_2 imageConfig = new M.G_2();
        J_2 clippingConfig = J_2.d;
        String mediaId = String.valueOf(track.id);
        String audio = track.audio;
        Uri uri = audio == null ? null : Uri.parse(audio);
        P_2 metadataBuilder = new P_2();
        String title = track.title;
        metadataBuilder.a = title;
        metadataBuilder.b = "Sample Podcast";
        String date = track.date;
        // yyyymmdd becomes yyyy/mm/dd
        if (date.length() >= 8) {
            String year = Q2.h_2.A(4, date);
            String month = date.substring(4, 6);
            I2.e_2.d(month, "substring(...)");
            String day = date.substring(6, 8);
            I2.e_2.d(day, "substring(...)");
            date = J1.g.i(new StringBuilder().append(year).append("/").append(month), "/", day);
        }
        metadataBuilder.c = date;
        // The test on the title chooses between the two bundled images.
        String artworkPath = p_2.g(title, "Ep") ? "assets/ep-ff.png" : "assets/ep-ff-premium.png";
        HashMap cache = this.cache;
        byte[] artwork = (byte[]) cache.get(artworkPath);
        if (artwork == null) {
            Object result;
            try {
                InputStream open = this.assets.open(artworkPath);
                try {
                    I2.e_2.b(open);
                    result = J1.p_2.b(open);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        q_2.a(open, error);
                        throw rethrown;
                    }
                }
                q_2.a(open, null);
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
            metadataBuilder.b(artwork, 3);
        }
        Q_2 playbackModeC = new Q_2(metadataBuilder);
        boolean configValid = false;
        if (sourceConfig.b == null || sourceConfig.a != null) {
            configValid = true;
        }
        P.b_2.m(configValid);
        I_2 mediaSourceInfo = null;
        // A null audio URI leaves the item without source info.
        if (uri != null) {
            mediaSourceInfo = new I_2(uri, null, sourceConfig.a != null ? new F_2(sourceConfig) : null, null, emptyList, null, immutableList, -9223372036854775807L);
        }
        return new N_2(mediaId, new D(builder), mediaSourceInfo, new H_2(imageConfig), playbackModeC, clippingConfig);
    }

    public final JSONObject toJson() {
        try {
            // Times are in seconds, and the error field is empty when there is no error.
            JSONObject json = new JSONObject().put("playing", this.playing).put("buffering", this.buffering).put("time", this.position).put("duration", this.duration).put("error", this.errorMessage);
            I2.e_2.d(json, "put(...)");
            return json;
        } catch (Throwable error) {
            // Checked exceptions pass through unwrapped, so a JSONException from put surfaces here
            // as is.
            throw sneakyRethrow(error);
        }
    }

    /**
     * Erases the checked type so any Throwable can be thrown without a throws clause. It never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
