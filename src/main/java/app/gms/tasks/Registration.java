package app.gms.tasks;

import app.registration.RegistrationMethod;

/** A listener registration: the method that adds it and the one that removes it. */
public final class Registration {

    public final RegistrationMethod method;
    public final RegistrationMethod binding;

    public Registration(RegistrationMethod method, RegistrationMethod binding) {
        this.method = method;
        this.binding = binding;
    }
}
