package app.library

// Plain stand-ins for library types that TaskDispatcher kinds 7 to 9 only pass on.

class Episode

class Meta
