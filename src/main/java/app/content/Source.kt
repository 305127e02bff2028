package app.content

import app.media.ContentRequest

// Plain stand-ins for the library internals of TaskDispatcher kind 14.

class Source(@JvmField val size: Any?)

class Wrapped(@JvmField val request: ContentRequest, @JvmField val size: Any?)

interface Target {
    fun deliver(wrapped: Wrapped)
}
