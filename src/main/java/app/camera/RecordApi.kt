package app.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.api.MediaProbe
import app.compat.QueryParams
import app.cutout.TaskRunner
import app.export.HttpResponse
import kotlin.Pair
import com.lorronia.app.HandoffExchangeTask
import com.lorronia.app.MainActivity
import com.lorronia.app.MainActivityCallbacks
import com.lorronia.app.record.ScreenCaptureService
import waveform.ActiveRecording
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.log10

/**
 * Answers the `/record/...` endpoints on a phone. A take records one picture,
 * the screen or a camera, with the microphone; whatever a request asked for
 * beyond that is named in the take's `note`.
 */
class RecordApi(activity: MainActivity) {
    private val context  = activity.applicationContext
    private val prefs    = context.getSharedPreferences("com.lorronia.app.record", Context.MODE_PRIVATE)
    private val micMeter = MicMeter()
    @JvmField val recorder = CameraRecorder(context)

    /** Tells whether a permission that was denied before may still be asked for. Wired in MainActivity. */
    var permissionChecker: MainActivityCallbacks? = null
    /** Asks the person for a permission. Wired in MainActivity. */
    var permissionListener: HandoffExchangeTask? = null
    /** Opens this app's screen in Settings. Wired in `MainActivity`. */
    var settingsLauncher: (() -> Any?)? = null

    /** Asks for the screen itself; gives the result code and data of the capture prompt, or `null`. */
    var screenCapturePermission: (() -> Any?)? = null

    /** The take in progress, or `null`. */
    @Volatile @JvmField var recording: ActiveRecording? = null

    /** Another take cannot start until the one before it is finished. */
    @Volatile private var finishing = false
    private val lock = Any()
    /** The last camera still per camera id, as Pair(elapsedRealtime, JPEG bytes), for `/record/preview`. */
    @JvmField val stills = ConcurrentHashMap<String, Any>()
    /** Set while a still capture runs, so only one runs at a time. */
    @JvmField val stillBusy = AtomicBoolean(false)

    init {
        // -120 dB reads as silence until the meter has a reading.
        micMeter.levelDb = -120.0
    }

    // The routes.

    fun handle(method: String, path: String, query: String, body: JSONObject?, bytes: ByteArray?): HttpResponse = try {
        when (path) {
            "/record/sources" -> json(200, capabilities())
            "/record/permission" -> permissionStatus(body, query)
            "/record/levels" -> meterLevels(query)
            "/record/scene/start" -> startRecording(parseItems(body), body?.optString("name").orEmpty())
            "/record/start" -> startRecording(parseSources(body), body?.optString("name").orEmpty())
            "/record/scene/stop", "/record/stop" -> stopRecording()
            "/record/scene/status", "/record/status" -> json(200, statusJson())
            "/record/pause", "/record/resume",
            "/record/scene/pause", "/record/scene/resume" -> errorJson(409, "A recording on a phone cannot be paused. Stop it and start another.")
            "/record/relaunch" -> errorJson(501, "Permissions apply straight away on this phone. No restart is needed.")
            "/record/stream/start" -> errorJson(501, "Live streaming from the phone is not available yet.")
            "/record/stream/stop",
            "/record/stream/status" -> json(200, JSONObject().put("state", "idle").put("seconds", 0))
            else -> errorJson(404, "no such endpoint")
        }
    } catch (t: RecordException) {
        // RecordException carries its own HTTP status code, and anything else becomes a 500.
        errorJson(t.code, t.message ?: "that could not be done")
    } catch (t: Exception) {
        Log.w("TFFRecord", "$path failed", t)
        errorJson(500, t.message ?: t.javaClass.simpleName)
    }

    // Permissions. Per channel: the camera and the microphone here are different questions.

