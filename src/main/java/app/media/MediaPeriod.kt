package app.media

// Plain stand-ins for library types that TaskDispatcher only passes on.

class MediaPeriod

class ContentRequest

class Size
