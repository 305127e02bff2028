package app.compat;

import J1.a_2;
import J1.e_2;
import J1.g;

public final class FailingSerializerThree implements Y1.d_2 {
    public static final FailingSerializerThree INSTANCE = new FailingSerializerThree();

    static {
        // Runs once at class initialization, after INSTANCE has already been assigned.
        g.r(g.j(e_2.class, g.b(g.j(e_2.class, new a_2(1)), 2)));
    }

    // Encoding is not supported: always throws.
    @Override
    public final void a(Object obj, Object obj2) {
        throw g.e(obj);
    }
}