    /** Whether this app holds `permission`. */
    fun hasPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // What this phone can record: its screen, its cameras and the microphone, with what it cannot do listed under `limits`.
    private fun capabilities(): JSONObject {
        val metrics = context.resources.displayMetrics
        // The guard avoids dividing by zero. Sizes are in dp, so for example 1080 px at density
        // 2.625 gives 411.
        val density = metrics.density?.takeIf { it > 0f } ?: 1f
        val display = JSONObject()
            .put("id", "screen:this-device")
            .put("kind", "display")
            .put("name", "This phone's screen")
            .put("width", (metrics.widthPixels / density).toInt())
            .put("height", (metrics.heightPixels / density).toInt())
            .put("scale", density)
            .put("primary", true)
            .put("still", false)

        // Any camera service failure reports no cameras, which then adds the "camera" limit below.
        val cameras = try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            manager.cameraIdList.map { id ->
                val chars = manager.getCameraCharacteristics(id)
                val facing = when (chars.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front camera"
                    CameraCharacteristics.LENS_FACING_BACK -> "Back camera"
                    else -> "External camera"
                }
                val size = recorder.chooseVideoSize(id)
                JSONObject()
                    .put("id", "camera:$id")
                    .put("kind", "camera")
                    .put("name", facing)
                    .put("width", size.width)
                    .put("height", size.height)
                    .put("still", hasPermission(Manifest.permission.CAMERA))
            }.distinctBy { it.getString("name") }
        } catch (t: Exception) { emptyList<JSONObject>() }

        val hasMic = context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        val limits = JSONArray()
            .put(limitEntry("window", "A phone shows one app at a time, so there are no windows to pick."))
            .put(limitEntry("pause", "A recording on a phone cannot be paused."))
            .put(limitEntry("preview", "The screen has no preview here. Cameras do."))
        if (cameras.isEmpty()) limits.put(limitEntry("camera", "This phone reports no camera."))
        if (!hasMic) limits.put(limitEntry("audio", "This phone reports no microphone."))

