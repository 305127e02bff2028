/*
 * Builds one ExoPlayer inside a media session when the service is created, and hands that same
 * session to every controller that connects. On destroy it releases the player first, then the
 * session.
 */
package com.lorronia.app.episodes;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Plays the episodes: hosts an ExoPlayer in a media session, which app.player.Player's controller
 * connects to and drives.
 */
public final class PlaybackService extends MediaSessionService {
    public MediaSession session;

    @Override
    public final void onCreate() {
        super.onCreate();
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        this.session = new MediaSession.Builder(this, player).build();
    }

    @Override
    public final MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Returns null after onDestroy has cleared the field.
        return this.session;
    }

    @Override
    public final void onDestroy() {
        MediaSession session = this.session;
        // The session is null before onCreate and again after a first destroy, so a repeated
        // onDestroy releases nothing.
        if (session != null) {
            session.getPlayer().release();
            session.release();
            this.session = null;
        }
        super.onDestroy();
    }
}
