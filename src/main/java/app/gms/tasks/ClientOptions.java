package app.gms.tasks;

/** Play-services client options (unidentified); only a constructor parameter of ServiceAdapter. */
public class ClientOptions {
}
