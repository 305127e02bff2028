package app.calls;

/** One API call: whether it auto-resolves missing features, its features and its holder. */
public final class ApiMethod {

    public boolean autoResolve;
    public Object features;
    public Object holder;
}
