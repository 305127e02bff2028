/*
 * A singleton callback whose invoke always throws; on first use of the class it freezes one Target
 * chain in which field tag 1 is wrapped by nest levels 2 and 3.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ThrowingHandlerE implements ThrowingCallback {
    public static final ThrowingHandlerE INSTANCE = new ThrowingHandlerE();

    @Override
    public final void invoke(Object view1, Object from) {
        throw Registrar.unsupported(view1);
    }

    static {
        Class<Target> key1 = Target.class;
        Class<Target> key2 = Target.class;
        Registrar.freeze(Registrar.annotate(Target.class, Registrar.nest(Registrar.annotate(key2, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)), 3)));
    }
}
