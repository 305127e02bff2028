/*
 * A singleton callback whose invoke always throws; on first use of the class its static block
 * freezes one Target chain in which field tag 1 is wrapped by nest levels 2, 3 and 4.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ThrowingHandlerB implements ThrowingCallback {
    public static final ThrowingHandlerB INSTANCE = new ThrowingHandlerB();

    @Override
    public final void invoke(Object view1, Object from) {
        // The thrown object comes from Registrar.unsupported for the first argument; the second is
        // ignored.
        throw Registrar.unsupported(view1);
    }

    static {
        Class<Target> key1 = Target.class;
        Class<Target> key2 = Target.class;
        Class<Target> key3 = Target.class;
        Registrar.freeze(Registrar.annotate(Target.class, Registrar.nest(Registrar.annotate(key3, Registrar.nest(Registrar.annotate(key2, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)), 3)), 4)));
    }
}
