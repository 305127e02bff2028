package app.registration;

/** The method that registers (or unregisters) a listener through its client. */
public final class RegistrationMethod {

    public boolean autoResolve;
    public Object features;
    public Object client;
    public Object listenerHolder;
}
