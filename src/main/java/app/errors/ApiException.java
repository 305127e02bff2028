package app.errors;

/** A failed API call: the message for the page and the HTTP status to answer with. */
public final class ApiException extends Exception {
    public final int status;

    public ApiException(String message, int status) {
        super(message);
        this.status = status;
    }
}
