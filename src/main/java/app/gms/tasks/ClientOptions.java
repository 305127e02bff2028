package app.gms.tasks;

/** Options handed to a client when it is built. */
public final class ClientOptions {
}
