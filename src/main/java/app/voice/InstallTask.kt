package app.voice

import java.io.IOException

/** Downloads [model] for [VoiceEngine.install], reporting its progress to the page as "voiceInstall". */
class InstallTask(
    private val engine: VoiceEngine,
    private val model: ModelSpec,
    private val usableSpace: Long,
    private val what: String,
) : Runnable {
    override fun run() {
        val error = try {
            if (usableSpace < model.sizeBytes) {
                throw IOException(
                    "${model.displayName} needs ${VoiceEngine.formatGb(model.sizeBytes)} free; this phone has ${VoiceEngine.formatGb(usableSpace)}",
                )
            }
            VoiceEngine.reportInstall(what, model, engine, 0.0, "Downloading ${model.displayName}")
            engine.download(model) { bytes ->
                VoiceEngine.reportInstall(what, model, engine, bytes * 100.0 / model.sizeBytes, "Downloading ${model.displayName}")
            }
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        // The kind is free again before the page hears the outcome, so it can ask for the next install.
        synchronized(engine.installing) { engine.installing.remove(what) }
        if (error == null) {
            VoiceEngine.reportInstall(what, model, engine, 100.0, "Installed", done = true)
        } else {
            VoiceEngine.reportInstall(what, model, engine, 0.0, "The download failed", error = error)
        }
    }
}
