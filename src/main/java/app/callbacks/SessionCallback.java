package app.callbacks;

/** The callback of a custom session command: the command's id and a flag. */
public final class SessionCallback {
    public final String id;
    public final boolean flag;

    public SessionCallback(String id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }
}
