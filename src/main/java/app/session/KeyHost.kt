package app.session

import android.content.Context
import android.view.KeyEvent
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken

// Plain stand-ins for the media3-session internals that TaskDispatcher kinds 3 to 6 name.

/** A session's key handling: its stub's registry of pending keys, its queue and its controller. */
interface KeyHost {
    val stub: Stub
    val queue: Queue
    val controller: Any?
    fun accepts(pending: Pending): Boolean
    fun handleKey(event: KeyEvent, repeat: Boolean): Boolean
    fun isReleased(): Boolean

    interface Stub { val registry: Registry }
    interface Registry { fun release(pending: Pending) }
    interface Queue { fun dispatch(what: Int, action: QueueAction, info: Any?, now: Boolean) }
}

/** Holds the key that waits for its host. */
class KeyForwarder(@JvmField val owner: Any?) {
    @JvmField var pending: Pending? = null
}

class Pending(@JvmField val info: Any?)

class QueueAction(@JvmField val queue: KeyHost.Queue, @JvmField val what: Int)

class NtDispatch

/** A task run against a controller. */
fun interface Event2 {
    fun run(controller: Any?)
}

object Dispatch {
    @JvmStatic fun send(controller: Any?, event: Event2) = event.run(controller)
}

/** A media session as the notification side keys it: its token and the service controller set on it. */
class TrackKey(@JvmField val impl: Impl) {
    class Impl(@JvmField val token: SessionToken) {
        @JvmField var controller: ServiceController? = null
    }
}

/** The service's listener on a session. */
class ServiceController(@JvmField val service: MediaSessionService)

/** The notification controller's listener for one session. */
class SessionListener(@JvmField val service: Context, @JvmField val key: TrackKey) : MediaController.Listener
