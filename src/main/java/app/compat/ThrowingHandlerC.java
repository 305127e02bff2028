/*
 * A singleton callback whose invoke always throws; on first use of the class its static block
 * freezes one Target chain in which field tag 1 is wrapped by nest levels 2 through 9, each level
 * annotated before it is nested.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ThrowingHandlerC implements ThrowingCallback {
    public static final ThrowingHandlerC INSTANCE = new ThrowingHandlerC();

    @Override
    public final void invoke(Object view, Object from) {
        // The thrown object comes from Registrar.unsupported for the first argument; the second is
        // ignored.
        throw Registrar.unsupported(view);
    }

    static {
        // All eight keys are Target.class, so every inner annotate call uses the same key.
        Class<Target> key1 = Target.class;
        Class<Target> key2 = Target.class;
        Class<Target> key3 = Target.class;
        Class<Target> key4 = Target.class;
        Class<Target> key5 = Target.class;
        Class<Target> key6 = Target.class;
        Class<Target> key7 = Target.class;
        Class<Target> key8 = Target.class;
        Registrar.freeze(Registrar.annotate(Target.class,
                Registrar.nest(Registrar.annotate(key8,
                Registrar.nest(Registrar.annotate(key7,
                Registrar.nest(Registrar.annotate(key6,
                Registrar.nest(Registrar.annotate(key5, Registrar.nest(Registrar.annotate(key4, Registrar.nest(Registrar.annotate(key3, Registrar.nest(Registrar.annotate(key2, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)),
                9)));
    }
}
