package app.compat;

import J1.a_2;
import J1.e_2;
import J1.g;

public final class FailingSerializerSix implements Y1.d_2 {
    public static final FailingSerializerSix INSTANCE = new FailingSerializerSix();

    static {
        Class<e_2> cls = e_2.class;
        // Runs once when the class initializes, after INSTANCE above has already been assigned.
        g.r(g.j(e_2.class, g.b(g.j(cls, g.b(g.j(cls, g.b(g.j(cls, g.b(g.j(cls, g.b(g.j(cls, g.b(g.j(cls, new a_2(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    // Encoding is not supported: always throws.
    @Override
    public final void a(Object obj, Object obj2) {
        throw g.e(obj);
    }
}
