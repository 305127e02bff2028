package app.compat;

import J1.a_2;
import J1.e_2;
import J1.g;

public final class FailingSerializerOne implements Y1.d_2 {
    public static final FailingSerializerOne INSTANCE = new FailingSerializerOne();

    static {
        Class<e_2> cls = e_2.class;
        // Runs once when the class initializes, after INSTANCE has already been assigned above.
        g.r(g.j(e_2.class, g.b(g.j(cls, g.b(g.j(cls, new a_2(1)), 2)), 3)));
    }

    // Encoding is not supported: always throws.
    @Override
    public final void a(Object obj, Object obj2) {
        throw g.e(obj);
    }
}
