package waveform

import android.os.SystemClock
import java.io.File

/**
 * The take in progress: its file, the id of its picture source ("" for the microphone alone),
 * whether it records sound, and what the request asked for that it does not record.
 */
class ActiveRecording(val file: File, val sourceId: String, val withAudio: Boolean, val note: String) {
    /** When the take started, on the elapsedRealtime clock. */
    val startTime: Long = SystemClock.elapsedRealtime()
}