        return JSONObject()
            .put("backend", "Android screen capture + camera")
            .put("displays", JSONArray().put(display))
            .put("windows", JSONArray())
            .put("cameras", JSONArray(cameras))
            .put("audio", if (hasMic) JSONArray().put(JSONObject()
                .put("id", AUDIO_SOURCE_ID).put("name", "Microphone").put("default", true)
            ) else JSONArray())
            .put("permissions", JSONArray()
                .put(JSONObject().put("id", "screen").put("name", "Screen Recording")
                    .put("state", "notneeded")
                    .put("detail", "Android asks each time a screen recording starts.")
                    .put("canAsk", false).put("canOpen", false))
                .put(permissionJson("camera", "Camera", Manifest.permission.CAMERA))
                .put(permissionJson("microphone", "Microphone", Manifest.permission.RECORD_AUDIO)))
            .put("limits", limits)
            .put("notes", JSONArray()
                .put("Android shows its own notice while the screen is being recorded.")
                .put("A recording is one picture — the screen or a camera — with the microphone."))
            .put("pause", false)
    }

    /**
     * The state of the take: idle, finishing or recording, with its path, its length so far
     * and the recorder's failure log when it has one.
     */
    private fun statusJson(): JSONObject {
        val taken = recording
        return JSONObject().put("pause", false).apply {
            // Between the stop claiming the take and its `finally`, no take exists but the state
            // reads "finishing".
            if (taken == null) put("state", if (finishing) "finishing" else "idle").put("seconds", 0)
            else {
                val failure = if (taken.sourceId == SCREEN_SOURCE_ID) ScreenCaptureService.statusText
                    else recorder.failure
                put("state", "recording").put("path", taken.file.absolutePath)
                    .put("seconds", ((SystemClock.elapsedRealtime() - taken.startTime) / 1000.0))
                if (failure != null) put("failed", true).put("log", failure)
            }
        }
    }

    // Stops the take and answers with its file, its length and what can be read of it.
    private fun stopRecording(): HttpResponse {
        // The take is claimed under `lock` and `finishing` is set before any slow stop work, so
        // `startRecording` answers 409 until the `finally` below clears it. Status reports
        // "finishing" in the meantime.
        val taken = synchronized(lock) {
            val current = recording ?: throw RecordException(404, "Nothing is recording.")
            recording = null
            finishing = true
            current
        }
        try {
            val seconds = (SystemClock.elapsedRealtime() - taken.startTime) / 1000.0
            if (taken.sourceId == SCREEN_SOURCE_ID) ScreenCaptureService.stop(context)
            else {
                // The recorder is detached first, because `meterLevels` reads `recorder.recorder`
                // for its amplitude.
                val mediaRecorder = recorder.recorder
                recorder.recorder = null
                try {
                    // Repeating requests stop before the MediaRecorder does. A failure here is
                    // ignored so that stop, release and closeSession still run.
                    recorder.captureSession?.stopRepeating()
                } catch (ignored: Throwable) {
                }
                // MediaRecorder.stop throws when no data was captured, for example when stop comes
                // right after start. That failure is only logged, and release still follows.
                mediaRecorder?.let { runCatching { it.stop() } }?.exceptionOrNull()
                    ?.let { Log.w("TFFRecord", "recorder stop", it) }
                if (mediaRecorder != null) {
                    try {
                        mediaRecorder.release()
                    } catch (ignored: Throwable) {
                    }
                }
                recorder.closeSession()
            }
            // A missing or zero-length file counts as a failed take. It is deleted so no empty
            // file stays in `media`.
            if (!taken.file.isFile || taken.file.length() == 0L) {
                taken.file.delete()
                throw RecordException(500, "Nothing was recorded.")
            }
            val response = JSONObject()
                .put("path", taken.file.absolutePath)
                .put("raw", JSONArray().put(taken.file.absolutePath))
                .put("dir", taken.file.parentFile?.absolutePath.orEmpty())
                .put("seconds", seconds)
            // Media details of the take, when they can be read.
            runCatching { MediaProbe.probeFile(taken.file.absolutePath) }.getOrNull()?.let { response.put("info", it) }
            if (taken.note.isNotEmpty()) response.put("note", taken.note)
            return json(200, response)
        } finally { finishing = false }
    }

    // Microphone levels in dB for the `id=` sources of the query.
    private fun meterLevels(query: String): HttpResponse {
        val levels = JSONObject()
        val errors = JSONObject()
        // Only parameters that start exactly with "id=" count. Values are percent-decoded, and
        // empty ids are skipped.
        query.split('&').filter { it.startsWith("id=") }
            .map { Uri.decode(it.substringAfter("id=")) }
            .filter { it.isNotEmpty() }
            .forEach { id ->
                if (id != AUDIO_SOURCE_ID) errors.put(id, "not in the current source list")
                else if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    // The same id can land in `levels` or in `errors`, depending on the permission
                    // at the moment of the request.
                    errors.put(id, "Microphone is off for The Future Files.")
                } else {
                    // `null` means no take is running. A take without audio reads 0, and so does a
                    // recorder that is gone or throws. `maxAmplitude` is the peak since the
                    // previous read.
                    val amplitude = recording?.let { taken -> if (!taken.withAudio) 0
                        else if (taken.sourceId == SCREEN_SOURCE_ID)
                            ScreenCaptureService.instance?.recorder?.let { screen ->
                                runCatching { screen.maxAmplitude }.getOrDefault(0) } ?: 0
                        else recorder.recorder?.let { camera ->
                            runCatching { camera.maxAmplitude }.getOrDefault(0) } ?: 0 }
                    val db = if (amplitude == null) {
                        // No take: the meter reads the microphone on a thread of its own.
                        micMeter.lastRequested = SystemClock.elapsedRealtime()
                        // `running` set to true means a meter loop was started. The second check
                        // under the monitor makes sure two requests never start two loops.
                        if (!micMeter.running) {
                            synchronized(micMeter) {
                                if (!micMeter.running) {
                                    micMeter.running = true
                                    micMeter.stopped = false
                                    thread(name = "tff-mic-meter") { TaskRunner(3, micMeter).a() }
                                }
                            }
                        }
                        // This is the meter's last reading, which is -120 until the loop has
                        // produced one.
                        micMeter.levelDb
                    } else if (amplitude <= 0) -120.0
                    else (20 * log10(amplitude / 32767.0)).coerceIn(-120.0, 0.0)
                    levels.put(id, db)
                }
            }
        return json(200, JSONObject().put("levels", levels).put("errors", errors))
    }

    // Asks for the permission a take needs when it may still be asked for, and refuses the take with a 403 without it.
    private fun requirePermission(kind: String) {
        // Callers pass only "microphone" or "camera", for which `permissionFor` is never null.
        val (name, permission) = permissionFor(kind)!!
        if (hasPermission(permission)) return
        if (permissionJson(kind, name, permission).optBoolean("canAsk")) {
            // Marking the permission as asked before asking makes `permissionJson` report "denied"
            // rather than "undetermined" if it is not granted.
            prefs.edit().putBoolean("asked.$permission", true).apply()
            permissionListener?.let { open ->
                open.c_3(permission)
            }
        }
        // The grant is checked again after asking. If it is not in place by then, the take is
        // refused with a 403.
        if (!hasPermission(permission)) {
            throw RecordException(403, "$name is off for The Future Files. Turn it on, then record again.")
        }
    }

    /**
     * The state of one permission, after asking for it or opening Settings
     * when `action` says so.
     */
    private fun permissionStatus(body: JSONObject?, query: String): HttpResponse {
        // The body wins over the query. An empty body value falls through to the query.
        val which = body?.optString("which")?.ifEmpty { null }
            ?: QueryParams.getQueryParam(query, "which")
        val action = body?.optString("action")?.ifEmpty { null }
            ?: QueryParams.getQueryParam(query, "action").ifEmpty { "ask" }
        if (action == "settings") {
            return json(200, JSONObject().put("opened", settingsLauncher?.invoke() == true))
        }
        // Entry 0 of the permissions array is always the screen entry built in `capabilities`.
        if (which == "screen") return json(200, capabilities().getJSONArray("permissions").getJSONObject(0))
        val (name, permission) = permissionFor(which)
            ?: return errorJson(400, "There is no permission called \"$which\".")
        // The kind comes from the permission, so "mic" and "audio" are both reported as
        // "microphone".
        val kind = if (permission == Manifest.permission.CAMERA) "camera" else "microphone"
        if (!hasPermission(permission)) {
            if (permissionJson(kind, name, permission).optBoolean("canAsk")) {
                prefs.edit().putBoolean("asked.$permission", true).apply()
                permissionListener?.c_3(permission)
            } else settingsLauncher?.invoke()
        }
        return json(200, permissionJson(kind, name, permission))
    }

    // One permission as the protocol reports it: granted, denied or not asked yet, and whether it can be asked for.
    private fun permissionJson(id: String, name: String, permission: String): JSONObject {
        val out = JSONObject().put("id", id).put("name", name)
        if (hasPermission(permission)) return out.put("state", "granted").put("canAsk", false).put("canOpen", true)
        val asked = prefs.getBoolean("asked.$permission", false)
        // A permission can be asked for when it was never asked, or when the platform still allows
        // a rationale after a denial.
        val canAsk = !asked || permissionChecker?.checkRationale(permission) == true
        return out.put("state", if (asked) "denied" else "undetermined")
            .put("detail", "$name is off for The Future Files.")
            .put("fix", "Settings → Apps → The Future Files → Permissions → $name")
            .put("canAsk", canAsk).put("canOpen", true)
    }

    // Recording.

    // Starts a take of the first picture source and the microphone, into the app's `media` folder.
    private fun startRecording(items: List<RecordItem>, name: String): HttpResponse {
        synchronized(lock) {
            // A take that is still finishing blocks a new one, just as a running take does.
            if (recording != null || finishing) throw RecordException(409, "A recording is already running.")
            // Windows cannot be picked on a phone; only the first other picture source is recorded.
            val videos = items.filter {
                it.kind == "display" || it.kind == "camera" || it.kind == "window" }
            val audioChannels = items.filter { it.kind == "mic" }
            // Window items count toward `videos` and the "first picture source" note, but they are
            // never recorded.
            val videoSource = videos.firstOrNull { it.kind != "window" }
            val withAudio = audioChannels.isNotEmpty()
            if (videoSource == null && !withAudio) throw RecordException(400, "Add the screen, a camera or the microphone first.")
            // Permissions are checked before a file name is made or a recorder started. A 403
            // leaves nothing behind.
            if (withAudio) requirePermission("microphone")
            if (videoSource?.kind == "camera") requirePermission("camera")

            val dropped = mutableListOf<String>()
            if (videos.size > 1) dropped += "only the first picture source"
            if (items.any { it.kind == "system" }) dropped += "not the phone's own sound"
            val note = if (dropped.isEmpty()) "" else
                "This phone records one picture with the microphone, so this take has " +
                    dropped.joinToString(" and ") + "."

            // Locale.US keeps the digits ASCII. The stamp has one-second resolution, so two takes
            // with the same name in the same second get the same file name.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val dir = File(context.filesDir, "media").apply { mkdirs() }
            // The take's name, reduced to letters, digits, dots, underscores and dashes, then the time.
            val base = name.trim().replace(Regex("[^\\p{L}\\p{N}._-]+"), "-").trim('-')
                .ifEmpty { "recording" }
            // A take with no picture source records the microphone only, as m4a.
            val file = File(dir, "$base-$stamp.${if (videoSource == null) "m4a" else "mp4"}")
            // Give the level meter up to 600 ms to let go of the microphone before a
            // recorder takes it; a later levels request with no take starts it again.
            // Setting `stopped` asks the meter loop to let go of the microphone, and `running`
            // staying true means it still holds it. The wait polls every 10 ms and gives up after
            // 600 ms, so the take goes on even if the meter has not finished.
            micMeter.stopped = true
            val deadline = SystemClock.elapsedRealtime() + 600
            while (micMeter.running && SystemClock.elapsedRealtime() < deadline) Thread.sleep(10)

            if (videoSource == null) recorder.startAudioRecording(file)
            else if (videoSource.kind == "display") {
                // The prompt gives a pair of its result code and its data Intent. `null` means the
                // person refused or the launcher is not wired.
                val granted = screenCapturePermission?.invoke() as Pair<*, *>?
                    ?: throw RecordException(403, "Screen recording was not allowed.")
                ScreenCaptureService.start(context, (granted.first as Number).toInt(), granted.second as Intent, file, withAudio)
            } else if (videoSource.ref.startsWith("camera:")) recorder.startVideoRecording(videoSource.ref.removePrefix("camera:"), file, withAudio)
            else throw RecordException(409, "\"${videoSource.itemName}\" is not available any more.")

            // The empty id marks an audio-only take. `statusJson` compares this id with
            // SCREEN_SOURCE_ID to choose whose failure message to report.
            val sourceId = when {
                videoSource == null -> ""
                videoSource.kind == "display" -> SCREEN_SOURCE_ID
                else -> videoSource.ref
            }
            // `recording` is set only after the recorder has started. Any exception earlier leaves
            // no take, so a later start is not refused.
            recording = ActiveRecording(file, sourceId, withAudio, note)
            return json(200, statusJson())
        }
    }

    companion object {
        /** The source id of this phone's screen. */
        private const val SCREEN_SOURCE_ID = "screen:this-device"

        private const val AUDIO_SOURCE_ID = "audio:system-default"

        /**
         * These are the paths handled by the `when` in `handle`. The stream paths and the relaunch
         * path are here although they only answer with fixed replies.
         */
        @JvmField val ROUTES = hashSetOf(
            "/record/sources",
            "/record/permission", "/record/levels",
            "/record/scene/start", "/record/scene/stop", "/record/scene/pause", "/record/scene/resume", "/record/scene/status",
            "/record/stream/start", "/record/stream/stop", "/record/stream/status",
            "/record/relaunch",
            "/record/start", "/record/stop", "/record/status", "/record/pause", "/record/resume",
        )

        /** The `items` of a scene body. */
        private fun parseItems(body: JSONObject?): List<RecordItem> {
            val items = body?.optJSONArray("items") ?: return emptyList()
            // Entries of `items` that are not objects are skipped.
            return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
                .map { RecordItem(it.optString("kind"), it.optString("ref"), it.optString("name")) }
        }

        /**
         * The `source` and `audio` of a start body: a `screen` source is the display,
         * any other one a camera.
         */
        private fun parseSources(body: JSONObject?): List<RecordItem> = buildList {
            body?.optString("source").orEmpty().takeIf { it.isNotEmpty() }
                ?.let { add(RecordItem(if (it.startsWith("screen")) "display" else "camera", it, "")) }
            body?.optString("audio").orEmpty().takeIf { it.isNotEmpty() }
                ?.let { add(RecordItem("mic", it, "")) }
        }

        /**
         * The permission for a kind of channel, by the words the protocol uses for it,
         * or `null` for nothing to ask.
         */
        private fun permissionFor(kind: String): Pair<String, String>? = when (kind.lowercase()) {
            "camera" -> "Camera" to Manifest.permission.CAMERA
            "mic", "microphone", "audio" -> "Microphone" to Manifest.permission.RECORD_AUDIO
            else -> null
        }

        /** One thing this phone cannot record, in the protocol's own `kind` names. */
        private fun limitEntry(kind: String, reason: String): JSONObject =
            JSONObject().put("kind", kind).put("reason", reason)

        /** An error as a status code and its JSON body in UTF-8. */
        @JvmStatic fun error(code: Int, message: String): Pair<Int, ByteArray> =
            Pair(code, JSONObject().put("error", message).toString().toByteArray(Charsets.UTF_8))

        private fun json(code: Int, body: JSONObject) =
            HttpResponse(code, body.toString(), null, "application/json; charset=utf-8", emptyMap<String, String>())

        private fun errorJson(code: Int, message: String) =
            HttpResponse(code, JSONObject().put("error", message).toString(), null, "application/json; charset=utf-8", emptyMap<String, String>())
    }
}
