/*
 * Registers Target annotation chains with Registrar and provides a singleton callback that refuses
 * every call. The static block runs when the class is first initialised, for example when INSTANCE
 * is read, so the registration happens before any invoke. It builds one chain from field tags 1 to
 * 11 and freezes a second that holds tag 12 alone.
 */
package app.compat;

import java.util.Collections;
import java.util.HashMap;

import app.encoding.ThrowingCallback;

/**
 * Every call to invoke throws, so no caller ever gets a normal return from this handler.
 */
public final class ThrowingHandlerA implements ThrowingCallback {
    public static final ThrowingHandlerA INSTANCE = new ThrowingHandlerA();

    @Override
    public final void invoke(Object view2, Object from) {
        // Throws what Registrar.unsupported builds from the first argument; the second is never
        // read.
        throw Registrar.unsupported(view2);
    }

    static {
        // Every key local holds Target.class, so each level of the chain is keyed by the same
        // class.
        Class<Target> key1 = Target.class;
        Class<Target> key2 = Target.class;
        Class<Target> key3 = Target.class;
        Class<Target> key4 = Target.class;
        Class<Target> key5 = Target.class;
        Class<Target> key6 = Target.class;
        Class<Target> key7 = Target.class;
        Class<Target> key8 = Target.class;
        Class<Target> key9 = Target.class;
        Class<Target> key10 = Target.class;
        // Field tags 1 to 11 nested inside one another.
        HashMap map = Registrar.annotate(Target.class,
                Registrar.nest(Registrar.annotate(key10,
                Registrar.nest(Registrar.annotate(key9,
                Registrar.nest(Registrar.annotate(key8,
                Registrar.nest(Registrar.annotate(key7,
                Registrar.nest(Registrar.annotate(key6,
                Registrar.nest(Registrar.annotate(key5, Registrar.nest(Registrar.annotate(key4, Registrar.nest(Registrar.annotate(key3, Registrar.nest(Registrar.annotate(key2, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)),
                9)), 10)), 11));
        Collections.unmodifiableMap(new HashMap<>(map));
        Registrar.freeze(Registrar.annotate(Target.class, new FieldTag(12)));
    }
}
