/*
 * Runs on-device speech-to-text and a local language model for a page, holding their native
 * handles, installing the model files and reporting state and results to the page through
 * eventSink. Speech goes from an AudioSession's sample buffer through finishListening, which
 * detaches the session, copies its samples and transcribes them on the executor with transcribe
 * and transcribeChunks. transcribeChunks loads the speech model lazily through ensureSttLoaded. A
 * language turn goes through generate, which runs ModelLoader and ChatTask on the executor while a
 * sampler thread tracks peak memory; planLoad and loadLlm size and open a model against the
 * phone's memory. Files come from bundled assets or download, with install allowing one job per
 * kind, and unloadIfIdle and freeMemory release handles when lastUsed, activeCount and the live
 * session show no work.
 */
package app.voice

import app.analysis.JobThreadFactory
import app.tasks.TaskDispatcher
import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import com.lorronia.app.HandoffExchangeTask
import com.lorronia.app.MainActivity
import com.lorronia.app.voice.LlmNative
import com.lorronia.app.voice.SttNative
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the activity's application context is kept; the activity itself is not stored in any field.
 */
class VoiceEngine(activity: MainActivity) {
    // ── STT ──────────────────────────────────────────────────────────────────
    @JvmField var sttHandle = 0L
    /**
     * The live listening session, or null; this class swaps it only under sessionLock, so
     * finishListening and failSession cannot both end the same session.
     */
    @Volatile @JvmField var session: AudioSession? = null
    // ── LLM ──────────────────────────────────────────────────────────────────
    @Volatile @JvmField var llamaHandle = 0L
    /** The model handle a running turn is using; 0 outside a turn. */
    @Volatile @JvmField var turnHandle = 0L
    /** Set when Android's memory trim stopped the running turn; the turn is then asked again once. */
    @Volatile @JvmField var stoppedForMemory = false

