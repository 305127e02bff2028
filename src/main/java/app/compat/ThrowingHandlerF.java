/*
 * A singleton callback whose invoke always throws; on first use of the class its static block
 * freezes the same Target chain as ThrowingHandlerB, field tag 1 wrapped by nest levels 2, 3 and
 * 4.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ThrowingHandlerF implements ThrowingCallback {
    public static final ThrowingHandlerF INSTANCE = new ThrowingHandlerF();

    @Override
    public final void invoke(Object view, Object from) {
        throw Registrar.unsupported(view);
    }

    static {
        Class<Target> key1 = Target.class;
        Class<Target> key2 = Target.class;
        Class<Target> key3 = Target.class;
        Registrar.freeze(Registrar.annotate(Target.class, Registrar.nest(Registrar.annotate(key3, Registrar.nest(Registrar.annotate(key2, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)), 3)), 4)));
    }
}
