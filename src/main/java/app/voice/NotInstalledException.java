package app.voice;

// A model or runtime that is not installed yet; answered as 503.
public final class NotInstalledException extends Exception {
    public NotInstalledException(String message) {
        super(message);
    }
}
