/*
 * A singleton callback whose invoke always throws; on first use of the class it freezes one Target
 * chain holding field tag 1 nested at level 2.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ThrowingHandlerD implements ThrowingCallback {
    public static final ThrowingHandlerD INSTANCE = new ThrowingHandlerD();

    @Override
    public final void invoke(Object view, Object from) {
        throw Registrar.unsupported(view);
    }

    static {
        Class<Target> key1 = Target.class;
        Registrar.freeze(Registrar.annotate(Target.class, Registrar.nest(Registrar.annotate(key1, new FieldTag(1)), 2)));
    }
}
