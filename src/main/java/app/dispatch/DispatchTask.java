/*
 * Packs a deferred job into a kind code, a target object and one int, and run() casts the target
 * to the type that the kind expects. Kind 0 releases a session sequence number, 1 applies an audio
 * focus change, 2 reports renderer readiness to analytics, 3 loads an episode into the player, and
 * any other kind handles a memory trim level for the voice engine. If the target's type does not
 * match the kind, run throws ClassCastException. All three fields are final and run never changes
 * them.
 */
package app.dispatch;

import app.analytics.AnalyticsDispatcher;
import app.analytics.AnalyticsEvent;
import app.compat.Registrar;
import app.playback.FocusChangeListener;
import app.playback.FocusController;
import app.playback.PlayerControl;
import app.playback.PlayerInternal;
import app.player.Player;
import app.player.Track;
import app.tasks.TaskDispatcher;
import app.regex.StringUtils;
import app.voice.VoiceEngine;
import com.lorronia.app.voice.LlmNative;

import androidx.media3.common.AudioAttributes;
import androidx.media3.session.MediaController;

import org.json.JSONArray;
import org.json.JSONObject;

// Deferred action whose whole state is (kind, target, argument).
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * The parameters come in the order argument, kind, target, which differs from the field order,
     * so callers pass kind as the middle value.
     */
    public DispatchTask(int argument, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // Renderer readiness report; the flag is not used by the task.
    public DispatchTask(PlayerInternal target, int argument, boolean ready) {
        // Kind is fixed at 2, so this constructor only builds readiness reports, and argument is
        // the index of the renderer.
        this.kind = 2;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // Drops a finished sequence number from the owner's pending set.
                SessionController owner = (SessionController) target;
                // Boxing the int to Object makes remove act on the value, not on a position,
                // whatever overloads the collection has.
                Object sequence = argument;
                owner.pendingSequences.remove(sequence);
            }
            case 1 -> {
                // Audio focus change: -3 duck, -2 transient loss, -1 loss, 1 gain.
                FocusChangeListener listener = (FocusChangeListener) target;
                FocusController audioFocusManager = listener.manager;
                int i = argument;
                // A duck (-3) reaches the shared pause path only when the content type is 1.
                // Otherwise it sets state 4 and leaves the player alone, while a transient loss
                // (-2) always takes the pause path.
                if (i == -3 || i == -2) {
                    if (i != -2) {
                        AudioAttributes sessionState = audioFocusManager.audioSettings;
                        // A null audioSettings counts as not matching, so a duck then ends in
                        // state 4.
                        boolean isFocused = sessionState != null && sessionState.contentType == 1;
                        if (!isFocused) {
                            audioFocusManager.setFocusState(4);
                            return;
                        }
                    }
                    PlayerControl focusListener1 = audioFocusManager.playerControl;
                    if (focusListener1 != null) {
                        // Every branch hands the player's own current playWhenReady back and
                        // varies only the first two values. A null playerControl skips the call,
                        // but the focus state still changes.
                        focusListener1.player.updatePlayWhenReady(0, 1, focusListener1.player.getPlayWhenReady());
                    }
                    audioFocusManager.setFocusState(3);
                } else if (i == -1) {
                    PlayerControl focusListener = audioFocusManager.playerControl;
                    if (focusListener != null) {
                        focusListener.player.updatePlayWhenReady(-1, 2, focusListener.player.getPlayWhenReady());
                    }
                    // Only a permanent loss abandons focus, and it does so before setting state 1.
                    audioFocusManager.abandonFocus();
                    audioFocusManager.setFocusState(1);
                } else if (i == 1) {
                    // On gain the state is set before the player is told, which is the reverse of
                    // the order in the loss branches.
                    audioFocusManager.setFocusState(2);
                    PlayerControl focusListener2 = audioFocusManager.playerControl;
                    if (focusListener2 != null) {
                        focusListener2.player.updatePlayWhenReady(1, 1, focusListener2.player.getPlayWhenReady());
                    }
                } else {
                    // An unknown code is only logged, and the focus state and the player stay as
                    // they were.
                    Registrar.warn(i, "Unknown focus change type: ", "AudioFocusManager");
                }
            }
            case 2 -> {
                // Reports a renderer's readiness to analytics (event 1033).
                PlayerInternal player = (PlayerInternal) target;
                int trackType = player.renderers[argument].trackType;

                AnalyticsDispatcher port = player.analytics;
                // The event is timestamped with readingEventTime, and argument must be a valid
                // renderer index or the array lookup above throws.
                port.sendEvent(port.readingEventTime(), 1033, new AnalyticsEvent(6));
            }
            case 3 -> {
                // Looks the episode up by id, sets it as the current track and
                // prepares its source on a background thread.
                Player p = (Player) target;
                int id = argument;
                JSONArray episodes = p.library.episodesJson();
                JSONObject episode = null;
                // The scan is linear and the first match wins. Non-object entries are skipped, and
                // optInt reads a missing id as 0, so an entry with no id matches a request for id
                // 0.
                for (int i = 0, len = episodes.length(); i < len; i++) {
                    JSONObject entry = episodes.optJSONObject(i);
                    if (entry != null && entry.optInt("id") == id) { episode = entry; break; }
                }
                if (episode == null) {
                    p.errorMessage = "no episode " + id;
                    // Every outcome of this case sets errorMessage and then calls
                    // currentSession().
                    p.currentSession();
                } else {
                    int episodeId = episode.optInt("id");
                    String title = episode.optString("title");
                    String date = episode.optString("date");
                    String audio = episode.optString("audio");
                    // A missing or non-numeric duration becomes 0.0.
                    double duration = episode.optDouble("duration", 0.0);
                    Track track = new Track(episodeId, title, date, audio, duration);
                    MediaController pipeline = p.mediaController;
                    // The track is built before these checks, but it is stored only when a
                    // controller exists and the audio URL is not blank.
                    if (pipeline == null) {
                        p.errorMessage = "the player is not ready yet";
                        p.currentSession();
                    } else if (StringUtils.isBlank(audio)) {
                        p.errorMessage = "that episode has no audio URL";
                        p.currentSession();
                    } else {
                        // Position, buffering and pendingPlay are reset and currentSession() is
                        // called before the worker starts, so the state published first is the
                        // loading state of the new track.
                        p.currentTrack = track;
                        p.errorMessage = "";
                        p.duration = duration;
                        p.position = 0.0;
                        p.buffering = true;
                        p.pendingPlay = false;
                        p.currentSession();
                        // Each episode load starts its own new thread, so source preparation does
                        // not run on the thread that runs this task.
                        new Thread(new TaskDispatcher(track, p, pipeline, 17), "tff-episode-source").start();
                    }
                }
            }
            default -> {
                // Memory trim level: aborts a running turn when memory is low,
                // or releases the idle model.
                VoiceEngine engine = (VoiceEngine) target;
                int level = argument;
                // freeMemory runs first for every level, and the turn handle and free memory are
                // read after it.
                engine.freeMemory("Android's memory level " + level);
                long turn = engine.turnHandle;
                long available = engine.availableMemory();
                // At level 15 or more with a turn running, 200000000 available means the turn is
                // aborted, while 300000000 falls through to the last branch, which only logs that
                // the turn goes on.
                if (level >= 15 && turn != 0L && available < 250000000L) {
                    engine.stoppedForMemory = true;
                    VoiceEngine.logDiag("memory",
                            "level " + level + " with " + VoiceEngine.formatMb(available)
                            + " left: stopping the turn (it is asked again on the lighter model) \u2014 " + engine.memoryReport());
                    LlmNative.INSTANCE.abort(turn);
                } else if (level >= 15 && turn == 0L && engine.activeCount.get() == 0 && engine.llamaHandle != 0L) {
                    engine.unloadLlm();
                    VoiceEngine.logDiag("memory", "level " + level + ": Future's model let go (no turn running) \u2014 " + engine.memoryReport());
                } else if (turn != 0L) {
                    VoiceEngine.logDiag("memory",
                            "level " + level + " during a turn with " + VoiceEngine.formatMb(available) + " left: the turn goes on \u2014 "
                            + engine.memoryReport());
                }
            }
        }
    }
}
