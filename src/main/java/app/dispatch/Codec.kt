package app.dispatch

import android.graphics.Bitmap
import app.media.Size
import app.util.Holder

// Plain stand-ins for the unidentified library internals that TaskDispatcher kinds 10 and 11 name.

/** Where a bitmap is published. */
interface Output {
    fun publish(bitmap: Bitmap, size: Size)
}

/** A request state machine: restarted on error 7003, otherwise its results are published to listeners. */
abstract class Codec {
    @JvmField var state = 0
    @JvmField var pendingRequest: Any? = null
    @JvmField var pendingResult: Any? = null
    @JvmField val status = Status()
    @JvmField var delayMs = 0L
    @JvmField var endpoint: Any? = null
    @JvmField var sessionId: Any? = null
    @JvmField var inputHolder: Any? = null
    @JvmField var outputHolder: Any? = null
    abstract val listeners: Listeners

    abstract fun start(endpoint: Any?, request: Request, outputHolder: Any?, delayMs: Long)

    class Status {
        @JvmField var state = 0
        @JvmField var results: Any? = null

        fun reset() {
            state = 0
            results = null
        }
    }

    interface Listeners {
        fun queueEvent(id: Int, event: CodecEvent)
        fun flushEvents()
    }
}

class Request(
    @JvmField val sessionId: Any?,
    @JvmField val inputHolder: Any?,
    @JvmField val outputHolder: Any?,
    @JvmField val flags: Int,
    @JvmField val extra: Any?,
    @JvmField val delayMs: Long,
)

/** The event sent to a codec's listeners when an update finishes. */
class CodecEvent(@JvmField val codec: Codec, @JvmField val update: Update, @JvmField val kind: Int)

class Update(@JvmField val code: Int)

class Tracker(@JvmField val labels: Labels, @JvmField val holder: Holder) {
    class Labels(@JvmField val primary: Any?, @JvmField val secondary: Any?)
}