    val context: Context = activity.applicationContext
    /**
     * Created when the engine is built, so later unpacks and downloads can write into it without
     * checking first.
     */
    val modelsDir: File = File(context.filesDir, "voice/models").apply { mkdirs() }
    /**
     * Holds the saved model ids under "sttModel" and "llmModel" and the idle-unload minutes under
     * "idleUnloadMin".
     */
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("com.lorronia.app.voice", Context.MODE_PRIVATE)
    /** Receives the events for the page: event name and payload. */
    @Volatile @JvmField var eventSink: (String, JSONObject) -> Unit = { _, _ -> }
    @Volatile var listener: () -> Unit = {}
    /** Asks the person for a runtime permission and answers whether it was granted; set by MainActivity. */
    @Volatile @JvmField var permissionAsker: HandoffExchangeTask? = null
    /**
     * A cached pool makes a thread on demand, so a long model load, chat, transcription or install
     * does not queue behind another one.
     */
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool(JobThreadFactory(1))
    /** Native worker threads: one core left free, between 1 and 4. */
    val threads = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)

    /** Asset path of a model bundled inside the app. */
    val assetPath: (ModelSpec) -> String = { model -> "models/${model.fileName}" }
    /** Per model id: whether the bundled asset has the model's exact size. */
    val assetSizeCache = HashMap<String, Boolean>()
    /**
     * Serialises unpacking of the bundled speech model, so two callers never write the same .part
     * file at once.
     */
    val downloadLock = Any()
    /** One install at a time per kind ("stt"/"llm"): the model id being installed. */
    val installing = HashMap<String, String>()
    @Volatile var sttError = ""
    @Volatile @JvmField var llmError = ""
    /**
     * Guards sttHandle and every native speech call in this class, so the native speech engine
     * serves one caller at a time.
     */
    val sttLock = Any()
    /** When model work (load or inference) last happened; the idle unload measures from here. */
    @Volatile @JvmField var lastUsed = System.currentTimeMillis()
    /** Running generate and transcribe calls. */
    @JvmField val activeCount = AtomicInteger(0)
    /**
     * Held only while reading or swapping session, never across recording or transcription work.
     */
    @JvmField val sessionLock = Any()
    @JvmField val llmLock = Any()
    @JvmField val lock = Any()
    /**
     * Model id of the open language model, empty when none; generate logs it and status compares
     * it with the lighter model for the "lighter" flag.
     */
    @Volatile @JvmField var loadedLlmId = ""
    /** The memory profile ("lean"/"standard") the loaded model runs with. */
    @Volatile var loadedLlmQuant = ""
    /** Running transcriptions. */
    val transcribing = AtomicInteger(0)
    /** Frees other memory on request; returns what it let go of, if anything. */
    @Volatile @JvmField var memoryProbe: () -> String? = { null }
    /** Measured memory per model: resident weights and KV/compute. */
    val memBudgets: Map<String, MemBudget> = mapOf(
        "gemma-4-e2b" to MemBudget(1_440_000_000L, 200_000_000L),
        ModelCatalog.lighterGemmaModel.modelId to MemBudget(848_000_000L, 140_000_000L),
    )
    /** What is kept free for the browser editor beside the model. */
    val editorReserve = 600_000_000L
    /** Where the models are downloaded from (a test points it at its own server). */
    @JvmField var modelHost = "https://huggingface.co"
    @JvmField val previewMessage = "Orbit cannot look at pictures on this Android phone yet, so the preview is checked by its pixels instead."

    // After every property: the tasks started here run on other threads and read them.
    init {
        // ModelLoadTask with 2 runs on its own scheduler thread every 30 seconds, first after 30
        // seconds; the next run starts 30 seconds after the previous one ends.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(ModelLoadTask(this, 2), 30, 30, TimeUnit.SECONDS)
        // ModelLoadTask with 3 runs once, right away, on the shared executor.
        executor.execute(ModelLoadTask(this, 3))
    }

    companion object {
        @JvmStatic fun logDiag(section: String, msg: String) {
            // Every diagnostic line shares one tag and prefix, with the section in brackets, so
            // all of them can be filtered together.
            Log.i("TFFDiag", "TFFDIAG [$section] $msg")
        }

        /**
         * Decimal gigabytes: 1_440_000_000 bytes prints as "1.44 GB".
         */
        fun formatGb(bytes: Long): String = "%.2f GB".format(bytes / 1e9)

        /**
         * Binary megabytes: 1_048_576 bytes prints as "1 MB", and 848_000_000 bytes prints as "809
         * MB".
         */
        @JvmStatic fun formatMb(bytes: Long): String = "%.0f MB".format(bytes / 1048576.0)

        /** Sends one install-progress event to the page. */
        fun reportInstall(
            what: String,
            model: ModelSpec,
            engine: VoiceEngine,
            percent: Double,
            message: String,
            done: Boolean = false,
            error: String? = null,
        ) {
            // The percent is rounded to one decimal: 42.37 becomes round(423.7) = 424, then 42.4.
            val event = JSONObject().put("what", what).put("model", model.modelId)
                .put("percent", round(percent * 10) / 10).put("message", message)
            // "done" and "error" appear only when set, so the page can treat their absence as an
            // install still in progress.
            if (done) event.put("done", true)
            if (error != null) event.put("error", error)
            engine.eventSink("voiceInstall", event)
        }

        /** A value from /proc/self/status in bytes (the file gives kB); 0 when unreadable. */
        @JvmStatic fun readProcStatusKb(key: String): Long = runCatching {
            File("/proc/self/status").bufferedReader().use { reader ->
                val line = reader.lineSequence().firstOrNull { it.startsWith("$key:") }
                // For a line "VmRSS:   123456 kB", the text after the colon is trimmed and cut at
                // the space, giving 123456 × 1024 = 126_418_944 bytes; a missing key gives 0.
                if (line != null) line.substringAfter(':').trim().substringBefore(' ').toLong() * 1024 else 0L
            }
        }.getOrDefault(0L)

        /** Adds the segment from [startFrame] to [endFrame] (320-sample frames
         *  at 16 kHz) in seconds when it lasts at least [minSeconds], then
         *  clears the start. */
        @JvmStatic fun addSegment(startFrame: Ref.IntRef, minSeconds: Double, segments: JSONArray, engine: VoiceEngine, endFrame: Int) {
            // Each frame is 320 samples, or 0.02 s at 16 kHz: start frame 50 is 1.0 s and end
            // frame 150 is 3.0 s, so a 2.0 s span is added when minSeconds is at most 2.0.
            val start = startFrame.element * 320 / 16000.0
            val end = endFrame * 320 / 16000.0
            if (end - start >= minSeconds) {
                // Times are rounded to milliseconds: 1.23456 s is stored as 1.235.
                segments.put(JSONObject().put("start", round(start * 1000) / 1000).put("end", round(end * 1000) / 1000))
            }
            // -1 marks that no segment is open, whether or not the span was long enough to keep.
            startFrame.element = -1
        }
    }

    /** Whether the microphone may be used, asking for it first when it is not. */
    fun checkPermission(): Boolean {
        val mic = Manifest.permission.RECORD_AUDIO
        // The asker is consulted only when the permission is not already granted; a null asker or
        // any answer other than true counts as refused.
        return context.checkSelfPermission(mic) == PackageManager.PERMISSION_GRANTED || permissionAsker?.c_3(mic) == true
    }

    fun deviceRam(): Long {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // Total physical RAM that the system reports, used by fitsRam, planLoad and the memory
        // logs.
        return info.totalMem
    }

    fun availableMemory(): Long {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // What the system can still hand out before it counts as low on memory: availMem 2.0 GB
        // with threshold 0.3 GB gives 1.7 GB, and availMem below the threshold gives 0, never a
        // negative value.
        return max(0L, info.availMem - info.threshold)
    }

    /** Runs [task] on the executor and waits for it; the task's own
     *  exception is rethrown unwrapped. */
    fun runOnExecutor(task: () -> Any?): Any? {
        return try {
            // Blocks the caller until the task finishes, so generate and finishListening run
            // native work on executor threads but still return its result directly.
            executor.submit<Any?> { task() }.get()
        } catch (e: ExecutionException) {
            // The task's own exception is unwrapped from the ExecutionException, so callers see
            // its message; an interrupted wait is not caught here.
            throw e.cause ?: e
        }
    }

    /** Copies the speech model bundled in the app's assets into [modelsDir],
     *  checking its size and SHA-256. */
    fun ensureSttBundled(stt: ModelSpec) {
        synchronized(downloadLock) {
            val dest = File(modelsDir, stt.fileName)
            // A file of the right size is accepted without hashing it again, so only the first
            // load pays for the copy and the hash.
            if (dest.isFile && dest.length() == stt.sizeBytes) return
            // When the asset is missing or has another size, nothing is unpacked and no error is
            // raised here.
            if (!bundledAssetMatches(stt)) return
            val started = System.nanoTime()
            // The copy goes to a .part file and is renamed only once verified, so dest only ever
            // appears complete and checked.
            val tmp = File(modelsDir, "${stt.fileName}.part").apply { delete() }
            val digest = MessageDigest.getInstance("SHA-256")
            context.assets.open(assetPath(stt)).use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(1 shl 20)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        digest.update(buf, 0, read)
                        out.write(buf, 0, read)
                    }
                }
            }
            // The lowercase hex of the SHA-256 digest must equal the catalog's sha256 string
            // exactly, and the length must match too.
            val ok = tmp.length() == stt.sizeBytes && digest.digest().joinToString("") { "%02x".format(it) } == stt.sha256
            if (!ok) {
                tmp.delete()
                sttError = "The speech model inside the app is damaged. Reinstall Orbit Pages."
                throw IllegalStateException(sttError)
            }
            if (!tmp.renameTo(dest)) throw IllegalStateException("could not save the speech model")
            Log.i("TFFVoice", "stt: unpacked the bundled ${stt.modelId} in ${(System.nanoTime() - started) / 1_000_000} ms")
        }
    }

    fun transcribe(samples: FloatArray): String {
        // activeCount blocks the idle unload, and transcribing tells freeMemory to leave the
        // speech model alone; both are released in finally blocks even when transcription throws.
        activeCount.incrementAndGet()
        try {
            transcribing.incrementAndGet()
            try { return transcribeChunks(samples, samples.size) }
            finally { transcribing.decrementAndGet() }
        } finally {
            // lastUsed moves forward even when transcription fails, so the idle timer restarts
            // after every attempt.
            lastUsed = System.currentTimeMillis()
            activeCount.decrementAndGet()
        }
    }

    /** The middle of the quietest 320-sample window within [from, to);
     *  [to] when there is none. */
    private fun quietestSample(samples: FloatArray, from: Int, to: Int): Int {
        // Windows of 320 samples are taken back to back from 'from'; a range shorter than one
        // window returns 'to', which means no quiet spot was found.
        val win = 320
        var best = to
        var bestEnergy = Double.MAX_VALUE
        var i = from
        while (i + win <= to) {
            var e = 0.0
            for (j in i until i + win) e += samples[j].toDouble() * samples[j]
            // The strict comparison keeps the earliest window when energies tie; the sum of
            // squares is the window's energy, as in silence near 0.
            if (e < bestEnergy) {
                bestEnergy = e
                // The cut goes in the middle of the window: a quietest window starting at 930_000
                // gives 930_160.
                best = i + win / 2
            }
            i += win
        }
        return best
    }

    fun transcribeChunks(samples: FloatArray, length: Int): String {
        // 1_600 samples is 0.1 s at 16 kHz; anything shorter returns empty text without loading
        // the model.
        if (length < 1_600) return ""
        // ensureSttLoaded takes sttLock itself, so the model is loaded or reused before the lock
        // is taken again below.
        val stt = ensureSttLoaded()
        synchronized(sttLock) {
            // The whole buffer is tried in one pass first; a null result means the native side
            // refused it, and lastError says why.
            val bytes = SttNative.INSTANCE.run(stt, samples, length)
            if (bytes != null) return String(bytes, Charsets.UTF_8).trim()
            val error = SttNative.INSTANCE.lastError()
            // Only INPUT_TOO_LONG falls through to chunking; any other error fails the call.
            if (error != "INPUT_TOO_LONG") throw IllegalStateException(error)
        }

        // Too long for one pass: pieces of at most 960000 samples (60 s),
        // each cut in the quietest spot of its last 48000 samples (3 s).
        val parts = ArrayList<String>()
        var start = 0
        while (start < length) {
            var end = length
            val limit = start + 960_000
            // For 2_000_000 samples, the first piece is cut at the quietest spot in [912_000,
            // 960_000), say 930_160; the next limit is 1_890_160, and the last piece runs to the
            // end, so no piece exceeds 960_000.
            if (limit < length) end = quietestSample(samples, start + 912_000, limit)
            // Each piece is copied, so the native call gets an array whose full size is the piece.
            val piece = samples.copyOfRange(start, end)
            // The lock is taken again for each piece, so other speech work can run between pieces
            // of a long recording.
            synchronized(sttLock) {
                val bytes = SttNative.INSTANCE.run(stt, piece, piece.size)
                    ?: throw IllegalStateException(SttNative.INSTANCE.lastError())
                // Blank pieces are dropped, so the joined text gets no doubled spaces from silent
                // stretches.
                String(bytes, Charsets.UTF_8).trim().takeIf { it.isNotEmpty() }?.let { parts.add(it) }
            }
            start = end
        }
        return parts.joinToString(" ")
    }

    fun generate(prompt: String, lighterOnly: Boolean): JSONObject {
        val loadStartedMs = System.currentTimeMillis()
        // Tracks the peak resident memory of this turn on a daemon thread.
        val startRss = readProcStatusKb("VmRSS")
        val peak = AtomicLong(startRss)
        val sampling = AtomicBoolean(true)
        // TaskDispatcher gets the flag, the engine and the shared peak; a daemon thread cannot
        // keep the process alive if the turn hangs.
        val sampler = Thread(TaskDispatcher(sampling, this, peak, 19), "tff-mem-sampler")
        sampler.isDaemon = true
        sampler.start()
        // Keeps the idle unload away while the turn runs.
        activeCount.incrementAndGet()
        try {
            // The load runs on the executor and gives back the native handle as a Long; a failure
            // in it propagates, unwrapped, to the caller.
            val handle = runOnExecutor(ModelLoader(this, lighterOnly)) as Long
            val loadMs = System.currentTimeMillis() - loadStartedMs
            lastUsed = System.currentTimeMillis()
            // turnHandle is non-zero only for the span of the chat; the finally below resets it to
            // 0 even when the chat throws.
            turnHandle = handle
            val reply = try {
                // ChatTask's result is raw UTF-8 JSON bytes, which become the reply object
                // returned to the caller.
                JSONObject(String(runOnExecutor(ChatTask(this, handle, prompt)) as ByteArray, Charsets.UTF_8))
            } finally {
                turnHandle = 0L
            }
            lastUsed = System.currentTimeMillis()
            // Sampling stops before the log line, so the reported peak covers the load and the
            // chat only.
            sampling.set(false)
            sampler.interrupt()
            val timings = reply.optJSONObject("timings")
            val modelId = loadedLlmId.ifEmpty { "?" }
            val quant = loadedLlmQuant
            // The timing part is built only when the reply has a "timings" object; missing fields
            // read as 0 or NaN through optInt and optDouble.
            val timing = if (timings != null) {
                "prompt %d tok (%d reused) in %.0f ms, %d tok in %.0f ms; ".format(
                    timings.optInt("prompt_n"),
                    timings.optInt("reused"),
                    timings.optDouble("prompt_ms"),
                    timings.optInt("predicted_n"),
                    timings.optDouble("predicted_ms"),
                )
            } else {
                ""
            }
            // A reply error is cut to 120 characters so one log line stays readable; the reply is
            // still returned unchanged.
            val err = if (reply.has("error")) "error \"${reply.optString("error").take(120)}\"; " else ""
            logDiag(
                "model",
                "turn $modelId $quant: $timing${err}model ready in $loadMs ms; " +
                    "peak rss ${formatMb(peak.get())} (start ${formatMb(startRss)}); ${memoryReport()}",
            )
            return reply
        } finally {
            // Also runs after the success path; setting the flag twice and interrupting an already
            // stopped thread have no further effect.
            activeCount.decrementAndGet()
            sampling.set(false)
            sampler.interrupt()
        }
    }

    /** Unloads both models once nothing has used them for the configured
     *  number of minutes, unless listening or work is running. */
    fun unloadIfIdle() {
        // A setting of 5.0 minutes means 300_000 ms of idleness before unloading.
        val idleMin = prefs.getFloat("idleUnloadMin", 5.0F).toDouble()
        if (idleMin <= 0) return // 0 or less keeps the models loaded
        // A live session or any running generate or transcribe call keeps both models loaded no
        // matter how long ago lastUsed was set.
        if (session != null || activeCount.get() > 0) return
        val since = System.currentTimeMillis() - lastUsed
        // With idleMin 5 and lastUsed 240_000 ms ago, 240_000 < 300_000, so nothing is unloaded
        // yet.
        if (since < 60_000 * idleMin) return
        // Logs only when something is actually loaded; both unload calls still run and do nothing
        // on 0 handles.
        if (sttHandle != 0L || llamaHandle != 0L) {
            Log.i("TFFVoice", "idle for $idleMin min: unloading models")
        }
        unloadStt()
        unloadLlm()
    }

    /** Whether the active network is unmetered; false when it cannot be checked. */
    fun hasUnmeteredNetwork(): Boolean {
        // Any failure in the lookup, such as a missing service, reads as metered.
        return kotlin.runCatching {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .isActiveNetworkMetered.not()
        }.getOrDefault(false)
    }

    /** Whether the bundled asset of [model] has the model's size; cached per model id. */
    fun bundledAssetMatches(model: ModelSpec): Boolean {
        synchronized(assetSizeCache) {
            // Each model id is looked up once; a missing or compressed asset makes openFd throw,
            // which is cached as false.
            return assetSizeCache.getOrPut(model.modelId) {
                runCatching {
                    context.assets.openFd(assetPath(model)).use { it.length == model.sizeBytes }
                }.getOrDefault(false)
            }
        }
    }

    /** The installed language models that can run here: the saved one (unless
     *  [lighterOnly]) when it fits, then the lighter one. */
    fun runnableLlms(lighterOnly: Boolean): ArrayList<ModelSpec> {
        val list = ArrayList<ModelSpec>()
        // The saved id may not be in the catalog, in which case only the lighter model can be
        // listed.
        val chosen = ModelCatalog.findModel(ModelCatalog.gemmaModels, savedLlmId())
        if (!lighterOnly && chosen != null) {
            // The lighter model is skipped here so it is never listed twice when it is also the
            // saved one.
            if (chosen.modelId != ModelCatalog.lighterGemmaModel.modelId && fitsRam(chosen) && isInstalled(chosen)) {
                list.add(chosen)
            }
        }
        val lighter = ModelCatalog.lighterGemmaModel
        // The lighter model always goes last, as the fallback; an empty list means no language
        // model is installed.
        if (isInstalled(lighter)) list.add(lighter)
        return list
    }

    fun unloadLlm() {
        synchronized(llmLock) {
            // The fields are cleared before closing, all under llmLock, so the old handle is no
            // longer published once close runs.
            val handle = llamaHandle
            llamaHandle = 0L
            loadedLlmId = ""
            loadedLlmQuant = ""
            if (handle != 0L) LlmNative.INSTANCE.close(handle)
        }
    }

    fun unloadStt() {
        synchronized(sttLock) {
            val handle = sttHandle
            // Closing only a non-zero handle makes repeated unloads harmless.
            if (handle != 0L) {
                SttNative.INSTANCE.close(handle)
                sttHandle = 0L
            }
        }
    }

    /** The lighter model always fits; the others need at least 5 GB of RAM. */
    fun fitsRam(model: ModelSpec): Boolean {
        // 5_000_000_000 bytes is decimal: a phone reporting 4_000_000_000 fails and one reporting
        // 6_000_000_000 passes.
        return model.modelId == ModelCatalog.lighterGemmaModel.modelId || deviceRam() >= 5_000_000_000L
    }

    /** Downloads [model] into [modelsDir], resuming a partial file, and
     *  checks its size and SHA-256 before moving it into place. */
    fun download(model: ModelSpec, onProgress: (Long) -> Unit) {
        val dir = modelsDir
        val fileName = model.fileName
        val part = File(dir, "$fileName.part")
        val digest = MessageDigest.getInstance("SHA-256")
        // Bytes already kept in the .part file from an earlier attempt; 0 starts a fresh download.
        var have = if (part.isFile) part.length() else 0L
        val size = model.sizeBytes
        // A part larger than the model cannot be a prefix of it, so it is thrown away.
        if (have > size) {
            part.delete()
            have = 0L
        }
        // Resuming: hash what is already on disk first.
        if (have > 0L) {
            // The hash must cover the whole file, so the bytes already on disk are hashed before
            // the new ones are appended.
            FileInputStream(part).use { input ->
                val buf = ByteArray(1 shl 20)
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    digest.update(buf, 0, read)
                }
            }
        }
        // The file is fetched from the repo's main branch under modelHost, which can be swapped
        // for another server.
        val conn = URL("$modelHost/${model.repo}/resolve/main/$fileName").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("User-Agent", "OrbitPages-Android/1.2 (+https://orbitpages.example)")
        // With have = 300_000_000, the server is asked for "bytes=300000000-", the rest of the
        // file.
        if (have > 0L) conn.setRequestProperty("Range", "bytes=$have-")
        val code = conn.responseCode
        // A 200 on a resumed request carries the whole file, so the part file, the hash and the
        // count all start over.
        if (code == 200 && have > 0L) {
            // The server sent the whole file instead of the range: start over.
            part.delete()
            digest.reset()
            have = 0L
        } else if (code != 200 && code != 206) {
            conn.disconnect()
            throw IOException("the model server answered HTTP $code")
        }
        conn.inputStream.use { input ->
            var lastReport = 0L
            // The second argument appends to the part file when resuming and overwrites it
            // otherwise.
            FileOutputStream(part, have > 0L).use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    out.write(buf, 0, read)
                    digest.update(buf, 0, read)
                    have += read.toLong()
                    val now = System.currentTimeMillis()
                    // Progress goes out at most about every 400 ms, so a fast link does not flood
                    // the page with events.
                    if (now - lastReport > 400L) {
                        onProgress(have)
                        lastReport = now
                    }
                }
            }
        }
        // A short file is kept so the next attempt can resume from where this one stopped.
        if (part.length() != size) {
            throw IOException("the download was incomplete (${part.length()} of $size bytes); try again to resume")
        }
        // A finished file with the wrong hash is deleted, so the next attempt starts from zero.
        if (digest.digest().joinToString("") { "%02x".format(it) } != model.sha256) {
            part.delete()
            throw IOException("the download did not match its published checksum and was deleted")
        }
        if (!part.renameTo(File(dir, fileName))) {
            throw IOException("could not move the model into place")
        }
    }

    /** Ends [session] with an error, if it is still the live one. */
    fun failSession(session: AudioSession, message: String) {
        // The identity check makes a late or repeated failure for an old session do nothing, and
        // the lock keeps it from racing finishListening.
        synchronized(sessionLock) {
            if (this.session !== session) return
            this.session = null
        }
        // Recording stops outside the lock, so sessionLock is never held across a recorder call.
        session.finished = true
        session.recorder.stopRecording()
        // The error is sent before the state change, tagged with the session id, so the page can
        // tie both events to that session.
        eventSink("voiceError", JSONObject().put("message", message).put("source", session.sessionId))
        eventSink("voiceState", JSONObject().put("listening", false).put("source", session.sessionId))
    }

    /**
     * Falls back to the default id when the preference is missing.
     */
    fun savedLlmId(): String = prefs.getString("llmModel", "gemma-4-e2b") ?: "gemma-4-e2b"

    fun savedSttId(): String = prefs.getString("sttModel", "parakeet-en-q4") ?: "parakeet-en-q4"

    /** Starts installing a model of kind [what] ("stt" or "llm"); the saved
     *  model when [modelId] is null or empty. */
    fun install(what: String, modelId: String?) {
        // Any other kind is rejected before the saved ids are read.
        val catalog = when (what) {
            "stt" -> ModelCatalog.parakeetModels
            "llm" -> ModelCatalog.gemmaModels
            else -> throw IllegalArgumentException("what must be \"stt\" or \"llm\"")
        }
        // A null or empty id installs the model saved for that kind.
        val id = modelId?.takeIf { it.isNotEmpty() } ?: if (what == "stt") savedSttId() else savedLlmId()
        val model = ModelCatalog.findModel(catalog, id)
            ?: throw IllegalArgumentException("no such model \"$modelId\"")
        // A runtime error message means the native language runtime cannot run here, and it
        // becomes the exception's message.
        if (what == "llm") {
            (LlmNative.runtime.value as String?)?.let { throw IllegalArgumentException(it) }
        }
        // A model too big for this phone installs the lighter one instead.
        if (what == "llm" && !fitsRam(model)) {
            install(what, ModelCatalog.lighterGemmaModel.modelId)
            return
        }
        if (what == "stt") {
            (SttNative.runtime.value as String?)?.let { throw IllegalArgumentException(it) }
        }
        // The bundled speech model needs no download.
        if (what == "stt" && bundledAssetMatches(model)) {
            eventSink(
                "voiceInstall",
                JSONObject().put("what", what).put("model", model.modelId).put("percent", 100)
                    .put("message", "Already installed").put("done", true),
            )
            return
        }
        // Only one install per kind; a second request while one runs returns without any event.
        synchronized(installing) {
            if (installing[what] != null) return
            installing[what] = model.modelId
        }
        // The free space is measured here, before the task starts, and handed to the task.
        val usableSpace = modelsDir.usableSpace
        executor.execute(InstallTask(this, model, usableSpace, what))
    }

    fun isInstalled(model: ModelSpec?): Boolean {
        if (model != null) {
            val file = File(modelsDir, model.fileName)
            // A file on disk with the exact size counts as installed, and so does a bundled asset
            // with that size even before it is unpacked.
            if (file.isFile && file.length() == model.sizeBytes || bundledAssetMatches(model)) return true
        }
        return false
    }

    fun memoryReport(): String {
        // rss and peak come from /proc/self/status, available is availableMemory() and ram is the
        // phone's total memory.
        return "rss=" + formatMb(readProcStatusKb("VmRSS")) + " peak=" + formatMb(readProcStatusKb("VmHWM")) +
            " available=" + formatMb(availableMemory()) + " ram=" + formatMb(deviceRam())
    }

    /** Opens the language model described by [plan]; 0 when loading failed. */
    fun loadLlm(plan: LlmPlan): Long {
        val started = System.nanoTime()
        val rssBefore = readProcStatusKb("VmRSS")
        logDiag(
            "model",
            "loading ${plan.model.modelId} ${plan.profile} ctx=${plan.contextSize} ubatch=${plan.microBatch} " +
                "kv=${if (plan.quantizedKv) "q8_0" else "f16"} — ${plan.detail} — ${memoryReport()}",
        )
        // The plan's model is opened from modelsDir, where downloads and unpacked assets are kept.
        val path = File(modelsDir, plan.model.fileName).absolutePath
        val handle = LlmNative.INSTANCE.openOpts(
            path, plan.contextSize, plan.microBatch, threads, 0, plan.quantizedKv, plan.noRepack, plan.lazyRows,
        )
        // On failure the native error text is kept in llmError, where status shows it, and
        // llamaHandle keeps its earlier value.
        if (handle == 0L) {
            llmError = LlmNative.INSTANCE.lastError()
            logDiag("model", "load failed: $llmError — ${memoryReport()}")
            return 0L
        }
        // A successful load clears the earlier error so status can report the model as ready
        // again.
        llmError = ""
        llamaHandle = handle
        loadedLlmId = plan.model.modelId
        loadedLlmQuant = plan.profile
        logDiag(
            "model",
            "loaded ${plan.model.modelId} (${plan.profile}, family ${LlmNative.INSTANCE.family(handle)}) in " +
                "${(System.nanoTime() - started) / 1_000_000} ms; rss ${formatMb(rssBefore)} → " +
                "${formatMb(readProcStatusKb("VmRSS"))}; ${memoryReport()}",
        )
        return handle
    }

    /** Picks the memory profile for [model] given [available] bytes: the
     *  plan (null when it does not fit) and a line explaining it. */
    fun planLoad(model: ModelSpec, available: Long): Pair<LlmPlan?, String> {
        val id = model.modelId
        // Budgets are per model id; an unknown id falls back to its file size plus 450_000_000
        // bytes.
        val budget = memBudgets[id] ?: MemBudget(model.sizeBytes, 450_000_000L)
        // Phones below 7_000_000_000 bytes of RAM get the lean profile: smaller context and batch,
        // and quantised KV.
        val lean = deviceRam() < 7_000_000_000L
        val profile = if (lean) "lean" else "standard"
        var kvCompute = budget.kvCompute
        if (!lean) {
            // In the standard profile the KV/compute figure never drops below 200 MB for the
            // lighter model or 450 MB for any other model.
            kvCompute = max(kvCompute, if (id == ModelCatalog.lighterGemmaModel.modelId) 200_000_000L else 450_000_000L)
        }
        // On a lean phone the lighter model needs 848_000_000 + 140_000_000 = 988_000_000 bytes
        // resident.
        val resident = (if (!lean) max(budget.weights, model.sizeBytes) else budget.weights) + kvCompute
        // With 6_000_000_000 bytes of RAM, the cap is 3_600_000_000, so 988_000_000 passes.
        if (resident > (deviceRam() * 0.6).toLong()) {
            return Pair(
                null,
                "$profile $id: ${formatGb(resident)} resident would be over 60% of this phone's ${formatGb(deviceRam())}",
            )
        }
        val reserve = editorReserve
        // The lean lighter model needs 140_000_000 + 600_000_000 = 740_000_000 bytes free; with
        // 700_000_000 available it is refused.
        if (kvCompute + reserve > available) {
            return Pair(
                null,
                "$profile $id: KV/compute ${formatGb(kvCompute)} + the editor's ${formatGb(reserve)} is more than the " +
                    "${formatGb(available)} Android can still give",
            )
        }
        val summary = "$profile $id (RAM ${formatGb(deviceRam())}): KV/compute ${formatGb(kvCompute)} + margin " +
            "${formatGb(reserve)} of ${formatGb(available)} available; resident est ${formatGb(resident)}"
        // Lean means a 4096 context, a 128 micro-batch and all three flags true; standard means
        // 8192, 512 and all three false.
        val plan = LlmPlan(model, profile, if (lean) 4096 else 8192, if (lean) 128 else 512, lean, lean, lean, summary)
        return Pair(plan, summary)
    }

    /** Frees the speech model when nothing uses it, then whatever
     *  [memoryProbe] lets go of, and logs the memory before and after. */
    fun freeMemory(reason: String) {
        val before = readProcStatusKb("VmRSS")
        val availBefore = availableMemory()
        val parts = ArrayList<String>()
        // The speech model is freed only when no session is listening and no transcription is
        // counted as running.
        if (session == null && transcribing.get() == 0) {
            // Taking sttLock waits out a transcription in flight.
            synchronized(sttLock) {
                if (sttHandle != 0L) {
                    SttNative.INSTANCE.close(sttHandle)
                    sttHandle = 0L
                    parts.add("the speech model")
                }
            }
        }
        // Whatever memoryProbe throws is ignored, and an empty answer is not listed as something
        // let go of.
        runCatching { memoryProbe() }.getOrNull()?.let {
            if (it.isNotEmpty()) parts.add(it)
        }
        // Garbage collection is requested so the "after" figures can reflect the freed Java
        // objects.
        System.gc()
        Runtime.getRuntime().gc()
        logDiag(
            "memory", "$reason: " + (if (parts.isEmpty()) "nothing else was loaded" else "let go of ${parts.joinToString(", ")}") +
                "; rss ${formatMb(before)} → ${formatMb(readProcStatusKb("VmRSS"))}, " +
                "available ${formatMb(availBefore)} → ${formatMb(availableMemory())}",
        )
    }

    // ─── Settings ───────────────────────────────────────────────────────────

    fun status(): JSONObject {
        // A saved id missing from the catalog gives null, which isInstalled treats as not
        // installed.
        val sttModel = ModelCatalog.findModel(ModelCatalog.parakeetModels, savedSttId())
        ModelCatalog.findModel(ModelCatalog.gemmaModels, savedLlmId())

        // A non-null value is the reason the speech runtime cannot run; it hides the version and
        // becomes the stt "error".
        val sttRuntimeError = SttNative.runtime.value as String?
        val sttRuntime = if (sttRuntimeError == null)
            "transcribe.cpp ${runCatching { SttNative.INSTANCE.version() }.getOrElse { "?" }} (Android arm64, CPU)" else ""
        return JSONObject()
            .put("stt", JSONObject()
                .put("ready", sttRuntimeError == null && isInstalled(sttModel) && sttError.isEmpty())
                .put("installed", sttRuntimeError == null && isInstalled(sttModel))
                .put("loaded", synchronized(sttLock) { sttHandle } != 0L)
                .put("model", savedSttId())
                .put(
                    "models",
                    JSONArray().apply {
                        // Every catalog entry is listed with its install state, not only the saved
                        // one.
                        ModelCatalog.parakeetModels.forEach { m ->
                            put(
                                JSONObject()
                                    .put("id", m.modelId)
                                    .put("name", m.displayName)
                                    .put("size", m.sizeBytes)
                                    .put("installed", isInstalled(m))
                            )
                        }
                    }
                )
                .put("runtime", sttRuntime)
                .apply { (sttRuntimeError ?: sttError.takeIf { it.isNotEmpty() })?.let { put("error", it) } }
                .apply { synchronized(installing) { installing["stt"] }?.let { put("installing", it) } })
            .put("llm", run {
                // A language runtime that cannot run marks the model "optional" instead of
                // blocking the rest of the page.
                val llmRuntimeError = LlmNative.runtime.value as String?
                val active = ModelCatalog.findModel(ModelCatalog.gemmaModels, savedLlmId())
                    ?: ModelCatalog.gemmaModels[0]
                // The model that actually runs: the saved one when it fits
                // and is installed, otherwise the lighter one when that is
                // installed or the saved one does not fit.
                val effective = when {
                    // With a saved model that needs 5 GB on a 4 GB phone, the second branch picks
                    // lighterGemmaModel even when it is not installed yet.
                    fitsRam(active) && isInstalled(active) -> active
                    isInstalled(ModelCatalog.lighterGemmaModel) || !fitsRam(active) ->
                        ModelCatalog.lighterGemmaModel
                    else -> active
                }
                // "ready" also needs an empty llmError, so a failed load keeps the model not ready
                // until a later load succeeds.
                JSONObject()
                    .put("ready", llmRuntimeError == null && isInstalled(effective) && llmError.isEmpty())
                    .put("installed", llmRuntimeError == null && isInstalled(effective))
                    .put("running", llamaHandle != 0L)
                    .put("starting", false)
                    .put("model", effective.modelId)
                    .put("models", JSONArray().apply {
                        // "fits" lets the page mark models that install would replace with the
                        // lighter one.
                        ModelCatalog.gemmaModels.forEach { m ->
                            put(JSONObject()
                                .put("id", m.modelId)
                                .put("name", m.displayName)
                                .put("size", m.sizeBytes)
                                .put("installed", isInstalled(m))
                                .put("fits", fitsRam(m)))
                        }
                    })
                    .put("runtime", if (LlmNative.runtime.value == null) "llama.cpp b11222 (in-app, CPU)" else "")
                    .put("optional", llmRuntimeError != null)
                    .put(
                        "lighter",
                        loadedLlmId == ModelCatalog.lighterGemmaModel.modelId ||
                            (llamaHandle == 0L && effective.modelId == ModelCatalog.lighterGemmaModel.modelId)
                    )
                    .put("warning", "Orbit's model runs entirely on this phone. On a phone with less memory it is the lighter Gemma 3 1B (0.7 GB, fetched on Wi-Fi); without it, the assistant still understands the everyday commands.")
                    .apply { (llmRuntimeError ?: llmError.takeIf { it.isNotEmpty() })?.let { put("error", it) } }
                    .apply { synchronized(installing) { installing["llm"] }?.let { put("installing", it) } }
            })
            .put("listening", session != null)
            .put("hotkey", JSONObject().put("spec", "")
                .put("mode", "toggle")
                // Android has no global hotkey.
                .put("global", false)
                .put("globalAvailable", false)
                .put("unsupported", true))
            .put("overlay", false)
            .put("overlayAvailable", false)
            .put("idleUnloadMin", prefs.getFloat("idleUnloadMin", 5.0F).toDouble())
    }

    /** Stops the live listening session and transcribes what it heard
     *  (unless [cancelled]); returns the text and the audio length in seconds. */
    fun finishListening(cancelled: Boolean): Pair<String, Double> {
        // The session is taken and cleared in one step under the lock, so only one caller can
        // finish it; a second call gets empty text and 0.0 s.
        val s = synchronized(sessionLock) {
            session.also { session = null }
        } ?: return Pair("", 0.0)
        // finished is set before recording stops, and the samples are read only after the recorder
        // is stopped.
        s.finished = true
        s.recorder.stopRecording()
        // The copy is made while holding the session's own lock, so it is consistent with
        // sampleCount.
        val frames = synchronized(s) { s.samples.copyOf(s.sampleCount) }
        // At 16 kHz, 48_000 samples give 3.0 s.
        val sec = frames.size / 16000.0

        // A cancelled session skips transcription but still returns the length of audio it
        // recorded.
        if (cancelled) {
            eventSink(
                "voiceState",
                JSONObject().put("listening", false).put("source", s.sessionId).put("cancelled", true),
            )
            return Pair("", sec)
        }

        val t0 = System.currentTimeMillis()
        val text = try {
            // Transcription runs on an executor thread; this call blocks until it ends.
            runOnExecutor { transcribe(frames) } as String
        } catch (e: Exception) {
            eventSink(
                "voiceError",
                JSONObject().put("message", e.message ?: "transcription failed").put("source", s.sessionId),
            )
            eventSink("voiceState", JSONObject().put("listening", false).put("source", s.sessionId))
            // The page gets the error and the end of listening before the exception goes back to
            // the caller.
            throw e
        }
        Log.i(
            "TFFVoice",
            "final: %.1f s of audio transcribed in %d ms -> \"%s\"".format(
                sec,
                System.currentTimeMillis() - t0,
                text,
            ),
        )
        // Rounded to one decimal: 3.04 s becomes 3.0.
        val sec10 = round(sec * 10) / 10
        eventSink(
            "voiceFinal",
            JSONObject().put("text", text).put("source", s.sessionId).put("seconds", sec10),
        )
        eventSink("voiceState", JSONObject().put("listening", false).put("source", s.sessionId))
        return Pair(text, sec10)
    }

    fun ensureSttLoaded(): Long {
        synchronized(sttLock) {
            // lastUsed is refreshed even when the model is already open, so each use restarts the
            // idle timer.
            lastUsed = System.currentTimeMillis()
            if (sttHandle != 0L) return sttHandle

            // The native runtime's own error comes before any model check.
            val runtimeError = SttNative.runtime.value as String?
            if (runtimeError != null) throw IllegalStateException(runtimeError)

            val model = ModelCatalog.findModel(ModelCatalog.parakeetModels, savedSttId())
            // An installed bundled asset passes this check while dest is not yet written; the next
            // line unpacks it.
            if (model == null || !isInstalled(model)) {
                throw IllegalStateException("speech-to-text is not installed — install it first")
            }
            // Called while holding sttLock; it takes downloadLock inside, and sttLock is never
            // taken inside downloadLock here.
            ensureSttBundled(model)

            val t0 = System.nanoTime()
            // The same thread count as the language model is used.
            val handle = SttNative.INSTANCE.open(File(modelsDir, model.fileName).absolutePath, threads)
            if (handle == 0L) {
                // The native error is kept in sttError, which marks speech as not ready in status
                // until a later load succeeds.
                sttError = SttNative.INSTANCE.lastError()
                throw IllegalStateException(sttError)
            }
            sttError = ""
            Log.i("TFFVoice", "stt: loaded ${model.modelId} in ${(System.nanoTime() - t0) / 1_000_000} ms")
            sttHandle = handle
            return handle
        }
    }

}
