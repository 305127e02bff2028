package app.extract

// Plain stand-ins for the library internals of TaskDispatcher kind 12.

class Ticket(@JvmField val handle: Any?, @JvmField val source: Any?)

interface FailureListener {
    fun onFailure(handle: Any?, source: Any?, error: Exception)
}
