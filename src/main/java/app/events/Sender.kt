package app.events

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import app.library.Episode
import app.library.Meta
import app.media.MediaPeriod
import app.regex.ItemsSnapshot

// Plain stand-ins for the library internals of TaskDispatcher kinds 7 to 9.

/** Holds the tracker of a player's queue of items. */
class Sender(@JvmField val handler: Tracker) {
    class Tracker(@JvmField val player: Player, @JvmField val repository: Queue)

    abstract class Queue {
        @JvmField var items: ItemsSnapshot? = null
        @JvmField var first: Episode? = null
        @JvmField var selected: Episode? = null
        @JvmField var current: Episode? = null
        @JvmField var period: MediaPeriod? = null

        /** The item the player is at, looked up in the items. */
        abstract fun resolve(player: Player, items: ItemsSnapshot, first: Episode?, period: MediaPeriod?): Episode?

        abstract fun update(timeline: Timeline)
    }
}

/** Wraps the handler that results and errors are delivered to. */
class Wrapper(@JvmField val inner: Inner) {
    class Inner(@JvmField val handler: Handler)

    interface Handler {
        fun onResult(index: Int, episode: Episode, meta: Meta)
        fun onError(index: Int, episode: Episode, error: Exception)
    }
}
