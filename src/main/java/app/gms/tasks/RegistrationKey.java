package app.gms.tasks;

/** Key under which a listener registration is held. */
public final class RegistrationKey {
}
