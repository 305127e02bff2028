/*
 * Packages one deferred action as a Runnable: the kind code picks a branch of run, and the four
 * object slots are cast to whatever that branch expects, so each kind must be paired with matching
 * slot types or run fails with ClassCastException. The branches cover running a queued job behind
 * a flag, dispatching a controller command, attaching a listener once a controller future is done,
 * rebuilding a legacy queue after the last artwork future finishes, connecting a controller to a
 * session, running player and result tasks, releasing an audio track, extracting cutout frames,
 * starting playback of a track and publishing an exported video. Branches share nothing beyond the
 * objects passed in and a few static fields they update.
 */
package app.dispatch;

import app.compat.CloseUtils;
import app.compat.FrameCutter;
import app.compat.StreamUtils;
import app.cutout.CancelledException;
import app.cutout.CutoutJob;
import app.cutout.CutoutSequence;
import app.cutout.MediaCallbackHandler;
import app.cutout.RenderJob;
import app.cutout.SubjectSegmenter;
import app.cutout.TaskRunner;
import app.export.ExportService;
import app.legacy.CompatSessionImpl;
import app.legacy.ItemDescription;
import app.legacy.QueueEntry;
import app.player.Player;
import app.player.Track;
import app.queue.ActionQueue;
import kotlin.jvm.internal.Intrinsics;
import app.sink.AudioOutput;
import app.tasks.Checks;
import app.tasks.ControllerRecord;
import app.tasks.ListenerTask;
import app.tasks.ResultHandler;
import app.tasks.TaskDispatcher;
import kotlin.Pair;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Runs one of several deferred actions; {@link #kind} selects which one and
 * how the four stored objects are interpreted.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch of run; 0 to 10 have their own cases, and any other value, negative ones
     * included, runs the video export branch.
     */
    public final int kind;

    /**
     * Receiver for the chosen branch, such as the action queue, controller host, session, audio
     * track, cutout job or export service.
     */
    public final Object owner;

    /**
     * First argument slot, cast according to kind: for example the flag checked by kind 0, the
     * action string for kind 1 or the file path for the export branch.
     */
    public final Object first;

    /**
     * Third argument slot, cast according to kind: for example the queued job for kind 0 or the
     * job id for the export branch.
     */
    public final Object third;

    /**
     * Second argument slot, cast according to kind: for example the flag that kind 0 sets when it
     * does not run the job.
     */
    public final Object second;

    /**
     * Builds a kind 0 task, which executes the job under the queue lock only while the first flag
     * is still false.
     */
    public TaskRunnable(ActionQueue actionQueue, AtomicBoolean atomicBoolean, QueuedJob queuedJob, AtomicBoolean atomicBoolean2) {
        this.kind = 0;
        this.owner = actionQueue;
        this.first = atomicBoolean;
        this.third = queuedJob;
        this.second = atomicBoolean2;
    }

    /**
     * Builds a kind 1 task; the key argument is not stored, and only the host, action, arguments
     * and controller are kept for the dispatcher.
     */
    public TaskRunnable(ControllerHost host, ControllerKey key, String action, Bundle args, MediaController callback) {
        kind = 1;
        owner = host;
        first = action;
        second = args;
        third = callback;
    }

    /**
     * General form for the other kinds; the caller must put objects in the slots whose types run
     * casts for that kind.
     */
    public TaskRunnable(Object owner, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 9: turns a clip into a numbered PNG sequence and reports progress and the outcome
     * through the cutout job held in owner; each handled outcome ends in exactly one finish call.
     */
    private final void extractFrames() {
        Context context = (Context) this.first;
        RenderJob renderJob = (RenderJob) this.second;
        Pair[] headerArr = new Pair[3];
        headerArr[0] = new Pair("stage", "extracting frames");
        headerArr[1] = new Pair("percent", Double.valueOf(2.0));
        headerArr[2] = new Pair("message", "Reading the clip");
        CutoutJob cutoutJob = (CutoutJob) this.owner;
        // Reports a 2 percent extracting stage before any frame is read.
        cutoutJob.update(headerArr);
        try {
            // If extraction throws CancelledException, the job is finished as cancelled rather
            // than as an error.
            CutoutSequence frames = FrameCutter.cutOutFrames(context, renderJob, new MediaCallbackHandler(0, cutoutJob), new TaskRunner(0, cutoutJob));
            int frameCount = frames.frameCount;
            // Average cost per frame; for example, 3000 ms over 120 frames gives 25.0.
            double msPerFrame = frames.elapsedMs / frameCount;
            // Only a finite, positive average replaces the shared static estimate, so an empty
            // sequence or zero elapsed time keeps the previous value.
            if (!Double.isInfinite(msPerFrame) && !Double.isNaN(msPerFrame) && msPerFrame > 0.0) {
                SubjectSegmenter.msPerFrame = msPerFrame;
            }
            // Alpha counts as varying only when max and min differ by more than 1; min 254 and max
            // 255 differ by exactly 1 and are reported as constant alpha.
            boolean alphaVaries = (frames.alphaMax - frames.alphaMin) > 1;
            // Describes the frames as a printf-style path with five-digit zero-padded names, RGBA
            // PNG data, the frame size and count, and the alpha statistics.
            JSONObject alpha = new JSONObject().put("path", new File(frames.directory, "%05d.png").getPath()).put("codec", "png").put("profile", "RGBA").put("pixFmt", "rgba").put("width", frames.width).put("height", frames.height).put("frames", frameCount).put("hasAlpha", true).put("alphaVaries", alphaVaries).put("alphaMin", frames.alphaMin).put("alphaMax", frames.alphaMax).put("verdict", alphaVaries ? "real alpha" : "constant alpha");
            if (!alphaVaries) {
                // Constant alpha adds a detail note saying the frames will composite as an opaque
                // rectangle.
                alpha.put("detail", "an alpha channel exists but every sample is " + frames.alphaMin + " — nothing is transparent, so this will composite as a solid rectangle");
            }
            // The final report sets percent to 100 and eta to 0, and nests the sequence directory,
            // frame count and frame rate beside the alpha description.
            cutoutJob.finish(new Pair("stage", "done"), new Pair("percent", Double.valueOf(100.0)), new Pair("message", "Finished"), new Pair("frame", Integer.valueOf(frameCount)), new Pair("frames", Integer.valueOf(frameCount)), new Pair("eta", Double.valueOf(0.0)), new Pair("msPerFrame", Double.valueOf(msPerFrame)), new Pair("outputs", new JSONObject().put("sequenceDir", frames.directory.getPath()).put("frames", frameCount).put("fps", frames.fps)), new Pair("alpha", alpha));
        } catch (CancelledException unused) {
            cutoutJob.finish(new Pair("stage", "cancelled"), new Pair("message", "Cancelled"));
        } catch (OutOfMemoryError unused2) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // reported instead of escaping the runnable.
            cutoutJob.finish(new Pair("stage", "error"), new Pair("message", "the phone ran out of memory"), new Pair("error", "the phone ran out of memory"));
        } catch (Exception e) {
            // The failure is logged with the job id taken from the third slot.
            android.util.Log.w("TFFCutout", "matte job " + (String) this.third + " failed", e);
            String message = e.getMessage();
            // Some exceptions carry no message; the simple class name is used instead so the
            // reported error text is not null.
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            cutoutJob.finish(new Pair("stage", "error"), new Pair("message", message), new Pair("error", message));
        }
    }

    @Override
    public final void run() {
        // Each case casts the slots to the types its creator supplied; every case ends in break or
        // return, so exactly one branch runs per call.
        switch (this.kind) {
            case 0:
                ActionQueue actionQueue = (ActionQueue) this.owner;
                // The flag check and the execute call both happen while the queue lock is held, so
                // they are ordered with other code that synchronizes on that lock.
                synchronized (actionQueue.lock) {
                    // The job runs only while the first flag is false; otherwise the second flag
                    // records that it was not run here.
                    if (!((AtomicBoolean) this.first).get()) {
                        actionQueue.execute((QueuedJob) this.third);
                    } else {
                        ((AtomicBoolean) this.second).set(true);
                    }
                }
                break;
            case 1:
                ControllerHost host = (ControllerHost) this.owner;
                // getClass throws NullPointerException if the service is null, before any
                // dispatcher is built.
                host.service.getClass();
                TaskDispatcher dispatcher = new TaskDispatcher(host, (MediaController) this.third, (String) this.first, (Bundle) this.second);
                // The command runs later on the host's executor, not on the calling thread.
                host.executor.execute(dispatcher);
                break;
            case 2:
                ListenableFuture future = (ListenableFuture) this.first;
                ControllerBinding binding = (ControllerBinding) this.second;
                ControllerKey controllerKey = (ControllerKey) this.third;
                ControllerHost host2 = (ControllerHost) this.owner;
                host2.getClass();
                try {
                    // With a zero timeout, get succeeds only if the future is already done; a
                    // pending, cancelled or failed future lands in the catch, and the key is
                    // removed from the registry.
                    MediaController controller = (MediaController) future.get(0L, TimeUnit.MILLISECONDS);
                    MediaController current = host2.controllerFor(controllerKey);
                    boolean hasMedia = false;
                    // A controller counts as holding media when its timeline is non-empty and it
                    // is not idle; a missing controller counts as holding none.
                    if (current != null && !current.getCurrentTimeline().isEmpty() && current.getPlaybackState() != androidx.media3.common.Player.STATE_IDLE) {
                        hasMedia = true;
                    }
                    if (hasMedia) {
                        // In that case the binding's target is updated for its key with false
                        // before the listener is attached.
                        binding.target.update(binding.key, false);
                    }
                    // The listener is registered only on the success path, so a failed future
                    // leaves no listener behind.
                    controller.addListener(binding);
                } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException unused) {
                    host2.registry.remove(controllerKey);
                }
                break;
            case 3:
                QueueUpdater queueUpdater = (QueueUpdater) this.owner;
                queueUpdater.getClass();
                // Each finished artwork future runs this once, and only the call that brings the
                // shared counter up to the item count builds the queue; with 3 items and a counter
                // starting at 0, the first two calls return and the third proceeds.
                if (((AtomicInteger) this.first).incrementAndGet() == ((ArrayList) this.second).size()) {
                    ArrayList arrayList = new ArrayList();
                    for (int i = 0; i < ((ArrayList) this.third).size(); i++) {
                        ListenableFuture bitmapFuture = (ListenableFuture) ((ArrayList) this.third).get(i);
                        Bitmap bitmap = null;
                        // A null future, or one that failed or was cancelled, leaves the bitmap
                        // null; the item is still added, only without artwork.
                        if (bitmapFuture != null) {
                            try {
                                // getDone does not wait and throws IllegalStateException for a
                                // future that is not yet done; cancellation or failure is logged
                                // instead.
                                bitmap = (Bitmap) Futures.getDone(bitmapFuture);
                            } catch (CancellationException | ExecutionException e) {
                                Checks.log("MediaSessionLegacyStub", "Failed to get bitmap", e);
                            }
                        }
                        ItemDescription description = Conversions.toDescription((MediaItem) ((ArrayList) this.second).get(i), bitmap);
                        // The queue id equals the item's index in the list.
                        long id = i == -1 ? -1L : i;
                        arrayList.add(new QueueEntry(null, description, id));
                    }
                    // The whole queue is replaced on the legacy session in one call.
                    LegacyStub.setQueue(((LegacyStub) queueUpdater.legacyStub).sessionCompat, arrayList);
                    break;
                } else {
                    return;
                }
            case 4:
                // The result is stored before the condition variable opens, so a thread blocked on
                // it finds the result already set once it wakes.
                ConnectResult result = ((SessionHolder) this.owner).session.onConnect((ControllerInfo) this.second);
                ((AtomicReference) this.first).set(result);
                ((ConditionVariable) this.third).open();
                break;
            case 5:
                SessionStub stub = (SessionStub) this.owner;
                ControllerInfo controllerInfo = (ControllerInfo) this.first;
                SessionCore session = (SessionCore) this.second;
                ConnectionCallback callback = (ConnectionCallback) this.third;
                ActionQueue controllers = stub.controllers;
                // sent stays false on every path that does not deliver the connection state, and
                // the finally block then calls onDisconnected.
                boolean sent = false;
                try {
                    // The controller leaves the pending set first, whether or not the connection
                    // succeeds.
                    stub.pendingControllers.remove(controllerInfo);
                    // A released session skips straight to the finally block, which disconnects
                    // the controller.
                    if (!session.isReleased()) {
                        StubCallback stubCallback = (StubCallback) controllerInfo.callback;
                        Checks.checkNotNull(stubCallback);
                        IBinder binder = stubCallback.controller.asBinder();
                        ConnectResult connectResult = session.onConnect(controllerInfo);
                        // A repeated request only logs a warning; the controller is still added
                        // again with the new result's command sets.
                        if (controllers.isConnected(controllerInfo)) {
                            Checks.warn("MediaSessionStub", "Controller " + controllerInfo + " has sent connection request multiple times");
                        }
                        controllers.addController(binder, controllerInfo, connectResult.allowedCommands, connectResult.playerCommands);
                        ControllerRecord record = controllers.recordOf(controllerInfo);
                        // If no record exists after adding, nothing is sent and the finally block
                        // disconnects the controller.
                        if (record == null) {
                            Checks.warn("MediaSessionStub", "Ignoring connection request from unknown controller info");
                        } else {
                            PlayerWrapper player = session.player;
                            PlayerSnapshot snapshot = stub.snapshot(player.playerInfo());
                            MediaSession.Token token = (MediaSession.Token) ((CompatSessionImpl) session.legacyStub.sessionCompat.impl).token.inner;
                            ImmutableList layout = connectResult.layout;
                            // A null layout or media button list from the connect result falls
                            // back to the session defaults.
                            if (layout == null) {
                                layout = session.defaultLayout;
                            }
                            ImmutableList mediaButtons = connectResult.mediaButtons;
                            if (mediaButtons == null) {
                                mediaButtons = session.defaultMediaButtons;
                            }
                            // Collects the layouts, both granted command sets, the player's
                            // available commands, a copy of the session state, the extras, the
                            // player snapshot and the platform token for the controller.
                            ConnectionState connectionState = new ConnectionState(1005000300, 4, stub, null, layout, mediaButtons, session.customLayout, connectResult.allowedCommands, connectResult.playerCommands, player.availableCommands(), session.sessionInfo.state.copy(), session.sessionExtras, snapshot, token);
                            // Released state is checked again just before sending; if the session
                            // is now released, nothing is sent and the finally block disconnects.
                            if (!session.isReleased()) {
                                // Hand the connection state to the controller; it is disconnected below if this fails.
                                try {
                                    int sequence = record.nextSequence();
                                    Bundle bundle;
                                    // A local callback receives the state object wrapped in a
                                    // binder instead of a serialized bundle; other callbacks get a
                                    // bundle written for the controller's interface version.
                                    if (callback instanceof LocalCallback) {
                                        bundle = new Bundle();
                                        StateBinder stateBinder = new StateBinder(connectionState);
                                        bundle.putBinder(ConnectionState.BINDER_KEY, stateBinder);
                                    } else {
                                        bundle = connectionState.toBundle(controllerInfo.interfaceVersion);
                                    }
                                    callback.onConnected(sequence, bundle);
                                    // sent is set only after onConnected returns, so a
                                    // RemoteException leaves it false and leads to a disconnect.
                                    sent = true;
                                } catch (RemoteException unused) {
                                }
                                if (sent && (!session.trackControllers || !SessionCore.isSystemController(controllerInfo))) {
                                    session.callback.getClass();
                                }
                                if (sent) {
                                    // Returning here still runs the finally block, but with sent
                                    // true no disconnect is issued.
                                    return;
                                }
                            }
                        }
                    }
                } finally {
                    if (!sent) {
                        try {
                            // A RemoteException from the disconnect call is ignored.
                            callback.onDisconnected();
                        } catch (RemoteException unused2) {
                        }
                    }
                }
                break;
            case 6:
                ResultHandler resultHandler = (ResultHandler) this.second;
                ListenableFuture future2 = (ListenableFuture) this.third;
                // A released session completes the future with null and does not call the handler.
                boolean released = ((SessionCore) this.owner).isReleased();
                SettableFuture settable = (SettableFuture) this.first;
                if (released) {
                    settable.set(null);
                } else {
                    try {
                        // Any Throwable from the handler fails the settable future instead of
                        // propagating to the thread running this task.
                        resultHandler.handle(future2);
                        settable.set(null);
                    } catch (Throwable th) {
                        settable.setException(th);
                    }
                }
                break;
            case 7:
                SessionCore core = (SessionCore) this.owner;
                // The player task runs only while the session is not released; otherwise this case
                // does nothing.
                if (!core.isReleased()) {
                    PlayerWrapper player2 = core.player;
                    ((PlayerTask) this.first).runOn(player2, (ControllerInfo) this.second, (List) this.third);
                    break;
                }
                break;
            case 8:
                AudioTrack audioTrack = (AudioTrack) this.owner;
                AudioSink.Listener listener = (AudioSink.Listener) this.first;
                Handler handler = (Handler) this.second;
                AudioSink.AudioTrackConfig config = (AudioSink.AudioTrackConfig) this.third;
                try {
                    // The finally block below runs even if flush or release throws.
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The listener is notified through the handler only when a listener exists and
                    // the handler's thread is still alive.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new ListenerTask(listener, config, 22));
                    }
                    synchronized (AudioOutput.releaseLock) {
                        // Pending releases are counted under a shared lock, and the release that
                        // brings the count to 0 shuts the executor down and clears the static
                        // field; going from 2 to 1 leaves it running, going from 1 to 0 shuts it
                        // down.
                        if (--AudioOutput.pendingReleaseCount == 0) {
                            AudioOutput.releaseExecutor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
                break;
            case 9:
                extractFrames();
                return;
            case 10:
                Player audioPlayer = (Player) this.owner;
                Track track = (Track) this.first;
                String url = (String) this.second;
                MediaController controller2 = (MediaController) this.third;
                // Playback starts only if the track is still the player's current one, so a task
                // for a track that has since been replaced does nothing.
                if (audioPlayer.currentTrack == track) {
                    // A non-null url means the resolved address is played; should it fail, the
                    // listener retries once with the track's own URL. The track is rebuilt with that
                    // url in place of its original fourth field.
                    audioPlayer.pendingPlay = url != null;
                    if (url != null) {
                        track = new Track(track.id, track.title, track.date, url, track.duration);
                    }
                    MediaItem item = audioPlayer.buildMediaItem(track);
                    // A disconnected controller skips setMediaItem with a warning, but prepare and
                    // play are still called.
                    if (!controller2.isConnected()) {
                        Checks.warn("MediaController", "The controller is not connected. Ignoring setMediaItem().");
                    } else {
                        controller2.setMediaItem(item);
                    }
                    controller2.prepare();
                    controller2.play();
                    audioPlayer.currentSession();
                }
                break;
            default:
                ExportService exportService = (ExportService) this.owner;
                String path = (String) this.first;
                String jobId = (String) this.third;
                File file = new File(path);
                // A "mov" format gets the QuickTime MIME type; anything else, null included, is
                // treated as MP4.
                String mimeType = Intrinsics.areEqual((String) this.second, "mov") ? "video/quicktime" : "video/mp4";
                exportService.getClass();
                String location = null;
                // The entry goes into the MediaStore Movies collection only from API 29. On older
                // devices, or if inserting or copying fails, location stays null and the file is
                // reported as kept in app storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver contentResolver = null;
                    Uri insert = null;
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_display_name", file.getName());
                        contentValues.put("mime_type", mimeType);
                        contentValues.put("relative_path", "Movies/The Future Files");
                        // is_pending set to 1 keeps the entry hidden from other apps until the
                        // copy finishes and the flag is set back to 0.
                        contentValues.put("is_pending", 1);
                        contentResolver = exportService.context.getContentResolver();
                        insert = contentResolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), contentValues);
                        if (insert != null) {
                            OutputStream openOutputStream = contentResolver.openOutputStream(insert);
                            if (openOutputStream != null) {
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(file);
                                    try {
                                        // Copies with a 64 KiB buffer; each stream is closed
                                        // through closeFinally, which gets the throwable in
                                        // flight, or null on success.
                                        StreamUtils.copy(fileInputStream, openOutputStream, 65536);
                                    } catch (Throwable th) {
                                        CloseUtils.closeFinally(fileInputStream, th);
                                        throw th;
                                    }
                                    CloseUtils.closeFinally(fileInputStream, null);
                                } catch (Throwable th2) {
                                    CloseUtils.closeFinally(openOutputStream, th2);
                                    throw th2;
                                }
                                CloseUtils.closeFinally(openOutputStream, null);
                                contentValues.clear();
                                contentValues.put("is_pending", 0);
                                contentResolver.update(insert, contentValues, null, null);
                                // location is set only after the copy and the is_pending update
                                // have both completed.
                                location = "Movies/The Future Files/" + file.getName();
                            }
                        }
                    } catch (Exception e3) {
                        Log.w("TFFExport", "publishing " + file.getName() + ": " + e3.getMessage());
                    }
                    // An entry that was inserted but not published is removed, not left pending.
                    if (location == null && insert != null) {
                        try {
                            // A failed delete is ignored, and the result message still reports app
                            // storage.
                            contentResolver.delete(insert, null, null);
                        } catch (Exception e4) {
                        }
                    }
                }
                String published = location != null ? "published to ".concat(location) : "kept in the app's own files (this device's Android is too old for the Movies collection without a storage permission)";
                // The stage text is stored and the job is removed from publishedJobs under the
                // same service lock, so both changes are made together.
                synchronized (exportService.lock) {
                    exportService.jobStages.put(jobId, published);
                    exportService.publishedJobs.remove(jobId);
                }
                Log.i("TFFExport", jobId + ": " + published);
                break;
        }
    }
}
