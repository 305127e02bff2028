/*
 * Runs one of nineteen unrelated small jobs through a single Runnable: a caller fills the three
 * untyped slots and a kind number, and run() casts the slots to the types that kind needs before
 * doing the job. The jobs include completing Guava futures, sending Media3 custom commands and
 * building controllers, forwarding key events, refreshing a repository, delivering results and
 * errors, loading emoji fonts, generating files, resolving a podcast stream URL over HTTP, reading
 * microphone audio and sampling memory. Apart from the companion's podcastApi, run() keeps no
 * state of its own; it only changes the objects passed in. Kinds 5 and 17 hand follow-up work to a
 * TaskRunnable through an executor or a handler.
 */
package app.tasks

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioRecord
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.ShutdownOnLoadCallback
import androidx.emoji2.text.FontRequestMetadataLoader
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import app.api.ApiHandler
import app.api.FileGenerator
import app.api.ForwardingFileProcessor
import app.callbacks.SessionCallback
import app.content.Source
import app.content.Target
import app.content.Wrapped
import app.dispatch.Codec
import app.dispatch.CodecEvent
import app.dispatch.ControllerHost
import app.dispatch.Output
import app.dispatch.Request
import app.dispatch.TaskRunnable
import app.dispatch.Tracker
import app.dispatch.Update
import app.emoji.EmojiLoader
import app.events.Sender
import app.events.Wrapper
import app.extract.FailureListener
import app.extract.Ticket
import app.functions.ActivityCallback
import app.session.SignInTask
import app.library.Episode
import app.library.Meta
import app.media.ContentRequest
import app.media.MediaPeriod
import app.media.Size
import app.player.Player
import app.player.Track
import app.regex.ItemsSnapshot
import app.regex.ResultHolder
import app.session.Dispatch
import app.session.Event2
import app.session.KeyForwarder
import app.session.KeyHost
import app.session.NtDispatch
import app.session.Pending
import app.session.QueueAction
import app.session.ServiceController
import app.session.SessionListener
import app.session.Sink
import app.session.TrackKey
import com.google.common.base.Function
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import app.support.Providers
import app.util.Holder
import app.voice.AudioRecorder
import app.voice.VoiceEngine
import com.lorronia.app.episodes.PlaybackService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

// Runs one of several small tasks; `kind` selects which one, and
// `source`, `target` and `extra` hold the values that task works on.
class TaskDispatcher(
    @JvmField val source: Any?,
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Reorders its arguments for kind 1: the task becomes source, the future becomes target and
     * the result becomes extra.
     */
    constructor(holder: SettableFuture<Any?>, task: Runnable, result: SessionResult) :
        this(task, holder, result, 1)

    /**
     * Builds kind 2 with session as source, handle as target and bundle as extra; the controller
     * argument is not stored.
     */
    constructor(controller: ControllerHost, session: MediaController, handle: String, bundle: Bundle) :
        this(session, handle, bundle, 2)

    /**
     * podcastApi is read on every kind 17 run, so a new value applies to later lookups without
     * rebuilding any dispatcher.
     */
    companion object {
        /** The podcast host that resolves an episode's audio; assignable, so that a test reaches its own server. */
        @JvmField var podcastApi = "https://api.podcasts.example"
    }

    /**
     * Every slot is cast without a check, so a slot of the wrong type for its kind throws
     * ClassCastException; any kind outside 0 to 18 reaches the memory sampler in the else branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Apply the function to the finished source future and complete the
                // result future; cancellation and failures are passed on.
                val derivationFunction = extra as Function<Any?, Any?>
                val resultFuture = target as SettableFuture<Any?>
                val sourceFuture = source as ListenableFuture<*>
                val sourceValue: Any? = try {
                    // Futures.getDone throws IllegalStateException if the source is not finished,
                    // and that exception goes to the RuntimeException branch, so this kind must
                    // only run after the source completes.
                    Futures.getDone(sourceFuture)
                } catch (e: CancellationException) {
                    resultFuture.cancel(false)
                    return
                } catch (e: ExecutionException) {
                    // Unwraps the ExecutionException so the result future fails with the source's
                    // own exception; the wrapper is used only when it has no cause.
                    resultFuture.setException(e.cause ?: e)
                    return
                } catch (e: RuntimeException) {
                    resultFuture.setException(e)
                    return
                } catch (e: Error) {
                    resultFuture.setException(e)
                    return
                }
                try {
                    // Any exception from the function, including a failed cast inside it, fails
                    // the result future instead of escaping run().
                    resultFuture.set(derivationFunction.apply(sourceValue))
                } catch (t: Throwable) {
                    resultFuture.setException(t)
                }
            }
            1 -> {
                // Run the task unless the future was cancelled, then complete it with the result.
                val cancellation = target as SettableFuture<Any?>
                val task = source as Runnable
                val result = extra as SessionResult
                try {
                    // A cancelled future is left untouched: the task does not run and no result is
                    // set.
                    if (!cancellation.isCancelled) {
                        task.run()
                        cancellation.set(result)
                    }
                } catch (t: Throwable) {
                    // An exception from the task fails the future, so the caller never sees the
                    // SessionResult.
                    cancellation.setException(t)
                }
            }
            2 -> {
                // Send the custom command only if the session currently offers it.
                val connection = source as MediaController
                // A disconnected controller yields SessionCommands.EMPTY, so nothing matches and
                // no command is sent.
                val entries = (if (!connection.isConnected()) SessionCommands.EMPTY else connection.availableSessionCommands).commands.iterator()
                val entryId = target as String
                var match: SessionCommand? = null
                while (entries.hasNext()) {
                    val entry = entries.next() as SessionCommand
                    // Only custom commands are matched, by customAction; the first match ends the
                    // search.
                    if (entry.commandCode == SessionCommand.COMMAND_CODE_CUSTOM && entry.customAction == entryId) {
                        match = entry
                        break
                    }
                }
                if (match != null) {
                    val available = if (!connection.isConnected()) SessionCommands.EMPTY else connection.availableSessionCommands
                    if (available.commands.contains(match)) {
                        val extras = extra as Bundle
                        // The command sent is built anew from the handle and the extras bundle,
                        // and the call arguments are always Bundle.EMPTY.
                        val command = SessionCommand(entryId, extras)
                        val args = Bundle.EMPTY
                        val future = if (connection.isConnected())
                            connection.sendCustomCommand(command, args)
                        else
                            Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED))
                        // With the direct executor, SessionCallback runs on whichever thread
                        // completes the future.
                        Futures.addCallback(
                            future,
                            SessionCallback(entryId, false),
                            MoreExecutors.directExecutor(),
                        )
                    }
                }
            }
            3 -> {
                // Run the delivery, then release the pending key.
                val host = source as KeyHost
                (target as Runnable).run()
                // The pending key is released only if run() returns normally; an exception from
                // the delivery skips the release.
                host.stub.registry.release(extra as Pending)
            }
            4 -> {
                // Forward the key event if the host accepts the pending key, else queue it.
                val forwarder = source as KeyForwarder
                val host = forwarder.owner as KeyHost
                val pending = target as Pending
                if (host.accepts(pending)) {
                    host.handleKey(extra as KeyEvent, false)
                } else {
                    val info = pending.info
                    val queue = host.queue
                    queue.dispatch(1, QueueAction(queue, 7), info, true)
                }
                // The forwarder's pending key is cleared on both paths, whether the event was
                // handled or queued.
                forwarder.pending = null
            }
            5 -> {
                // Create a controller for this session once, then attach the service controller.
                val service = source as PlaybackService
                val holder = target as ControllerHost
                val controllers = holder.registry
                val key = extra as TrackKey
                // The containsKey guard gives each TrackKey one controller future, and later runs
                // reuse the stored one.
                if (!controllers.containsKey(key)) {
                    val owner = holder.service as Context
                    val listener = SessionListener(owner, key)
                    val hints = Bundle()
                    hints.putBoolean(
                        "androidx.media3.session.MediaNotificationManager", true)
                    val token = key.impl.token
                    val extras = Bundle(hints)
                    val mainLooper = Looper.getMainLooper()
                    // The builder gives legacy tokens a bitmap loader and connects on the main looper.
                    val future = MediaController.Builder(owner, token).setConnectionHints(extras)
                        .setListener(listener).setApplicationLooper(mainLooper).buildAsync()
                    // The future is stored before its listener is added, so a run that follows at
                    // once sees the key and does not build a second controller.
                    controllers.put(key, future)
                    // When the build finishes, a kind 2 TaskRunnable runs on the holder's executor
                    // with the future, listener and key.
                    future.addListener(
                        TaskRunnable(holder, future, listener, key, 2),
                        holder.executor)
                }
                // Runs on every call, whether or not a controller was just created, replacing
                // key.impl.controller each time.
                ServiceController(service).also { key.impl.controller = it }
            }
            6 -> {
                // Dispatch the event to the controller unless the host is released.
                val holder = source as KeyHost
                if (!holder.isReleased()) {
                    val controller = holder.controller
                    val dispatcher = target as NtDispatch
                    val event = extra as Event2
                    Dispatch.send(controller, event)
                }
            }
            7 -> {
                // Store the new item list in the repository and refresh it from the player.
                val sender = source as Sender
                val items = (target as ResultHolder).get()
                val handler = sender.handler
                val player = handler.player
                val repository = handler.repository
                // The snapshot is replaced even when the list is empty; first and selected are
                // then left as they were.
                repository.items = ItemsSnapshot.from(items)
                if (!items.isEmpty()) {
                    repository.first = items.get(0) as Episode
                    val selected = extra as Episode
                    repository.selected = selected
                }
                // current is resolved only once, while it is null; later runs keep it and only
                // refresh from the timeline.
                if (repository.current == null) {
                    repository.current = repository.resolve(
                        player, repository.items as ItemsSnapshot,
                        repository.first as Episode?, repository.period as MediaPeriod?)
                }
                repository.update(player.currentTimeline)
            }
            8 -> {
                // Deliver a result for the index and episode held in the pair.
                val box = source as Wrapper
                val slots = target as Pair<*, *>
                val handler = box.inner.handler
                // The pair holds the item index first and its Episode second; extra carries the
                // loaded Meta.
                handler.onResult(slots.first as Int, slots.second as Episode, extra as Meta)
            }
            9 -> {
                // Deliver an error for the index and episode held in the pair.
                val box = source as Wrapper
                val slots = target as Pair<*, *>
                val handler = box.inner.handler
                // Same pair layout as kind 8, but extra is the Exception handed to onError.
                handler.onError(slots.first as Int, slots.second as Episode, extra as Exception)
            }
            10 -> {
                // Publish the bitmap to the held output.
                ((source as Holder).value as Output).publish(target as Bitmap, extra as Size)
            }
            11 -> {
                // Finish a refresh: restart on error 7003 while busy, otherwise publish the results.
                val tracker = source as Tracker
                val items = (target as ResultHolder).get()
                val current = tracker.labels.primary as String?
                val path = tracker.labels.secondary as String?
                val holder = tracker.holder
                val update = extra as Update
                val codec = holder.value as Codec
                // Restarts only when the code is 7003 and the codec state is 1 to 6; for example,
                // code 7003 in state 0 falls through and publishes the results like any other
                // update.
                if (update.code == 7003) {
                    val step = codec.state
                    if (step == 5 || step == 6 || step == 1 || step == 2 || step == 3 || step == 4) {
                        codec.pendingRequest = null; codec.pendingResult = null
                        val status = codec.status
                        // Before the restart, the status is reset and set to state 6, and the
                        // codec state goes back to 0.
                        status.reset(); status.state = 6
                        codec.state = 0
                        val d = codec.delayMs
                        // Starts again with the same endpoint, session and holders and the codec's
                        // delayMs; the early return skips the result and listener steps below.
                        codec.start(codec.endpoint, Request(codec.sessionId, codec.inputHolder, codec.outputHolder, 0, null, d), codec.outputHolder, 0L)
                        return
                    }
                }
                (codec.status.results as ResultHolder).set(items)
                codec.pendingResult = null
                val listeners = codec.listeners
                // The event is queued with index -1 and flushed right away, so listeners see it
                // before the codec state returns to 0.
                listeners.queueEvent(-1, CodecEvent(codec, update, 11))
                listeners.flushEvents()
                codec.state = 0
            }
            12 -> {
                // Deliver an extraction failure to the listener.
                val ticket = source as Ticket
                val handle = ticket.handle
                val source = ticket.source
                val listener = target as FailureListener
                val err = extra as Exception
                listener.onFailure(handle, source, err)
            }
            13 -> {
                // Load the emoji font metadata on the given executor.
                val loader = source as EmojiLoader
                val callback = target as EmojiCompat.MetadataRepoLoaderCallback
                val pool = extra as ThreadPoolExecutor
                try {
                    val config = Providers.create(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.metadataLoader as FontRequestMetadataLoader
                    // The executor is set while holding the loader's lock, so the loader does not
                    // see a half-set executor.
                    synchronized(metadataLoader.lock) { metadataLoader.executor = pool }
                    config.metadataLoader.load(ShutdownOnLoadCallback(callback, pool))
                } catch (t: Throwable) {
                    // Any failure, including a failed cast to FontRequestMetadataLoader, reports
                    // to the callback and shuts the pool down.
                    callback.onFailed(t)
                    pool.shutdown()
                }
            }
            14 -> {
                // Wrap the request with the source's size and deliver it to the target.
                val size = (source as Source).size
                // The size must be present before the request is wrapped and delivered.
                Checks.checkNotNull(size)
                val request = extra as ContentRequest
                val wrapped = Wrapped(request, size)
                val owner = target as Target
                owner.deliver(wrapped)
            }
            15 -> {
                // Process the file; record an error message if that fails.
                val source = source as File
                val handler = target as ApiHandler
                val listener = extra as ActivityCallback
                try {
                    FileGenerator.generateIfMissing(source, ForwardingFileProcessor(listener, 1))
                } catch (t: Throwable) {
                    // Errors are keyed by file path; a throwable without a message gets a fallback
                    // text naming the file.
                    handler.errors[source.path] = t.message ?: "could not make ${source.name}"
                } finally {
                    // The path leaves pendingPaths on success and on failure alike.
                    handler.pendingPaths.remove(source.path)
                }
            }
            16 -> {
                // Generate the derived image into the reference and release the latch.
                val storeHolder = source as AtomicReference<Any?>
                val generator = target as SignInTask
                val doneFlag = extra as CountDownLatch
                try {
                    // On failure the reference keeps its previous value and only a warning is
                    // logged.
                    storeHolder.set(generator.call())
                } catch (t: Throwable) {
                    Log.w("AppEditor", "could not generate a derived image: ${t.message}")
                } finally {
                    // Counting down in finally means a thread waiting on the latch is released
                    // even when call() throws.
                    doneFlag.countDown()
                }
            }
            17 -> {
                // Resolve the stream URL for a queued track: follow an https redirect,
                // keep the original URL on 200/206, otherwise none.
                val track = source as Track
                val guid = track.id
                val streamUrl: String? = try {
                    // The lookup does network I/O on the calling thread, so this kind must run off
                    // the Android main thread.
                    val connection = (URL("$podcastApi/v1/episodes/audio/${guid}")
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        // Redirects are not followed, so a redirect's target can be read from the
                        // Location header.
                        instanceFollowRedirects = false
                        connectTimeout = 5000
                        readTimeout = 5000
                        // The range bytes=0-0 requests at most one byte, because only the status
                        // and headers are needed.
                        setRequestProperty("Range", "bytes=0-0")
                        setRequestProperty("User-Agent", "PodcastApp-Android")
                    }
                    try {
                        val location = connection.getHeaderField("Location")
                        // A 301 to 308 with a non-blank https Location gives that location; for
                        // example, a 302 pointing to an http address fails this test and, since
                        // 302 is neither 200 nor 206, results in null.
                        if (connection.responseCode in 301..308 && location != null &&
                            !location.isBlank() && location.startsWith("https://")
                        ) location
                        else if (connection.responseCode == HttpURLConnection.HTTP_OK ||
                            connection.responseCode == HttpURLConnection.HTTP_PARTIAL
                        ) "$podcastApi/v1/episodes/audio/${guid}"
                        else null
                    } finally {
                        connection.disconnect()
                    }
                } catch (_: Exception) {
                    // Any failure, such as a malformed URL, a timeout after 5000 ms or an I/O
                    // error, leaves the stream URL null.
                    null
                }
                val player = target as Player
                val session = extra as MediaController
                // The result, null included, is posted to the player's handler as a kind 10
                // TaskRunnable with the track and session.
                player.handler.post(TaskRunnable(player, track, streamUrl, session, 10))
            }
            18 -> {
                // Read microphone samples and pass them on until recording stops.
                val recorder = source as AudioRecorder
                val audioRecord = target as AudioRecord
                val sink = extra as Sink
                // One 800-float buffer is reused for every read, so the sink gets the same array
                // each time and must use the first count values before it returns.
                val floatChunk = FloatArray(800)
                try {
                    while (recorder.recording) {
                        val count = audioRecord.read(floatChunk, 0, floatChunk.size, AudioRecord.READ_BLOCKING)
                        // A negative count is an AudioRecord error code; it is recorded in
                        // lastError and ends the loop, and the finally block still runs.
                        if (count < 0) {
                            recorder.lastError = "the microphone stopped delivering audio ($count)"
                            return
                        }
                        // A read of zero samples is skipped and does not stop recording.
                        if (count > 0) sink.accept(floatChunk, count)
                    }
                } finally {
                    // stop() may throw when the recorder is not recording, so it is guarded;
                    // release() always runs.
                    try { audioRecord.stop() } catch (_: Throwable) {}
                    audioRecord.release()
                }
            }
            else -> {
                // Sample the resident memory every 100 ms while running and keep the peak.
                val running = source as AtomicBoolean
                val peak = extra as AtomicLong
                // The running flag is checked once per pass, so clearing it ends the loop within
                // about one 100 ms sleep plus one read.
                while (running.get()) {
                    val rss = VoiceEngine.readProcStatusKb("VmRSS")
                    // The peak only ever rises; a lower reading leaves it unchanged.
                    if (rss > peak.get()) peak.set(rss)
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        // An interrupt ends sampling at once; catching the exception clears the
                        // thread's interrupted status.
                        break
                    }
                }
            }
        }
    }
}
